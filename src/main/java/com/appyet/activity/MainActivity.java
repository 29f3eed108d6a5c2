package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hash.samastha.madrasa.online.R;

import java.util.List;

import app.base.handler.ActiveFragmentHandler;
import app.core.util.AppTask;
import app.core.util.ErrorLogger;
import app.feed.core.type.FeedDisplayType;
import app.feed.receiver.ListCallbacks;
import app.feed.ui.ChannelModel;
import app.feed.ui.FeedItemListFragment;

public class MainActivity extends AppCompatActivity implements FeedItemListFragment.ItemOpenListener {
    public ApplicationContext app;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;
    public View tabFrame;
    public LinearLayout bottomPanel;
    public TextView homeButton;
    public boolean toolbarShown = true;
    public ActiveFragmentHandler activeFragmentHandler;
    public ListCallbacks currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        bottomPanel = findViewById(R.id.bottom_panel);
        app.bottomPanel.view = bottomPanel;
        app.mediaManager.miniPlayer.view = findViewById(R.id.bottom_sheet_frame);

        // The bottom panel opens the modules the home grid leaves out.
        for (final MetadataModule module : app.metadata.MetadataModules) {
            if (!module.Type.equals("Home") && !module.Type.equals("Downloads"))
                continue;
            TextView button = (TextView) getLayoutInflater().inflate(R.layout.bottom_panel_button, bottomPanel, false);
            button.setText(module.Name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openModule(module.Type, module.Id, module.Guid, true, true);
                }
            });
            bottomPanel.addView(button);
            if (module.Type.equals("Home"))
                homeButton = button;
        }

        if (savedInstanceState == null) {
            MetadataModule home = app.moduleManager.getModuleByType("Home");
            openModule(home.Type, home.Id, home.Guid, false, false);
        }
    }

    /** Opens a module's screen in the content frame; the home grid clears the back stack. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId == null ? 0 : moduleId);
        switch (type) {
            case "Home":
                fragment = new ChannelModel();
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                addToBackStack = false;
                break;
            case "Feed":
            case "Media":
            case "FeedGroup":
            case "FeedQuery":
                fragment = new FeedItemListFragment();
                args.putString("DisplayType", type);
                break;
            case "Explore":
                fragment = new app.home.ui.ExploreFragment();
                break;
            case "Downloads":
                fragment = new app.home.ui.DownloadsFragment();
                break;
            default:
                return;
        }
        fragment.setArguments(args);
        resetTabStrip();
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    /** Opens the tapped item's link. */
    @Override
    public void openItems(List<FeedItem> itemList, Module module, FeedDisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int index, Long moduleId) {
        FeedItem item = itemList.get(index);
        if (item != null && item.getLink() != null)
            app.openUrl(item.getLink());
    }

    /** Imports the bundled modules and feeds into the store, then has the home grid reload. */
    public void runStartup() {
        app.isStartupDone = true;
        new AppTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                app.dataStore.importMetadata(app.metadata);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                Intent intent = new Intent(app.broadcastAction);
                intent.setPackage(getPackageName());
                intent.putExtra("forced", true);
                sendBroadcast(intent);
                updateUnreadCounts();
            }
        }.execute();
    }

    /** Shows the total of unread items on the Home button. */
    public void updateUnreadCounts() {
        new AppTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void... params) {
                int count = 0;
                for (Feed feed : app.dataStore.getFeeds())
                    count += feed.getUnreadCount();
                return count;
            }

            @Override
            public void onPostExecute(Integer count) {
                MetadataModule home = app.moduleManager.getModuleByType("Home");
                if (homeButton != null && home != null)
                    homeButton.setText(count > 0 ? home.Name + " (" + count + ")" : home.Name);
            }
        }.execute();
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    public boolean hasTabs() {
        return tabFrame.getVisibility() == View.VISIBLE;
    }

    /** Item lists leave room for the tab strip when it shows. */
    public boolean getAdapterOptions() {
        return hasTabs();
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void resetTabStrip() {
        com.google.android.material.tabs.TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
        tabFrame.setVisibility(View.GONE);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable callback) {
        toolbarShown = false;
        appBarLayout.setExpanded(false, true);
    }

    public void showToolbar(Runnable callback) {
        toolbarShown = true;
        appBarLayout.setExpanded(true, true);
    }

    public boolean isBottomBarShown() {
        return bottomPanel.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(Runnable callback) {
        app.bottomPanel.hide();
    }

    public void showBottomBar(Runnable callback) {
        app.bottomPanel.show();
    }

    public boolean isSheetExpanded() {
        return BottomSheetBehaviorEx.from(findViewById(R.id.bottom_sheet_frame)).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void collapseSheet(Runnable callback, boolean animate) {
        BottomSheetBehaviorEx.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /** After an action that offers an undo, the bars come back so the snackbar is in reach. */
    public void onUserAction() {
        showToolbar(null);
        showBottomBar(null);
    }

    public void handleItemEvent() {
        updateUnreadCounts();
    }

    public void setCurrentFragment(ListCallbacks fragment) {
        currentFragment = fragment;
    }

    public void setActiveFragmentHandler(ActiveFragmentHandler handler) {
        activeFragmentHandler = handler;
    }

    @Override
    public void onBackPressed() {
        try {
            Fragment shown = getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            if (currentFragment != null && currentFragment == shown && currentFragment.onBackPressed())
                return;
            if (activeFragmentHandler != null && activeFragmentHandler.fragment == shown && activeFragmentHandler.onBackPressed())
                return;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        super.onBackPressed();
    }
}
