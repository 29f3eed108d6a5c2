/*
 * Robolectric tests that drive FeedItemListFragment inside a started MainActivity, seeded with
 * items n1 and n2 in news-feed, a1 in articles-feed and p1 in podcast-feed. Each test opens a list
 * in one of two ways: through activity.openModule, or by placing a fragment built from a Bundle of
 * arguments in the content frame. awaitList then polls until that fragment is attached, has an
 * adapter and has no unfinished tasks, and only after that do titles, item and position read its
 * adapter. Sheet entries, menu items and dialogs are driven through TestApp helpers and
 * Robolectric shadows. Outcomes are checked by polling the list or the data store, because the
 * fragment's work finishes after the triggering call returns.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.core.util.AppTask;
import com.appyet.TestApp;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.hash.samastha.madrasa.online.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every test starts from the same four seeded items; the expectations below tie module 3 to
 * news-feed, 6 and 8 to the podcast item and 7 to a group of news and articles.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedItemListFragmentTest {
    MainActivity activity;
    ApplicationContext app;
    /**
     * The fragment currently shown in the content frame, reassigned by each awaitList; every
     * helper reads it, so helpers always act on the list opened last.
     */
    FeedItemListFragment list;

    @Before
    public void setUp() {
        activity = TestApp.start();
        app = TestApp.app(activity);
        TestApp.addItems(app, "news-feed", "n1", "n2");
        TestApp.addItems(app, "articles-feed", "a1");
        TestApp.addItems(app, "podcast-feed", "p1");
        // Gives p1 an enclosure and a duration of 1000. The tests below rely on this for the Media
        // and FeedQuery lists to pick p1 and for marking it played to set its position to 1000.
        app.dataStore.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = 'http://127.0.0.1:8770/media/episode1.wav', EnclosureDuration = 1000 WHERE Title = 'p1'");
    }

    /**
     * awaitList runs pending fragment transactions itself, so the list is found however openModule
     * commits its change.
     */
    void open(String type, long moduleId) {
        activity.openModule(type, moduleId, null, true, true);
        awaitList();
    }

    /**
     * Skips the module lookup and hands the arguments straight to a new fragment. This is how
     * lists with no module are reached: all items, Search and Preview. The tag must be
     * ContentFrameFragment because that is the tag awaitList looks up.
     */
    void open(Bundle args) {
        FeedItemListFragment fragment = new FeedItemListFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "ContentFrameFragment").commit();
        awaitList();
    }

    /**
     * Polls until the content frame holds a FeedItemListFragment whose adapter is set, whose
     * refreshTask has cleared and whose item sync and load tasks are absent or finished. Checking
     * less would let titles read a half-filled adapter. list becomes null whenever another
     * fragment is shown.
     */
    void awaitList() {
        TestApp.await(() -> {
            activity.getSupportFragmentManager().executePendingTransactions();
            Object f = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            list = f instanceof FeedItemListFragment ? (FeedItemListFragment) f : null;
            return list != null && list.feedAdapter != null && list.refreshTask == null && done(list.itemSyncTask) && done(list.loadTask);
        });
    }

    /**
     * A task that was never started counts as done here, unlike in the forum tests, where done
     * needs the task to exist.
     */
    static boolean done(AppTask<?, ?, ?> task) {
        return task == null || task.getStatus() == AppTask.Status.FINISHED;
    }

    /**
     * Null entries are the header and placeholder slots and are skipped. A trailing * marks a read
     * item, so "[n2, n1*]" means n1 is read.
     */
    String titles() {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.feedAdapter.getItems()) {
            if (item != null)
                titles.add(item.getTitle() + (item.getIsRead() ? "*" : ""));
        }
        return titles.toString();
    }

    /**
     * Returns the first item with this title, or null; the seeded titles are unique, so the first
     * match is the only one.
     */
    FeedItem item(String title) {
        for (FeedItem item : list.feedAdapter.getItems()) {
            if (item != null && item.getTitle().equals(title))
                return item;
        }
        return null;
    }

    /**
     * If the title is absent, item returns null and indexOf then finds the first null slot rather
     * than returning -1.
     */
    int position(String title) {
        return list.feedAdapter.getItems().indexOf(item(title));
    }

    /**
     * The menu is opened by adapter position, which counts header and placeholder slots, and the
     * entry is then tapped by its visible label.
     */
    void sheet(String title, String entry) {
        list.showItemMenu(position(title));
        TestApp.clickSheetEntry(entry);
    }

    /**
     * A view holder exists only once the RecyclerView has laid out that position, which is why the
     * wait comes before itemView is read.
     */
    View row(int position) {
        TestApp.await(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsEachDisplayTypeInSortOrder() {
        // With the default sort order n2 comes before n1; sort order 1 further down reverses this.
        open("Feed", 3);
        assertEquals("[n2, n1]", titles());
        open("Media", 6);
        assertEquals("[p1]", titles());
        // Group 7 spans the news and articles feeds but not the podcast feed.
        open("FeedGroup", 7);
        assertEquals("[a1, n2, n1]", titles());
        open("FeedQuery", 8);
        assertEquals("[p1]", titles());
        // An empty Bundle lists the items of every feed.
        open(new Bundle());
        assertEquals("[p1, a1, n2, n1]", titles());
        Bundle search = new Bundle();
        search.putString("DisplayType", "Search");
        search.putString("SearchTerm", "n1");
        open(search);
        assertEquals("[n1]", titles());

        // Sort order 1 puts n1 first. The read flag set before reopening shows as n1*.
        app.settings.setSortOrder(1);
        app.dataStore.setRead(item("n1"), true);
        open("Feed", 3);
        assertEquals("[n1*, n2]", titles());
        // With hide-read on, the read n1 drops out of the same list.
        app.settings.setHideRead(true);
        open("Feed", 3);
        assertEquals("[n2]", titles());
    }

    @Test
    public void previewListsAFeedAddressWithoutStoringIt() throws Exception {
        // Each of three feed formats is fetched from the FeedServer on port 8783 and shown without
        // being saved.
        stubs.feeds.FeedServer server = stubs.feeds.FeedServer.start(8783, new java.io.File("stubs/feeds"));
        try {
            for (String file : new String[]{"news.rss", "blog.atom", "notes.rdf"}) {
                Bundle args = new Bundle();
                args.putString("DisplayType", "Preview");
                args.putString("PreviewLink", "http://127.0.0.1:8783/" + file);
                args.putString("PreviewTitle", file);
                open(args);
                // More than three entries means that rows beyond the header were parsed from the
                // file; the message names the file that failed.
                assertTrue(file, list.feedAdapter.getItems().size() > 3);
                // Position 1 is the first row after the header; feed id -1 marks a feed that has
                // no stored row.
                assertEquals(Long.valueOf(-1), list.feedAdapter.getItem(1).getFeed().getFeedId());
            }
            // Zero unread items under the notes-feed guid shows that the preview wrote none of
            // that feed's items to the store.
            assertEquals(Long.valueOf(0), app.dataStore.getQueryUnreadCount("FeedId IN (SELECT FeedId FROM Feed WHERE Guid = 'notes-feed')"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pullToRefreshSyncsTheListsModule() throws Exception {
        // Port 8770 is the host in the expected n1 link and in p1's enclosure address.
        stubs.feeds.FeedServer server = stubs.feeds.FeedServer.start(8770, new java.io.File("stubs/feeds"));
        try {
            open("Feed", 3);
            list.onRefresh();
            // The wait is on all syncs ending and on the news list growing past five items, that
            // is, beyond n1 and n2 with items fetched from the server.
            TestApp.await(() -> app.getRunningSyncCount() == 0 && list.refreshTask == null && list.feedAdapter.getItems().size() > 5);
            // The podcast feed gains no unread items other than p1, so the refresh synced only
            // this list's module.
            assertEquals(Long.valueOf(0), app.dataStore.getQueryUnreadCount("FeedId IN (SELECT FeedId FROM Feed WHERE Guid = 'podcast-feed') AND Title <> 'p1'"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void everyLayoutShowsTheItemRows() {
        open("Feed", 3);
        // Each layout rebinds the rows. n2's title view must still hold its title, and the
        // assertion message names the layout that failed.
        for (String layout : PlaybackSpeedDialog.LAYOUTS) {
            list.changeLayout(layout);
            TextView title = row(position("n2")).findViewById(R.id.feeditem_title);
            assertEquals(layout, "n2", title.getText().toString());
        }
    }

    /** Opens News with this many more items, m000 (oldest) onward, besides n1 and n2. */
    void openNewsWith(int count) {
        // Each title is "m" followed by a three-digit index, so the titles checked below, such as
        // m067 and m010, follow from the count.
        String[] titles = new String[count];
        for (int i = 0; i < count; i++)
            titles[i] = String.format("m%03d", i);
        TestApp.addItems(app, "news-feed", titles);
        open("Feed", 3);
    }

    @Test
    public void pagesOf50WithPlaceholders() {
        openNewsWith(118);
        List<FeedItem> items = list.feedAdapter.getItems();
        // A one-column list: the header, then a placeholder after the first row and every 10 rows.
        assertEquals(1 + 50 + 5, items.size());
        for (int i = 0; i < items.size(); i++)
            assertEquals("position " + i, i == 0 || i % 11 == 2, items.get(i) == null);

        // Scrolling to the last slot asks for the next page of 50. The wait covers both the list
        // growing past 56 and the new load finishing.
        list.recyclerView.scrollToPosition(items.size() - 1);
        TestApp.await(() -> list.feedAdapter.getItems().size() > 56 && list.loadTask != null && list.loadTask.getStatus() == AppTask.Status.FINISHED);
        // With two pages loaded there are 100 items and 10 placeholders, at positions 2, 13, …,
        // 101.
        assertEquals(1 + 100 + 10, items.size());
        for (int i = 0; i < items.size(); i++)
            assertEquals("position " + i, i == 0 || i % 11 == 2, items.get(i) == null);
        // Position 56 has the header and 5 placeholders before it, so 50 items precede it and it
        // holds the 51st item. Newest first, item k is m(118-k), so the 51st is m067.
        assertEquals("m067", items.get(56).getTitle());

        // The third page holds the last 20 of the 120 items, so endReached is set. The list then
        // ends with the oldest m items followed by n2 and n1.
        list.recyclerView.scrollToPosition(items.size() - 1);
        TestApp.await(() -> list.endReached && list.loadTask.getStatus() == AppTask.Status.FINISHED);
        assertTrue(titles().endsWith("m001, m000, n2, n1]"));
    }

    @Test
    public void pagingAfterALayoutChangeListsEveryItemOnce() {
        // 61 m items plus n1 and n2 make 63. After the switch to LIST, paging must show each of
        // them exactly once.
        openNewsWith(61);
        list.changeLayout("LIST");
        list.recyclerView.scrollToPosition(list.feedAdapter.getItemCount() - 1);
        TestApp.await(() -> list.endReached && list.loadTask.getStatus() == AppTask.Status.FINISHED);
        List<String> shown = new ArrayList<>();
        for (FeedItem item : list.feedAdapter.getItems())
            if (item != null)
                shown.add(item.getTitle());
        assertEquals(63, shown.size());
        // Newest first, index j holds m(60-j), so index 50 is m010, the first item of the second
        // page, and index 62 is n1, the oldest.
        assertEquals("m010", shown.get(50));
        assertEquals("n1", shown.get(62));
    }

    @Test
    public void tappingAnItemOpensItsLink() {
        open("Feed", 3);
        row(position("n1")).performClick();
        // The tap starts an ACTION_VIEW intent from the application for the item's link, which the
        // seeded data puts on port 8770.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8770/n1", intent.getDataString());
    }

    @Test
    public void itemSheetStarsReadsPlaysDeletesAndGoesToChannel() {
        open("FeedGroup", 7);
        // Each sheet action is awaited before the next, because the list shows the change only
        // after it rereads the item.
        sheet("n1", "Star / unstar");
        TestApp.await(() -> item("n1").getIsStar());
        sheet("n1", "Mark read / unread");
        TestApp.await(() -> titles().equals("[a1, n2, n1*]"));
        // The store, and not only the adapter, has n1 marked read.
        assertEquals(Long.valueOf(0), app.dataStore.getQueryUnreadCount("Title = 'n1'"));

        // Deleting removes n2 from the list at once. The snackbar's Undo, found by its text
        // anywhere under the coordinator layout, puts n2 back in its place.
        sheet("n2", "Delete");
        TestApp.await(() -> titles().equals("[a1, n1*]"));
        View undo = findText(activity.findViewById(R.id.main_coordinator_layout), "Undo");
        undo.performClick();
        TestApp.await(() -> titles().equals("[a1, n2, n1*]"));

        // The group fragment is kept so that the wait can tell when another fragment has replaced
        // it.
        FeedItemListFragment group = list;
        sheet("n2", "Go to channel");
        TestApp.await(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") != group);
        awaitList();
        // Going to n2's channel opens its feed, module 3, where n1 is still read.
        assertEquals(Long.valueOf(3), list.moduleId);
        assertEquals("[n2, n1*]", titles());

        open("Media", 6);
        sheet("p1", "Mark played / unplayed");
        // Marking p1 played sets its position to the 1000 duration and marks it read; a second
        // toggle resets it to 0 and unread.
        TestApp.await(() -> Integer.valueOf(1000).equals(item("p1").getEnclosureCurrentPosition()) && item("p1").getIsRead());
        sheet("p1", "Mark played / unplayed");
        TestApp.await(() -> Integer.valueOf(0).equals(item("p1").getEnclosureCurrentPosition()) && !item("p1").getIsRead());
    }

    @Test
    public void backRereadsStatesChangedInTheListOpenedFromIt() {
        open("FeedGroup", 7);
        FeedItemListFragment group = list;
        // The star is set in the channel list that was opened from the group.
        sheet("n2", "Go to channel");
        TestApp.await(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") != group);
        awaitList();
        sheet("n1", "Star / unstar");
        TestApp.await(() -> item("n1").getIsStar());
        activity.getOnBackPressedDispatcher().onBackPressed();
        awaitList();
        // Back brings the same group fragment object back rather than a new one, and that object
        // must still pick up the star set elsewhere.
        assertTrue(list == group);
        TestApp.await(() -> item("n1").getIsStar());
    }

    /**
     * A depth-first search that returns the first TextView whose text matches while ignoring case,
     * so "UNDO" on screen matches "Undo". Returns null when no view matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text))
            return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void optionsMarkAllReadAndDeleteWithUndo() {
        // n3 is added after setUp, so it is the newest item and comes first in the group.
        TestApp.addItems(app, "news-feed", "n3");
        open("FeedGroup", 7);
        // Confirming the AlertDialog's positive button marks every item in group 7 read.
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> titles().equals("[n3*, a1*, n2*, n1*]"));

        // An unread n2 and a starred n1 are the two kinds of row, besides a1, that delete-all-read
        // must keep.
        app.dataStore.setRead(item("n2"), false);
        app.dataStore.setStar(item("n1").getFeedItemId(), true);
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Starred items and those of feeds whose metadata forbids deleting (Articles) are kept.
        TestApp.await(() -> titles().equals("[a1*, n2, n1*]"));

        // With n1 unstarred, delete-all removes n2 and n1 but keeps a1. Undo restores both with
        // their read states, but not n3, which the earlier delete-all-read had removed.
        app.dataStore.setStar(item("n1").getFeedItemId(), false);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        TestApp.await(() -> titles().equals("[a1*]"));
        findText(activity.findViewById(R.id.main_coordinator_layout), "Undo").performClick();
        TestApp.await(() -> titles().equals("[a1*, n2, n1*]"));
    }

    @Test
    public void showHideReadSortAndLayoutChoicesAreKept() {
        open("Feed", 3);
        app.dataStore.setRead(item("n1"), true);
        // Hide read stores the setting and reloads the list without n1; show read brings n1 back.
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        TestApp.await(() -> titles().equals("[n2]"));
        assertTrue(app.settings.isHideRead());
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        TestApp.await(() -> titles().equals("[n2, n1*]"));

        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        TestApp.await(() -> list.feedAdapter != null && titles().equals("[n1*, n2]"));
        assertEquals(1, app.settings.getSortOrder());

        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        // Pending transactions run first so that the layout dialog is showing when getLatestDialog
        // reads it.
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog layouts = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first choice stores GRID on module 3, and the adapter then gives n2's row the
        // classic simple grid view type.
        layouts.getListView().performItemClick(null, 0, 0);
        assertEquals("GRID", app.dataStore.getModule(3L).getLayout());
        assertEquals(R.layout.feeditem_grid_item_classic_simple, list.feedAdapter.getItemViewType(position("n2")));
    }

    @Test
    public void unsubscribeConfirmsThenGoesBack() {
        open("Feed", 3);
        shadowOf(activity).clickMenuItem(R.id.menu_unsubscribe);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // After the confirmation the app shows ChannelModel, module 3 is no longer subscribed and
        // no unread item with a title starting with n is left.
        TestApp.await(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof ChannelModel);
        assertFalse(app.dataStore.getModule(3L).getIsSubscribed());
        assertEquals(Long.valueOf(0), app.dataStore.getQueryUnreadCount("Title LIKE 'n%'"));
    }

    @Test
    public void submittedSearchOpensASearchListAndIsSuggested() {
        open("Feed", 3);
        // Submitting pushes a Search list on top of the Feed list. Afterwards the suggestion
        // provider returns at least one row for the prefix n.
        list.onQueryTextSubmit("n2");
        awaitList();
        assertEquals("Search", list.displayType.name());
        assertEquals("[n2]", titles());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        android.database.Cursor suggestions = app.getContentResolver().query(
                android.net.Uri.parse("content://" + app.getPackageName() + ".suggestion.provider/search_suggest_query"), null, null, new String[]{"n"}, null);
        assertTrue(suggestions.moveToFirst());

        // from the list of all items, which has no module
        open(new Bundle());
        list.onQueryTextSubmit("n1");
        awaitList();
        assertEquals("[n1]", titles());
    }

    @Test
    public void markAllReadOnASearchListMarksOnlyTheResults() {
        open("Feed", 3);
        // Mark all read on the Search list marks only its result, n2; n1 keeps its unread row in
        // the store.
        list.onQueryTextSubmit("n2");
        awaitList();
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> titles().equals("[n2*]"));
        assertEquals(Long.valueOf(1), app.dataStore.getQueryUnreadCount("Title = 'n1'"));
    }

    @Test
    public void resumeRereadsItemStates() {
        open("Feed", 3);
        // Item states are changed in the store while the activity is paused. On resume the list
        // must reread them without being reopened.
        TestApp.controller.pause();
        app.dataStore.setRead(item("n1"), true);
        app.dataStore.setStar(item("n2").getFeedItemId(), true);
        TestApp.controller.resume();
        TestApp.await(() -> item("n1").getIsRead() && item("n2").getIsStar());
    }
}
