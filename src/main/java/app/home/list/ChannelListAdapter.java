/*
 * Binds channel items into a RecyclerView. Full-width items become header/footer rows, and every
 * other item becomes a card with a title, an optional label badge and a Fresco thumbnail. The list
 * given to the constructor is kept and changed in place by setItems and removeItem, so the
 * caller's list and the adapter's rows stay one object. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all branch on isFullWidth (type 0) versus cards (type 1), so they must change
 * together. Text size, decode size and thumbnail rounding are worked out once and reused by every
 * bind.
 */
package app.home.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.hash.samastha.madrasa.online.R;

import app.core.util.ErrorLogger;
import app.feed.ui.ChannelModel.ChannelItem;
import app.core.util.DisplayUtils;
import app.core.util.ImageCacheHelper;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext appContext;
    public List<ChannelItem> items;
    public int layoutResId;
    /**
     * Decode size for every thumbnail request: a square of 144dp converted to pixels in the
     * constructor, so large source images are downsampled before display.
     */
    public ResizeOptions imageSize;
    /**
     * Title size in dp; held as an int, so the tablet scaling in the constructor truncates.
     */
    public int textSize;
    public boolean showTabBar;

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View view) {
            super(view);
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public ItemHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            titleView = view.findViewById(R.id.home_item_title);
            subtitleView = view.findViewById(R.id.home_item_subtitle);
            thumbView = view.findViewById(R.id.home_item_thumb);
            thumbWrap = view.findViewById(R.id.home_item_thumb_wrap);

            // The badge is attached to the thumbnail wrapper with zero offset and no shadow. Its
            // colors are applied afterwards in onCreateViewHolder from the theme.
            q.rorbin.badgeview.QBadgeView badgeBuilder = new q.rorbin.badgeview.QBadgeView(view.getContext());
            badgeBuilder.setShowShadow(false);
            badgeBuilder.setGravityOffset(0f, 0f, true);
            badgeBuilder.bindTarget(thumbWrap);

            badge = badgeBuilder;
        }
    }

    public ChannelListAdapter(ApplicationContext appContext, List<ChannelItem> items, int layoutResId, boolean showTabBar) {
        this.appContext = appContext;
        this.items = items;
        this.layoutResId = layoutResId;
        this.showTabBar = showTabBar;
        int imageHeight = DisplayUtils.dpToPx(appContext, 144f);
        imageSize = new ResizeOptions(imageHeight, imageHeight);

        textSize = 13;
        // The compound assignment multiplies by 1.2 and casts back to int: 13 * 1.2 = 15.6, stored
        // as 15.
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            textSize *= 1.2f;
        }
    }

    public ChannelItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the row by equality through indexOf. A null list, a null argument or an item not in
     * the list leaves the adapter untouched.
     */
    public void removeItem(ChannelItem item) {
        if (items == null || item == null) {
            return;
        }

        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            // The removal is reported first, then the rows from index onward are rebound, because
            // their positions shifted up by one and so did their position-based ids from
            // getItemId. In a five-row list, removing index 1 reports a removal at 1 and a change
            // starting at 1.
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, items.size());
        }
    }

    /**
     * The diff is built while items still holds the previous rows, so it must run before the list
     * is cleared and refilled. The same list object is kept and only its contents are replaced.
     */
    public void setItems(List<ChannelItem> newItems) {
        DiffUtil.calculateDiff(new ChannelItemDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Rows without an id get fixed negative ids: -1 first, -2 last, and one below -2 per position
     * for the dividers in between. In a one-row list that row counts as first and gets -1.
     */
    @Override
    public long getItemId(int position) {
        // first and last rows without an id get fixed negative ids
        if (position == 0 && items.get(position).moduleId == null) {
            return -1L;
        } else if (position == items.size() - 1 && items.get(position).moduleId == null) {
            return -2L;
        } else {
            // Example: in a four-row list with no ids, position 0 gets -1 and position 3 gets -2.
            // Positions 1 and 2 get -4 and -5. A row with a moduleId returns that id wherever it
            // sits.
            return items.get(position).moduleId != null ? items.get(position).moduleId : -3L - position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChannelItem item = items.get(position);
        // onCreateViewHolder inflates type 0 as a header/footer layout, not as a card.
        if (item.isFullWidth) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ChannelItem item = items.get(position);
        // Full-width rows are HeaderHolders and get no data here.
        if (!item.isFullWidth) {
            final ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.titleView.setText(item.title);

            // The title color is picked from the current theme on each bind, so a theme change
            // shows on rebind without recreating holders.
            if (appContext.themeManager.isDarkTheme())
                itemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            else
                itemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));

            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null label hides the badge; otherwise the label becomes its text.
            if (item.label == null) {
                itemHolder.badge.hide(false);
            } else {
                itemHolder.badge.setBadgeText(item.label);
            }

            List<ImageRequest> syncRequests = new ArrayList<ImageRequest>();
            List<ImageRequest> requests = new ArrayList<ImageRequest>();
            if (!item.isFullWidth) {
                // Each URL becomes a resized request. A link that throws while its request is
                // built is logged and skipped, so the other links are still tried.
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    for (String link : item.imageUrls) {
                        try {
                            Uri uri = Uri.parse(link);
                            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                            builder.setResizeOptions(imageSize);

                            ImageRequest request = builder.build();

                            requests.add(request);

                            if (ImageCacheHelper.isCached(uri)) {
                                syncRequests.add(request);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }
                ImageRequest[] rs = requests.toArray(new ImageRequest[requests.size()]);

                // Fresco shows the first request, in list order, that yields an image, so
                // imageUrls acts as a fallback chain. Passing the old controller lets a recycled
                // row switch images by reusing it.
                if (rs.length > 0) {
                    PipelineDraweeControllerBuilder controllerBuilder = Fresco
                            .newDraweeControllerBuilder()
                            .setFirstAvailableImageRequests(rs, false);
                    DraweeController controller = controllerBuilder
                            .setOldController(itemHolder.thumbView.getController())
                            .build();
                    itemHolder.thumbView.setController(controller);
                    itemHolder.thumbView.setVisibility(View.VISIBLE);
                } else {
                    // With no usable URL the thumbnail is hidden, so a recycled row does not show
                    // the previous item's image.
                    itemHolder.thumbView.setVisibility(View.GONE);
                }
            } else {
                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            // The tab bar setting picks between the two header/footer layouts.
            if (showTabBar) {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_header_footer, viewGroup, false);
                viewHolder = new HeaderHolder(v);
            } else {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_header_footer_notabbar, viewGroup, false);
                viewHolder = new HeaderHolder(v);
            }

            return viewHolder;
        }

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        viewHolder = new ItemHolder(v);
        ((ItemHolder) viewHolder).badge.setBadgeBackgroundColor(appContext.themeManager.getBadgeColor());
        ((ItemHolder) viewHolder).badge.setBadgeTextColor(appContext.themeManager.getBadgeTextColor());

        RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
        // Thumbnail style 1 gives circles; any other value gives 10dp rounded corners.
        if (appContext.settings.getThumbnailStyle() == 1)
            roundingParams.setRoundAsCircle(true);
        else
            roundingParams.setCornersRadius(DisplayUtils.dpToPx(appContext, 10f));

        // An overlay color makes Fresco paint the area outside the rounded shape instead of
        // clipping it. It is matched to the background behind the card in each theme.
        if (appContext.themeManager.isDarkTheme())
            roundingParams.setOverlayColor(appContext.getResources().getColor(R.color.main_background_dark));
        else
            roundingParams.setOverlayColor(appContext.getResources().getColor(R.color.card_background_light));

        ((ItemHolder) viewHolder).thumbView.getHierarchy().setRoundingParams(roundingParams);

        return viewHolder;
    }
}
