package com.welvofen.privirel.ng.ui.tv;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.login.AccountLoginListener;
import com.welvofen.privirel.ng.ui.tv.fragment.TvAccountLoginFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvAccountSelectionFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvLoginTypeSelectionFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvSmartLoginFragment;
import com.welvofen.privirel.tv.R;

import java.util.List;

import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.PrivirelCredential;

/**
 * The login screen: the choice between signing in with a user name and a code shown on screen, those two
 * screens, and the choice of account when a user has several; the chosen account goes back to the login that
 * asked for it.
 */
public class TvAccountRegisterActivity extends FragmentActivity implements AccountLoginListener {
    private ListPickerCallback pickerCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_fragment_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, TvLoginTypeSelectionFragment.newInstance(null))
                    .commit();
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void startLogin() {
        show(new TvAccountLoginFragment());
    }

    public void startSmartLogin() {
        show(new TvSmartLoginFragment());
    }

    public void showPrivirelAccountSelector(List<PrivirelCredential> list) {
        show(TvAccountSelectionFragment.newInstance(list));
    }

    @Override
    public void options(List<PrivirelCredential> list, ListPickerCallback callback) {
        pickerCallback = callback;
        showPrivirelAccountSelector(list);
    }

    @Override
    public void select(PrivirelCredential privirelCredential) {
        if (pickerCallback != null) {
            pickerCallback.select(privirelCredential);
            pickerCallback = null;
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void cancelSelection() {
        if (pickerCallback != null) {
            pickerCallback.cancelSelection();
            pickerCallback = null;
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppUtility.wrapContextWithLocale(base, AppUtility.getCurrentLocale()));
    }
}
