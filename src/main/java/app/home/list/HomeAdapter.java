/*
 * Drives the home screen list from HomePresenter items, mapping each item's type string to a row
 * kind: "_HEADER" is 0, "_GROUP" is 2, "_SEARCH" is 3 and any other or null type is 1, a regular
 * item. getItemViewType and onCreateViewHolder agree on these numbers, and onBindViewHolder
 * re-checks the same strings and casts the holder to match, so the three must change together.
 * Regular items show a title, an optional subtitle, a badge and Fresco thumbnails, while the
 * search row forwards queries to the presenter. replaceItems swaps in a new list with DiffUtil
 * notifications, and updateItem rebinds one item.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.hash.samastha.madrasa.online.R;

import app.core.util.ErrorLogger;
import app.home.ui.HomePresenter;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    /**
     * Each thumbnail is decoded toward a square of 150 dp converted to pixels instead of at full
     * resolution.
     */
    public com.facebook.imagepipeline.common.ResizeOptions thumbSize;
    public List<HomePresenter.HomeItem> items;
    public int layoutId;
    /**
     * Receives search queries from the search row.
     */
    public HomePresenter presenter;
    public int textSize;
    /**
     * Chooses between the two header layouts in onCreateViewHolder.
     */
    public boolean showTabBar;
    public boolean isDarkTheme;

    public HomeAdapter(ApplicationContext context, HomePresenter presenter,
                       List<HomePresenter.HomeItem> items, int layoutId, boolean showTabBar, boolean isDarkTheme) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.isDarkTheme = isDarkTheme;
        this.presenter = presenter;
        this.showTabBar = showTabBar;
        int size = DisplayUtils.dpToPx(context, 150.0F);
        this.thumbSize = new com.facebook.imagepipeline.common.ResizeOptions(size, size);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            // The compound assignment truncates back to int: 13 × 1.2 = 15.6 is stored as 15.
            textSize *= 1.2F;
        }

    }

    /**
     * Unlike getItemCount this does no null check, so a null list or an index out of range throws.
     */
    public HomePresenter.HomeItem getItem(int index) {
        return items.get(index);
    }

    /**
     * The item is found by equals and also passed as the change payload; since only the
     * two-argument onBindViewHolder is overridden, the whole row is rebound. Items not in the list
     * are ignored.
     */
    public void updateItem(HomePresenter.HomeItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    /**
     * These numbers must match the branches in onCreateViewHolder; a null type falls through to 1.
     */
    @Override
    public int getItemViewType(int position) {
        HomePresenter.HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }

        if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }

        if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }
        return 1;
    }

    public void replaceItems(List<HomePresenter.HomeItem> newItems) {
        // The diff is dispatched first, then the current list is cleared and refilled in place, so
        // items keeps referring to the same List object that the constructor received.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, items));
        diffResult.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final HomePresenter.HomeItem item = items.get(position);
        // A header row has nothing to bind; its layout is static.
        if (item.type != null && item.type.equals("_HEADER")) {
            return;
        }

        if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder itemHolder = (GroupViewHolder) holder;
            itemHolder.titleView.setText(item.title);

            if (isDarkTheme) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {

            final SearchViewHolder itemHolder = (SearchViewHolder) holder;
            // The clear icon sits at the trailing edge: left in right-to-left layouts, right
            // otherwise.
            if (context.isRtl()) {
                itemHolder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            }
            else {
                itemHolder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            itemHolder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is consumed; returning false leaves other
                    // actions to default handling. The text is trimmed, so "  math " searches for
                    // "math".
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        presenter.search(view.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden once the query has been sent.
                        imm.hideSoftInputFromWindow(itemHolder.searchView.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            itemHolder.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the box sends null to the presenter rather than an empty string.
                    presenter.search(null);
                }
            });

            if (isDarkTheme) {
                itemHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleView.setText(item.title);

            if (isDarkTheme) {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                itemHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                itemHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            // The size is in dip; the bold style is applied only on tablets, and since is_tablet
            // is a resource the choice is the same for every row.
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // TextUtils.isEmpty treats null and "" alike; both hide the subtitle and collapse its
            // space.
            if (TextUtils.isEmpty(item.subtitle)) {
                itemHolder.subtitleView.setVisibility(View.GONE);
            } else {
                itemHolder.subtitleView.setVisibility(View.VISIBLE);
                itemHolder.subtitleView.setText(item.subtitle);
            }

            if (item.badgeText == null) {
                itemHolder.badgeView.hide(false);
            } else {
                itemHolder.badgeView.setBadgeText(item.badgeText);
            }
            // This runs after the badgeText branch: a selected item shows a check mark in place of
            // its badge text.
            if (item.selected) {
                itemHolder.badgeView.setBadgeText("√");
                // Background is set in both branches, so a recycled row never keeps the selected
                // colour of a previous item.
                itemHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                if (item.badgeText == null)
                    itemHolder.badgeView.hide(false);
                itemHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> thumbRequests = new ArrayList<ImageRequest>();
            if (item.thumbnailUrls != null && item.thumbnailUrls.size() > 0) {
                // Each URL becomes a request resized to thumbSize; a URL whose request fails to
                // build is logged and skipped, so one bad entry does not drop the others.
                for (String url: item.thumbnailUrls) {
                    try {
                        Uri uri = Uri.parse(url);
                        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                        builder.setResizeOptions(thumbSize);
                        ImageRequest request = builder.build();
                        thumbRequests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] thumbArr = thumbRequests.toArray(new ImageRequest[thumbRequests.size()]);

            if (thumbArr.length > 0) {
                com.facebook.drawee.controller.AbstractDraweeControllerBuilder controllerBuilder =
                        com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
                // Fresco shows the first request in array order that loads; false means the
                // requests are tried directly, without a cache-only pass over all of them first.
                controllerBuilder.setFirstAvailableImageRequests(thumbArr, false);
                // Reusing the row's current controller avoids creating a new one for a recycled
                // row.
                controllerBuilder.setOldController(itemHolder.thumbView.getController());
                com.facebook.drawee.controller.AbstractDraweeController ctrl = controllerBuilder.build();
                itemHolder.thumbView.setController(ctrl);
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                // A recycled row drops the previous item's thumbnail.
                itemHolder.thumbView.setController(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The local layoutId shadows the field, which is used only for regular items in the last
        // branch.
        if (viewType == 0) {
            int layoutId = R.layout.home_list_header_footer;
            if (!showTabBar) {
                layoutId = R.layout.home_list_header_footer_notabbar;
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The tag colour is set once when the view is inflated, not on each bind.
            v.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            // These theme colours replace the resource colours that the ItemViewHolder constructor
            // set on the badge.
            vh.badgeView.setBadgeBackgroundColor(context.themeManager.getBadgeColor());
            vh.badgeView.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return vh;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than throwing.
        if (items != null)
            return items.size();
        return 0;
    }

    /**
     * Holds the views of a regular item row plus a badge created in code; the layout must contain
     * every id looked up here.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrapView;
        public q.rorbin.badgeview.Badge badgeView;

        public ItemViewHolder(View v) {
            super(v);
            rootLayout = v.findViewById(R.id.home_item_root);
            cardView = v.findViewById(R.id.card_view);
            titleView = v.findViewById(R.id.home_item_title);
            subtitleView = v.findViewById(R.id.home_item_subtitle);
            thumbView = v.findViewById(R.id.home_item_thumb);
            thumbWrapView = v.findViewById(R.id.home_item_thumb_wrap);

            // The true flags give the padding, text size and offsets in dp; bindTarget attaches
            // the badge to the thumbnail wrapper, so that view must exist in the layout.
            q.rorbin.badgeview.QBadgeView badge = new q.rorbin.badgeview.QBadgeView(v.getContext());
            badge.setBadgePadding(0.0F, true);
            badge.setBadgeTextSize(17.0F, true);
            badge.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badge.setShowShadow(false);
            badge.setGravityOffset(0.0F, 0.0F, true);
            badge.bindTarget(thumbWrapView);
            badgeView = badge;
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.group_title);
        }
    }

    /**
     * Keeps no view references, since header rows are never bound.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the search box of the search row, whose listeners are set again on every bind.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchView;

        public SearchViewHolder(View v) {
            super(v);
            searchView = v.findViewById(R.id.search_edittext);
        }
    }
}
