/*
 * Turns row clicks and long clicks into calls with adapter positions. The constructor stores the
 * instance as the RecyclerView's tag. It then sets two shared view listeners on every current
 * child and on each child attached later. Those listeners map the clicked view to its adapter
 * position and call whichever item listener is set. Because they read the listener fields on every
 * event, the setters can be called at any time.
 */
package app.feed.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item click and long-click listeners for a RecyclerView, set on each row as it is attached. One
 * instance per RecyclerView, kept in its tag.
 */
public class RecyclerClickSupport {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row being removed or not yet laid out has no adapter position, so its click is
            // ignored.
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClick(recyclerView, position, v);
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (onItemLongClickListener != null && position != RecyclerView.NO_POSITION)
                return onItemLongClickListener.onItemLongClick(recyclerView, position, v);
            // Returning false leaves the long click unconsumed when there is no listener or no
            // position.
            return false;
        }
    };

    private RecyclerClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // This replaces any tag already on the RecyclerView. addTo relies on the tag to find the
        // instance again.
        recyclerView.setTag(this);
        // Rows already attached before the attach listener is added would otherwise never get the
        // click listeners.
        for (int i = 0; i < recyclerView.getChildCount(); i++)
            attach(recyclerView.getChildAt(i));
        // Nothing is removed on detach. A row that is attached again just has the same two
        // listeners set on it again.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                attach(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    /**
     * Repeated calls return the existing instance, so listeners are never wired twice.
     */
    public static RecyclerClickSupport addTo(RecyclerView recyclerView) {
        Object tag = recyclerView.getTag();
        if (tag instanceof RecyclerClickSupport)
            return (RecyclerClickSupport) tag;
        return new RecyclerClickSupport(recyclerView);
    }

    /**
     * Returns this so the setters can be chained after addTo.
     */
    public RecyclerClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public RecyclerClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    private void attach(View view) {
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
    }
}
