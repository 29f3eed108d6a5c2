/*
 * Screen for a new conversation: the recipients, subject and body fields reach submit as
 * values[0], values[1] and values[2], which go with the module id to the forum service's
 * newConversation.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.hash.samastha.madrasa.online.R;

import app.core.service.ForumService;

/** Starts a conversation: recipients, subject and body (ARG_MODULE_ID). */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_forum_new_conversation, R.string.menu_new_conversation, R.id.forum_recipients, R.id.forum_subject, R.id.forum_body);
    }

    @Override
    public ForumService.ActionResult submit(String... values) throws Exception {
        return appContext.forumService.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
