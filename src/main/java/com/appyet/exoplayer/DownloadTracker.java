/*
 * Mirrors the download manager's downloads in a map keyed by request URI. The manager reports
 * later changes and removals, which keep the map current, so getDownload answers without querying
 * the manager.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/** Keeps the download manager's downloads by media address. */
public class DownloadTracker implements DownloadManager.Listener {
    public final DownloadManager downloadManager;
    public final Map<Uri, Download> downloads = new ConcurrentHashMap<Uri, Download>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(this);
        // The listener is added before the index is read, so a change reported during loading
        // still reaches the map. A failure while reading is logged, and the map keeps whatever
        // rows were read.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext())
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(String url) {
        // Keys are compared as Uri objects, so a lookup succeeds when url is the same string that
        // download was given. A null url returns null.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    /**
     * Returns the live map itself, so callers see later changes.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Progressive media needs no track selection, so the request goes straight to the manager. */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).setData(Util.getUtf8Bytes(title)).build());
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
    }
}
