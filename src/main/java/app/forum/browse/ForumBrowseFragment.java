/*
 * Shows one level of a forum tree as a list and opens either a deeper level or a forum's topics
 * when a row is tapped. onCreate keeps the activity and application, and onActivityCreated reads
 * the module and forum ids from the arguments, builds the list with its header spacer and starts a
 * LoadForumTask if none exists. The task fills the service's forum data, then onPostExecute picks
 * the forums whose parentId equals forumId and hands them to a ForumBrowseAdapter, which dims rows
 * by read state. Swipe or menu refresh clears the service caches and reruns the task, while
 * openForum pushes a new fragment onto the parent fragment's back stack.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.hash.samastha.madrasa.online.R;

import java.util.ArrayList;
import java.util.List;

import app.core.util.AppTask;
import app.core.util.TitleUtils;
import app.core.util.ViewUtils;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumTopic;
import app.core.common.enums.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

/**
 * Registers itself as the search, refresh and scroll listener, so these callbacks all share the
 * fields below.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    //region variables
    public final Handler handler = new Handler();
    public MenuItem searchItem = null;
    public SearchView searchView;
    /**
     * "-1" marks the root level; onPostExecute may replace it with a real parent id when the root
     * has no direct children.
     */
    public String forumId = "-1";
    public ObservableListView listView = null;
    public View headerView;
    /**
     * Stays null until the first load starts; its status decides whether a refresh or a recreated
     * view may start or reuse a load.
     */
    public LoadForumTask loadTask;
    public MainActivity mainActivity;
    public ApplicationContext app;
    public com.appyet.data.Module module;
    public long moduleId;
    /**
     * The same list object is passed to the adapter, so clearing it in onPostExecute also clears
     * what an older adapter would show.
     */
    public List<ForumTopic> topics;
    public ForumBrowseAdapter adapter;
    /**
     * Null at the root, where the title falls back to the module name.
     */
    public ForumTopic selectedTopic = null;
    public MultiSwipeRefreshLayout swipeRefresh;
    public TextView emptyView;
    public ForumData forumData;
    /**
     * Index of the last tapped row in the adapter, with the header spacer already subtracted.
     */
    public int position;
    //endregion

    //region interfaces
    // Container Activity must implement this interface
    public interface OnForumSelectedListener {
    }

    //endregion

    //region helpers
    public int getActionBarHeight() {
        // Resolves the actionBarSize attribute against the activity theme; if it cannot be
        // resolved, getDimensionPixelSize returns the -1 default.
        TypedValue tv = new TypedValue();
        int actionBarHeight;
        int[] abSzAttr;

        // Calculate ActionBar height
        abSzAttr = new int[] { androidx.appcompat.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled after reading so it can be returned to the system pool.
        a.recycle();

        return actionBarHeight;
    }
    //endregion

    //region navigation

    public void openForum(Long moduleId, String forumId, String currentForumId) {
        // Uses a fresh lookup from the service, not the field, so it works with whatever forum
        // list the service currently holds.
        ForumData forumData = app.forumService.getForum(moduleId);
        ForumTopic topic = app.forumService.findForum(moduleId, forumId);
        if (topic == null)
            return;

        // A forum has children if it is marked subOnly or any forum names it as parent, e.g. forum
        // "5" has a child when forum "7" has parentId "5".
        boolean hasChild = topic.subOnly;
        if (!topic.subOnly) {
            for (ForumTopic t : forumData.forumList) {
                if (t.parentId.equals(forumId)) {
                    hasChild = true;
                    break;
                }
            }
        }

        // the current forum itself always opens its topics
        if (hasChild && !forumId.equals(currentForumId)) {
            // The browse level is told its forum through the "ForumId" and "ModuleId" keys that
            // onActivityCreated reads.
            Fragment newFragment = new ForumBrowseFragment();

            Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            newFragment.setArguments(args);

            // Goes through the parent fragment's child manager, so this fragment must sit inside a
            // parent that owns forum_browse_root_frame; the back stack entry lets Back return to
            // this level.
            FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();

            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");

            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.commit();
        } else {
            // The topic fragment uses its own ARG_ keys, not the ones the browse fragment reads.
            Fragment newFragment = new ForumTopicFragment();

            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            newFragment.setArguments(args);

            FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();

            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumTopicFragment");

            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.commit();
        }
    }
    //endregion

    //region Fade Out Listener
    public class FadeOutListener implements Animation.AnimationListener {
        /**
         * Kept so the bar can be hidden once the fade ends; the animation alone does not change
         * visibility, so without this the bar would reappear.
         */
        public ProgressBar progressBar;

        public FadeOutListener( ProgressBar pb ) {
            progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
    //endregion

    //region forum browse adapter
    public class ForumBrowseAdapter extends ArrayAdapter<ForumTopic> {

        /**
         * Same list object as the one passed to the superclass, so the count from ArrayAdapter and
         * the rows drawn here agree.
         */
        public ApplicationContext app;
        public List<ForumTopic> topics;
        public int itemLayout;
        public LayoutInflater inflater;

        public ForumBrowseAdapter(Context context, int textViewResourceId, List<ForumTopic> objects, int itemLayout) {
            super(context, textViewResourceId, objects);
            app = (ApplicationContext) context.getApplicationContext();

            topics = objects;

            this.itemLayout = itemLayout;
            this.inflater = (LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses recycled rows through the ViewHolder tag, so findViewById runs only when a row is
         * first inflated; any failure is logged and the row is returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;

                if (convertView == null) {
                    convertView = inflater.inflate(itemLayout, null, false);
                    holder = new ViewHolder();
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.titleView = convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The position here counts topics only; the ListView already offsets it for the
                // header spacer.
                ForumTopic topic = topics.get(position);

                holder.titleView.setText(topic.name);

                // Rows are dimmed to the footer color only when read tracking is enabled, the user
                // is logged in and the forum has no new posts. The icon always takes the same
                // color as the title.
                if (app.themeManager.isDarkTheme()) {
                    // Reads forumData from the enclosing fragment, so read state follows the
                    // module that fragment loaded.
                    if (forumData.isReadTrackingEnabled() && forumData.isLoggedIn() && !topic.hasNewPost) {
                        int color = app.getResources().getColor(R.color.theme_dark_footer);
                        holder.titleView.setTextColor(color);
                        holder.iconView.setColorFilter(color);
                    } else {
                        int color = app.getResources().getColor(R.color.theme_dark_title);
                        holder.titleView.setTextColor(color);
                        holder.iconView.setColorFilter(color);
                    }
                } else {
                    if (forumData.isReadTrackingEnabled() && forumData.isLoggedIn() && !topic.hasNewPost) {
                        int color = app.getResources().getColor(R.color.theme_light_footer);
                        holder.titleView.setTextColor(color);
                        holder.iconView.setColorFilter(color);
                    } else {
                        int color = app.getResources().getColor(R.color.theme_light_title);
                        holder.titleView.setTextColor(color);
                        holder.iconView.setColorFilter(color);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
    }
    //endregion

    //region view actions
    public final void setupSearchView() {
        // Binds the searchable configuration of the hosting activity and routes submit and close
        // back to this fragment.
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager =
                    (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // When the search service is unavailable, the view still works but carries no
                // searchable configuration.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgressBar() {
        try {
            // Called from onPreExecute; if the view is already gone, the lookup throws and the
            // exception is only logged.
            ProgressBar spinner = getView().findViewById(R.id.progress);
            spinner.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void fadeOutProgressBar() {
        try {
            // Unlike showProgressBar this checks the view first, since it runs at the end of a
            // load that may outlive the view.
            if (this.getView() != null) {
                ProgressBar spinner = this.getView().findViewById( R.id.progress );

                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),  R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener( spinner ));
                spinner.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openItem(int position) {
        // The position is an adapter index, which the click listener gets by subtracting one for
        // the header.
        ForumTopic topic = adapter.getItem(position);
        try {
            // external link?
            if (topic.url != null && topic.url.length() > 0 && URLUtil.isValidUrl(topic.url)) {
                // A forum with a valid URL is a link entry and leaves the app's forum browsing
                // instead of opening a forum level.
                app.openUrl(topic.url);
            } else {
                // Passing the current forumId lets openForum open topics when the tapped row is
                // the selected forum itself.
                openForum(moduleId, topic.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void updateTitle() {
        try {
            SpannableString s;
            if (selectedTopic == null)
                s = new SpannableString(TitleUtils.format(app, module.getName()));
            else
                s = new SpannableString(TitleUtils.format(app, selectedTopic.name));

            // Picks a title color that contrasts with the theme's action bar background, then
            // spans it over the whole title.
            int color = ColorUtils.getTextColor(Color.parseColor(app.themeManager.getTheme().ActionBarBgColor));
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Exceptions without a message are dropped silently instead of logged.
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }
    //endregion

    //region search view
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hands the query and module id to ForumSearchActivity, so searching never filters this
        // list in place.
        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        app.startActivity(intent);
        // Collapsing the action view closes the expanded search box after submit.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        // Returning true marks the submit as handled, so the SearchView does not fire its own
        // search intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }
    //endregion

    //region scrollview callbacks
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and the bottom panel, and scrolling down shows them.
        // The visibility checks stop repeated hide or show calls during one gesture.
        if (scrollState == ScrollState.UP) {
            // Compares against true so that hiding only runs while the toolbar is still shown.
            if (mainActivity.isToolbarShown() == true) {
                mainActivity.hideToolbar(null);
                app.bottomPanel.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (mainActivity.isToolbarShown() == false) {
                mainActivity.showToolbar(null);
                app.bottomPanel.show();
            }
        }
    }
    //endregion

    //region swipeRefreshLayout callbacks

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after one second regardless of the load, which shows its
        // own progress bar instead.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // A task that is still running is not restarted, so two loads never run at once, and
            // the forums it is loading are left to it.
            if (loadTask != null && loadTask.getStatus() == AppTask.Status.FINISHED) {
                // Clearing the service caches and nulling forumList makes doInBackground's
                // empty-list check trigger a full reload.
                app.forumService.clearForums(moduleId);
                app.forumService.clearTopicCache(moduleId);
                this.forumData.forumList = null;

                // Unlike the menu refresh, this needs an existing finished task, so a null
                // loadTask starts nothing here.
                loadTask = new LoadForumTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }
    //endregion

    //region fragment lifecycle callbacks
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The cast needs the host to be MainActivity, whose toolbar methods the scroll callback
        // uses.
        this.mainActivity = (MainActivity)getActivity();
        this.app = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout parameters are not applied.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The empty view is swipeable too, so pull to refresh still works after a load that found
        // nothing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Places the refresh spinner below the action bar plus 50dp, e.g. 168px bar and 150px for
        // 50dp give an offset of start + 318px.
        int topOfProgress = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);

        swipeRefresh.setProgressViewOffset(false, start + topOfProgress, end + topOfProgress);

        if (app.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);
            // Search mode 1 makes the item visible, but the check below resets visibility by forum
            // access either way.
            if (app.preferences.getSearchMode() == 1) {
                searchItem.setVisible(true);
            }

            // Search is offered only for public forums or logged-in users, e.g. a private forum
            // with no login hides it even in search mode 1.
            if (forumData.isPublicForum() || forumData.isLoggedIn()) {
                searchItem.setVisible(true);
                // searchView is only assigned on this path, so setupSearchView and the search
                // callbacks rely on the forum being searchable.
                searchView = (SearchView)searchItem.getActionView();

                setupSearchView();
            } else {
                searchItem.setVisible(false);
            }

            // White icons are used when white contrasts with the action bar, grey ones otherwise.
            if (ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(app, refreshItem, R.color.white);
                searchItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(app, searchItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(app, refreshItem, R.color.grey600);
                searchItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(app, searchItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Caches are cleared before the status check, so they are emptied even while a running
        // load is left to finish.
        if (item.getItemId() == R.id.menu_refresh) {
            app.forumService.clearForums(moduleId);
            app.forumService.clearTopicCache(moduleId);
            this.forumData.forumList = null;

            // A null task counts as free here, so the menu can start the first load if none
            // exists.
            if (loadTask == null || loadTask.getStatus() == AppTask.Status.FINISHED) {
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Restores the menu and the title for this level each time the fragment resumes, e.g.
            // when returning from a deeper level.
            setMenuVisibility(true);
            updateTitle();

            // The activity's search text box expands the menu search item, which assumes
            // onCreateOptionsMenu has set searchItem.
            TextView searchTextView = getActivity().findViewById(R.id.app_bar_search);
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchItem.expandActionView();
                }
            });

            // The search text box is shown only in search mode 2 and hidden otherwise.
            if (app.preferences.getSearchMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // only checks that the activity implements the listener
            OnForumSelectedListener callback = (OnForumSelectedListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message so attaching to an activity without the
            // listener fails at once.
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            // A missing module id reads as 0 from getLong.
            moduleId = args.getLong("ModuleId");
            module = app.dataStore.getModule(moduleId);
            forumData = app.forumService.getForum(moduleId);

            // Without "ForumId" the fragment shows the root level, with no selected forum.
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedTopic = app.forumService.findForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedTopic = null;
            }

            View view = getView();
            listView = view.findViewById(R.id.list);

            // A spacer of action bar height plus 54dp keeps the first row below the toolbar.
            headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(app, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            // Added as not selectable, so tapping the spacer does nothing, but it still takes list
            // position 0.
            listView.addHeaderView(headerView, null, false);
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // the header view takes the first list position
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Subtracting one for the header turns the list position into the adapter
                    // index.
                    ForumBrowseFragment.this.position = position - 1;
                    openItem(position - 1);
                }
            });

            // When the view is recreated after a finished load, the existing adapter is
            // reattached, and an empty or null adapter shows the empty view.
            if (loadTask != null) {
                // A load still running leaves the list hidden; its onPostExecute sets the adapter
                // when it ends.
                if (loadTask.getStatus() == AppTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // The first creation starts the load; the task status then guards all later
                // reloads.
                loadTask = new LoadForumTask();
                loadTask.execute();
            }

            this.setUserVisibleHint(true);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
    //endregion

    //region async tasks
    public class LoadForumTask extends AppTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // Hides any earlier empty message so only the spinner shows while loading.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // load forums if not available
            try {
                // Does nothing when forums are already cached, so reopening a level reuses the
                // service's forum list.
                if (forumData.forumList == null || forumData.forumList.size() == 0) {
                    app.forumService.loadForums(moduleId);
                    // A missing config means the module was never set up, so forums are imported
                    // once and the config is then loaded.
                    if (forumData.config == null) {
                        // import forums unless already imported
                        if (!app.forumService.hasImported()) {
                            String forumUrl = app.urlHelper.getForumUrl(forumData);
                            String topicUrl = app.urlHelper.getTopicUrl(forumData);

                            app.forumService.importForums(forumUrl, topicUrl);
                        }
                        app.forumService.loadConfig(moduleId);
                    }

                    // Status is loaded after forums, config or import.
                    app.forumService.loadStatus(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Any failure returns false, which onPostExecute turns into the empty view and an
                // error toast.
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // The load can end after the fragment is detached, when getString and the views can
            // no longer be used.
            if (!isAdded())
                return;

            // A null result is treated like a failure.
            if (result != null && result) {
                try {
                    // generate topic list
                    if (topics == null)
                        topics = new ArrayList<>();
                    else
                        topics.clear();

                    // The selected forum heads its own list unless it is subOnly, so its own
                    // topics stay reachable through openForum.
                    if (selectedTopic != null && !selectedTopic.subOnly)
                        topics.add(selectedTopic);

                    // add all forums under the current forum
                    for (ForumTopic t : forumData.forumList) {
                        // Only direct children of forumId are listed; deeper levels come from
                        // openForum.
                        if (t.parentId.equals(forumId)) {
                            topics.add(t);
                        }
                    }

                    // at the root with nothing listed, list the forums under the first parent id that no forum has
                    if (forumId.equals("-1") && forumData.forumList.size() > 0) {
                        // E.g. forums all with parentId "0" and no forum with id "0": the root
                        // finds nothing, the first orphan parent "0" becomes forumId, and all its
                        // children are listed.
                        if (topics.size() == 0) {
                            for (ForumTopic t : forumData.forumList) {
                                boolean forumExists = false;
                                for (ForumTopic t1 : forumData.forumList) {
                                    if (t.parentId.equals(t1.id)) {
                                        forumExists = true;
                                        break;
                                    }
                                }

                                if (forumExists == false) {
                                    // This changes forumId for the rest of the fragment, so later
                                    // taps and refreshes treat that parent as this level.
                                    forumId = t.parentId;
                                    for (ForumTopic t1 : forumData.forumList) {
                                        if (t1.parentId.equals(forumId)) {
                                            topics.add(t1);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Create new adapter
                    adapter = new ForumBrowseAdapter(app, R.layout.forum_browse, topics, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    // if adapter item count is 0, show empty otherwise show list
                    if (adapter != null && adapter.getCount() != 0) {
                        // Show list
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        // Show empty
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    // The Search item depends on the config this load may have just fetched.
                    mainActivity.invalidateOptionsMenu();
                } catch (Exception ex) {
                    // Errors while building the list show the empty view and a toast, the same as
                    // a failed load.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Runs for both success and failure, so the spinner from onPreExecute always fades
            // once the fragment is still added.
            fadeOutProgressBar();
        }
    }
    //endregion

    public ForumBrowseFragment() {
    }
}
