/*
 * Shows the explorable modules as a grid. A HomePresenter builds the rows and is handed the
 * adapter, so its search and toggle calls can push updates back into the list. A tap goes through
 * the presenter to flip the module's subscription. A long press finds the module's feed in the
 * store and opens a preview of it in the activity's content frame, on the back stack.
 */
package app.home.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.hash.samastha.madrasa.online.R;

import java.util.ArrayList;

import app.core.util.ErrorLogger;
import app.feed.ui.FeedItemListFragment;
import app.feed.ui.RecyclerClickSupport;
import app.home.list.HomeAdapter;

/** The Explore module's screen: explorable modules in a grid, tapped to subscribe or unsubscribe, long-pressed to preview a feed. */
public class ExploreFragment extends Fragment {
    public HomePresenter presenter;
    public HomeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        ((MainActivity) getActivity()).setToolbarTitle(app.moduleManager.getModuleByType("Explore").Name);
        presenter = new HomePresenter(app);
        // The presenter's first list is read here, before presenter.adapter is assigned. The
        // assignment must happen before any search or toggle, because both call the adapter.
        adapter = new HomeAdapter(app, presenter, presenter.getItems(), R.layout.explore_home_list_item, false, app.themeManager.isDarkTheme());
        presenter.adapter = adapter;

        // Tablets fit six module cells per row and phones four.
        final int span = getResources().getBoolean(R.bool.is_tablet) ? 6 : 4;
        GridLayoutManager layoutManager = new GridLayoutManager(app, span);
        // Header, search and group rows take the whole width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only view type 1 gets a single column; with span 4, four such cells share one
                // row.
                return adapter.getItemViewType(position) == 1 ? 1 : span;
            }
        });

        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        RecyclerClickSupport.addTo(list).setOnItemClickListener(new RecyclerClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                try {
                    // Header, search and group rows carry no module id, so toggle leaves them
                    // unchanged. Any exception is logged and the tap is dropped.
                    presenter.toggle(adapter.getItem(position));
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }).setOnItemLongClickListener(new RecyclerClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                HomePresenter.HomeItem item = adapter.getItem(position);
                // Only the first feed whose module id matches is previewed. When none matches,
                // returning false leaves the long press unhandled.
                for (Feed feed : app.dataStore.getFeeds()) {
                    if (!feed.getModuleId().equals(item.moduleId))
                        continue;
                    Bundle args = new Bundle();
                    args.putString("DisplayType", "Preview");
                    args.putString("PreviewLink", feed.getLink());
                    args.putString("PreviewTitle", item.title);
                    // putStringArrayList needs an ArrayList, so the thumbnail list is copied into
                    // one.
                    args.putStringArrayList("PreviewImages", new ArrayList<String>(item.thumbnailUrls));
                    FeedItemListFragment fragment = new FeedItemListFragment();
                    fragment.setArguments(args);
                    // The parent manager replaces the whole Explore screen under the tag
                    // MainActivity looks up. The back stack entry brings the grid back on Back.
                    getParentFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "ContentFrameFragment").addToBackStack(null).commit();
                    return true;
                }
                return false;
            }
        });
        return list;
    }
}
