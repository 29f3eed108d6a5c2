package com.appyet.context;

import app.core.data.forum.ForumItem;

/** The topic last opened from a topic list. */
public class NavigationState {
    public ForumItem selectedItem;
}
