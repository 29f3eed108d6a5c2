/*
 * Hosts ForumBrowseFragment in a child container and registers itself with MainActivity as the
 * active fragment when resumed. The module id is read from the ModuleId argument and passed on
 * under the same key. The child is added only if no fragment tagged ForumBrowseFragment exists
 * yet, so recreation does not stack a second copy.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.hash.samastha.madrasa.online.R;

import app.base.handler.ActiveFragmentHandler;
import app.core.util.ErrorLogger;

public class ForumRootFragment extends Fragment{

	/**
	 * Read in onCreateView, which runs before onActivityCreated posts the transaction that uses
	 * it.
	 */
	private long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		try {
			// A zero delay still runs the transaction on a later turn of the main looper, after
			// this callback returns; the isAdded check covers the fragment being removed in
			// between.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!ForumRootFragment.this.isAdded())
						return;
					// If ForumBrowseFragment isn't already in the container

					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						Fragment f = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						f.setArguments(args);
						f.setRetainInstance(true);

						getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
					}

				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		moduleId = getArguments().getLong("ModuleId");
		View view = inflater.inflate(R.layout.forum_browse_root, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
            setMenuVisibility(true);
            // A host that is not MainActivity makes this cast throw, which is only logged.
            MainActivity mainActivity =(MainActivity) getActivity();
			mainActivity.setActiveFragmentHandler(new ActiveFragmentHandler(mainActivity, this));

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
