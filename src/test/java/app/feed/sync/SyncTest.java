/*
 * Checks the sync manager end to end. It imports three subscribed modules whose feeds point at a
 * local FeedServer. It records every broadcast the app sends, then waits for syncs to finish. The
 * update counts, the stored items and the broadcast order are asserted across repeated syncs.
 */
package app.feed.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final int PORT = 8782;

    ApplicationContext app;
    FeedServer server;
    /**
     * Collects broadcast actions in arrival order. The main looper delivers them, which
     * waitForSync keeps running.
     */
    final List<String> received = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = FeedServer.start(PORT, new File("stubs/feeds"));
        Metadata metadata = new Metadata();
        metadata.MetadataModules = new ArrayList<MetadataModule>();
        metadata.MetadataModuleFeeds = new ArrayList<MetadataModuleFeed>();
        module(metadata, 1, "Feed", "news.rss", "RSS");
        // A null feed type leaves the format open for the Media module.
        module(metadata, 2, "Media", "podcast.rss", null);
        module(metadata, 3, "Feed", "blog.atom", "ATOM");
        app.dataStore.importMetadata(metadata);
        IntentFilter filter = new IntentFilter(app.broadcastAction);
        filter.addAction(app.refreshAction);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from inside the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Gives each module exactly one feed. Both Guids are derived from the id, so module 2 has Guid
     * "module-2" and feed Guid "feed-2".
     */
    static void module(Metadata metadata, long id, String type, String file, String feedType) {
        MetadataModule m = new MetadataModule();
        m.Id = id;
        m.Guid = "module-" + id;
        m.Type = type;
        m.Name = file;
        m.IsSubscribed = true;
        metadata.MetadataModules.add(m);
        MetadataModuleFeed f = new MetadataModuleFeed();
        f.ModuleId = id;
        f.Guid = "feed-" + id;
        f.Link = "http://127.0.0.1:" + PORT + "/" + file;
        f.FeedType = feedType;
        metadata.MetadataModuleFeeds.add(f);
    }

    /**
     * Polls every 10 ms for at most 20 seconds. It idles the main looper each time so posted work
     * and broadcasts run. The final assert fails if the sync outlived the limit.
     */
    void waitForSync() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (app.getRunningSyncCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, app.getRunningSyncCount());
    }

    @Test
    public void syncAllStoresNewItemsOnce() throws Exception {
        app.syncManager.syncAll(false);
        // One syncAll call counts as a single running sync, not one per feed.
        assertEquals(1, app.getRunningSyncCount());
        waitForSync();
        // 10 is the stub feeds' 4 RSS items plus 3 podcast items plus 3 Atom items.
        assertEquals(10, app.syncManager.getUpdatedCount());
        assertEquals(10, app.dataStore.getAllItems(100, 0).size());
        // A finished sync sends broadcastAction first, then refreshAction.
        assertEquals(2, received.size());
        assertEquals(app.broadcastAction, received.get(0));
        assertEquals(app.refreshAction, received.get(1));

        // unchanged feeds answer 304
        app.syncManager.syncAll(false);
        waitForSync();
        assertEquals(0, app.syncManager.getUpdatedCount());

        // fetched again in full, the stored items are not stored twice
        app.dataStore.update("UPDATE Feed SET Etag = NULL");
        app.syncManager.syncAll(true);
        waitForSync();
        assertEquals(0, app.syncManager.getUpdatedCount());
        assertEquals(10, app.dataStore.getAllItems(100, 0).size());
        // Six broadcasts after three syncs means both actions are sent even when a sync stores
        // nothing.
        assertEquals(6, received.size());
    }

    @Test
    public void syncModule() throws Exception {
        Module media = null;
        for (Module module : app.dataStore.getModules())
            if ("Media".equals(module.getType()))
                media = module;
        // This assumes the import created a "Media" module; otherwise media stays null here.
        app.syncManager.syncModule(media.getModuleId(), false);
        waitForSync();
        assertEquals(3, app.syncManager.getUpdatedCount());
        assertEquals(3, app.dataStore.getModuleItems(media.getModuleId(), 100, 0).size());
        // The podcast feed is second in getFeeds(), following the import order.
        assertEquals("Sample Podcast", app.dataStore.getFeeds().get(1).getTitle());
        assertEquals(2, received.size());
    }
}
