package app.home.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.hash.samastha.madrasa.online.R;

import app.core.common.ErrorLogger;
import app.core.ui.ChannelModel.ChannelItem;
import app.core.util.DimensionUtils;
import app.core.util.ImageCacheHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows with the header flag set use view type 0 and a header layout. Every other row is type 1 and
 * uses layoutResId.
 */
public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext appContext;
    public List<ChannelItem> items;
    public int layoutResId;
    public g.h.e.d.e_2 imageSize;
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
        public t.a.a.a badge;

        public ItemHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            titleView = (TextView) view.findViewById(R.id.home_item_title);
            subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);

            t.a.a.e_2 badgeBuilder = new t.a.a.e_2(view.getContext());
            badgeBuilder.g(false);
            badgeBuilder.f(0f, 0f, true);
            badgeBuilder.b(thumbWrap);

            badge = badgeBuilder;
        }
    }

    public ChannelListAdapter(ApplicationContext appContext, List<ChannelItem> items, int layoutResId, boolean showTabBar) {
        this.appContext = appContext;
        this.items = items;
        this.layoutResId = layoutResId;
        this.showTabBar = showTabBar;
        int imageHeight = DimensionUtils.dpToPx(appContext, 144f);
        imageSize = new g.h.e.d.e_2(imageHeight, imageHeight);

        // As in the home list, 13 * 1.2 = 15.6 is truncated and stored as 15 on tablets.
        textSize = 13;
        if (appContext.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            textSize *= 1.2f;
        }
    }

    public ChannelItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes the first equal item from the caller's list and notifies from that index on, so
     * later rows shift and rebind. A null argument or an absent item does nothing.
     */
    public void removeItem(ChannelItem item) {
        if (items == null || item == null) {
            return;
        }

        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, items.size());
        }
    }

    /**
     * This must run before items is cleared, because the callback is handed the live list. Passing
     * items itself would clear both lists and leave no rows.
     */
    public void setItems(List<ChannelItem> newItems) {
        c.w.e.f.a(new ChannelItemDiffCallback(newItems, items)).e(this);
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
     * id is unboxed on return, so every row other than the first or last must have a non-null id
     * or this throws NullPointerException. In a one-row list that row counts as first and gets -1.
     */
    @Override
    public long getItemId(int position) {
        // first and last rows without an id get fixed negative ids
        if (position == 0 && items.get(position).id == null) {
            return -1L;
        } else if (position == items.size() - 1 && items.get(position).id == null) {
            return -2L;
        } else {
            return items.get(position).id;
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChannelItem item = items.get(position);
        if (item.header) {
            return 0;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ChannelItem item = items.get(position);
        if (!item.header) {
            final ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.titleView.setText(item.title);

            if (appContext.themeManager.isDarkTheme())
                itemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            else
                itemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));

            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (appContext.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            if (item.badge == null) {
                itemHolder.badge.e(false);
            } else {
                itemHolder.badge.c(item.badge);
            }

            List<g.h.e.q.a> syncRequests = new ArrayList<g.h.e.q.a>();
            List<g.h.e.q.a> requests = new ArrayList<g.h.e.q.a>();
            if (!item.header) {
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    // A link that throws while being built is logged and skipped, and the others
                    // still load.
                    for (String link : item.imageUrls) {
                        try {
                            Uri uri = Uri.parse(link);
                            ImageRequestBuilder builder = ImageRequestBuilder.s(uri);
                            builder.w(false);
                            builder.C(imageSize);

                            g.h.e.q.a request = builder.a();

                            requests.add(request);

                            if (ImageCacheHelper.isCached(uri)) {
                                syncRequests.add(request);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }
                g.h.e.q.a[] rs = requests.toArray(new g.h.e.q.a[requests.size()]);

                // With no usable link the thumbnail is hidden, so a recycled holder does not show
                // the previous row's image.
                if (rs.length > 0) {
                    com.facebook.drawee.b.a.e_2 controllerBuilder = com.facebook.drawee.b.a.c_2
                            .g()
                            .C(rs, false);
                    com.facebook.drawee.d.a controller = controllerBuilder
                            .y(false)
                            .E(itemHolder.thumbView.getController())
                            .build();
                    itemHolder.thumbView.setController(controller);
                    itemHolder.thumbView.setVisibility(View.VISIBLE);
                } else {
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
            // showTabBar is fixed at construction and picks the layout used by every header row.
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
        // Badge theme colours are set here, once per holder, not on bind.
        viewHolder = new ItemHolder(v);
        ((ItemHolder) viewHolder).badge.d(appContext.themeManager.getBadgeColor());
        ((ItemHolder) viewHolder).badge.a(appContext.themeManager.getBadgeTextColor());

        // roundingParams is built once per holder, from the thumbnail style setting and theme
        // current at creation. Later changes to either reach only holders created afterwards.
        // Style 1 takes one branch, and every other value takes the 10 dp branch.
        com.facebook.drawee.g.e_2 roundingParams = com.facebook.drawee.g.e_2.a(0f);
        if (appContext.settings.getThumbnailStyle() == 1)
            roundingParams.r(true);
        else
            roundingParams.o(Float.valueOf(DimensionUtils.dpToPx(appContext, 10f)));

        if (appContext.themeManager.isDarkTheme())
            roundingParams.p(appContext.getResources().getColor(R.color.main_background_dark));
        else
            roundingParams.p(appContext.getResources().getColor(R.color.card_background_light));

        ((ItemHolder) viewHolder).thumbView.getHierarchy().s(roundingParams);

        return viewHolder;
    }
}
