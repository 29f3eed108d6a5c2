/*
 * Gives a fragment that has nested fragments the first claim on the back key: onBackPressed undoes
 * the newest child transaction and reports whether it used the press.
 */
package app.base.handler;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** Lets the activity send the back key to the fragment that hosts its own back stack. */
public class ActiveFragmentHandler {
    public final MainActivity activity;
    public final Fragment fragment;

    public ActiveFragmentHandler(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Pops the fragment's own back stack; false when there is nothing to pop. */
    public boolean onBackPressed() {
        // isAdded is checked first because a fragment that is not attached has no child fragment
        // manager to ask.
        if (!fragment.isAdded() || fragment.getChildFragmentManager().getBackStackEntryCount() == 0)
            return false;
        // popBackStack is asynchronous: the pop runs when the manager next executes its pending
        // transactions.
        fragment.getChildFragmentManager().popBackStack();
        return true;
    }
}
