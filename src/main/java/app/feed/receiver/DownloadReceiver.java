/*
 * Forwards every broadcast to its ListCallbacks without the context; which broadcasts arrive
 * depends on how the receiver is registered.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {
    public final ListCallbacks callbacks;

    public DownloadReceiver(ListCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onReceive(intent);
    }
}
