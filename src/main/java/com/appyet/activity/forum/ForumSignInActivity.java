/*
 * Sign-in screen: the user name and password fields reach submit as values[0] and values[1], which
 * go with the module id to the forum service's signIn.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.hash.samastha.madrasa.online.R;

import app.core.service.ForumService;

/** Signs in to the module's forum with a user name and password (ARG_MODULE_ID). */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_forum_sign_in, R.string.forum_sign_in, R.id.forum_user_name, R.id.forum_password);
    }

    @Override
    public ForumService.ActionResult submit(String... values) throws Exception {
        // A successful result closes the screen with result code 1, as handled in
        // ForumFormActivity.
        return appContext.forumService.signIn(moduleId, values[0], values[1]);
    }
}
