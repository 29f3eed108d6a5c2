/*
 * Runs the explore list and the downloads tab's files and media lists on a MainActivity, opening
 * each from the home grid or the bottom bar. The fragment on screen is looked up again by the
 * ContentFrameFragment tag after each navigation. Rows are compared as compact strings from rows()
 * or as texts read from laid-out view holders. The main looper is idled after each action so the
 * work it posts has run before the checks.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.TestApp;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.google.android.material.tabs.TabLayout;
import com.hash.samastha.madrasa.online.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import app.feed.ui.ChannelModel;
import app.feed.ui.FeedItemListFragment;
import app.home.list.FileAdapter;
import app.home.list.HomeAdapter;
import app.home.list.MediaStoreAdapter;
import app.home.ui.DownloadsFragment;
import app.home.ui.ExploreFragment;
import app.home.ui.FilesFragment;
import app.home.ui.HomePresenter.HomeItem;
import app.home.ui.MediaFragment;
import stubs.media.MediaStoreStub;

/** The explore, files and local media lists, opened as a user opens them from the home grid and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    MainActivity activity;
    ApplicationContext app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplicationContext();
        // Tests start only once the grid shows News, so its first load has finished.
        TestApp.await(() -> gridTitles().contains("News"));
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * Returns an empty list while another fragment shows or the grid has no items yet, so await
     * can poll it without failing.
     */
    List<String> gridTitles() {
        List<String> titles = new ArrayList<>();
        Fragment grid = shown();
        if (grid instanceof ChannelModel && ((ChannelModel) grid).items != null)
            for (ChannelModel.ChannelItem item : ((ChannelModel) grid).items)
                titles.add(item.title);
        return titles;
    }

    static String rows(List<HomeItem> items) {
        StringBuilder s = new StringBuilder();
        for (HomeItem item : items)
            s.append(item.moduleId == null ? item.type + (item.title == null ? "" : ":" + item.title) : item.title + (item.selected ? "+" : "-")).append(' ');
        return s.toString().trim();
    }

    static void click(RecyclerView list, int position) {
        // Works only for a laid-out position, since findViewHolderForAdapterPosition gives null
        // for a row that isn't bound.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * A module counts as subscribed exactly when one with that name is in the data store.
     */
    boolean subscribed(String name) {
        for (Module module : app.dataStore.getModules())
            if (module.getName().equals(name))
                return true;
        return false;
    }

    /**
     * Presses every bottom-bar entry whose text begins with Downloads, then selects a tab by
     * 0-based index among the three (the tests use 1 for files and 2 for media). It returns the
     * child fragment in downloads_tab_content.
     */
    Fragment openDownloadsTab(int tab) {
        for (int i = 0; i < activity.bottomPanel.getChildCount(); i++)
            if (((TextView) activity.bottomPanel.getChildAt(i)).getText().toString().startsWith("Downloads"))
                activity.bottomPanel.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        assertEquals(View.VISIBLE, activity.tabFrame.getVisibility());
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DownloadsFragment) shown()).getChildFragmentManager().findFragmentById(R.id.downloads_tab_content);
    }

    @Test
    public void exploreFiltersAndFollowsSubscriptions() {
        // Notes loses its icon so its row has no thumbnail, which the rebinding check further down
        // relies on.
        app.dataStore.getWritableDatabase().execSQL("UPDATE Module SET Icon = NULL WHERE Name = 'Notes'");
        ((ChannelModel) shown()).openItem(gridTitles().indexOf("Explore"));
        shadowOf(Looper.getMainLooper()).idle();
        ExploreFragment explore = (ExploreFragment) shown();
        String all = "_HEADER _SEARCH _GROUP:Feeds News+ Articles+ Notes- _GROUP:Media Podcast+";
        assertEquals(all, rows(explore.adapter.items));

        // OTE finds Notes, so the search ignores case and matches inside the title; the Media
        // group, left with no rows, is dropped with its heading.
        explore.presenter.search("OTE");
        assertEquals("_HEADER _SEARCH _GROUP:Feeds Notes-", rows(explore.adapter.items));
        explore.presenter.search(null);
        assertEquals(all, rows(explore.adapter.items));

        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) explore.getView();
        // Positions run 0 header, 1 search, 2 Feeds group, 3 News, 4 Articles, 5 Notes, so
        // clicking 5 subscribes Notes and clicking 3 unsubscribes News.
        click(list, 5);
        click(list, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("_HEADER _SEARCH _GROUP:Feeds News- Articles+ Notes+ _GROUP:Media Podcast+", rows(explore.adapter.items));
        assertTrue(subscribed("Notes"));
        assertFalse(subscribed("News"));

        // News's row, recycled for Notes, which has no thumbnail, drops News's
        HomeAdapter.ItemViewHolder row = (HomeAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(3);
        assertNotNull(row.thumbView.getController());
        explore.adapter.onBindViewHolder(row, 5);
        assertNull(row.thumbView.getController());

        activity.onBackPressed();
        TestApp.await(() -> gridTitles().contains("Notes") && !gridTitles().contains("News"));
    }

    @Test
    public void exploreLongPressPreviewsAFeedWithoutStoringIt() throws Exception {
        stubs.feeds.FeedServer server = stubs.feeds.FeedServer.start(8770, new File("stubs/feeds"));
        try {
            ((ChannelModel) shown()).openItem(gridTitles().indexOf("Explore"));
            shadowOf(Looper.getMainLooper()).idle();
            ((RecyclerView) shown().getView()).findViewHolderForAdapterPosition(5).itemView.performLongClick();
            // The wait ends once the preview's adapter is set and refreshTask is null again, after
            // the feed download.
            TestApp.await(() -> shown() instanceof FeedItemListFragment && ((FeedItemListFragment) shown()).feedAdapter != null
                    && ((FeedItemListFragment) shown()).refreshTask == null);
            assertTrue(((FeedItemListFragment) shown()).feedAdapter.getItems().size() > 3);
            assertEquals("Notes", activity.getSupportActionBar().getTitle());
            // No unread items for the feed's Guid and no Notes module show that the preview kept
            // the feed out of the data store.
            assertEquals(Long.valueOf(0), app.dataStore.getQueryUnreadCount("FeedId IN (SELECT FeedId FROM Feed WHERE Guid = 'notes-feed')"));
            assertFalse(subscribed("Notes"));

            activity.onBackPressed();
            TestApp.await(() -> shown() instanceof ExploreFragment);
        } finally {
            server.stop();
        }
    }

    @Test
    public void filesShowSizesAndDelete() throws Exception {
        File folder = FilesFragment.getDownloadFolder(app);
        folder.mkdirs();
        // setLength gives the files these exact sizes without writing data. The labels below show
        // that exactly 1024 bytes stays in bytes and exactly 1 MiB stays in KB: a larger unit is
        // used only above its size, so 1572864 shows as 1.5 MB.
        long[] sizes = {1024, 2048, 1024 * 1024, 1572864};
        for (int i = 0; i < sizes.length; i++)
            try (RandomAccessFile file = new RandomAccessFile(new File(folder, "file" + i + ".bin"), "rw")) {
                file.setLength(sizes[i]);
            }
        new File(folder, "file4.mp3").createNewFile();

        FilesFragment files = (FilesFragment) openDownloadsTab(1);
        RecyclerView list = (RecyclerView) files.getView();
        String[] expected = {"1024 bytes", "2 KB", "1024 KB", "1.5 MB"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("file" + i + ".bin", text(list, i, R.id.title));
            assertEquals(expected[i], text(list, i, R.id.size));
        }

        // The row's context button opens a popup whose first entry deletes the file; its click
        // listener is called directly.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.context).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "file0.bin").exists());
        assertEquals(4, files.adapter.getItemCount());
        assertEquals("file1.bin", text(list, 0, R.id.title));

        // a generic file's tinted row, recycled for the audio file, loses the tint
        FileAdapter.FileViewHolder row = (FileAdapter.FileViewHolder) list.findViewHolderForAdapterPosition(0);
        assertNotNull(row.iconView.getColorFilter());
        files.adapter.onBindViewHolder(row, 3);
        assertNull(row.iconView.getColorFilter());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.tabFrame.getVisibility());
    }

    @Test
    public void mediaGroupedByFolder() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering the stub provider under MediaStore's authority makes the media list read its
        // rows from it.
        Robolectric.buildContentProvider(MediaStoreStub.class).create(info);

        MediaFragment media = (MediaFragment) openDownloadsTab(2);
        TestApp.await(() -> media.list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        MediaStoreAdapter adapter = (MediaStoreAdapter) media.list.getAdapter();
        String[] expected = {"Movies", "Lesson one.mp4 10:00", "Music", "Evening lesson.mp3 1:02:03", "Morning recitation.mp3 01:35"};
        for (int i = 0; i < expected.length; i++) {
            MediaStoreItem item = adapter.getItem(i);
            // Type 0 items are folder headings with only a title, while other items show the file
            // name and duration.
            String shown = item.type == 0 ? text(media.list, i, R.id.group_ba_title)
                    : text(media.list, i, R.id.media_file_name) + " " + text(media.list, i, R.id.media_folder_duration);
            assertEquals(expected[i], shown);
        }
        assertEquals("content://media/external/audio/albumart/1", adapter.getItem(3).artworkUrl);
    }
}
