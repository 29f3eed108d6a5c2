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
import com.hash.samastha.madrasa.online.R;

import app.core.util.ErrorLogger;
import app.feed.ui.RecyclerClickSupport;
import app.home.list.HomeAdapter;

/** The Explore module's screen: explorable modules in a grid, tapped to subscribe or unsubscribe. */
public class ExploreFragment extends Fragment {
    public HomePresenter presenter;
    public HomeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        ((MainActivity) getActivity()).setToolbarTitle(app.moduleManager.getModuleByType("Explore").Name);
        presenter = new HomePresenter(app);
        adapter = new HomeAdapter(app, presenter, presenter.getItems(), R.layout.explore_home_list_item, false, app.themeManager.isDarkTheme());
        presenter.adapter = adapter;

        final int span = getResources().getBoolean(R.bool.is_tablet) ? 6 : 4;
        GridLayoutManager layoutManager = new GridLayoutManager(app, span);
        // Header, search and group rows take the whole width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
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
                    presenter.toggle(adapter.getItem(position));
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        });
        return list;
    }
}
