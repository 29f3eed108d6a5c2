/*
 * Compares two snapshots of the explore list so DiffUtil can work out which rows moved or changed.
 * A row keeps its identity when its type, module id and title match. A matched row is redrawn only
 * when its selection, badge, subtitle or thumbnails differ.
 */
package app.home.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

import app.home.ui.HomePresenter.HomeItem;

public class HomeItemDiffCallback extends DiffUtil.Callback {
    public final List<HomeItem> newItems;
    public final List<HomeItem> oldItems;

    /**
     * Takes the new list first and the old list second. Swapping the arguments would turn every
     * reported insert into a remove, and the reverse.
     */
    public HomeItemDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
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

    /** The search row stays the same row, so its text field keeps the query and focus. */
    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeItem a = oldItems.get(oldPosition);
        HomeItem b = newItems.get(newPosition);
        return Objects.equals(a.type, b.type) && Objects.equals(a.moduleId, b.moduleId) && Objects.equals(a.title, b.title);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeItem a = oldItems.get(oldPosition);
        HomeItem b = newItems.get(newPosition);
        // A selection flip alone, as after a toggle, counts as a content change, so the row is
        // rebound in place rather than replaced.
        return a.selected == b.selected && Objects.equals(a.badgeText, b.badgeText) && Objects.equals(a.subtitle, b.subtitle)
                && Objects.equals(a.thumbnailUrls, b.thumbnailUrls);
    }
}
