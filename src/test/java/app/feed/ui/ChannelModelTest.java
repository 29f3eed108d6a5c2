/*
 * Drives the home grid inside a started MainActivity. setUp seeds 2 unread news items and 1
 * podcast item and waits for a load. Helpers read the adapter's non-divider cells and the bound
 * view of a cell. The tests then go through the menus, the refresh, long-press sheets, navigation
 * and scroll handling. Each check waits until loadTask is null or the views are bound before
 * asserting.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.TestApp;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.card.MaterialCardView;
import com.hash.samastha.madrasa.online.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelModelTest {
    MainActivity activity;
    ApplicationContext app;
    ChannelModel grid;

    @Before
    public void setUp() {
        activity = TestApp.start();
        app = TestApp.app(activity);
        grid = TestApp.grid(activity);
        TestApp.addItems(app, "news-feed", "one", "two");
        TestApp.addItems(app, "podcast-feed", "episode");
        reload();
    }

    void reload() {
        grid.loadModules();
        // The grid sets loadTask back to null when a load finishes, so this returns only after
        // fresh rows are in the adapter.
        TestApp.await(() -> grid.loadTask == null);
    }

    String cells() {
        List<String> cells = new ArrayList<>();
        for (ChannelModel.ChannelItem item : grid.adapter.items) {
            if (!item.isFullWidth)
                cells.add(item.title + (item.label == null ? "" : "(" + item.label + ")"));
        }
        return cells.toString();
    }

    View cell(String title) {
        for (int i = 0; i < grid.adapter.getItemCount(); i++) {
            if (title.equals(grid.adapter.getItem(i).title))
                return grid.recycler.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError(title);
    }

    @Test
    public void labelsCountUnreadItemsOfFeedsQueriesAndGroups() {
        // "All news" is a group over the news feed, so it repeats News's count.
        assertEquals("[All news(2), News(2), Articles, Podcast(1), With audio, Forum, Explore]", cells());
        // Giving the episode an enclosure makes the "With audio" query count it.
        app.dataStore.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = 'http://127.0.0.1:8770/a.wav' WHERE Title = 'episode'");
        TestApp.addItems(app, "news-feed", "three");
        reload();
        assertEquals("[All news(3), News(3), Articles, Podcast(1), With audio(1), Forum, Explore]", cells());

        // a module without a type is left out, and the rest still load
        app.dataStore.getWritableDatabase().execSQL("UPDATE Module SET Type = NULL WHERE Name = 'Articles'");
        reload();
        assertEquals("[All news(3), News(3), Podcast(1), With audio(1), Forum, Explore]", cells());
    }

    @Test
    public void typingFiltersCellsByTitle() {
        int rows = grid.adapter.getItemCount();
        grid.searchView.setQuery("NEW", false);
        // Matching ignores case, so "NEW" finds "All news" and "News".
        assertEquals("[All news(2), News(2)]", cells());
        // The count of 4 is the 2 matching cells plus the 2 rows that are not cells.
        assertEquals(4, grid.adapter.getItemCount());
        grid.searchView.setQuery("", false);
        assertEquals(rows, grid.adapter.getItemCount());
    }

    @Test
    public void layoutAndSortChoicesAreKept() {
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        TestApp.await(() -> grid.adapter != null && grid.loadTask == null && grid.adapter.getItemCount() > 2);
        assertEquals(0, app.preferences.getHomeLayout());
        assertEquals(R.layout.home_list_item_square, grid.adapter.layoutResId);

        shadowOf(activity).clickMenuItem(R.id.menu_sortby);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking entry 1 stores sort order 1. Podcast, with an unread item, then moves ahead of
        // Articles, which has none.
        dialog.getListView().performItemClick(null, 1, 1);
        TestApp.await(() -> cells().startsWith("[All news(2), News(2), Podcast(1), Articles"));
        assertEquals(1, app.preferences.getHomeSortOrder());
    }

    @Test
    public void changingTheLayoutChangesTheCells() {
        assertEquals(0, ((MaterialCardView) cell("News")).getStrokeWidth());
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        // The layout change rebuilds the adapter, so the wait covers both a new adapter and bound
        // rows.
        TestApp.await(() -> grid.adapter != null && grid.loadTask == null && grid.recycler.findViewHolderForAdapterPosition(2) != null);
        assertTrue(((MaterialCardView) cell("News")).getStrokeWidth() > 0);
    }

    @Test
    public void pullToRefreshUpdatesTheHomeButtonsTotal() throws Exception {
        activity.updateUnreadCounts();
        // The count 3 is the 2 news items plus 1 podcast item seeded in setUp.
        TestApp.await(() -> activity.homeButton.getText().toString().equals("Home (3)"));
        FeedServer feeds = FeedServer.start(8770, new File("stubs/feeds"));
        try {
            grid.onRefresh();
            // News rises from 2 to 6 with the 4 items of the stub news.rss.
            TestApp.await(() -> app.getRunningSyncCount() == 0 && cells().contains("News(6)"));
            // The total 13 is the 3 seeded items plus 10 fetched ones.
            TestApp.await(() -> activity.homeButton.getText().toString().equals("Home (13)"));
        } finally {
            // Stopping the server in finally frees port 8770 even when an await fails.
            feeds.stop();
        }
    }

    @Test
    public void markAllReadAfterConfirming() {
        activity.updateUnreadCounts();
        TestApp.await(() -> activity.homeButton.getText().toString().equals("Home (3)"));
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> cells().equals("[All news, News, Articles, Podcast, With audio, Forum, Explore]"));
        // With nothing unread the button shows no count.
        TestApp.await(() -> activity.homeButton.getText().toString().equals("Home"));
    }

    @Test
    public void tappingACellOpensItsModule() {
        cell("News").performClick();
        TestApp.await(() -> content() instanceof FeedItemListFragment);
        assertEquals("Feed", content().getArguments().getString("DisplayType"));

        // Popping the back stack brings a new grid fragment, so the field is fetched again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        grid = TestApp.grid(activity);
        TestApp.await(() -> grid.adapter != null && grid.recycler.findViewHolderForAdapterPosition(1) != null);
        cell("All news").performClick();
        TestApp.await(() -> content() instanceof FeedItemListFragment);
        assertEquals("FeedGroup", content().getArguments().getString("DisplayType"));

        // Downloads, which the grid leaves out, is on the bottom panel.
        activity.bottomPanel.getChildAt(1).performClick();
        TestApp.await(() -> content() instanceof app.home.ui.DownloadsFragment
                && content().getChildFragmentManager().findFragmentById(R.id.downloads_tab_content) instanceof FeedItemListFragment);
        assertEquals("Download", content().getChildFragmentManager().findFragmentById(R.id.downloads_tab_content).getArguments().getString("DisplayType"));
    }

    Fragment content() {
        // Pending transactions are run first so the lookup by tag sees the latest commit.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    @Test
    public void longPressMenuMarksReadSticksAndUnsubscribes() {
        cell("Podcast").performLongClick();
        assertEquals("[Mark all as read, Stick to top, Unsubscribe]", TestApp.sheetEntries().toString());
        TestApp.clickSheetEntry("Stick to top");
        TestApp.await(() -> cells().startsWith("[Podcast(1), All news"));
        reload();
        // The sticky choice is stored, so it survives a full reload.
        assertTrue(cells().startsWith("[Podcast(1), All news"));

        cell("Podcast").performLongClick();
        assertEquals("[Mark all as read, Remove from top, Unsubscribe]", TestApp.sheetEntries().toString());
        TestApp.clickSheetEntry("Mark all as read");
        TestApp.await(() -> cells().startsWith("[Podcast, All news"));

        // A query module is not explorable, so it can't be unsubscribed; without unread items there is nothing to mark.
        cell("With audio").performLongClick();
        // "With audio" has no unread items in this test, so only the sticky entry is offered.
        assertEquals("[Stick to top]", TestApp.sheetEntries().toString());
        ShadowDialog.getLatestDialog().dismiss();

        cell("News").performLongClick();
        TestApp.clickSheetEntry("Unsubscribe");
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Unsubscribing asks for confirmation, and nothing changes until it is confirmed.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        TestApp.await(() -> !cells().contains(" News"));
        // After unsubscribing, no unread item titled "one" is left.
        TestApp.await(() -> app.dataStore.getQueryUnreadCount("Title = 'one'") == 0);
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() {
        // Scrolling up hides the toolbar and sets the bottom panel to GONE; scrolling down
        // restores both.
        grid.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, activity.bottomPanel.getVisibility());
        grid.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, activity.bottomPanel.getVisibility());
    }
}
