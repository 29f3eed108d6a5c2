/*
 * Screen for a new topic: the subject and body reach submit as values[0] and values[1] and go to
 * newTopic together with the module id and the forum id taken from the intent.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.hash.samastha.madrasa.online.R;

import app.core.service.ForumService;

/** Posts a new topic, subject and body, to a forum (ARG_MODULE_ID, ARG_FORUM_ID). */
public class ForumNewTopicActivity extends ForumFormActivity {
    public String forumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent; it is passed to newTopic unchanged.
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        setUp(R.layout.activity_forum_new_topic, R.string.menu_new_thread, R.id.forum_subject, R.id.forum_body);
    }

    @Override
    public ForumService.ActionResult submit(String... values) throws Exception {
        return appContext.forumService.newTopic(moduleId, forumId, values[0], values[1]);
    }
}
