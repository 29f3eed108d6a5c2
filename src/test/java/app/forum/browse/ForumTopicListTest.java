/*
 * Checks the forum topic list fragment against a local forum server loaded from a seed file, using
 * helpers and fields inherited from ForumTestBase. Each test opens a list and waits for its
 * asynchronous loads by polling TestApp.await until the fragment's loadTask is done. It then
 * asserts on row titles, adapter items and the intents that were started. List positions count the
 * list's header view, so position 1 is the first adapter item.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.TestApp;
import com.appyet.activity.forum.ForumSearchActivity;
import com.hash.samastha.madrasa.online.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.util.AppTask;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicListTest extends ForumTestBase {
    @Test
    public void browseListsAnnouncementsAndStickyFirstThenPagesOfTwenty() throws Exception {
        ForumTopicFragment topics = questions();
        List<String> rows = rows(topics.listView);
        // announcements above sticky topics above the rest; the deleted sticky topic is left out
        assertEquals(Arrays.asList("Forum rules", "Read this before asking", "How do I join a class?", "Question 1"), rows.subList(0, 4));
        assertFalse(rows.contains("Old pinned note"));
        assertEquals(22, rows.size());
        assertTrue(topics.adapter.getItem(0).announcement);
        assertTrue(topics.adapter.getItem(1).sticky);
        // One footer, the loading row, stays while more pages are expected and is gone once paging
        // ends.
        assertEquals(1, topics.listView.getFooterViewsCount());

        // a next page that fails keeps the rows shown, and scrolling asks for it again
        server.stop();
        // The second-to-last position is the last topic row, just above the footer, and selecting
        // it makes the fragment ask for the next page.
        topics.listView.setSelection(topics.listView.getCount() - 2);
        Object before = topics.loadTask;
        // The task must be a new object as well as finished, so the wait ends only after the
        // failed attempt has run, not on the earlier finished load.
        TestApp.await(() -> topics.loadTask != before && done(topics.loadTask));
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        assertEquals(22, rows(topics.listView).size());
        // The server restarts on the same port with the same seed and is assigned back to the
        // field.
        server = ForumServer.start(8771, "stubs/forum/seed.json");

        // scrolled to the loading footer, the next pages come until a short one ends the paging
        TestApp.await(() -> {
            // Each poll selects again, because each finished page needs a fresh scroll to start
            // the next; the wait ends when hasMore is false and the last task is done.
            topics.listView.setSelection(topics.listView.getCount() - 2);
            return !topics.hasMore && done(topics.loadTask);
        });
        // With pages of twenty, the two loads after the first 22 rows add 20 and then 6, giving
        // 48; the short page of six is what clears hasMore.
        assertEquals(2, topics.page);
        assertEquals(48, topics.adapter.getCount());
        assertEquals("Question 45", rows(topics.listView).get(47));
        assertEquals(0, topics.listView.getFooterViewsCount());
        // Once paging has ended, scrolling to the end starts no task, so the loadTask reference is
        // unchanged after the looper has had a turn.
        Object last = topics.loadTask;
        topics.listView.setSelection(topics.listView.getCount() - 2);
        TestApp.await(() -> true);
        assertEquals(last, topics.loadTask);
    }

    @Test
    public void afterARefreshOrANewTopicTheListPagesToTheEndAgain() throws Exception {
        ForumTopicFragment topics = questions();
        // scrollToEnd pages through every load, so each count of 48 means the list was refilled
        // from the start without losing or doubling rows.
        scrollToEnd(topics);
        assertEquals(48, topics.adapter.getCount());
        // Refresh from the menu, by pulling, and after a new topic
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        scrollToEnd(topics);
        assertEquals(48, topics.adapter.getCount());
        topics.onRefresh();
        scrollToEnd(topics);
        assertEquals(48, topics.adapter.getCount());

        signIn();
        topics.fab.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The topic is created on the server directly, in place of typing it into the compose
        // screen; the result with code 1 and no data then makes the list reload.
        app.forumService.newTopic(moduleId, "12", "Where are the slides?", "I missed Monday's class.");
        shadowOf(activity).receiveResult(started.intent, 1, null);
        scrollToEnd(topics);
        assertEquals(49, topics.adapter.getCount());
    }

    @Test
    public void everyListModeHasItsTab() throws Exception {
        signIn();
        String[][] expected = {
                {"Questions", "Welcome to the forum"},
                {"How do I join a class?", "Help with chapter 3", "Lesson schedule"},
                {"Question 1", "Question 2"},
                {"How do I join a class?", "Welcome to the forum", "Question 1"},
                {"How do I join a class?"},
                {"Help with chapter 3", "Lesson schedule"}};
        int[] sizes = {2, 3, 20, 20, 1, 2};
        for (int tab = 1; tab <= 6; tab++) {
            selectTab(tab);
            ForumTopicFragment topics = topics(R.id.forum_browse_root_frame);
            // Tab n shows DisplayMode.values()[n], so the mode at index 0 has no tab in this loop.
            assertEquals(DisplayMode.values()[tab], topics.displayMode);
            assertEquals("amina", topics.userName);
            List<String> rows = rows(topics.listView);
            assertEquals(Arrays.asList(expected[tab - 1]), rows.subList(0, expected[tab - 1].length));
            assertEquals(sizes[tab - 1], rows.size());
        }
        // a subscribed forum's row opens that forum
        selectTab(1);
        ForumTopicFragment subscribed = topics(R.id.forum_browse_root_frame);
        // The subscribed tab's first item is a forum, not a topic; tapping position 1, after the
        // header, opens that forum's browse list.
        assertEquals(ForumItem.ItemType.Forum, subscribed.adapter.getItem(0).type);
        tap(subscribed.listView, 1);
        TestApp.await(() -> done(browse().loadTask));
        assertEquals(Arrays.asList("Questions", "Homework help"), rows(browse().listView));
    }

    /**
     * Menu info carrying only a position, with no target view and an id of 0.
     */
    static AdapterView.AdapterContextMenuInfo row(int position) {
        return new AdapterView.AdapterContextMenuInfo(null, position, 0);
    }

    /** A context menu entry for a row of the list, as its long-press makes it. */
    static RoboMenuItem contextItem(int id, final ListView list, final int position) {
        // getMenuInfo is overridden to hand over the row's actual child view; ListView children
        // cover only visible rows, hence position minus getFirstVisiblePosition.
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
            }
        };
    }

    @Test
    public void aTopicOpensItsAddressAndItsMenuSubscribesAndShares() throws Exception {
        ForumTopicFragment topics = questions();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        topics.onCreateContextMenu(menu, topics.listView, row(3));
        assertEquals("How do I join a class?", menu.getHeaderTitle());
        assertFalse(menu.findItem(R.id.menu_toggle_subscribe).isVisible());

        tap(topics.listView, 3);
        assertEquals("http://127.0.0.1:8771/forum/topic/t1", shadowOf(app).getNextStartedActivity().getDataString());

        // a long-pressed row is on screen: here the first topic row
        topics.onContextItemSelected(contextItem(R.id.menu_share, topics.listView, 1));
        // Share wraps the send intent in EXTRA_INTENT; its text is the title, a blank line, then
        // the topic address.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Forum rules\n\nhttp://127.0.0.1:8771/forum/topic/a1", share.getStringExtra(Intent.EXTRA_TEXT));

        signIn();
        menu = new ContextMenuBuilder(activity);
        topics.onCreateContextMenu(menu, topics.listView, row(3));
        assertTrue(menu.findItem(R.id.menu_toggle_subscribe).isVisible());
        // the first topic row: the context menu's position counts the list's header
        View icon = topics.getChildViewAt(1).findViewById(R.id.subscribe_icon);
        topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, topics.listView, 1));
        assertEquals(View.VISIBLE, icon.getVisibility());
        TestApp.await(() -> topics.adapter.getItem(0).subscribed && subscribedTo("a1"));
        topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, topics.listView, 1));
        assertEquals(View.GONE, icon.getVisibility());
        TestApp.await(() -> !subscribedTo("a1"));

        // a request that fails after the list is left (the topic was removed meanwhile) changes nothing
        server.delay = 2000;
        // An id the server doesn't know makes the request fail; the test waits for the fragment to
        // lose its host before checking that the item reads as unsubscribed.
        topics.adapter.getItem(0).topicId = "removed";
        topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, topics.listView, 1));
        topics.getParentFragmentManager().popBackStackImmediate();
        TestApp.await(() -> topics.getHost() == null);
        TestApp.await(() -> !topics.adapter.getItem(0).subscribed);
    }

    @Test
    public void aTopicsLongPressMenuShowsNoEntryThatDoesNothing() throws Exception {
        signIn();
        // The whole entry list is compared, so any extra entry makes this assertion fail.
        longPress(questions().listView, 1);
        assertEquals("[Subscribe / unsubscribe, Share]", TestApp.sheetEntries().toString());
    }

    @Test
    public void inASubscribedForumTheTopicListHandlesItsLongPressMenu() throws Exception {
        app.forumService.signIn(moduleId, "sara", "sara-pass");
        selectTab(1);
        // sara's subscribed forum has no child forums: its topics open over the Subscribed list
        tap(topics(R.id.forum_browse_root_frame).listView, 1);
        ForumTopicFragment topics = topics(R.id.forum_topic_root_frame);
        assertEquals(Arrays.asList("Help with chapter 3"), rows(topics.listView));

        longPress(topics.listView, 1);
        TestApp.clickSheetEntry("Share");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Help with chapter 3\n\nhttp://127.0.0.1:8771/forum/topic/h1", share.getStringExtra(Intent.EXTRA_TEXT));
        longPress(topics.listView, 1);
        TestApp.clickSheetEntry("Subscribe / unsubscribe");
        TestApp.await(() -> subscribedTo("h1"));
    }

    /**
     * Only what getSubscribedTopics returns for 0 and 20 is searched. Exceptions become an
     * AssertionError, so the method can run inside await's BooleanSupplier, which cannot throw
     * checked exceptions.
     */
    boolean subscribedTo(String topicId) {
        try {
            for (app.core.data.forum.Topic topic : app.forumService.getSubscribedTopics(moduleId, 0, 20))
                if (topic.topicId.equals(topicId))
                    return true;
            return false;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void theSearchScreenListsTheFoundTopics() {
        // The search activity takes the module id and query as extras and holds its topic fragment
        // under the tag ForumTopicFragment, which is awaited like a browse list.
        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", "chapter");
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment topics = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        TestApp.await(() -> done(topics.loadTask));
        assertEquals(Arrays.asList("Help with chapter 3"), rows(topics.listView));
        tap(topics.listView, 1);
        assertEquals("http://127.0.0.1:8771/forum/topic/h1", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
