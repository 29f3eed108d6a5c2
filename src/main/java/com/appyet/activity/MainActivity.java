/*
 * Hosts every module screen in one content frame, with a shared toolbar, tab strip and bottom
 * panel. onCreate builds bottom-panel buttons for the Home and Downloads modules and opens Home on
 * a fresh start. openModule picks a fragment by module type, resets the tab strip and replaces the
 * frame under the tag "ContentFrameFragment"; back handling, activity results and the forum code
 * all look up that tag. Forum modules get their own tabs, which swap ForumRootFragment or
 * ForumTabFragment into the frame, and a back stack listener removes those tabs once another
 * screen shows. Taps on items, topics and conversations open web addresses.
 */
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
import com.google.android.material.tabs.TabLayout;
import com.hash.samastha.madrasa.online.R;

import java.util.List;

import app.base.handler.ActiveFragmentHandler;
import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumItem;
import app.core.service.ForumService;
import app.core.util.AppTask;
import app.core.util.ErrorLogger;
import app.feed.core.type.FeedDisplayType;
import app.feed.receiver.ListCallbacks;
import app.feed.ui.ChannelModel;
import app.feed.ui.FeedItemListFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumConversationFragment;
import app.forum.browse.ForumRootFragment;
import app.forum.browse.ForumTopicFragment;

