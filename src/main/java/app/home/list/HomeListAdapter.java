/*
 * Backs the home list RecyclerView with four row kinds, picked from each HomeItem's type string.
 * "_HEADER" is an empty header/footer (type 0), "_GROUP" is a section title (2) and "_SEARCH" is a
 * search box (3). Any other item, including one with a null type, is a thumbnail card (1).
 * getItemViewType, onCreateViewHolder and onBindViewHolder test the same strings or codes, so a
 * new kind must be added to all three. setItems diffs and refills the held list in place, while
 * updateItem only rebinds one row whose item was changed elsewhere.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.hash.samastha.madrasa.online.R;

import app.core.util.ErrorLogger;
import app.home.ui.HomePresenter;
import app.home.ui.HomePresenter.HomeItem;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext appContext;
    public List<HomeItem> items;
    public int layoutResId;
    public com.facebook.imagepipeline.common.ResizeOptions imageSize;
    /**
     * Title size in dp; an int, so tablet scaling in the constructor truncates it.
     */
    public int textSize;

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View view) {
            super(view);
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout rootLayout;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        /**
         * Badge drawn over thumbWrap. The explore colors set in the constructor are replaced in
         * onCreateViewHolder by the theme's badge colors, because that runs right after
         * construction.
         */
        public q.rorbin.badgeview.Badge badge;

        public ItemHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_view);
            rootLayout = view.findViewById(R.id.home_item_root);
            titleView = view.findViewById(R.id.home_item_title);
            subtitleView = view.findViewById(R.id.home_item_subtitle);
            thumbView = view.findViewById(R.id.home_item_thumb);
            thumbWrap = view.findViewById(R.id.home_item_thumb_wrap);

            q.rorbin.badgeview.QBadgeView badgeBuilder = new q.rorbin.badgeview.QBadgeView(view.getContext());
            badgeBuilder.setBadgePadding(0f, true);
            badgeBuilder.setBadgeTextSize(17f, true);
            badgeBuilder.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeBuilder.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badgeBuilder.setShowShadow(false);
            badgeBuilder.setGravityOffset(0f, 0f, true);
            badgeBuilder.bindTarget(thumbWrap);
            badge = badgeBuilder;

            badgeBuilder.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.group_title);
        }
    }

    public static class SearchHolder extends RecyclerView.ViewHolder {
        /**
         * Search field whose clear icon side is chosen at bind time from the layout direction.
         */
        public ClearableEditText searchView;

        public SearchHolder(View view) {
            super(view);
            searchView = view.findViewById(R.id.search_edittext);
        }
    }

    public HomeListAdapter(ApplicationContext appContext, HomePresenter presenter, List<HomeItem> items, int layoutResId) {
        this.appContext = appContext;
        this.items = items;
        this.layoutResId = layoutResId;
        // Thumbnails decode at a 150dp square converted to pixels.
        int imageHeight = DisplayUtils.dpToPx(appContext, 150f);
        imageSize = new com.facebook.imagepipeline.common.ResizeOptions(imageHeight, imageHeight);

        textSize = 13;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            // The int cast truncates: 13 * 1.2 = 15.6 becomes 15 on tablets.
            textSize *= 1.2f;
        }
    }

    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it must notify the adapter
     * itself.
     */
    public List<HomeItem> getItems() {
        return items;
    }

    /**
     * The list is not touched here. The item must already be in it, found by equals, and must
     * already have been changed in place. Passing it as a payload still leads to a full bind,
     * since only the two-argument onBindViewHolder is overridden.
     */
    public void updateItem(HomeItem item) {
        if (items == null || item == null) {
            return;
        }

        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index, item);
        }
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
        HomeItem item = items.get(position);
        // Types are compared null-safely; unmatched or null types fall through to card type 1.
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }
        return 1;
    }

    public void setItems(List<HomeItem> newItems) {
        // The diff must be built while items still holds the old rows, so it runs before clear and
        // addAll. The held list object stays the same.
        androidx.recyclerview.widget.DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items)).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final HomeItem item = items.get(position);

        // Header rows carry no data to bind.
        if (item.type != null && item.type.equals("_HEADER")) {
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupHolder groupHolder = (GroupHolder) holder;
            groupHolder.titleView.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchHolder searchHolder = (SearchHolder) holder;
            // In right-to-left layouts the clear icon goes on the left, keeping it at the trailing
            // edge of the field.
            if (appContext.isRtl()) {
                searchHolder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchHolder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // The keyboard search action only hides the soft keyboard and is consumed. Any other
            // action returns false, so default handling applies. These listeners are reassigned on
            // every bind, replacing those from the holder's previous item.
            searchHolder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchHolder.searchView.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });
            searchHolder.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });
        } else {
            final ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.titleView.setText(item.title);

            if (appContext.themeManager.isDarkTheme())
                itemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
            else
                itemHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));

            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null badge text hides the badge. The selection check below then overrides whatever
            // text is set here.
            if (item.badgeText == null) {
                itemHolder.badge.hide(false);
            } else {
                itemHolder.badge.setBadgeText(item.badgeText);
            }

            // Selection wins over badge text. A selected card shows a check mark and the selected
            // background. An unselected card gets its badge text back, or an empty string, and the
            // normal background, so a recycled holder does not keep the previous item's state.
            if (item.selected) {
                itemHolder.badge.setBadgeText("√");
                itemHolder.rootLayout.setBackgroundColor(appContext.getResources().getColor(R.color.home_item_background_selected));
            } else {
                itemHolder.badge.setBadgeText(item.badgeText == null ? "" : item.badgeText);
                itemHolder.rootLayout.setBackgroundColor(appContext.getResources().getColor(R.color.home_item_background));
            }

            List<com.facebook.imagepipeline.request.ImageRequest> requests = new ArrayList<com.facebook.imagepipeline.request.ImageRequest>();
            // Each thumbnail URL becomes a resized request. A link that throws while its request
            // is built is logged and skipped.
            if (item.thumbnailUrls != null && item.thumbnailUrls.size() > 0) {
                for (String link : item.thumbnailUrls) {
                    try {
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(link));
                        builder.setResizeOptions(imageSize);
                        requests.add(builder.build());
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            com.facebook.imagepipeline.request.ImageRequest[] rs = requests.toArray(new com.facebook.imagepipeline.request.ImageRequest[requests.size()]);

            // Fresco shows the first request, in order, that returns an image. Passing the old
            // controller lets a recycled row reuse it.
            if (rs.length > 0) {
                com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco
                        .newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(rs, false);
                com.facebook.drawee.interfaces.DraweeController controller = controllerBuilder
                        .setOldController(itemHolder.thumbView.getController())
                        .build();
                itemHolder.thumbView.setController(controller);
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                // A recycled row drops the previous item's thumbnail.
                itemHolder.thumbView.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_header_footer, viewGroup, false);
            viewHolder = new HeaderHolder(v);
            return viewHolder;
        } else if (viewType == 2) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_group, viewGroup, false);
            // The group title tag is tinted with the theme's primary color once, when the holder
            // is created.
            v.findViewById(R.id.group_title_tag).setBackgroundColor(appContext.themeManager.getPrimaryColor());
            viewHolder = new GroupHolder(v);
            return viewHolder;
        } else if (viewType == 3) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_search, viewGroup, false);
            viewHolder = new SearchHolder(v);
            return viewHolder;
        }

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        viewHolder = new ItemHolder(v);
        ((ItemHolder) viewHolder).badge.setBadgeBackgroundColor(appContext.themeManager.getBadgeColor());
        ((ItemHolder) viewHolder).badge.setBadgeTextColor(appContext.themeManager.getBadgeTextColor());
        return viewHolder;
    }
}
