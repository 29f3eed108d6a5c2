/*
 * Tells DiffUtil how an old and a new list of channel rows differ. Two rows are the same entry
 * when their moduleIds match, or, when the old row has no moduleId, when they are the same object.
 * Same entries count as unchanged when title, label, sticky flag and image urls are all equal. The
 * constructor takes the new list first and the old one second.
 */
package app.home.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.feed.ui.ChannelModel.ChannelItem;

public class ChannelItemDiffCallback extends DiffUtil.Callback {
    public final List<ChannelItem> newItems;
    public final List<ChannelItem> oldItems;

    public ChannelItemDiffCallback(List<ChannelItem> newItems, List<ChannelItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ChannelItem a = oldItems.get(oldPosition);
        ChannelItem b = newItems.get(newPosition);
        // A null moduleId on the old row matches only that exact instance. A non-null old id never
        // equals a null new id.
        return a.moduleId != null ? a.moduleId.equals(b.moduleId) : a == b;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        ChannelItem a = oldItems.get(oldPosition);
        ChannelItem b = newItems.get(newPosition);
        // Fields not compared here do not cause a rebind when only they change.
        return Objects.equals(a.title, b.title) && Objects.equals(a.label, b.label) && a.isSticky == b.isSticky && Objects.equals(a.imageUrls, b.imageUrls);
    }
}
