/*
 * A single no-argument callback for implementers to receive item events.
 */
package app.feed.widget;

public interface ItemEventListener {
    void onItemEvent();
}
