/*
 * Robolectric tests of browsing the forum tree in the Forum module that ForumTestBase opens: the
 * root level, opening one level after another down to topic lists, forums that are links,
 * refreshing, a load that fails after the forum is left, and search. Rows are read with rows and
 * tapped with tap, whose positions count the header. Each step waits for the browse fragment's
 * loadTask to finish before it looks at the list.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.TestApp;
import com.appyet.activity.forum.ForumSearchActivity;
import com.hash.samastha.madrasa.online.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumTopic;
import app.feed.ui.ChannelModel;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest extends ForumTestBase {
    @Test
    public void rootListsTheTopLevelForumsOfTheMissingParent() {
        ForumBrowseFragment root = browse();
        // no forum has the root's parent "-1": the first forum's missing parent "0" stands in
        assertEquals("0", root.forumId);
        assertEquals(Arrays.asList("General", "Lessons", "Website"), rows(root.listView));
        // The forum's tab frame is visible while the forum is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        // back to the home grid, the forum's tabs go
        activity.onBackPressed();
        TestApp.await(() -> shown() instanceof ChannelModel);
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
    }

    @Test
    public void forumsOpenLevelByLevelThenTheirTopics() {
        // Position 1 is General, whose child forums are then listed.
        tap(browse().listView, 1);
        assertEquals(Arrays.asList("Announcements", "Questions"), rows(browse().listView));
        TestApp.await(() -> done(browse().loadTask));
        // Questions has a child forum: it opens a level that lists itself first
        tap(browse().listView, 2);
        TestApp.await(() -> done(browse().loadTask));
        assertEquals(Arrays.asList("Questions", "Homework help"), rows(browse().listView));
        // Position 1 at this level is Questions itself, which opens its own topic list for forum
        // 12 in the same frame.
        tap(browse().listView, 1);
        ForumTopicFragment topics = topics(R.id.forum_browse_root_frame);
        assertEquals(DisplayMode.Browse, topics.displayMode);
        assertEquals("12", topics.forumId);

        activity.onBackPressed();
        TestApp.await(() -> done(browse().loadTask));
        // Back returns to the Questions level. Position 2 there is Homework help, whose topic list
        // holds a single topic.
        tap(browse().listView, 2);
        assertEquals(Arrays.asList("Help with chapter 3"), rows(topics(R.id.forum_browse_root_frame).listView));
    }

    @Test
    public void aForumWithAnAddressOpensIt() {
        // Position 3 is Website, which has an address, so tapping it starts a VIEW intent for that
        // address instead of opening a level.
        tap(browse().listView, 3);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8771/site", intent.getDataString());
    }

    @Test
    public void refreshFromTheMenuAndByPullingReloads() throws Exception {
        ForumBrowseFragment root = browse();
        // Each reload replaces forumList with a new object; assertNotSame checks this after the
        // menu refresh and after the pull.
        List<ForumTopic> loaded = root.forumData.forumList;
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        TestApp.await(() -> done(root.loadTask) && root.forumData.forumList != null);
        assertNotSame(loaded, root.forumData.forumList);
        loaded = root.forumData.forumList;
        root.onRefresh();
        TestApp.await(() -> done(root.loadTask) && root.forumData.forumList != null);
        assertNotSame(loaded, root.forumData.forumList);
        assertEquals(Arrays.asList("General", "Lessons", "Website"), rows(root.listView));

        // pulled again while a load runs: that load's forums are kept and shown
        root.onRefresh();
        // Waits on the test thread, for up to 10 seconds, until the running load has stored its
        // list. The second pull then lands while that load may still be finishing, and the forums
        // must still show in a visible list.
        long deadline = System.currentTimeMillis() + 10000;
        while (root.forumData.forumList == null && System.currentTimeMillis() < deadline)
            Thread.sleep(5);
        root.onRefresh();
        TestApp.await(() -> done(root.loadTask));
        assertEquals(Arrays.asList("General", "Lessons", "Website"), rows(root.listView));
        assertEquals(View.VISIBLE, root.listView.getVisibility());
    }

    @Test
    public void aLoadThatFailsAfterTheForumIsLeftIsDropped() throws Exception {
        ForumBrowseFragment root = browse();
        // With the server stopped, the refresh fails only after back has left the forum. Finishing
        // that load must not change what is shown.
        server.stop();
        root.onRefresh();
        activity.onBackPressed();
        TestApp.await(() -> done(root.loadTask));
        assertTrue(shown() instanceof ChannelModel);
    }

    @Test
    public void searchShowsOnTheFirstOpenOfASlowForum() {
        // Leaves the forum first, then clears the forums the service knows and adds a 500 ms delay
        // on the server, so that reopening the module waits on a slow first load.
        activity.onBackPressed();
        TestApp.await(() -> shown() instanceof ChannelModel);
        // as on a fresh start, nothing is known of the forum yet; it answers slowly
        app.forumService.forums.clear();
        server.delay = 500;
        activity.openModule("Forum", moduleId, "forum", true, true);
        TestApp.await(() -> browse() != null && done(browse().loadTask));
        assertTrue(activity.toolbar.getMenu().findItem(R.id.menu_refresh).isVisible());
        assertTrue(activity.toolbar.getMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void searchSubmitsToTheSearchScreen() {
        // The query is handled here and starts ForumSearchActivity with the query text and this
        // module's id. getLongExtra falls back to 0 if the id is missing.
        assertTrue(browse().onQueryTextSubmit("chapter"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("chapter", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(moduleId, intent.getLongExtra("ARG_MODULE_ID", 0));
    }
}
