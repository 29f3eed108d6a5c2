/*
 * Counts pages and calls onLoadMore when scrolling nears the end of a grid. Each onScrolled first
 * compares the item count with the count recorded at the last request, which clears the pending
 * flag once rows arrive or change. It then requests the next page if the last visible position is
 * within a threshold scaled by the span count. page, requestedAtCount and loading are the shared
 * state that reset() clears. Subclasses supply onLoadMore.
 */
package app.feed.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within 5 rows of the end. Pages count
 * from 0 after reset(), so the first request is page 1, as FeedItemListFragment's pageIndex. A
 * request stays pending until the item count changes, so a page that adds nothing ends paging
 * until rows are added or removed, or reset() is called.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private final GridLayoutManager layoutManager;
    private int page = 0;
    private int requestedAtCount = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    public void reset() {
        page = 0;
        requestedAtCount = 0;
        loading = false;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int itemCount = layoutManager.getItemCount();
        // An empty list neither requests a page nor clears a pending request.
        if (itemCount == 0)
            return;

        // The pending page arrived, or rows were added or removed.
        if (loading && itemCount != requestedAtCount)
            loading = false;

        // The threshold counts positions, so it covers five whole rows. With 3 spans it is 15:
        // last visible position 45 of 60 items gives 45 + 15 >= 60, so a page is requested.
        int threshold = VISIBLE_THRESHOLD * layoutManager.getSpanCount();
        if (!loading && layoutManager.findLastVisibleItemPosition() + threshold >= itemCount) {
            loading = true;
            // The count at request time is what later tells the pending page has arrived.
            requestedAtCount = itemCount;
            page++;
            onLoadMore(page);
        }
    }
}
