package com.misalor.nuts.ui.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.misalor.nuts.DashboardBackPresser;

/**
 * A screen that the dashboard hosts as a fragment: it names its action bar title and handles the
 * back key by leaving the screen.
 */
public class BaseFragment extends Fragment implements DashboardBackPresser {

    /** The string resource of the action bar title while this screen shows, 0 for none. */
    public int getActionBarTitle() {
        return 0;
    }

    @Override
    public void onBackPressed() {
        hideFragment();
    }

    /** Leaves this screen: back to the previous one on the back stack, or closes the host. */
    public void hideFragment() {
        // A fragment that is not added has no parent fragment manager, and
        // getParentFragmentManager would throw.
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        // Pops the back stack if it has entries; otherwise this was the first screen, and the host
        // activity closes.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            requireActivity().finish();
        }
    }
}
