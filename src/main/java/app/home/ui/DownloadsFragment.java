/*
 * Builds the Downloads screen on the activity's shared tab strip. Three tabs are added, and each
 * selection swaps a child fragment into this layout's content frame. The strip is tagged with this
 * fragment so that teardown resets it only if no later screen has claimed it. The first tab is
 * shown only on a fresh start; after recreation, the child fragment manager restores whatever was
 * showing.
 */
package app.home.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.hash.samastha.madrasa.online.R;

import app.feed.ui.FeedItemListFragment;
import app.feed.ui.HomeTabsFragment;

/** The Downloads module's screen: tabs on the activity's tab strip for downloaded items, the download folder's files and local media. */
public class DownloadsFragment extends HomeTabsFragment {
    public TabLayout tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.downloads_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // If getModuleByType finds no Downloads module, reading Name throws here.
        mainActivity.setToolbarTitle(mainActivity.app.moduleManager.getModuleByType("Downloads").Name);
        // The strip belongs to the activity layout, not to this fragment's view, which is why it
        // has to be reset when the screen goes away.
        tabs = mainActivity.findViewById(R.id.home_tab_pager_tab);
        tabs.addTab(tabs.newTab().setText(R.string.downloads_tab_items));
        tabs.addTab(tabs.newTab().setText(R.string.downloads_tab_files));
        tabs.addTab(tabs.newTab().setText(R.string.downloads_tab_media));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Marks the strip as this screen's, so leaving it clears the strip only while it still is.
        tabs.setTag(this);
        mainActivity.setTabStripVisibility(View.VISIBLE);
        if (savedInstanceState == null)
            showTab(0);
    }

    /**
     * Position 0 lists this module's downloaded feed items and keeps the tab strip visible.
     * Position 1 shows the download folder's files. Any other position falls through to local
     * media.
     */
    public void showTab(int position) {
        Fragment fragment;
        if (position == 0) {
            fragment = new FeedItemListFragment();
            Bundle args = new Bundle();
            args.putString("DisplayType", "Download");
            args.putLong("ModuleId", getArguments().getLong("ModuleId"));
            args.putBoolean("HideTabStrip", false);
            fragment.setArguments(args);
        } else if (position == 1) {
            fragment = new FilesFragment();
        } else {
            fragment = new MediaFragment();
        }
        // No back stack entry is added, so Back leaves the whole screen instead of stepping back
        // through earlier tabs.
        getChildFragmentManager().beginTransaction().replace(R.id.downloads_tab_content, fragment).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tabs.getTag() == this)
            ((MainActivity) getActivity()).resetTabStrip();
    }
}
