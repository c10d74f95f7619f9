package com.welvofen.privirel.ng.ui;

/**
 * A dialog that asks the user to confirm or cancel; TvConfirmationFragment is the TV one.
 */
public interface ConfirmationDialog {

    /**
     * Told the user's answer.
     *
     * @param <T> the object that the dialog hands back on confirmation
     */
    interface ConfirmationDialogListener<T> {
        void onUserConfirmed(T referenceObj);

        void onUserCanceled();
    }
}