public class MainActivity extends AppCompatActivity implements FeedItemListFragment.ItemOpenListener,
        ForumBrowseFragment.OnForumSelectedListener, ForumTopicFragment.OnTopicSelectedListener, ForumConversationFragment.ConversationSelectListener {
    public ApplicationContext app;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;
    public View tabFrame;
    public LinearLayout bottomPanel;
    public TextView homeButton;
    /**
     * Holds the state last requested through hideToolbar or showToolbar, not the app bar's
     * measured offset.
     */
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
        // hideBottomBar and showBottomBar act through app.bottomPanel, so its view must be set
        // here before any fragment calls them.
        app.bottomPanel.view = bottomPanel;
        app.mediaManager.miniPlayer.view = findViewById(R.id.bottom_sheet_frame);

        // The bottom panel opens the modules the home grid leaves out.
        for (final MetadataModule module : app.metadata.MetadataModules) {
            // Buttons follow metadata order. The loop variable is final, so each listener keeps
            // its own module.
            if (!module.Type.equals("Home") && !module.Type.equals("Downloads"))
                continue;
            TextView button = (TextView) getLayoutInflater().inflate(R.layout.bottom_panel_button, bottomPanel, false);
            button.setText(module.Name);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for a back stack entry, but openModule drops it for Home and clears the
                    // stack instead.
                    openModule(module.Type, module.Id, module.Guid, true, true);
                }
            });
            bottomPanel.addView(button);
            // Kept so updateUnreadCounts can write the unread total on this button.
            if (module.Type.equals("Home"))
                homeButton = button;
        }

        // After recreation, the fragment manager restores the content frame itself, so Home is
        // opened only on a fresh start. If no Home module exists, reading its fields throws.
        if (savedInstanceState == null) {
            MetadataModule home = app.moduleManager.getModuleByType("Home");
            openModule(home.Type, home.Id, home.Guid, false, false);
        }
    }

    /** Opens a module's screen in the content frame; the home grid clears the back stack. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        Fragment fragment;
        Bundle args = new Bundle();
        // A null module id is stored as 0 because the bundle holds a primitive long.
        args.putLong("ModuleId", moduleId == null ? 0 : moduleId);
        switch (type) {
            case "Home":
                fragment = new ChannelModel();
                // Popping inclusively with a null name empties the whole back stack. Together with
                // the forced false, this keeps Home as the bottom screen with nothing beneath it.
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
            case "Forum":
                // The forum builds its own tabs and screen, so it returns before the shared reset
                // and replace below.
                openForumModule(moduleId, addToBackStack);
                return;
            case "Explore":
                fragment = new app.home.ui.ExploreFragment();
                break;
            case "Downloads":
                fragment = new app.home.ui.DownloadsFragment();
                break;
            default:
                // An unknown type does nothing and leaves the current screen in place.
                return;
        }
        fragment.setArguments(args);
        // Clears tabs left by the previous screen. DownloadsFragment adds its own again when its
        // view is created.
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
        // Only the item at index is used, and it must lie within itemList. A null item or link
        // does nothing.
        FeedItem item = itemList.get(index);
        if (item != null && item.getLink() != null)
            app.openUrl(item.getLink());
    }

    /** Imports the bundled modules and feeds into the store, then has the home grid reload. */
    public void runStartup() {
        // The flag is set when the import starts, not when it finishes.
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
                // The broadcast goes only to this app's own package. Unread counts are refreshed
                // only after the import has finished.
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
                // Sums unread counts over every stored feed. Feeds with 3 and 5 unread give 8,
                // shown as the Home name followed by " (8)"; a total of zero restores the plain
                // name.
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
        // Tabs count as shown whenever the tab frame is visible, however many tabs it holds.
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
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        // Listeners are cleared first so tabs built by a later screen never call back into a
        // screen that is gone.
        tabs.clearOnTabSelectedListeners();
        tabs.removeAllTabs();
        tabFrame.setVisibility(View.GONE);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable callback) {
        toolbarShown = false;
        // The flag is set before the animated collapse, so isToolbarShown answers at once.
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
        // Reads the state of the behavior attached to the bottom sheet frame in the layout.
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

    // ---- Forum module: a tab per list, the forum tree (ForumRootFragment), the topic lists by
    // DisplayMode and the conversations; the tab's list replaces the content frame.

    public boolean forumTabsWatched;

    public void openForumModule(final Long moduleId, boolean addToBackStack) {
        resetTabStrip();
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        // Adding the first tab selects it before any listener is attached, so the first screen
        // comes from the explicit showForumTab call at the end.
        for (String label : getResources().getStringArray(R.array.forum_tabs))
            tabs.addTab(tabs.newTab().setText(label));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showForumTab(moduleId, tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        setTabStripVisibility(View.VISIBLE);
        // Back from the forum module to a screen of another module takes the tabs away.
        if (!forumTabsWatched) {
            forumTabsWatched = true;
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    Fragment shown = getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
                    // Only ForumRootFragment or ForumTabFragment in the frame count as still being
                    // in the forum; anything else clears the tabs.
                    if (!(shown instanceof ForumRootFragment || shown instanceof ForumTabFragment)) {
                        resetTabStrip();
                        // a tab's list, shown outside the back stack, goes with the tabs
                        for (Fragment fragment : getSupportFragmentManager().getFragments())
                            if (fragment instanceof ForumTabFragment)
                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                }
            });
        }
        // Only this first screen honours addToBackStack. Tab switches pass false, so Back never
        // walks through the tabs.
        showForumTab(moduleId, 0, addToBackStack);
    }

    public void showForumTab(Long moduleId, int tab, boolean addToBackStack) {
        // Tab 0 is the forum tree; every other tab puts its list inside a ForumTabFragment.
        Fragment fragment = tab == 0 ? new ForumRootFragment() : new ForumTabFragment();
        Bundle args = new Bundle();
        // putLong unboxes moduleId, so it must not be null here.
        args.putLong("ModuleId", moduleId);
        args.putInt("Tab", tab);
        fragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Holds a topic list (DisplayMode Subscribed to RepliedBy, the user lists for the signed-in
     * user) or the conversations, in the frames the forum lists open forums and topics into.
     */
    public static class ForumTabFragment extends Fragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.forum_browse_root, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // After recreation the child fragment is restored, and building it again would stack a
            // duplicate.
            if (savedInstanceState != null)
                return;
            long moduleId = getArguments().getLong("ModuleId");
            int tab = getArguments().getInt("Tab");
            Fragment fragment;
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            // The tab index doubles as a DisplayMode ordinal: tab 1 gives DisplayMode.values()[1],
            // and tabs from Search's ordinal onward show conversations. The forum_tabs order has
            // to match the enum order.
            if (tab < DisplayMode.Search.ordinal()) {
                ForumData forum = ((ApplicationContext) getActivity().getApplicationContext()).forumService.getForum(moduleId);
                fragment = new ForumTopicFragment();
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.values()[tab]);
                args.putString("ARG_USER_NAME", forum.userName);
                args.putString("ARG_USER_ID", forum.userId);
            } else {
                fragment = new ForumConversationFragment();
            }
            fragment.setArguments(args);
            // onActivityResult finds the conversation list by this simple class name tag.
            getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName()).commit();
        }

        @Override
        public void onResume() {
            super.onResume();
            MainActivity activity = (MainActivity) getActivity();
            // Re-registered on every resume, so Back reaches this tab's handler whenever it is the
            // screen on show.
            activity.setActiveFragmentHandler(new ActiveFragmentHandler(activity, this));
        }
    }

    /** Opens the topic's web address. */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from navigationState.selectedItem, which must
        // already hold the tapped topic.
        ForumItem item = app.navigationState.selectedItem;
        app.openUrl(ForumService.getTopicUrl(app.forumService.getForum(moduleId), topicId, item.title, forumId, item.announcement));
    }

    /** Opens the conversation's web address. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // For a forum url of "B" and conversation id 42, the address is "B/conversation/42".
        app.openUrl(app.forumService.getForum(moduleId).url + "/conversation/" + conversationId);
    }

    /** ForumConversationFragment starts the new-conversation screen through this activity (request 8). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment shown = getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // The result is forwarded only while a forum list tab is on screen; otherwise it is
        // dropped.
        if (requestCode == 8 && shown instanceof ForumTabFragment) {
            Fragment conversations = shown.getChildFragmentManager().findFragmentByTag("ForumConversationFragment");
            if (conversations != null)
                conversations.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            Fragment shown = getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
            // The current list fragment gets Back first, then the active handler. Each is asked
            // only if it is the fragment in the content frame, so a registration left over from an
            // earlier screen cannot swallow Back. Exceptions are logged and fall through to the
            // default behaviour.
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
