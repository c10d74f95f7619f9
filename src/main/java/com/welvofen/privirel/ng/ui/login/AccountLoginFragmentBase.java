/*
 * Base for login fragments that takes the host activity as its login callback when attached and
 * gives subclasses a back-navigation flag that starts as true.
 */
package com.welvofen.privirel.ng.ui.login;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class AccountLoginFragmentBase extends Fragment {
    protected AccountLoginListener listener = null;
    protected boolean allowBackNavigation = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The failed cast is rethrown with the host's name, so a host without the interface fails
        // when the fragment attaches.
        try {
            listener = (AccountLoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountLoginListener");
        }
    }
}
