package app.feed.ui;

import androidx.fragment.app.Fragment;

/** A parent that embeds an item list and owns the app-bar search field. */
public class FeedContainerFragment extends Fragment {
}
