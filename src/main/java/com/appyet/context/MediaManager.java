package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** The mini player's place in MainActivity and the actions on an item's media download. */
public class MediaManager {
    public final ApplicationContext context;
    public View miniPlayer;

    public MediaManager(ApplicationContext context) {
        this.context = context;
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null)
            miniPlayer.setVisibility(View.GONE);
    }

    public void showMiniPlayer() {
        if (miniPlayer != null)
            miniPlayer.setVisibility(View.VISIBLE);
    }

    public void pauseDownload(FeedItem item) {
        Download download = getDownload(item);
        if (download != null)
            ExoDownLoadManger.getSingle().downloadManager.setStopReason(download.request.id, 1);
    }

    public void resumeDownload(FeedItem item) {
        Download download = getDownload(item);
        if (download != null)
            ExoDownLoadManger.getSingle().downloadManager.setStopReason(download.request.id, Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem item) {
        Download download = getDownload(item);
        if (download != null)
            ExoDownLoadManger.getSingle().downloadManager.removeDownload(download.request.id);
    }

    public Download getDownload(FeedItem item) {
        return ExoDownLoadManger.getSingle() == null ? null : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }
}
