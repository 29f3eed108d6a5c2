/*
 * Binds a list of feed items into RecyclerView rows, with spacer rows standing in for nulls.
 * getItemViewType picks a layout id with the help of getImageLinks, which scans each item's
 * description once and caches the result. onCreateViewHolder inflates that layout directly and
 * applies margins, divider and flat-card styling. onBindViewHolder fills the title, feed name and
 * images, then calls bindState for the state that changes over time. The items list is shared with
 * the caller: addItems and removeItem change it in place, while setItems replaces it and clears
 * the image cache. Payload binds and setActive only rerun bindState, so state changes never reload
 * images.
 */
package app.home.list;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;
import com.hash.samastha.madrasa.online.R;

import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.util.TitleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Feed item rows. Index 0 of items is a null header (view type -2, a spacer as tall as the toolbar
 * that overlays the list) and every other null is a placeholder (-1, a small spacer). An item's
 * view type is the layout it is inflated from: multiImageLayoutId for items whose description holds
 * three or more images (when the list has such a layout), else layoutId. Lists of different layouts
 * share one view pool, so a view type never stands for two layouts.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Captures the src value of an img tag in single or double quotes, ignoring case. For example,
     * <IMG class="a" src='b.jpg'> gives b.jpg.
     */
    public static final Pattern IMAGE_PATTERN = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public ApplicationContext appContext;
    public List<FeedItem> items;
    public Module module;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    public int layoutId;
    public int multiImageLayoutId;
    public int spacing;
    public boolean isGrid;
    public boolean showDivider;
    public String layoutName;
    public boolean showTabBar;
    public int columnCount;
    /**
     * Square decode size for every image: screen width divided by columns.
     */
    public ResizeOptions imageSize;
    public boolean active = true;
    /**
     * Cleared only by setItems, so entries for items removed through removeItem stay until then.
     */
    public HashMap<FeedItem, List<String>> imageLinks = new HashMap<FeedItem, List<String>>();

    public static class SpacerHolder extends RecyclerView.ViewHolder {
        public SpacerHolder(View view) {
            super(view);
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public SimpleDraweeView thumbView;
        public SimpleDraweeView thumbView2;
        public SimpleDraweeView thumbView3;
        public TextView titleView;
        public TextView feedView;
        public TextView dateView;
        public TextView statusView;
        public ImageView starView;
        public View dividerView;

        public ItemHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.feeditem_card);
            thumbView = view.findViewById(R.id.feeditem_thumb);
            thumbView2 = view.findViewById(R.id.feeditem_thumb2);
            thumbView3 = view.findViewById(R.id.feeditem_thumb3);
            titleView = view.findViewById(R.id.feeditem_title);
            feedView = view.findViewById(R.id.feeditem_feed);
            dateView = view.findViewById(R.id.feeditem_date);
            statusView = view.findViewById(R.id.feeditem_status);
            starView = view.findViewById(R.id.feeditem_star);
            dividerView = view.findViewById(R.id.feeditem_divider);
        }
    }

    /**
     * spacing is the gap between neighbouring rows or cells. isGrid keeps a cell's thumbnail area
     * when the item has no image, so a grid row lines up. showDivider shows the rows' divider
     * lines. showTabBar adds the tab strip to the header's height. The fragment passes its span
     * count plus one as the last argument.
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module,
                           Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById,
                           int layoutId, int multiImageLayoutId, int spacing, boolean isGrid, boolean showDivider,
                           String layoutName, boolean showTabBar, int spanCountPlusOne) {
        this.appContext = appContext;
        this.items = items;
        this.module = module;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        this.layoutId = layoutId;
        this.multiImageLayoutId = multiImageLayoutId;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.showDivider = showDivider;
        this.layoutName = layoutName;
        this.showTabBar = showTabBar;
        // A spanCountPlusOne of 3 gives 2 columns. Values of 1 or less clamp to 1, so the width
        // division below never divides by zero.
        this.columnCount = Math.max(1, spanCountPlusOne - 1);
        // With a 1080 px wide screen and 3 columns, images decode at 360 by 360.
        int imageWidth = appContext.getResources().getDisplayMetrics().widthPixels / columnCount;
        imageSize = new ResizeOptions(imageWidth, imageWidth);
    }

    /**
     * Null for the header, the placeholders and positions outside the list (such as NO_POSITION).
     */
    public FeedItem getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> newItems) {
        items = newItems;
        imageLinks.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        // Precondition: items is non-null. New rows are announced from the old size, so 20 rows
        // plus 10 new ones notify positions 20 to 29.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * Rebinds the item's row without reloading its images.
     */
    public void refreshItem(FeedItem item) {
        if (items == null || item == null) {
            return;
        }

        // Only the first equal entry is refreshed.
        int index = items.indexOf(item);
        if (index >= 0) {
            // Passing the item as a payload routes the bind through bindState only.
            notifyItemChanged(index, item);
        }
    }

    public void removeItem(FeedItem item) {
        if (items == null || item == null) {
            return;
        }

        int index = items.indexOf(item);
        if (index >= 0) {
            // The image-link cache keeps its entry for the removed item.
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * The fragment makes the adapter inactive while it is paused. Becoming active again rebinds
     * the rows' states, so dates and download and playing marks are current.
     */
    public void setActive(boolean active) {
        // Only a change from inactive to active notifies. Boolean.TRUE is a non-empty payload, so
        // every row rebinds state only.
        if (active && !this.active) {
            notifyItemRangeChanged(0, getItemCount(), Boolean.TRUE);
        }
        this.active = active;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 being null marks the header. Every later null is a small placeholder.
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? -2 : -1;
        }

        // Needs a separate multi-image layout (-1 means there is none) and at least three images.
        // getImageLinks stops at three, so this means exactly three.
        if (multiImageLayoutId != -1 && multiImageLayoutId != layoutId && getImageLinks(item).size() >= 3) {
            return multiImageLayoutId;
        }
        return layoutId;
    }

    /**
     * The first three image addresses in the item's description, kept per item because the grid's
     * span lookup asks for view types often.
     */
    public List<String> getImageLinks(FeedItem item) {
        List<String> links = imageLinks.get(item);
        if (links == null) {
            links = new ArrayList<String>();
            if (item.getDescription() != null) {
                Matcher matcher = IMAGE_PATTERN.matcher(item.getDescription());
                // Checking the size before find stops the scan once the third image is found.
                while (links.size() < 3 && matcher.find()) {
                    // Turns the &amp; entity back into &, so a.jpg?w=1&amp;h=2 becomes
                    // a.jpg?w=1&h=2.
                    links.add(matcher.group(1).replace("&amp;", "&"));
                }
            }
            imageLinks.put(item, links);
        }
        return links;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Both spacer types share one layout. Only the header gets a height, and that happens at
        // bind time.
        if (viewType == -2 || viewType == -1) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feeditem_spacer, viewGroup, false);
            return new SpacerHolder(v);
        }

        // The view type is the layout resource id itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);
        ItemHolder holder = new ItemHolder(v);

        // Half the spacing on each side makes a whole one between neighbours.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Spacing 16 gives 8 on each side and 16 between neighbours. Odd values lose a pixel: 15
        // gives 7 and 14.
        params.setMargins(spacing / 2, spacing / 2, spacing / 2, spacing / 2);

        if (holder.dividerView != null) {
            holder.dividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }

        // A substring test, so CARD_FLAT and every CARD_MAGAZINE_FLAT variant get the outlined,
        // shadowless card.
        if (holder.cardView != null && layoutName != null && layoutName.contains("FLAT")) {
            holder.cardView.setCardElevation(0f);
            holder.cardView.setStrokeWidth(DisplayUtils.dpToPx(appContext, 1f));
            // Keeps the footer colour's RGB and sets alpha to 0x40, about a quarter opacity.
            holder.cardView.setStrokeColor((getFooterColor() & 0x00FFFFFF) | 0x40000000);
        }
        return holder;
    }

    /**
     * A payload (a state change from the fragment) rebinds only the row's state, so its images
     * don't reload.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        FeedItem item = getItem(position);
        // An empty payload, a spacer or a non-item holder falls back to the full bind.
        if (payloads.isEmpty() || item == null || !(holder instanceof ItemHolder)) {
            onBindViewHolder(holder, position);
            return;
        }

        try {
            bindState((ItemHolder) holder, item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder.getItemViewType() == -2) {
                // Set on every bind, so the height follows the current showTabBar and theme.
                holder.itemView.getLayoutParams().height = getHeaderHeight(holder.itemView.getContext());
                return;
            }

            FeedItem item = getItem(position);
            if (item == null || !(holder instanceof ItemHolder)) {
                return;
            }

            ItemHolder itemHolder = (ItemHolder) holder;
            // Every item layout must have title, date, status and star views. The feed, extra
            // thumbnails, card and divider views are optional.
            itemHolder.titleView.setText(TitleUtils.format(appContext, item.getTitle()));

            if (itemHolder.feedView != null) {
                String feedName = getFeedName(item);
                itemHolder.feedView.setText(feedName);
                // A null or empty feed name hides the view.
                itemHolder.feedView.setVisibility(TextUtils.isEmpty(feedName) ? View.GONE : View.VISIBLE);
            }

            // Having a second thumbnail marks a multi-image layout, which shows up to three
            // description images and clears the slots it cannot fill. Other layouts show the
            // item's own image link.
            if (itemHolder.thumbView2 != null) {
                List<String> links = getImageLinks(item);
                setImage(itemHolder.thumbView, links.size() > 0 ? links.get(0) : null);
                setImage(itemHolder.thumbView2, links.size() > 1 ? links.get(1) : null);
                setImage(itemHolder.thumbView3, links.size() > 2 ? links.get(2) : null);
            } else {
                setImage(itemHolder.thumbView, item.getImageLink());
            }

            bindState(itemHolder, item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Read state, date, star, and the download and playing marks. The playing fields are copied
     * onto the item here; the fragment's poll compares them with what is playing now.
     */
    public void bindState(ItemHolder holder, FeedItem item) {
        // Colours are looked up again on each bind, so a theme switch takes effect as soon as rows
        // rebind.
        int footerColor = getFooterColor();
        int titleColor;
        if (appContext.themeManager.isDarkTheme())
            titleColor = appContext.getResources().getColor(R.color.theme_dark_title);
        else
            titleColor = appContext.getResources().getColor(R.color.theme_light_title);

        // Read items' titles take the footer colour.
        holder.titleView.setTextColor(item.getIsRead() ? footerColor : titleColor);

        holder.dateView.setText(DateFormatter.format(appContext, item.getPubDate(), null));
        holder.dateView.setTextColor(footerColor);
        if (holder.feedView != null) {
            holder.feedView.setTextColor(footerColor);
        }

        holder.starView.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // An item with a null id is never marked playing. The play state is copied onto every
        // item, whether or not it is playing.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingItemId);
        item.playState = appContext.currentPlayState;

        String status = getDownloadText(item);
        if (item.isPlaying) {
            String playing = appContext.getString(R.string.feeditem_playing);
            // When an item is both playing and downloaded, both texts show, joined by a middle
            // dot. When neither applies the status is null and the view is hidden.
            status = status == null ? playing : playing + " · " + status;
        }
        holder.statusView.setText(status);
        holder.statusView.setTextColor(footerColor);
        holder.statusView.setVisibility(status == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Null when the item has no download (-2 or -1) or it is being removed.
     */
    public String getDownloadText(FeedItem item) {
        // States are ExoPlayer's Download constants. STATE_REMOVING and unknown values fall to the
        // default.
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return appContext.getString(R.string.feeditem_download_queued);
            case Download.STATE_STOPPED:
                return appContext.getString(R.string.feeditem_download_paused);
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                // The percentage is rounded and negatives show as 0, so 42.6 shows 43 and -1 shows
                // 0.
                return appContext.getString(R.string.feeditem_download_progress, Math.max(0, Math.round(item.PercentDownloaded)));
            case Download.STATE_COMPLETED:
                return appContext.getString(R.string.feeditem_downloaded);
            case Download.STATE_FAILED:
                return appContext.getString(R.string.feeditem_download_failed);
            default:
                return null;
        }
    }

    /**
     * The item's feed title, or the name of the feed's module when the feed has no title.
     */
    public String getFeedName(FeedItem item) {
        // Without the lookup table or a feed id there is no name.
        if (feedsById == null || item.getFeed() == null || item.getFeed().getFeedId() == null) {
            return null;
        }

        // The title comes from the entry in feedsById, not from the item's own Feed object.
        Feed feed = feedsById.get(item.getFeed().getFeedId());
        if (feed == null) {
            return null;
        }
        if (!TextUtils.isEmpty(feed.getTitle())) {
            return TitleUtils.format(appContext, feed.getTitle());
        }

        if (modulesById != null && feed.getModuleId() != null) {
            Module feedModule = modulesById.get(feed.getModuleId());
            if (feedModule != null) {
                return TitleUtils.format(appContext, feedModule.getName());
            }
        }
        return null;
    }

    /**
     * Without a link the old image is cleared and the view hidden, or kept empty in a grid.
     */
    public void setImage(SimpleDraweeView view, String link) {
        if (TextUtils.isEmpty(link)) {
            view.setController(null);
            // A grid keeps the empty cell visible so the row's cells stay aligned.
            view.setVisibility(isGrid ? View.VISIBLE : View.GONE);
            return;
        }

        try {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(link));
            builder.setResizeOptions(imageSize);
            ImageRequest request = builder.build();

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(view.getController())
                    .build();
            view.setController(controller);
            view.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // A failed request is only logged, so the view keeps its previous image and
            // visibility.
            ErrorLogger.log(ex);
        }
    }

    /**
     * The toolbar's height, plus the tab strip's when it is shown.
     */
    public int getHeaderHeight(Context context) {
        int height = 0;
        TypedValue value = new TypedValue();
        // Resolves references in the theme. If the attribute is missing, the height stays 0.
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            height = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        if (showTabBar) {
            // The tab strip is counted as 48 dp.
            height += DisplayUtils.dpToPx(appContext, 48f);
        }
        return height;
    }

    public int getFooterColor() {
        if (appContext.themeManager.isDarkTheme())
            return appContext.getResources().getColor(R.color.theme_dark_footer);
        return appContext.getResources().getColor(R.color.theme_light_footer);
    }
}
