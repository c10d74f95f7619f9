package com.welvofen.privirel.ng.ui.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ng.ui.login.AccountLoginListener;
import com.welvofen.privirel.ng.ui.tv.fragment.TvAccountLoginFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvAccountSelectionFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvLoginTypeSelectionFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvSmartLoginFragment;
import com.welvofen.privirel.tv.R;

import java.util.List;

import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.PrivirelCredential;

/**
 * The login screen: the choice between signing in with a user name and a code shown on screen, those two
 * screens, and the choice of account when a user has several; the chosen account goes back to the login that
 * asked for it. A successful login goes on to the "return_intent" extra, or else to a new main screen; a failed
 * smart login goes back to the choice with its message.
 */
public class TvAccountRegisterActivity extends FragmentActivity implements AccountLoginListener,
        LoginManager.LoginListener {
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

    @Override
    protected void onStart() {
        super.onStart();
        LoginManager.getInstance().addLoginListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LoginManager.getInstance().removeLoginListener(this);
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

    /** The ID login's accounts; the choice goes to the callback that LoginManager made for them. */
    public void showPrivirelAccountSelector(List<PrivirelCredential> list) {
        options(list, LoginManager.getInstance().getPrivirelCredentialPickerCallback());
    }

    @Override
    public void options(List<PrivirelCredential> list, ListPickerCallback callback) {
        pickerCallback = callback;
        show(TvAccountSelectionFragment.newInstance(list));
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
    public void loginComplete(LoginResult loginResult, Credentials credentials) {
        if (loginResult == LoginResult.LoginOk) {
            Intent next = getIntent().getParcelableExtra("return_intent");
            if (next == null) {
                // A new main screen, whose menu is built for the logged-in user.
                next = new Intent(this, TvMainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(next);
            finish();
        } else if (loginResult == LoginResult.SmartLoginFailure) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, TvLoginTypeSelectionFragment.newInstance(loginResult))
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppUtility.wrapContextWithLocale(base, AppUtility.getCurrentLocale()));
    }
}
