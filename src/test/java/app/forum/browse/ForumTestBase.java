/*
 * Shared setup and helpers for the forum tests. Before each test a ForumServer is started on port
 * 8771 from stubs/forum/seed.json, MainActivity is built and brought to resumed, the app metadata
 * is imported and the Forum module is opened; after each test the server is stopped. The helpers
 * find fragments in the content frame and its child frames, read and tap list rows, and wait
 * through TestApp.await for load tasks, so that each test steps through the UI from one settled
 * state to the next.
 */
package app.forum.browse;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.TestApp;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.hash.samastha.madrasa.online.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumTopic;
import app.core.util.AppTask;
import stubs.forum.ForumServer;

/** MainActivity with the bundled Forum module open, against the stand-in forum on its bundled address. */
public abstract class ForumTestBase {
    ApplicationContext app;
    MainActivity activity;
    /**
     * Tests may stop and restart the server; tearDown stops whichever instance this field holds
     * last.
     */
    ForumServer.Server server;
    /**
     * The id of the last Forum module found in the store, left at 0 if none exists.
     */
    long moduleId;

    @Before
    public void setUp() throws Exception {
        server = ForumServer.start(8771, "stubs/forum/seed.json");
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.dataStore.importMetadata(app.metadata);
        for (Module module : app.dataStore.getModules())
            if (module.getType().equals("Forum"))
                moduleId = module.getModuleId();
        activity.openModule("Forum", moduleId, "forum", true, true);
        // setUp returns only after the browse fragment exists and its first load has finished.
        TestApp.await(() -> browse() != null && done(browse().loadTask));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Unlike done in the feed tests, a null task is not done, so a wait on it also needs the task
     * to have been started.
     */
    static boolean done(AppTask<?, ?, ?> task) {
        return task != null && task.getStatus() == AppTask.Status.FINISHED;
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /** The fragment in the shown tab's list frame (or, with topics opened over it, the topic frame). */
    Fragment child(int frame) {
        TestApp.await(() -> true);
        return shown().getChildFragmentManager().findFragmentById(frame);
    }

    ForumBrowseFragment browse() {
        return (ForumBrowseFragment) child(R.id.forum_browse_root_frame);
    }

    /**
     * Waits for the topic list's own load, so that callers read finished rows.
     */
    ForumTopicFragment topics(int frame) {
        ForumTopicFragment fragment = (ForumTopicFragment) child(frame);
        TestApp.await(() -> done(fragment.loadTask));
        return fragment;
    }

    /** The Questions forum's topic list, opened from the tree. */
    ForumTopicFragment questions() {
        // Position 1 is General, position 2 on its level is Questions, and position 1 on the
        // Questions level is Questions itself, which opens its topics.
        tap(browse().listView, 1);
        TestApp.await(() -> done(browse().loadTask));
        tap(browse().listView, 2);
        TestApp.await(() -> done(browse().loadTask));
        tap(browse().listView, 1);
        return topics(R.id.forum_browse_root_frame);
    }

    Fragment selectTab(int tab) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        tabs.getTabAt(tab).select();
        // The tab is selected by index, and the fragment that the selection leaves in the root
        // frame is returned.
        return child(R.id.forum_browse_root_frame);
    }

    /** Row texts: forum names, topic titles. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list. Items that are neither topics nor forum items, such
        // as header entries, are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ForumTopic)
                rows.add(((ForumTopic) item).name);
            else if (item instanceof ForumItem)
                rows.add(((ForumItem) item).type == ForumItem.ItemType.Forum ? ((ForumItem) item).forumName : ((ForumItem) item).title);
        }
        return rows;
    }

    /** Taps a row; position counts the list's header. */
    static void tap(ListView list, int position) {
        // The click is sent with a null view and id 0; only the position decides which row is
        // opened.
        list.performItemClick(null, position, 0);
        TestApp.await(() -> true);
    }

    /** Long-presses a row on screen; position counts the list's header. */
    static void longPress(ListView list, int position) {
        // getChildAt takes an index among the views on screen, so the position is shifted by the
        // first visible position, and the wait lasts until that row has been laid out.
        TestApp.await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        TestApp.await(() -> true);
    }

    /** Scrolls to the last row until the topics stop paging. */
    static void scrollToEnd(ForumTopicFragment topics) {
        TestApp.await(() -> {
            topics.listView.setSelection(topics.listView.getCount() - 2);
            // Each pass selects the second-last row to ask for the next page, and the loop stops
            // once hasMore is false and the last load has finished.
            return !topics.hasMore && done(topics.loadTask);
        });
    }

    void signIn() throws Exception {
        // Signs in with the seeded account directly through the service, without going through the
        // sign-in form.
        app.forumService.signIn(moduleId, "amina", "amina-pass");
    }
}
