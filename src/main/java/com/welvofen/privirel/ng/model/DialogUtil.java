/*
 * Shows a TV confirmation dialog with a promotional message and wires up its two outcomes.
 * Confirming opens the given view definition as watchable details, and cancelling starts the login
 * activity with an optional intent to return to. The short overload fills in a fixed view
 * definition and no return intent.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.tv.fragment.TvConfirmationFragment;
import com.welvofen.privirel.tv.R;

import privirel.model.CredentialManager;

public class DialogUtil {
    public static void displayPromotionalInformationDialog(final Context context, final int promotionalMessageResourceId) {
        displayPromotionalInformationDialog(context, promotionalMessageResourceId, "static://sovellusmarketing", null);
    }
    public static void displayPromotionalInformationDialog(final Context context, final int promotionalMessageResourceId,
                                                           final String viewDefinition, final Intent returnIntent) {
        TvConfirmationFragment fragment = TvConfirmationFragment.newInstance(
                R.string.login_prompt_title_long,
                promotionalMessageResourceId,
                // Login option only for users without credentials
                CredentialManager.getInstance(context).hasCredentials() ? null : R.string.login_prompt_title,
                R.string.get_to_know_long
        );

        ConfirmationDialog.ConfirmationDialogListener listener = new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onUserConfirmed(Object param) {
                // Open the given view definition
                WatchableUtil.openWatchableDetails(viewDefinition,
                        null, context, null);
            }

            @Override
            public void onUserCanceled() {
                // returnIntent may be null, as the short overload passes it, and is handed on
                // unchanged to the login activity start.
                ActivityUtil.startLoginActivity(context, false, returnIntent);
            }
        };

        // The context is cast to FragmentActivity, so callers must pass an activity of that kind;
        // any other Context fails here with a ClassCastException.
        fragment.show((FragmentActivity) context, listener);
    }
}
