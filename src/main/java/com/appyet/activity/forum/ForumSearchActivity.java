/*
 * Screen for forum search results: it titles itself with the query and hosts a ForumTopicFragment
 * in search mode, giving it the module id and query as arguments. When the fragment reports a
 * tapped topic, the title and announcement flag of the selected item, together with the forum's
 * address data, build the topic's web address, which is opened externally.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.hash.samastha.madrasa.online.R;

import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.service.ForumService;
import app.forum.browse.ForumTopicFragment;

/** The topics of a forum search (ARG_MODULE_ID, ARG_SEARCH_QUERY); a tapped topic opens its web address. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_forum_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // Only on first creation; after a recreation the fragment manager restores the existing
        // fragment, so adding another here would stack a duplicate under the same tag.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            // Tells the shared topic fragment to list search results rather than a forum's topics.
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Title and announcement flag come from navigationState.selectedItem, not from the
        // callback arguments, so that item must be set before this callback runs.
        ForumItem item = appContext.navigationState.selectedItem;
        appContext.openUrl(ForumService.getTopicUrl(appContext.forumService.getForum(moduleId), topicId, item.title, forumId, item.announcement));
    }
}
