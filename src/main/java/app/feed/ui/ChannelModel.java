package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.hash.samastha.madrasa.online.R;

import app.feed.content.label.LabelTarget;
import app.feed.widget.BottomSheetMenu;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.feed.entity.FeedGroupData;
import app.feed.receiver.BroadcastListener;
import app.feed.receiver.ListenerReceiver;
import app.feed.theme.ActivityUtil;
import app.home.list.ChannelListAdapter;
import app.core.util.AppTask;
import app.core.util.TitleUtils;
import app.core.util.ViewUtils;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ChannelModel extends Fragment implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener, BroadcastListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener {
    public ListenerReceiver receiver;
    public ApplicationContext app;
    public MainActivity mainActivity;
    public LoadTask loadTask;
    public Long moduleId;
    public MetadataModule homeModule;
    public ObservableRecyclerView recycler;
    public ChannelListAdapter adapter;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Long> queryCounts;
    public int orientation = -1;
    public MultiSwipeRefreshLayout swipeRefresh;
    public List<Module> modules = null;
    public List<ChannelItem> items;
    public boolean busy = false;
    public final Handler handler = new Handler();
    public MenuItem searchItem = null;
    public SearchView searchView;
    public AppBarLayout appBar;
    public boolean isTablet;

    public Parcelable listState;

    public int refreshCount;
    public boolean paused;
    public TextView appBarSearch;
    public static String keyString = "gsegn443gfeg543";

    /**
     * One grid cell. Header, footer and dividers are full-width items with a null type and a null
     * guid.
     */
    public class ChannelItem {
        public String title;
        public String label;
        public Long moduleId;
        public String type;
        public boolean isFullWidth = false;
        public List<String> imageUrls;
        public String guid;
        public boolean isSticky = false;
        public boolean isCreatedByUser;
        public boolean isLastInGroup;

        public ChannelItem(String title, String label, String type, Long moduleId, String icon, boolean isFullWidth, String guid, boolean isSticky, List<String> imageUrls, boolean isCreatedByUser) {
            this.title = title;
            this.label = label;
            this.isFullWidth = isFullWidth;
            this.imageUrls = imageUrls;
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.isSticky = isSticky;
            this.isCreatedByUser = isCreatedByUser;
        }
    }

    /**
     * Decides whether unsubscribe is offered. User-created modules always qualify. When explore is
     * available and allowed, a module qualifies if it has no metadata entry or is explorable;
     * otherwise only modules without a metadata entry qualify.
     */
    public final boolean isItemVisible(ChannelItem item) {
        if (item.isCreatedByUser)
            return true;

        MetadataModule metadataModule = app.moduleManager.getModuleByGuid(item.guid);

        if (app.moduleManager.isExploreAvailable() && app.metadata.MetadataSetting.IsAllowExploreFeed) {
            if (metadataModule == null || metadataModule.IsExplorable)
                return true;
            else
                return false;
        } else {
            if (metadataModule == null)
                return true;
            else
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        ActivityUtil.applyTheme(getActivity());
        // Supplies the toolbar title; updateTitle does nothing while this is null.
        homeModule = app.moduleManager.getModuleByType("Home");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.home_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = this.getView();

            // Get Arguments
            moduleId = getArguments().getLong("ModuleId");

            orientation = getActivity().getResources().getConfiguration().orientation;

            appBar = getActivity().findViewById(R.id.appBarLayout);
            // Setup List
            recycler = view.findViewById(R.id.home_recycler);

            recycler.setHasFixedSize(true);

            setupItemListeners();
            recycler.setScrollViewCallbacks(this);
            recycler.setVerticalFadingEdgeEnabled(false);

            if (app.themeManager.isDarkTheme()) {
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
            } else {
                view.findViewById(R.id.home_list_layout).setBackgroundColor(getResources().getColor(R.color.card_background_light));
            }

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.home_recycler);

            // Load module
            new LoadTask().execute();

            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Replacing the layout manager loses the scroll position, so a forced reset saves it first for
     * updateLayoutManager to restore. A new adapter is made only when none exists; toggleLayout
     * clears it so the new one picks up the changed layout preference.
     */
    public final void setupAdapter(boolean forceLayoutReset) {
        if (getActivity() == null)
            return;

        if (forceLayoutReset && recycler.getLayoutManager() != null) {
            listState = recycler.getLayoutManager().onSaveInstanceState();
        }

        if (recycler.getLayoutManager() == null || forceLayoutReset) {
            updateLayoutManager();
        }
        if (adapter == null || recycler.getAdapter() == null) {
            // Recreate Adapter
            if (adapter == null) {
                // Home layout 1 uses circle items; any other value uses square items.
                adapter = new ChannelListAdapter(app, new ArrayList<>(), app.preferences.getHomeLayout() == 1 ? R.layout.home_list_item_circle : R.layout.home_list_item_square, mainActivity.hasTabs());
                adapter.setHasStableIds(true);
            }

            if (recycler.getAdapter() == null && adapter != null) {
                recycler.setAdapter(adapter);
            }
        }
    }

    /**
     * Width in dp decides the grid. For example, 1200 px at density 2.0 is 600 dp, which counts as
     * a tablet with 4 columns; 900 dp or more gives 6 columns. Narrower screens also get 4.
     */
    public final void updateLayoutManager() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = displayMetrics.widthPixels / density;

        isTablet = false;
        if (dpWidth >= 600) {
            isTablet = true;
        }

        final int wideSpan = dpWidth >= 900 ? 6 : 4;
        GridLayoutManager layoutManager = new GridLayoutManager(app, isTablet ? wideSpan : 4);

        // Full-width items (header, footer, dividers) take the whole row. Every other item, and
        // any position outside items, takes one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // You have to return number of columns taken by item.
                if (items == null)
                    return 1;

                if (position < 0 || position >= items.size())
                    return 1;

                ChannelItem channelItem = items.get(position);
                if (channelItem.isFullWidth) {
                    return isTablet ? wideSpan : 4;
                } else if (channelItem.type != null && channelItem.type.equals("Explore"))
                    return 1;
                else
                    return 1;
            }
        });

        // Puts the scroll position saved by setupAdapter or onSaveInstanceState onto the new
        // manager before it is attached.
        if (listState != null)
            layoutManager.onRestoreInstanceState(listState);

        recycler.setLayoutManager(layoutManager);

        // Removes every decoration, always at index 0 because the list shrinks after each removal.
        clearItemDecorations();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ActivityUtil.applyTheme(getActivity());

            // Only a real orientation change rebuilds the layout manager, so the column count
            // follows the new width.
            if (orientation != newConfig.orientation) {
                // Checks the orientation of the screen
                orientation = newConfig.orientation;

                setupAdapter(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public int getProgressOffset() {
        // The offset is the toolbar height, 48 dp in landscape or 56 dp otherwise, plus 50 dp when
        // the activity shows tabs: 56 + 50 = 106 dp.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mainActivity.hasTabs())
                return DisplayUtils.dpToPx(app, 48 + 50);
            else
                return DisplayUtils.dpToPx(app, 48);
        } else {
            if (mainActivity.hasTabs())
                return DisplayUtils.dpToPx(app, 56 + 50);
            else
                return DisplayUtils.dpToPx(app, 56);
        }
    }

    public final void clearItemDecorations() {
        while (recycler.getItemDecorationCount() > 0) {
            recycler.removeItemDecorationAt(0);
        }
    }

    public final void setupItemListeners() {
        RecyclerClickSupport.addTo(recycler).setOnItemClickListener(new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                openItem(position);
            }
        });

        RecyclerClickSupport.addTo(recycler).setOnItemLongClickListener(new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                showItemMenu(position);
                return true;
            }
        });
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_option_menu, menu);

        try {
            searchItem = menu.findItem(R.id.menu_search);
            // Search mode 1 shows the toolbar search icon. Mode 2 shows the app bar search field
            // instead, which onResume sets up.
            if (app.preferences.getSearchMode() == 1) {
                searchItem.setVisible(true);
            }
            searchView = (SearchView) searchItem.getActionView();
            setupSearchView();

            if (ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(app, searchItem, R.color.white);
            } else {
                searchItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(app, searchItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

        if (!app.metadata.MetadataSetting.IsAllowSwitchLayout) {
            layoutMenuItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_layout:
                toggleLayout();
                break;
            case R.id.menu_mark_all_read:
                showMarkAllReadDialog();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        appBar.setExpanded(true);
        if (mainActivity.isSheetExpanded()) {
            mainActivity.collapseSheet(null, false);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // searchItem comes from onCreateOptionsMenu; the app bar field just expands
                    // it.
                    searchItem.expandActionView();
                }
            });
            if (app.preferences.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        // Registered on every resume and unregistered in onPause. registerReceiver creates a new
        // receiver each time, so the two calls must stay paired.
        registerReceiver();

        // Check orientation changes
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // Runs when the orientation differs from the one last seen. Unlike
            // onConfigurationChanged, this path does not force a new layout manager.
            setupAdapter(false);

            // Checks the orientation of the screen
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // paused is set in onPause, so every return from the background reloads the list. The
        // first resume after onActivityCreated does not load a second time.
        if (paused) {
            new LoadTask().execute();
            paused = false;
        }

        // Set current selected
        app.preferences.setSelectedModuleId(moduleId);

        updateTitle();

        // Startup runs from the first resume that finds it not yet done.
        if (!app.isStartupDone) {
            mainActivity.runStartup();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        unregisterReceiver();
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    /**
     * Saved under the key that onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (recycler != null && recycler.getLayoutManager() != null) {
            listState = recycler.getLayoutManager().onSaveInstanceState();
            state.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the toolbar and bottom panel, and scrolling down shows them again. Each
     * acts only when the toolbar is in the other state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                app.bottomPanel.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                app.bottomPanel.show();
            }
        }
    }

    /**
     * Switches between layouts 0 and 1; any other stored value becomes 0. The adapter is dropped
     * so setupAdapter builds one with the new item layout.
     */
    public final void toggleLayout() {
        if (app.preferences.getHomeLayout() == 0) {
            app.preferences.setHomeLayout(1);
        } else {
            app.preferences.setHomeLayout(0);
        }

        adapter = null;
        recycler.setAdapter(null);

        new LoadTask().execute();
    }

    public final void showMarkAllReadDialog() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkReadTask(null).execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void showSortDialog() {
        try {
            CharSequence[] entries = getResources().getTextArray(R.array.sorthomeby_entries);
            // The stored sort order is the index into the entries array. Choosing an entry stores
            // its index and reloads.
            int selectedIndex = app.preferences.getHomeSortOrder();
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(entries,
                    selectedIndex
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.preferences.setHomeSortOrder(which);
                            new LoadTask().execute();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class MarkReadTask extends AppTask<Void, Void, Void> {
        public ChannelItem item;

        public MarkReadTask(ChannelItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null item marks everything read.
                if (item == null) {
                    app.dataStore.markAllRead();
                } else if (item.type.equals("Feed") || item.type.equals("Media")) {
                    app.dataStore.markModuleRead(item.moduleId);
                } else if (item.type.equals("FeedGroup")) {
                    app.dataStore.markModuleRead(item.moduleId);
                } else if (item.type.equals("FeedQuery")) {
                    // A query module is found through the metadata module with the same Guid. Only
                    // the first matching query is marked, then the task stops.
                    for (MetadataModuleFeedSql feedSql : app.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                            if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(item.guid)) {
                                app.dataStore.markQueryRead(feedSql.Query);
                                return null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // Reloads so the labels drop their counts, and refreshes the activity's unread total.
            new LoadTask().execute();

            mainActivity.updateUnreadCounts();
        }
    }

    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    // Filters the items by the query; full-width items are always kept
    @Override
    public boolean onQueryTextChange(String query) {
        // Matching is a case-insensitive substring test on the title. An empty query restores the
        // full list; with no items loaded nothing changes.
        if (items != null && !TextUtils.isEmpty(query)) {
            List<ChannelItem> filteredItems = new ArrayList<ChannelItem>();
            for (ChannelItem item : items) {
                if (item.isFullWidth) {
                    filteredItems.add(item);
                } else if (TextUtils.isEmpty(query) || item.title.toLowerCase().contains(query.toLowerCase())) {
                    filteredItems.add(item);
                }
            }

            adapter.setItems(filteredItems);

        } else {
            if (items != null)
                adapter.setItems(items);
        }
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    // Swipe-to-refresh callback
    @Override
    public void onRefresh() {
        // The spinner is turned off after 1 second whether or not the sync has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        reloadFeeds();
    }

    public final void reloadFeeds() {
        app.syncManager.startSync(null, true);
    }

    public final void openItem(int position) {
        ChannelItem item = adapter.getItem(position);
        ((MainActivity) getActivity()).openModule(item.type, item.moduleId, item.guid, true, true);
    }

    public final void showItemMenu(int position) {
        ChannelItem item = adapter.getItem(position);

        // Header, footer and dividers have a null type, so a long press on them opens no menu.
        if (item.type == null)
            return;

        int themeResId = app.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        BottomSheetMenu sheet = new BottomSheetMenu(getActivity(), themeResId);
        final MenuSheetView menu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (sheet.isShowing()) {
                    sheet.dismiss();
                }

                if (menuItem.getItemId() == R.id.home_context_menu_mark_all_read) {
                    ChannelModel.this.markItemRead(position);
                    return true;
                }

                if (menuItem.getItemId() == R.id.home_context_menu_sticky_on_top || menuItem.getItemId() == R.id.home_context_menu_remove_from_top) {
                    ChannelModel.this.toggleStickyOnTop(position);
                    return true;
                }

                if (menuItem.getItemId() == R.id.home_context_menu_unsubscribe) {
                    ChannelModel.this.showUnsubscribeDialog(position);
                    return true;
                }

                return true;
            }
        }, app.themeManager.isDarkTheme());

        List<Integer> invisibleMenuItemIds = new ArrayList<Integer>();

        // Hides whichever sticky entry does not apply, hides mark-read when the item has no unread
        // label, and hides unsubscribe when isItemVisible is false.
        if (item != null) {
            if (item.isSticky) {
                invisibleMenuItemIds.add(R.id.home_context_menu_sticky_on_top);
            } else {
                invisibleMenuItemIds.add(R.id.home_context_menu_remove_from_top);
            }

            if (TextUtils.isEmpty(item.label)) {
                invisibleMenuItemIds.add(R.id.home_context_menu_mark_all_read);
            }

            if (!isItemVisible(item)) {
                invisibleMenuItemIds.add(R.id.home_context_menu_unsubscribe);
            }
        }

        menu.inflateMenu(R.menu.home_context_menu, invisibleMenuItemIds);

        if (app.themeManager.isDarkTheme()) {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opens the sheet fully expanded and skips the collapsed state, so dragging down hides it
        // directly.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(menu);
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    public final void markItemRead(int position) {
        try {
            ChannelItem item = adapter.getItem(position);
            // Only Feed, FeedQuery, FeedGroup and Media items start a MarkReadTask.
            if (item == null || (!item.type.equals("Feed") && !item.type.equals("FeedQuery") && !item.type.equals("FeedGroup") && !item.type.equals("Media")))
                return;

            new MarkReadTask(item).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleStickyOnTop(int position) {
        try {
            new StickyTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showUnsubscribeDialog(int position) {
        try {
            ChannelItem item = adapter.getItem(position);
            if (item == null)
                return;

            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(),
                    SweetAlertDialog.WARNING_TYPE);

            sweetAlertDialog.setContentText(getResources().getString(
                    R.string.confirm_message));

            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);

            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            new UnsubscribeTask(item).execute();
                            sweetAlertDialog.dismiss();
                        }
                    });
            sweetAlertDialog.setCancelButton(
                    getResources().getString(R.string.cancel),
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
            sweetAlertDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class StickyTask extends AppTask<Void, Void, Void> {
        public ChannelItem item;
        public Long moduleId;

        /**
         * The item and its module id are read when the task is created, so later changes to the
         * adapter do not change which module is toggled.
         */
        public StickyTask(int position) {
            this.item = adapter.getItem(position);
            this.moduleId = item.moduleId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.isSticky) {
                    item.isSticky = false;
                    app.dataStore.setModuleStickyOnTop(moduleId, false);
                    item.isSticky = false;
                } else {
                    item.isSticky = true;
                    app.dataStore.setModuleStickyOnTop(moduleId, true);
                    item.isSticky = true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            new LoadTask().execute();
        }
    }

    public void loadModules() {
        try {
            // Starts a load only when none is tracked or the tracked one has finished. Other call
            // sites execute LoadTask directly without setting loadTask, so this check does not see
            // them.
            if (loadTask == null || loadTask.getStatus() == AppTask.Status.FINISHED) {
                loadTask = new LoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class LoadTask extends AppTask<Void, Void, Void> {
        public boolean changed = false;
        public ArrayList<ChannelItem> resultItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshDelayed();

            if (recycler.getAdapter() == null && adapter != null) {
                recycler.setAdapter(adapter);

                if (recycler.getLayoutManager() == null) {
                    updateLayoutManager();
                }
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Only sort order 1 separates feeds with an unread label from those without; every
                // other stored value is treated as 0.
                int sortOrder = app.preferences.getHomeSortOrder() == 1 ? 1 : 0;

                List<Module> recordModules = app.dataStore.getModules();
                List<Feed> feeds = app.dataStore.getFeeds();
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                } else {
                    feedsById.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        // Keyed by module id, so a later feed with the same module id replaces an
                        // earlier one.
                        feedsById.put(feed.getModuleId(), feed);
                    }
                }

                if (queryCounts == null) {
                    queryCounts = new Hashtable<Long, Long>();
                } else {
                    queryCounts.clear();
                }

                // Maps each record module id to the unread count of its query. The metadata module
                // is matched by Id, then the record module by Guid, and only the first record with
                // that Guid gets the count.
                for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {

                    for (MetadataModule module : app.metadata.MetadataModules) {
                        if (module.Id == sql.ModuleId) {
                            for (Module recordModule : recordModules) {
                                if (module.Guid.equals(recordModule.getGuid())) {
                                    queryCounts.put(recordModule.getModuleId(), app.dataStore.getQueryUnreadCount(sql.Query));
                                    break;
                                }
                            }
                        }
                    }
                }

                if (recordModules != null && recordModules.size() > 0) {
                    for (int i = 0; i < recordModules.size(); i++) {
                        // Get module
                        Module recordModule = recordModules.get(i);
                        if (recordModule.getType() == null)
                            continue;

                        if (recordModule.getType().equals("Feed") || recordModule.getType().equals("Media")) {
                            Feed feed = feedsById.get(recordModule.getModuleId());
                            // Get unreadcount
                            int unreadCount = 0;
                            if (feed != null) {
                                unreadCount += feed.getUnreadCount();
                            }

                            // The label is the unread count as text, and it is null when the count
                            // is 0. changed is set only when the label really moves, for example
                            // "3" to "5" or "3" to null.
                            if (recordModule.getStatusLabel() == null) {
                                if (unreadCount != 0) {
                                    recordModule.setStatusLabel(String.valueOf(unreadCount));

                                    changed = true;
                                }
                            } else if (unreadCount == 0) {
                                recordModule.setStatusLabel(null);
                                changed = true;
                            } else if (!recordModule.getStatusLabel().equals(String.valueOf(unreadCount))) {
                                recordModule.setStatusLabel(String.valueOf(unreadCount));
                                changed = true;
                            }
                        } else if (recordModule.getType().equals("FeedQuery")) {
                            Long count = queryCounts.get(recordModule.getModuleId());
                            if (count != null && count > 0) {
                                recordModule.setStatusLabel(String.valueOf(count));
                            } else {
                                recordModule.setStatusLabel(null);
                            }
                            changed = true;
                        }
                    }
                }

                // Modules are sorted into buckets by type. Feeds and media are split into counted
                // and uncounted only under sort order 1.
                                List<Module> otherModules = new ArrayList<Module>();
                List<Module> noncountFeedModules = new ArrayList<Module>();
                List<Module> countFeedModules = new ArrayList<Module>();
                List<Module> groupFeedModules = new ArrayList<Module>();
                List<Module> forumModules = new ArrayList<Module>();
                List<Module> stickyModules = new ArrayList<Module>();
                List<Module> nonstickyModules = new ArrayList<Module>();

                for (Module module : recordModules) {
                    if (module.getType() == null)
                        continue;

                    if (module.getType().equals("Feed") || module.getType().equals("Media")) {
                        if (sortOrder != 0) {
                            if (TextUtils.isEmpty(module.getStatusLabel())) {
                                noncountFeedModules.add(module);
                            } else {
                                countFeedModules.add(module);
                            }
                        } else {
                            noncountFeedModules.add(module);
                        }
                    } else if (module.getType().equals("FeedGroup")) {
                        groupFeedModules.add(module);
                    } else if (module.getType().equals("Forum")) {
                        forumModules.add(module);
                    } else {
                        otherModules.add(module);
                    }
                }

                // A group's label is set only when its count is above 0. A zero count leaves
                // whatever label the module was loaded with.
                for (Module groupFeedModule : groupFeedModules) {
                    // Update unread count
                    Gson gson = new Gson();
                    FeedGroupData feedGroupData = gson.fromJson(groupFeedModule.getJsonData(), FeedGroupData.class);
                    List<String> feedIds = feedGroupData.feeds;
                    long unreadCount = app.dataStore.getFeedsUnreadCount(feedIds);

                    if (unreadCount > 0)
                        groupFeedModule.setStatusLabel(String.valueOf(unreadCount));
                }

                modules = new ArrayList<Module>();

                for (Module module : otherModules) {
                    // A Placeholder marks where the collected groups, feeds or forums are spliced
                    // in. The placeholder itself is never added, and each spliced module takes the
                    // placeholder's group name.
                    if (module.getType().equals("Placeholder")) {
                        if (app.metadata.MetadataSetting.ExploreFeedModuleGuid != null && module.getGuid().equals(app.metadata.MetadataSetting.ExploreFeedModuleGuid)) {
                            for (Module groupFeedModule : groupFeedModules) {
                                groupFeedModule.setGroupName(module.getGroupName());
                                modules.add(groupFeedModule);
                            }
                            // Emptying the buckets after splicing stops the prepend steps below
                            // from adding the same modules a second time.
                            groupFeedModules.clear();

                            if (sortOrder != 0) {

                                for (Module countFeedModule : countFeedModules) {
                                    countFeedModule.setGroupName(module.getGroupName());
                                    modules.add(countFeedModule);

                                }

                                for (Module noncountFeedModule : noncountFeedModules) {
                                    noncountFeedModule.setGroupName(module.getGroupName());
                                    modules.add(noncountFeedModule);
                                }
                            } else {
                                for (Module noncountFeedModule : noncountFeedModules) {
                                    noncountFeedModule.setGroupName(module.getGroupName());
                                    modules.add(noncountFeedModule);
                                }
                            }

                            noncountFeedModules.clear();
                            countFeedModules.clear();
                        }

                        if (app.metadata.MetadataSetting.ExploreForumModuleGuid != null && module.getGuid().equals(app.metadata.MetadataSetting.ExploreForumModuleGuid)) {
                            for (Module forumModule : forumModules) {
                                forumModule.setGroupName(module.getGroupName());
                                modules.add(forumModule);
                            }
                            forumModules.clear();
                        }
                    } else {
                        // Non-placeholder modules of other types are dropped when the user created
                        // them. User-created feeds and media went into the feed buckets and are
                        // kept.
                        if (!module.getIsCreatedByUser()) {
                            modules.add(module);
                        }
                    }
                }

                // Groups, feeds and forums that were not placed at an explore placeholder are
                // prepended here. Each addAll(0, ...) lands above the one before it. With sort
                // order 1 and no matching placeholder, the list reads: forums, counted feeds,
                // uncounted feeds, groups, then the remaining modules in their loaded order.
                if (groupFeedModules.size() > 0) {
                    modules.addAll(0, groupFeedModules);
                    groupFeedModules.clear();
                }

                if (sortOrder != 0) {

                    if (noncountFeedModules.size() > 0) {
                        modules.addAll(0, noncountFeedModules);
                        noncountFeedModules.clear();
                    }

                    if (countFeedModules.size() > 0) {
                        modules.addAll(0, countFeedModules);
                        countFeedModules.clear();
                    }
                } else {
                    if (noncountFeedModules.size() > 0) {
                        modules.addAll(0, noncountFeedModules);
                        noncountFeedModules.clear();
                    }

                }

                if (forumModules.size() > 0) {
                    modules.addAll(0, forumModules);
                    forumModules.clear();
                }

                // Stable split: sticky modules move to the top, and both halves keep the order
                // built above.
                for (Module recordModule : modules) {
                    if (recordModule.getIsStickyOnTop()) {
                        stickyModules.add(recordModule);
                    } else {
                        nonstickyModules.add(recordModule);
                    }
                }

                modules.clear();
                modules.addAll(stickyModules);
                modules.addAll(nonstickyModules);

                resultItems = new ArrayList<ChannelItem>();
                // Full-width header with module id -1. The footer added at the end uses -2 and
                // dividers use null, so the three kinds stay distinct. All three have a null type.
                resultItems.add(new ChannelItem("", null, null, -1L, null, true, null, false, null, false));

                busy = false;

                if (!busy) {

                    ChannelItem lastChannelItem = null;

                    if (modules != null && modules.size() > 0) {
                        for (int i = 0; i < modules.size(); i++) {
                            Module module = modules.get(i);
                            // Navigation and utility types never appear in the grid. In navigation
                            // mode "T", the longer test also drops every other module unless it is
                            // an Explore module or is marked visible on the home launcher.
                            if (module.getType().equals("GroupDivider") || module.getType().equals("Settings") || module.getType().equals("Downloads") ||
                                    module.getType().equals("Themes") || module.getType().equals("Sync")
                                    || module.getType().equals("Home")
                                    || (app.metadata.MetadataSetting.NavigationMode.equals("T") && !(module.getType().equals("Settings") || module.getType().equals("Downloads") || module.getType().equals("Sync") || module.getType().equals("Themes") || module.getType().equals("Explore") || module.getType().equals("GroupDivider") || module.getType().equals("Placeholder") || module.getType().equals("Home") || module.getIsHomeLauncherVisible()))) {
                                continue;
                            }

                            if (module.getType().equals("Divider")) {
                                resultItems.add(new ChannelItem("", null, null, null, null, true, null, false, null, false));
                            } else {
                                Feed feed = feedsById.get(module.getModuleId());

                                ArrayList<String> imageUrls = app.getLabels(module, feed, LabelTarget.Launcher);
                                lastChannelItem = new ChannelItem(TitleUtils.format(app, module.getName()), module.getStatusLabel(), module.getType(), module.getModuleId(), module.getIcon(), false, module.getGuid(), module.getIsStickyOnTop(), imageUrls, module.getIsCreatedByUser());

                                resultItems.add(lastChannelItem);
                            }
                        }

                        // Only the last module item of the whole list gets this flag, not the last
                        // one before each divider, because dividers do not reset lastChannelItem.
                        if (lastChannelItem != null) {
                            lastChannelItem.isLastInGroup = true;
                        }
                    }

                    busy = true;
                }

                resultItems.add(new ChannelItem("", null, null, -2L, null, true, null, false, null, false));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The task can finish after the fragment is detached, and nothing below may touch
                // views or resources then.
                if (!isAdded()) {
                    return;
                }

                hideRefreshIndicator();

                // items must be replaced before setupAdapter, so the span lookup and the search
                // filter read the new list.
                items = resultItems;

                setupAdapter(false);

                if (adapter != null) {
                    adapter.setItems(resultItems);
                }

                updateTitle();

                // Cleared so the next loadModules call starts a fresh task.
                loadTask = null;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // This also runs when the update above threw. The top position is the start margin
            // plus getProgressOffset, for example the margin plus 106 dp in portrait with tabs.
            int swipeProgressMarginStart = getResources().getDimensionPixelSize(
                    R.dimen.swipe_refresh_progress_bar_start_margin);
            int swipeProgressMarginEnd = getResources().getDimensionPixelSize(
                    R.dimen.swipe_refresh_progress_bar_end_margin);
            int progressOffset = getProgressOffset();
            int topOffset = swipeProgressMarginStart + progressOffset;
            int bottomOffset = progressOffset + swipeProgressMarginEnd;

            swipeRefresh.setProgressViewOffset(false, topOffset, bottomOffset);
        }
    }

    public void updateTitle() {
        try {
            // No title is set until onResume has found the app bar search view and a Home module
            // exists. Exceptions without a message are not logged.
            if (homeModule == null || appBarSearch == null)
                return;

            String title = TitleUtils.format(app, homeModule.Name);
            mainActivity.setToolbarTitle(title);
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    public final void hideRefreshIndicator() {
        // Resetting to 0 cancels every pending show from showRefreshDelayed, even when several
        // loads overlapped.
        refreshCount = 0;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        }, 500);

    }

    /**
     * Counted up each time a load starts. The spinner appears only if hideRefreshIndicator has not
     * reset the count within 1 second, so loads shorter than that never show it.
     */
    public final void showRefreshDelayed() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0)
                    swipeRefresh.setRefreshing(true);
            }
        }, 1000);
    }

    public class UnsubscribeTask extends AppTask<Void, Void, Void> {
        public ChannelItem item;

        public UnsubscribeTask(ChannelItem item) {
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            // The row is removed from the adapter before the database change, so it disappears at
            // once; loadModules rebuilds the list afterwards.
            adapter.removeItem(item);
        }

        @Override
        public Void doInBackground(Void... params) {
            app.dataStore.setSubscribed(item.moduleId, false);

            // Only plain feeds trigger cleanUp. Media modules are unsubscribed without it.
            if (item.type.equals("Feed")) {
                app.dataStore.cleanUp();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            loadModules();
        }
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        try {
            boolean forced = false;

            // Without extras the defaults apply, and the broadcast counts as not forced.
            if (intent.getExtras() != null) {
                forced = intent.getBooleanExtra("forced", false);
            }

            // Reloads only while the app is running, the sync reported updates or the broadcast
            // was forced, and the fragment is visible.
            if (app.isRunning &&
                    (app.syncManager.getUpdatedCount() > 0 || forced)) {
                try {
                    if (isVisible()) {
                        loadModules();
                        mainActivity.updateUnreadCounts();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void registerReceiver() {
        this.receiver = new ListenerReceiver(this);
        IntentFilter filter = new IntentFilter(app.broadcastAction);
        getActivity().registerReceiver(this.receiver, filter);
    }

    public final void unregisterReceiver() {
        getActivity().unregisterReceiver(this.receiver);
    }
}
