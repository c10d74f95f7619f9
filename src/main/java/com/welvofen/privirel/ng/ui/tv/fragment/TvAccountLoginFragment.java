/*
 * Collects a username and password on TV, starts a LoginManager login and shows its outcome in the
 * form. Between onStart and onStop the fragment is registered with the LoginManager singleton both
 * as login listener and as credential picker, and onStop removes both registrations.
 * loginButtonPressed locks the inputs and shows a spinner; loginComplete unlocks them and shows an
 * error message on failure. When the manager offers credentials, options selects the only one
 * directly, restarts at the main activity when there are none, or asks the hosting activity to
 * show a selector.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.model.LoginManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.login.AccountLoginFragmentBase;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.tv.TvAccountRegisterActivity;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.tv.R;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Credentials;
import privirel.ng.data.authentication.ListPicker;
import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.PrivirelCredential;

/**
 * Login fragment that acts both as the login listener and as the PrivirelCredentialPicker of the LoginManager
 * while it is started.
 */
@SuppressWarnings("WeakerAccess")
public class TvAccountLoginFragment extends AccountLoginFragmentBase
        implements LoginManager.LoginListener, ListPicker<PrivirelCredential>
{
    private static final String TAG = TvAccountLoginFragment.class.getSimpleName();
    private Button loginButton = null;
    private TextView errorMessage = null;
    private EditText username = null;
    private EditText password = null;
    private ProgressBar loginProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tv_regs_account_login, container, false);
        loginProgress = v.findViewById(R.id.regs_login_progress);
        errorMessage = v.findViewById(R.id.regs_login_error_message);
        loginButton = v.findViewById(R.id.regs_login_button);
        // When the login button gains focus, the soft keyboard is hidden for whichever view
        // currently has focus.
        loginButton.setOnClickListener(view -> loginButtonPressed());
        loginButton.setOnFocusChangeListener((view, b) -> {
            if (b) {
                UiUtility.hideSoftInput(requireActivity().getCurrentFocus());
            }
        });

        username = v.findViewById(R.id.regs_login_username);
        password = v.findViewById(R.id.regs_login_pw);
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        // Shared by both fields: after any edit the button is enabled only while both fields are
        // non-empty, so "a" with an empty password leaves it disabled. The username is not trimmed
        // here, so a username of only spaces enables the button, but loginButtonPressed then
        // returns without doing anything.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { //NOSONAR Dummy method
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { //NOSONAR Dummy method
            }

            @Override
            public void afterTextChanged(Editable e) {
                loginButton.setEnabled(username.getText().length() > 0 && password.getText().length() > 0);
            }
        };

        // The keyboard's Done action on the password field submits like the button; returning true
        // consumes it, and any other action falls through to default handling.
        password.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                UiUtility.hideSoftInput(requireActivity().getCurrentFocus());
                loginButtonPressed();
                return true;
            }
            return false;
        });

        username.addTextChangedListener(tw);
        password.addTextChangedListener(tw);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here must stay paired with the removal in onStop, since the manager keeps a
        // reference to this fragment until then.
        LoginManager lm = LoginManager.getInstance();
        lm.addLoginListener(this);
        lm.setPrivirelCredentialPicker(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.screenView("login-view").send();
    }

    @Override
    public void onStop() {
        super.onStop();
        LoginManager lm = LoginManager.getInstance();
        lm.removeLoginListener(this);
        lm.setPrivirelCredentialPicker(null);
    }

    /**
     * The username is trimmed and the password is used exactly as typed; if either is empty after
     * that, the method returns and the UI is unchanged.
     */
    private void loginButtonPressed() {
        String user = username.getText().toString().trim();
        String pw = password.getText().toString();

        if(Utility.isEmpty(user) || Utility.isEmpty(pw)) {
            return;
        }

        errorMessage.setVisibility(View.GONE);

        // controls that are disabled only until the login process is complete
        username.setEnabled(false);
        password.setEnabled(false);
        loginButton.setEnabled(false);
        // controls that are invisible only until the login process is complete
        loginButton.setVisibility(View.INVISIBLE);
        loginProgress.setVisibility(View.VISIBLE);

        UiUtility.hideSoftInput(requireActivity().getCurrentFocus());

        // The result arrives later through loginComplete, which is what restores the controls
        // locked above.
        Credentials cred = new Credentials(user, pw);
        LoginManager.getInstance().login(cred,
                false);
    }

    @Override
    public void loginComplete(LoginResult result, Credentials cred) {
        Utility.Log.d(TAG, "loginComplete: %s", result);
        // The callback can arrive after the fragment has been detached; then the views are left
        // alone and getString, which needs an attached context, is not reached.
        if (isAdded()) {
            loginButton.setEnabled(true);
            username.setEnabled(true);
            password.setEnabled(true);
            loginButton.setVisibility(View.VISIBLE);
            loginProgress.setVisibility(View.GONE);
            if (LoginResult.LoginOk == result) {
                UiUtility.hideSoftInput(password);
                errorMessage.setVisibility(View.GONE);
            } else {
                // Every non-OK result is sent to analytics with a label derived from the
                // credentials; IncorrectCredentials gets the username-or-password message and any
                // other failure the server connection message.
                Analytics.event("account", "login-failed").label(AnalyticsHelpers.getLoginTypeLabel(cred)).send();
                if (LoginResult.IncorrectCredentials == result) {
                    errorMessage.setText(getString(R.string.login_popup_error_login_username_or_pwd));
                } else {
                    errorMessage.setText(getString(R.string.popup_error_error_in_server_connection));
                }
                errorMessage.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Called by the LoginManager while this fragment is its picker. Only the single-item case
     * answers the callback here. With none, the task is cleared and TvMainActivity started, then a
     * fixed watchable details entry is opened; with several, the choice is left to the selector in
     * the host.
     */
    @Override
    public void options(List<PrivirelCredential> list, ListPickerCallback listPickerCallback) {
        if(list.size() == 1) {
            listPickerCallback.select(list.get(0));
        } else if (list.size() == 0) {
            Intent intent = new Intent(getContext(), TvMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            WatchableUtil.openWatchableDetails("static://sovelluselisaidpromo", null, getContext(),
                    null);
        } else {
            // The host must be a TvAccountRegisterActivity, or this cast throws.
            TvAccountRegisterActivity parent = (TvAccountRegisterActivity) requireActivity();
            parent.showPrivirelAccountSelector(list);
        }
    }
}
