/*
 * A single public field with no logic; it stays null until a conversation is stored.
 */
package com.appyet.context;

import app.base.data.forum.ForumConversation;

/** The conversation last opened from the conversation list. */
public class ForumState {
    public ForumConversation selectedConversation;
}
