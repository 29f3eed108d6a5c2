package app.feed.ui;

import androidx.fragment.app.Fragment;

/** A parent that shows item lists as tabs; the lists inside leave the title and tab strip to it. */
public class HomeTabsFragment extends Fragment {
}
