/*
 * Shows one forum module's topics as a paged list, in a mode taken from the fragment arguments:
 * one forum (Browse), Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy or Search.
 * onActivityCreated reads the arguments, adds the header spacer and loading footer, and starts a
 * LoadTopicsTask. That task fetches page page+1 off the UI thread, turns the results into
 * ForumItem rows and appends them to TopicAdapter. Reaching the end of the list starts the next
 * page while hasMore is set, and refresh, swipe or a created topic reset page to -1 and reload.
 * Tapping a forum row swaps in a child fragment through the parent fragment, tapping a topic row
 * hands it to the host activity, and the context menu subscribes to or shares a topic.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.hash.samastha.madrasa.online.R;

import app.core.common.enums.DisplayMode;
import app.feed.core.type.ScreenName;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.Topic;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.util.AppTask;
import app.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnTopicSelectedListener, because onAttach casts it. The
 * fragment is also the listener for its own search view, swipe layout and observable list.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Set in onAttach from the host activity. openTopic reports each tapped topic row to it.
     */
    public OnTopicSelectedListener listener;
    public ApplicationContext appContext;
    /**
     * Set in onCreate only when the host is a MainActivity and null otherwise. While it is null,
     * the scroll gestures move the FAB but leave the toolbar and bottom panel alone.
     */
    public MainActivity mainActivity;


    /**
     * Receives the module, forum and topic ids of a tapped topic row. The row itself is stored in
     * appContext.navigationState just before the call.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Read from the arguments in onActivityCreated. A missing ARG_MODULE_ID reads as 0.
     */
    public long moduleId;
    /**
     * userName and userId are passed only to the Participated, StartedBy and RepliedBy queries.
     * searchQuery is used only in Search mode.
     */
    public String userName;
    public String userId;
    /**
     * Fetched for moduleId in onActivityCreated. LoadTopicsTask loads its config and opens its
     * connection on first use, when either is still null.
     */
    public ForumData forum;
    public String searchQuery;
    /**
     * The most recent load. Refresh and the menu start a new one only when this is null or
     * FINISHED, and scrolling only when it is non-null and FINISHED. The field survives view
     * recreation, so onActivityCreated can reuse the adapter it filled.
     */
    public LoadTopicsTask loadTask;
    public DisplayMode displayMode;

    /**
     * Set only when the arguments carry ARG_FORUM_ID. Browse queries and the new-topic screen use
     * it.
     */
    public String forumId;

    /**
     * Created by the first successful load. Later pages are appended with addAll, and a reload
     * clears it rather than replacing it.
     */
    public TopicAdapter adapter;
    public ObservableListView listView;
    public TextView emptyView;
    /**
     * A blank, non-selectable spacer at position 0, added only under MainActivity or
     * ForumSearchActivity, so rows start below the overlaid action bar.
     */
    public View headerView;

    public MultiSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Cleared once a page comes back with fewer than pageSize topics, or right away for StartedBy
     * and RepliedBy, which are not paged. After that, scrolling no longer starts loads and the
     * footer is removed, until a reload sets it again.
     */
    public boolean hasMore = true;
    /**
     * Set when a load starts. The success, empty and failure branches of onPostExecute clear it,
     * and while it is set the scroll listener starts nothing.
     */
    public boolean loading = false;

    /**
     * Index of the last page loaded, with -1 meaning none. doInBackground asks for page+1 and
     * onPostExecute increments page only after a success. For example, after the first load page
     * is 0 and the next scroll asks for page 1.
     */
    public int page = -1;
    /**
     * Each paged query asks for this many topics. A result shorter than this clears hasMore.
     */
    public int pageSize = 20;

    /**
     * The loading row at the end of the list. It is added in onActivityCreated while hasMore is
     * set and removed by onPostExecute once hasMore is cleared.
     */
    public View footerView;

    public SearchView searchView;

    /**
     * Null until onCreateOptionsMenu runs. onQueryTextSubmit checks for null before collapsing it.
     */
    public MenuItem searchMenuItem = null;

    /**
     * Created with the fragment. onRefresh uses it to hide the swipe indicator one second later.
     */
    public final Handler handler = new Handler();

    /**
     * 0 or 1, the number of header rows in the list. List positions include the header and adapter
     * positions do not, so list-to-adapter conversions subtract it and toggleSubscribe adds it
     * back. For example, list position 3 is adapter row 2 when headerCount is 1.
     */
    public int headerCount;

    public FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu to whether the mode is Browse. The scroll callbacks move the FAB
     * only while it is set.
     */
    public boolean showFab = false;

    /**
     * Reads the actionBarSize attribute from the activity's styled attributes as a pixel size,
     * giving -1 when the attribute has no value. The TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int res = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return res;
    }

    /**
     * Maps an absolute list position, header included, to the row view currently on screen.
     * Returns null when that position is scrolled out of view. For example, with first visible
     * position 5, index 7 gives getChildAt(2). Any exception is logged and also gives null.
     */
    public final View getChildViewAt(int index) {
        try {
            if (!((index >= listView.getFirstVisiblePosition()) && (index <= listView.getLastVisiblePosition()))) {
                return null;
            }
            return listView.getChildAt(index - listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
         }
    }

    /**
     * Required by ObservableScrollViewCallbacks. Only the up/cancel callback below reacts to
     * scrolling.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * An UP gesture hides the FAB and the host toolbar, and a DOWN gesture shows them again.
     * The bottom panel is hidden and shown together with the toolbar, so the two stay in step.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        // The FAB reacts only while showFab is set, and the isHidden checks keep a repeated
        // gesture from replaying the animation. This part runs under any host.
        if(scrollState == ScrollState.UP) {
            if (showFab && !fab.isHidden()) {
                fab.hide(true);
            }
        }
        else if (scrollState == ScrollState.DOWN)
        {
            if (showFab && fab.isHidden()) {
                fab.show(true);
            }
        }

        // Scroll states other than UP and DOWN change neither the FAB nor the toolbar.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomPanel.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if(!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomPanel.show();
                }
            }
        }
    }



    /**
     * Fades the progress bar out. ProgressHideListener sets it GONE only when the animation ends,
     * so the bar stays visible during the fade. When the view is already destroyed, getView is
     * null and nothing happens.
     */
    public final void hideProgressIndicator() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Chooses between a ForumBrowseFragment, for a forum with child forums, and a Browse-mode
     * ForumTopicFragment for that forum. Both replace a frame through the parent fragment's child
     * fragment manager and go on the back stack, so Back returns here. It does nothing when
     * forumId is not found in the module. Exceptions are logged.
     */
    public void openForumOrBrowse(Long moduleId, String forumId, String topicForumId) {
        try {
            ForumData forum = appContext.forumService.getForum(moduleId);
            ForumTopic forumItem = appContext.forumService.findForum(moduleId, forumId);

            if (forumItem == null) {
                return;
            }

            // A forum counts as having children when its subOnly flag is set or when any forum in
            // the module names it as parentId. For example, a forum with id "7" has children as
            // soon as any entry has parentId "7".
            boolean hasChildForums = forumItem.subOnly;

            if (!hasChildForums)
            {
                boolean isParent = false;
                for (ForumTopic child : forum.forumList) {
                    if (child.parentId.equals(forumId)) {
                        isParent = true;
                        break;
                    }
                }

                if (isParent) {
                    hasChildForums = true;
                }
            }

            if (hasChildForums && topicForumId != forumId) {
                // ForumBrowseFragment reads the keys ForumId and ModuleId, while a
                // ForumTopicFragment reads the ARG_ keys used in the other branch.
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);

                fragment.setArguments(args);

                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {

                // The new fragment gets DisplayMode.Browse, so it pages this forum's topics and
                // puts the sticky and announcement topics on its first page.
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);

                fragment.setArguments(args);

                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter position, already corrected for the header. It passes "-1" as topicForumId.
     */
    public final void openForum(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            openForumOrBrowse(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Ignores missing and non-topic rows. The row is stored in appContext.navigationState before
     * the listener is told, so the state is already set when the listener runs.
     */
    public final void openTopic(int position) {
        try {
            ForumItem fItem = adapter.getItem(position);
            if (fItem == null) {
                return;
            }

            if (fItem.type != ForumItem.ItemType.Topic) {
                return;
            }

            appContext.navigationState.selectedItem = fItem;
            listener.onTopicSelected(moduleId, fItem.forumId, fItem.topicId);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Runs once the view exists and builds everything in order: arguments, header, FAB, listeners,
     * footer, then the adapter or the first load. Everything is in one try block, so a failure
     * part-way is only logged and leaves the screen partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            Bundle bundle = getArguments();
            // The arguments must be present. Missing string keys read as null. The module is also
            // stored as the selected module in the preferences.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            appContext.preferences.setSelectedModuleId(moduleId);
            forum = appContext.forumService.getForum(moduleId);

            // Null when ARG_DISPLAY_MODE is absent. In that case doInBackground matches no mode,
            // topics and forums stay null, and onPostExecute shows the empty view.
            displayMode = (DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");

            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");

            }

            View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            // The spacer is the action bar height plus 4 dp, or plus 54 dp under MainActivity, and
            // never shorter than the action bar. It is added as not selectable, so taps on it
            // reach no row handler.
            headerCount = 0;

            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int add = 0;
                if (getActivity() instanceof  MainActivity)
                    add = 50;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 4 + add)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView, null, false);
            }

            listView.setScrollViewCallbacks(this);

            fab = view.findViewById(R.id.float_action_button);

            // The pressed colour is the theme colour darkened by 0.2. A colour that cannot be
            // parsed is only logged, and the button keeps its layout colours.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Uses whatever showFab holds at this point. onCreateOptionsMenu later sets it again
            // from the display mode and shows or hides the button to match.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // A logged-out user is sent to sign-in, started from the application context. A
            // logged-in user gets the new-topic screen with request code 4, which onActivityResult
            // answers with a reload.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!forum.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                        return;
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                        return;
                    }
                }
            });

            // Both views stay hidden until a load or a reused adapter decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // A long press opens the menu built in onCreateContextMenu, and onContextItemSelected
            // handles the choice.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // position counts the header, so headerCount is subtracted before the adapter is used.
            // The header and footer are not selectable and never reach this listener.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (((ForumItem) parent.getItemAtPosition(position)).type == ForumItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });

            // totalItemCount includes the header and footer rows. For example, with 1 header, 20
            // rows and the footer, the total is 22, and first 14 plus visible 8 equals 22, so page
            // 1 is requested.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    if (hasMore) {

                        if ((visibleItemCount > 0 && totalItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                            if (loading) {
                                return;
                            }

                            // A new page starts only after the previous task has FINISHED. This
                            // also stops scrolling from starting the first load.
                            if (loadTask == null || loadTask.getStatus() != AppTask.Status.FINISHED) {
                                return;
                            }

                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // hasMore starts true, so a new fragment always gets the footer. After recreation, the
            // footer is re-added only if more pages remain.
            if (hasMore) {
                LayoutInflater li = LayoutInflater.from(getActivity());
                footerView = li.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // On view recreation of the same instance, a finished task means the adapter already
            // holds the rows, so it is reattached instead of reloading. An unfinished task leaves
            // both views hidden until its onPostExecute shows the result.
            if (loadTask != null) {
                if (loadTask.getStatus() == AppTask.Status.FINISHED) {
                    if (adapter == null) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Request code 4 is the new-topic screen. Result code 1 clears the rows and reloads from page
     * 0, so the new topic is fetched with the first page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4 &&
                resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Casts the host to OnTopicSelectedListener and rethrows ClassCastException when the host does
     * not implement it, so the attach fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }

    }

    /**
     * Returns false when the long-pressed row is not in this fragment's list, so the list that
     * shows handles the selection. The three jump entries are hidden in the menu resource; they
     * are consumed here and perform no action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item choices reach every fragment, so the targetView parent check limits
        // handling to this list. Positions from menu info include the header, so headerCount is
        // subtracted before the adapter is used.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info.targetView.getParent() == listView) {

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {

                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {

                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                      return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                     return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
                else {
                    return super.onContextItemSelected(item);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * setHasOptionsMenu makes the fragment receive onCreateOptionsMenu. appContext is the
     * application object cast to ApplicationContext, and every other method reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity)getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    /**
     * The menu opens for any row, forum rows included. shareTopic and SubscribeTask ignore rows
     * that are not topics. The row title becomes the header, and subscribe is hidden while the
     * user is logged out.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ForumItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }
            MenuInflater inflater = getActivity().getMenuInflater();

            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem menuItemToggle = menu.findItem(R.id.menu_toggle_subscribe);

            if (!forum.isLoggedIn()) {
                menuItemToggle.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Search is shown only when the forum is public or the user is logged in, and the SearchView
     * is only wired under MainActivity. The new-topic item and the FAB are shown only in Browse
     * mode. A white contrast colour tints the icons white; any other tints them grey600.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The option menu is inflated before the try block, so a failure while setting up its
        // items still leaves the menu in place.
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {

            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.preferences.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (!forum.isLoggedIn() && !forum.isPublicForum()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    // The search action view is configured only under MainActivity. Elsewhere the
                    // item is hidden even for logged-in users.
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);

                }
            }

            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

            final MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);

            newTopicItem.setVisible(displayMode == DisplayMode.Browse);

            // showFab is set here from the display mode, and the scroll callbacks read it
            // afterwards.
            showFab = displayMode == DisplayMode.Browse;

            if (showFab)
                fab.show(false);
            else
                fab.hide(false);

            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(appContext, refreshItem, R.color.white);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                ViewUtils.tintMenuItem(appContext, newTopicItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                ViewUtils.tintMenuItem(appContext, refreshItem, R.color.grey600);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                ViewUtils.tintMenuItem(appContext, newTopicItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribing is offered only through the context menu, so the option menu keeps this
            // item hidden.
            MenuItem subscribedToggle = menu.findItem(R.id.menu_toggle_subscribe);

            subscribedToggle.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }

    /**
     * The layout provides the ids read later: list, empty, progress, swipe_container and
     * float_action_button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.forum_topic_card, null);

    }

    /**
     * Connects the search view to the searchable configuration of the host activity, when the
     * search service is present, and registers this fragment for submit and close events. Failures
     * are logged.
     */
    public final void setupSearchView() {
        try {

            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);

            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returning false lets the SearchView do its default handling, such as showing suggestions,
     * while the user types.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Opens ForumSearchActivity with the module and query, then collapses the expanded search
     * item. Returning true tells the SearchView the query is handled, so it launches no search of
     * its own.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null)
        if (searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false keeps the SearchView's default close behaviour of clearing and collapsing.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * New thread behaves like the FAB. Refresh does the same reset as onRefresh, only when no load
     * is running. Handled items still fall through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_new_thread: {
                if (!forum.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);

                    startActivityForResult(intent, 4);
                }

                break;
            }
            case R.id.menu_refresh: {
                if (loadTask == null || loadTask.getStatus() == AppTask.Status.FINISHED) {
                    // In Subscribed mode the service's topic cache for the module is cleared
                    // before reloading from page 0.
                    if (displayMode == DisplayMode.Subscribed) {
                        appContext.forumService.clearTopicCache(moduleId);
                    }

                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    hasMore = true;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps refresh enabled every time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
        menuItemRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The app bar search button expands the menu search view. It is visible only when the search
     * mode is 2.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen name to the app's tracker on every resume.
        appContext.tracker.setCurrentScreen(ScreenName.FeedArticleView);

        // The search button lives in the activity layout, so the lookup is null when the host has
        // none. Its visibility follows search mode 2.
        TextView searchBtn = getActivity().findViewById(R.id.app_bar_search);

        if (searchBtn != null) {
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.preferences.getSearchMode() == 2)
                searchBtn.setVisibility(View.VISIBLE);
            else
                searchBtn.setVisibility(View.GONE);

        }


        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The swipe spinner is offset below the action bar plus 50 dp, so it appears under the
     * overlaid toolbar. Both the list and the empty view are registered as swipeable children, so
     * a pull works whichever one is showing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(this);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int swipeStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int add = 50;

        int topOfProgress = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), add);

        swipeRefreshLayout.setProgressViewOffset(false, topOfProgress + swipeStartMargin, topOfProgress + swipeEndMargin);
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }

    }

    /**
     * The indicator is hidden after one second whatever the load is doing. The reload itself
     * starts only when no load is running, with the same reset as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        // Hide the refresh indicator after one second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == AppTask.Status.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearTopicCache(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Shares only topic rows, as plain text whose subject is the title and whose body is the
     * title, a blank line and the topic URL. For example, a title "Hello" with URL U gives
     * "Hello\n\nU". Errors are caught as well as exceptions.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem item = adapter.getItem(position);

            if (item == null) {
                return;
            }

            if (item.type != ForumItem.ItemType.Topic) {
                return;
            }

            String url = ForumService.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.announcement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shows the bar at once, with no animation. Without a view, getView is null and the exception
     * is logged.
     */
    public final void showProgressIndicator() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes an adapter position and finds the on-screen row by adding headerCount back. The icon
     * is switched before the request, and SubscribeTask then flips the stored flag and restores
     * both on failure.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem forumItem = adapter.getItem(position);

            if (forumItem.subscribed) {
                getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }

            SubscribeTask subscribeTask = new SubscribeTask(position);
            subscribeTask.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Loads one page per instance. The lists and error fields are filled in doInBackground and
     * read in onPostExecute, and the outer page, hasMore and loading fields carry state between
     * instances.
     */
    public class LoadTopicsTask extends AppTask<Void, Void, Boolean> {

        public List<Topic> stickyTopics;
        public List<Topic> announcementTopics;
        public List<Topic> topics;
        public List<ForumTopic> forums;
        public String errorMessage;
        /**
         * Only StartedBy and RepliedBy results can set this to false. Every other mode leaves it
         * true and reports failure through the Boolean result.
         */
        public boolean resultSuccess = true;

        @Override
        public void onPreExecute() {
            // The progress bar is shown only while the list is empty. Later pages rely on the
            // footer row instead.
            loading = true;

            if (adapter == null || adapter.getCount() == 0) {
                showProgressIndicator();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page is advanced only after a successful onPostExecute, so a failed load asks
                // for the same page again.
                int pageNumber = page + 1;

                if (forum.config == null) {
                    appContext.forumService.loadConfig(moduleId);
                }

                // API credentials are set at most once for the service, and the connection is
                // opened only when the forum has none.
                if (forum.connection == null) {
                    if (!appContext.forumService.hasApiCredentials()) {
                        String apiKey = appContext.forumAuth.getApiKey(forum);
                        String apiSecret = appContext.forumAuth.getApiSecret(forum);
                        appContext.forumService.setApiCredentials(apiKey, apiSecret);
                    }

                    appContext.forumService.connect(moduleId);
                }


                if (displayMode == DisplayMode.Browse) {
                    // Only the first Browse page also fetches the "TOP" and "ANN" lists, using the
                    // same page size as normal topics.
                    if (pageNumber == 0)
                    {
                        stickyTopics = appContext.forumService.getTopics(moduleId, forumId, pageNumber, pageSize, "TOP");
                        announcementTopics = appContext.forumService.getTopics(moduleId, forumId, pageNumber, pageSize, "ANN");
                    }
                    topics = appContext.forumService.getTopics(moduleId, forumId, pageNumber, pageSize, "");
                }
                else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumService.getSubscribedTopics(moduleId, pageNumber, pageSize);
                    // The first Subscribed page also loads the subscribed forums, and
                    // onPostExecute lists them before the topics.
                    if (pageNumber == 0)
                    {
                        appContext.forumService.loadSubscribedForums(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumService.getParticipatedTopics(moduleId, pageNumber, pageSize, userName, userId);
                }  else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, pageNumber, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, pageNumber, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy return everything in one result. success is copied
                    // into resultSuccess, so a false value takes the early path in onPostExecute
                    // and shows message if there is one. hasMore is cleared so scrolling never
                    // asks for another page.
                    ForumService.TopicsResult topicsResult = appContext.forumService.getStartedByTopics(moduleId, userName, userId);
                    if (topicsResult != null) {
                        topics = (List<Topic>) topicsResult.data;
                        resultSuccess = topicsResult.success;
                        errorMessage = topicsResult.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.TopicsResult topicsResult = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
                    if (topicsResult != null) {
                        topics = (List<Topic>) topicsResult.data;
                        resultSuccess = topicsResult.success;
                        errorMessage = topicsResult.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, pageNumber, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean success) {
            try {

                // After detaching, the views and resources can no longer be used, so the result is
                // dropped.
                if (!isAdded()) {
                    return;
                }

                if (!resultSuccess) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // When earlier rows exist they stay visible and only the message is shown.
                    if (adapter == null || adapter.getCount() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                    hideProgressIndicator();
                    return;
                }

                if (success != null && success) {

                    // Reached when no mode branch filled either list. The empty view is shown and
                    // page is not advanced.
                    if ((topics == null) && (forums == null)) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressIndicator();
                        loading = false;
                        return;
                    }

                    page++;

                    if (page == 0)
                    {

                        // Each topic is inserted at index 0, so sticky topics end up in reverse
                        // order ahead of normal ones, and announcements, inserted afterwards, come
                        // first. For example, sticky [S1,S2], announcements [A1] and topics [T1]
                        // give [A1,S2,S1,T1]. Deleted entries are skipped.
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic topic : stickyTopics) {
                                if (topic.deleted)
                                    continue;
                                topic.sticky = true;
                                topics.add(0, topic);
                            }
                        }

                        if (announcementTopics != null && announcementTopics.size() > 0)
                        {
                            for (Topic topic : announcementTopics) {
                                if (topic.deleted)
                                    continue;
                                topic.announcement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    List<ForumItem> topicDTOs = new ArrayList<ForumItem>();

                    // Subscribed forums become Forum rows placed before all topic rows on the
                    // page.
                    if (forums != null && forums.size() > 0) {
                        for (ForumTopic subscribedForum : forums) {
                            ForumItem forumItem = new ForumItem();
                            forumItem.type = ForumItem.ItemType.Forum;
                            forumItem.forumId = subscribedForum.id;
                            forumItem.forumName = subscribedForum.name;
                            forumItem.hasNewPost = subscribedForum.hasNewPost;
                            topicDTOs.add(forumItem);
                        }
                    }

                    // Each Topic is copied into a Topic-type ForumItem. The adapter and context
                    // menu work only on these rows.
                    for (Topic topic : topics) {
                        ForumItem forumItem = new ForumItem();
                        forumItem.type = ForumItem.ItemType.Topic;
                        forumItem.forumId = topic.forumId;
                        forumItem.topicId = topic.topicId;
                        forumItem.title = topic.title;
                        forumItem.sticky = topic.sticky;
                        forumItem.announcement = topic.announcement;
                        forumItem.closed= topic.closed;
                        forumItem.deleted = topic.deleted;

                        forumItem.replyCount = topic.replyCount;
                        forumItem.hasNewPost = topic.hasNewPost;
                        forumItem.viewCount = topic.viewCount;

                        forumItem.authorName = topic.authorName;

                        forumItem.authorUserName = topic.authorUserName;
                        forumItem.authorId = topic.authorId;

                        forumItem.likeCount = topic.likeCount;

                        // Get all the Dates/Times for this topic
                        forumItem.lastReplyDate = topic.lastReplyDate;
                        forumItem.postDate = topic.postDate;

                        forumItem.shortContent = topic.shortContent;
                        forumItem.avatarUrl = topic.avatarUrl;

                        // Get all the status of the topic
                        forumItem.subscribed = topic.subscribed;
                        forumItem.canDelete = topic.canDelete;
                        forumItem.canClose = topic.canClose;
                        forumItem.canStick = topic.canStick;
                        forumItem.canMove = topic.canMove;

                        forumItem.canApprove = topic.canApprove;
                        forumItem.canRename = topic.canRename;
                        forumItem.approved = topic.approved;

                        topicDTOs.add(forumItem);
                    }


                    // The first successful page creates the adapter, with the topic row layout
                    // chosen by theme. Later pages append to it.
                    if (adapter == null) {

                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, topicDTOs, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, topicDTOs, R.layout.forum_topic_item_card_light);

                        }

                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(topicDTOs);

                        // Reattaches the adapter when it already existed but the list has none, as
                        // after a view recreation.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }


                    // Are there more results?
                    if (topics.size() < pageSize) {
                        // For example, a page of 13 topics is below 20, so paging stops. On the
                        // first Browse page the count includes the sticky and announcement topics
                        // added above.
                        hasMore = false;
                    }

                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || (adapter.getCount() == 0)) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After a load from page 0, the list scrolls to the first row below the
                    // header.
                    if (page == 0)
                    {
                        listView.setSelectionAfterHeaderView();
                    }


                    loading = false;
                    hideProgressIndicator();

                } else {
                    // Shown for exceptions from doInBackground, which return false.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // A failed later page keeps the rows already shown, and scrolling asks again.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgressIndicator();
                    loading = false;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Sets the bar GONE only when the fade-out ends, so it stays on screen for the whole
     * animation.
     */
    public class ProgressHideListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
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

    /**
     * Holds the adapter position given at creation and resolves the row in onPreExecute. The
     * request runs in doInBackground.
     */
    public class SubscribeTask extends AppTask<Void, Void, ForumService.ActionResult> {

        public ForumItem topic;
        public int position;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The task is cancelled when the position holds no row or a forum row.
            showProgressIndicator();

            try {
                topic = adapter.getItem(position);

                if (topic == null) {
                    cancel(false);
                    return;
                }

                if (topic.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(Void... voids) {
            try {
                // The flag is flipped before the request, so it matches the icon toggleSubscribe
                // has already changed.
                if (topic.subscribed)
                {
                    topic.subscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.subscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, topic.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(final ForumService.ActionResult result) {
            // On success nothing more is needed, because the flag and icon already show the new
            // state.
            hideProgressIndicator();
            if (result == null || !result.success) {
                // The server kept its state, so the flag and the row's icon go back to it.
                topic.subscribed = !topic.subscribed;
                // The request can fail after the fragment is detached, when getString and the
                // views can no longer be used.
                if (!isAdded())
                    return;
                // Rebinding the visible rows puts the subscribe icon back from the restored flag.
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Binds two kinds of rows, forum rows and topic rows. getItemViewType returns the item type's
     * ordinal, which must stay below getViewTypeCount, so recycled views are only reused for rows
     * of the same type.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {


        public int itemLayout;
        public LayoutInflater inflater; public ApplicationContext appContext;

        public TopicAdapter(Context context, int resource, List<ForumItem> items, int itemLayout) {
            super(context, resource, items);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.itemLayout = itemLayout;
            this.inflater = (LayoutInflater)this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Forum rows show only the name and icon. Both are dimmed to the footer colour when
            // read tracking is on, the user is logged in and the forum has no new post.
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                ViewHolder holder = null;
                try {
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        }

                        holder = new ViewHolder();

                        holder.forumIcon = convertView.findViewById(R.id.icon);
                        holder.forumNameView = convertView.findViewById(R.id.title);
                        convertView.setTag(holder);

                    } else {
                        holder = (ViewHolder) convertView.getTag();

                    }

                    ForumItem forumItem = adapter.getItem(position);

                    holder.forumNameView.setText(forumItem.forumName);

                    if (appContext.themeManager.isDarkTheme()) {

                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !forumItem.hasNewPost) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !forumItem.hasNewPost) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }


                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                ViewHolder holder = null;
                try {
                    if (convertView == null) {

                        // The topic layout is the theme-specific one chosen when the adapter was
                        // created. The holder caches every view the row needs.
                        convertView = inflater.inflate(itemLayout, null, false);
                        holder = new ViewHolder();
                        holder.titleView = convertView.findViewById(R.id.topictitle);
                        holder.replyCountView = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breaker = convertView.findViewById(R.id.breaker);

                        holder.likeCountView = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = convertView.findViewById(R.id.breaker3);


                        holder.viewCountView = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = convertView.findViewById(R.id.breaker2);

                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);


                        holder.authorView = convertView.findViewById(R.id.topicauthor);
                        holder.shortContentView = convertView.findViewById(R.id.shortcontent);
                        holder.timeView = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = convertView.findViewById(R.id.topic_ann);

                        holder.closedIcon = convertView.findViewById(R.id.close);

                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);

                    } else {
                        holder = (ViewHolder) convertView.getTag();

                    }

                    ForumItem forumItem = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {

                        // The title uses the same dimming rule as forum rows: footer colour when
                        // read tracking is on, the user is logged in and there is no new post.
                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !forumItem.hasNewPost) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isReadTrackingEnabled() && forum.isLoggedIn() && !forumItem.hasNewPost) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is also cleared explicitly, because a recycled view
                    // keeps the paint flags of the row it showed before.
                    if (forumItem.deleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    }

                    holder.titleView.setText(forumItem.title);

                    if (appContext.themeManager.isDarkTheme()) {

                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));

                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {

                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));

                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from the display name to the user name, then the id.
                    // An empty string is shown when all three are null.
                    String sAuthor = forumItem.authorName;

                    if (sAuthor == null)
                        sAuthor = forumItem.authorUserName;

                    if (sAuthor == null)
                        sAuthor = forumItem.authorId;

                    if (sAuthor == null)
                        holder.authorView.setText("");
                    else
                        holder.authorView.setText(sAuthor);


                    // View, reply and like counts are hidden along with their icons when zero. The
                    // like separator follows the like count.
                    if (forumItem.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(forumItem.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }


                    if (forumItem.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(forumItem.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(forumItem.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The time shown is the last reply, or the post date when there is no reply.
                    // It is shown as a time of day when it falls on today and as a date otherwise,
                    // both in the default time zone.
                    Date toDate = forumItem.lastReplyDate;

                    if (toDate == null)
                        toDate = forumItem.postDate;

                    if (toDate != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        Date now = new Date();
                        if (DateFormatter.isSameDay(toDate, now)) {
                            holder.timeView.setText(DateFormatter.formatTime(appContext, toDate, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateFormatter.formatDate(appContext, toDate, TimeZone.getDefault()));
                        }
                    } else {
                        holder.timeView.setVisibility(View.GONE);
                        holder.timeView.setText("");
                    }

                    if (forumItem.shortContent != null && forumItem.shortContent.length() > 0) {
                        holder.shortContentView.setText(forumItem.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // An avatar URL goes to the drawee view. Without one, the theme's default
                    // avatar drawable is used.
                    if (forumItem.avatarUrl != null && forumItem.avatarUrl.length() > 0) {
                        Uri photoUri = Uri.parse(forumItem.avatarUrl);
                        holder.userIcon.setImageURI(photoUri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (forumItem.closed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);

                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);

                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (forumItem.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);

                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset first, because recycled rows keep the visibility
                    // of earlier rows.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);


                    // Count the visible footer entries to decide which separators to show
                    int num = 0;

                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        num++;
                    }

                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        num++;
                    }

                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        num++;
                    }


                    // Three visible entries show both separators. Reply and view visible with no
                    // time shows only breaker, and any other pair shows only breaker2. Fewer than
                    // two shows none. For example, 5 replies, 0 views and a time give num 2, so
                    // only breaker2 shows.
                    if (num == 3)
                    {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (num == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE &&
                                holder.viewCountView.getVisibility() == View.VISIBLE &&
                                holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }

                    }

                    // Are we subscribed to this item?
                    if (forumItem.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }


                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return convertView;
        }
    }

    /**
     * One holder class serves both row types. Forum rows fill only forumIcon and forumNameView,
     * and topic rows fill the other views they look up.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView breaker;

        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView breaker3;

        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView breaker2;

        public ImageView subscribeIcon;

        public SimpleDraweeView userIcon;
        public TextView shortContentView;
        public TextView timeView;

        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;

        public ImageView forumIcon;
    }

}
