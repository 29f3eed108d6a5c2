/*
 * ListenerReceiver calls this once for each broadcast it receives.
 */
package app.feed.receiver;

import android.content.Intent;

public interface BroadcastListener {
    void onBroadcastReceived(Intent intent);
}
