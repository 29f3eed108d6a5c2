/*
 * DownloadReceiver passes each broadcast it receives to onReceive.
 */
package app.feed.receiver;

import android.content.Intent;

/** A list screen the activity talks to: broadcasts it should react to, and the back key. */
public interface ListCallbacks {
    void onReceive(Intent intent);

    boolean onBackPressed();
}
