/*
 * Runs the item-sheet download flow in Robolectric against a local HTTP server whose first
 * response stops halfway and waits on a latch, so a download can be seen running, paused, resumed
 * and completed. setUp starts the server, marks the network validated, initialises
 * ExoDownLoadManger, points a podcast item's enclosure at the server and opens the Media list.
 * Every test then works on that list through showItemMenu and the sheet entries. Download state is
 * read from the download tracker by the media URL. tearDown opens the latch so a held handler
 * thread can end before the server stops.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.appyet.TestApp;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.offline.Download;
import com.hash.samastha.madrasa.online.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.Fragment;

import app.feed.ui.FeedItemListFragment;
import app.home.ui.DownloadsFragment;

/** Downloads of item media through the item sheet, against a media server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Serves as the request URL, as the enclosure written into p1 and as the key state() looks the
     * download up by, so all three must stay the same string.
     */
    static final String MEDIA = "http://127.0.0.1:8785/episode.wav";
    HttpServer server;
    /**
     * Open until the first response has sent its half body; once it is down, every later request
     * gets the whole file.
     */
    final CountDownLatch firstRequestHeld = new CountDownLatch(1);
    /**
     * Holds the first response until the test resumes the download or tearDown runs.
     */
    final CountDownLatch release = new CountDownLatch(1);
    MainActivity activity;
    ApplicationContext app;
    FeedItemListFragment list;

    @Before
    public void setUp() throws Exception {
        // The first request sends half the file and waits, so the download is seen running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8785), 0);
        server.createContext("/", exchange -> {
            // The headers announce 65536 zero bytes, but the first response writes only 32768 of
            // them before waiting, so that transfer cannot finish.
            byte[] body = new byte[64 * 1024];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (firstRequestHeld.getCount() > 0) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    firstRequestHeld.countDown();
                    // The 20 second limit lets the handler thread end even if nothing opens
                    // release.
                    release.await(20, TimeUnit.SECONDS);
                    return;
                }
                out.write(body);
            } catch (Exception ignored) {
            }
        });
        server.start();
        activity = TestApp.start();
        app = TestApp.app(activity);
        // The device is online: a validated network, which downloads wait for.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ExoDownLoadManger.init(app);
        TestApp.addItems(app, "podcast-feed", "p1");
        TestApp.addItems(app, "news-feed", "n1");
        // Only p1's enclosure is pointed at the local server.
        app.dataStore.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = '" + MEDIA + "' WHERE Title = 'p1'");
        list = open("Media", 6);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    FeedItemListFragment open(String type, long moduleId) {
        activity.openModule(type, moduleId, null, true, true);
        // Waits for an adapter and for refreshTask to be cleared, so the rows are loaded before a
        // test reads them.
        TestApp.await(() -> shown() != null && shown().feedAdapter != null && shown().refreshTask == null);
        return shown();
    }

    /** The item list on screen: the content itself, or the Downloads screen's first tab. */
    FeedItemListFragment shown() {
        // Runs the transaction openModule committed, so the new fragment can be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        if (f instanceof DownloadsFragment)
            f = f.getChildFragmentManager().findFragmentById(R.id.downloads_tab_content);
        return f instanceof FeedItemListFragment ? (FeedItemListFragment) f : null;
    }

    String sheet() {
        list.showItemMenu(1);
        String entries = TestApp.sheetEntries().toString();
        // Keeps what follows "Delete, " (8 characters), so "[..., Delete, Download]" gives
        // "Download]". When no entry follows Delete the index is -1, so the substring starts at 7
        // and still ends with "]".
        return entries.substring(entries.indexOf("Delete,") + 8);
    }

    void choose(String entry) {
        list.showItemMenu(1);
        TestApp.clickSheetEntry(entry);
    }

    static String titles(FeedItemListFragment list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (FeedItem item : list.feedAdapter.getItems())
            titles.add(item == null ? null : item.getTitle());
        return titles.toString();
    }

    int state() {
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(MEDIA);
        // -1 means the tracker holds no download for MEDIA, which is the state a deletion is
        // awaited as.
        return download == null ? -1 : download.state;
    }

    @Test
    public void downloadPauseResumeAndDeleteThroughTheSheet() throws Exception {
        assertEquals("Download]", sheet());
        choose("Download");
        // Waits for the held first response, so the download is mid-transfer when its state is
        // polled.
        firstRequestHeld.await(10, TimeUnit.SECONDS);
        TestApp.await(() -> state() == Download.STATE_DOWNLOADING);
        assertEquals("Pause download, Delete download]", sheet());
        // The list's poll shows the download's state on the row.
        TestApp.await(() -> list.feedAdapter.getItem(1).DownloadState == Download.STATE_DOWNLOADING);

        choose("Pause download");
        TestApp.await(() -> state() == Download.STATE_STOPPED);
        assertEquals("Resume download, Delete download]", sheet());

        // Frees the held response before resuming; the resumed request then gets the full 65536
        // bytes and completes.
        release.countDown();
        choose("Resume download");
        TestApp.await(() -> state() == Download.STATE_COMPLETED);
        assertEquals("Delete download]", sheet());

        // The Downloads module lists the items whose media is downloaded.
        FeedItemListFragment downloads = open("Downloads", 12);
        // Only p1 is listed, between two null rows.
        assertEquals("[null, p1, null]", titles(downloads));

        // Goes back to the Media list; list is reassigned because sheet() and choose() act on that
        // field.
        activity.getSupportFragmentManager().popBackStackImmediate();
        list = shown();
        choose("Delete download");
        TestApp.await(() -> state() == -1);
    }

    @Test
    public void withoutEnclosureOrWhenNotAllowedNoDownloadActions() {
        // With downloads turned off the sheet ends at Delete even for p1, whose enclosure is set.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        assertEquals("]", sheet().substring(sheet().length() - 1));
        list.showItemMenu(1);
        assertEquals("[Star / unstar, Mark read / unread, Mark played / unplayed, Delete]", TestApp.sheetEntries().toString());

        FeedItemListFragment news = open("Feed", 3);
        news.showItemMenu(1);
        assertEquals("[Star / unstar, Mark read / unread, Delete]", TestApp.sheetEntries().toString());
    }

    @Test
    public void scrollingHidesTheMiniPlayerWithTheBottomBar() {
        // An upward scroll hides the bottom panel and the mini player's frame together; a downward
        // one shows both again.
        list.onUpOrCancelMotionEvent(ScrollState.UP);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_sheet_frame).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_panel).getVisibility());
        list.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_sheet_frame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_panel).getVisibility());
    }
}
