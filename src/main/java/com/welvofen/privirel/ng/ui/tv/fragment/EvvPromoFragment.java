/*
 * Promotional dialog that offers to open the evv tab or close. It records in the evv_promo
 * preferences that it has been shown. shouldShow is the gate for showing it: it returns true only
 * when that flag is unset, credentials exist and the second credential check is false. The flag is
 * written in onStart, so it is set as soon as the dialog starts, whether or not a button is
 * pressed.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.tv.R;

import privirel.model.CredentialManager;

public class EvvPromoFragment extends DialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Width comes from a dimension resource and height wraps content; by onResume the dialog
        // window exists.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.tv_evv_promo_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // apply writes in the background; shouldShow reads this same file and key.
        requireContext().getSharedPreferences("evv_promo", Context.MODE_PRIVATE).edit()
                .putBoolean("shown", true).apply();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evv_promo, container, false);
        Button openEvv = view.findViewById(R.id.open_evv);
        Button close = view.findViewById(R.id.close);

        openEvv.setOnClickListener(this::handleViaplayButton);
        close.setOnClickListener(this::handleCloseButton);

        return view;
    }

    private void handleViaplayButton(View view) {
        ((TvMainActivity) requireActivity()).changePage(R.string.tab_evv);
        dismiss();
    }

    private void handleCloseButton(View view) {
        dismiss();
    }

    public static boolean shouldShow(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("evv_promo", Context.MODE_PRIVATE);
        boolean shown = prefs.getBoolean("shown", false);
        CredentialManager cred = CredentialManager.getInstance(context);
        // Any one condition failing hides the promo: already shown, no credentials, or the second
        // credential check returning true.
        return !shown && cred.hasCredentials() && !cred.hasViaplay();
    }
}
