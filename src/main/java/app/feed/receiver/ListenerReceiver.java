/*
 * Lets a BroadcastListener receive intents without extending BroadcastReceiver; the context is
 * dropped, so the listener must hold any context it needs.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands a broadcast on to its listener. */
public class ListenerReceiver extends BroadcastReceiver {
    public final BroadcastListener listener;

    public ListenerReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived(intent);
    }
}
