/*
 * Single holder of the download cache, manager and tracker. init builds them and replaces any
 * earlier instance, and getSingle returns null until init has run.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/** The app's one download manager: media of feed items is downloaded into its cache. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public final SimpleCache cache;
    public final DownloadManager downloadManager;
    public final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in the cache folder until its
        // download is removed.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads_cache"), new NoOpCacheEvictor(), databaseProvider);
        // Downloader work runs on a fixed pool of two threads.
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        // Created before resumeDownloads so its listener sees every change that the restarted
        // downloads report.
        downloadTracker = new DownloadTracker(downloadManager);
        // A new manager holds its downloads until told to run them.
        downloadManager.resumeDownloads();
    }

    public static synchronized void init(Context context) {
        if (single != null) {
            // The old manager and cache are released first, because one SimpleCache folder can be
            // held by only one instance at a time, and the new instance uses the same folder.
            single.downloadManager.release();
            single.cache.release();
        }
        single = new ExoDownLoadManger(context);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
