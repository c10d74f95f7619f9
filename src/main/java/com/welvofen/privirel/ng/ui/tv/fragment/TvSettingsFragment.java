/*
 * Shows the TV settings screen. A child PrefsFragment renders the preference list inside a
 * leanback-style frame. PrefsFragment names this fragment as its callback fragment, so dialog and
 * navigation callbacks come here. List preferences open as child fragments under one shared tag
 * and go onto the child back stack. Between onStart and onStop this fragment is registered with
 * TvMainActivity as a key listener and pops that stack on Back.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.ui.ConfirmationDialog;
import com.welvofen.privirel.ng.ui.tv.TvMainActivity;
import com.welvofen.privirel.ng.ui.tv.leanbackcompat.LeanbackCompatListPreferenceDialogFragment;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

import privirel.model.CredentialManager;
import privirel.ng.data.Credentials;

/**
 * The host activity must be a TvMainActivity, because onStart and onStop cast to it to register
 * and remove the key handler.
 */
public class TvSettingsFragment extends Fragment
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        TvMainActivity.KeyEventListener {

    static private final String TAG = TvSettingsFragment.class.getSimpleName();

    public TvSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_settings, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is installed under the same tag that startPreferenceFragment looks for. Later
        // dialogs therefore replace it and go onto the back stack instead of being added beside
        // it.
        final Fragment fragment = new PrefsFragment();
        final FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment,
                        "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT")
                .commit();

        final TextView versionInfo = view.findViewById(R.id.version);
        versionInfo.setText("V. 1.31.3.100");

    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.screenView("settings-view")
                .send();
    }

    @Override
    public boolean onPreferenceDisplayDialog(final PreferenceFragmentCompat caller,
                                             final Preference pref) {
        if (pref instanceof ListPreference) {
            // Only list preferences get the leanback dialog. For any other preference this returns
            // false, and PreferenceFragmentCompat falls back to its own dialog handling.
            final Fragment f = LeanbackCompatListPreferenceDialogFragment.newInstanceSingle(pref.getKey());
            // The dialog is given the preference key and the calling fragment as target, which is
            // how it reaches the preference.
            f.setTargetFragment(caller, 0);
            startPreferenceFragment(f);
            return true;
        }
        return false;
    }

    /**
     * If a fragment with the shared tag is already shown, the new one replaces it and the
     * transaction goes on the child back stack, so popping it restores the list. Otherwise the
     * fragment is just added, with nothing to go back to.
     */
    private void startPreferenceFragment(Fragment fragment) {
        final FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();
        if (getChildFragmentManager()
                .findFragmentByTag("androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT") != null) {
            transaction
                    .addToBackStack(null)
                    .replace(R.id.container, fragment,
                             "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT");
        } else {
            transaction.add(R.id.container, fragment,
                    "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT");
        }
        transaction.commit();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Returning false reports these navigation events as not handled by this fragment.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        return false;
    }

    @Override
    public void onStart() {
        // Key events reach this fragment only while it is started: it registers here and is
        // removed in onStop.
        super.onStart();

        ((TvMainActivity) requireActivity()).addKeyEventHandler(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ((TvMainActivity) requireActivity()).removeKeyEventHandler(this);
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        // Back is consumed only while a dialog sits on the child back stack. With an empty stack
        // this returns false and the activity handles Back.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    public static class PrefsFragment extends PreferenceFragmentCompat {

        @Override
        public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                                 Bundle savedInstanceState) {
            // A leanback VerticalGridView is used so focus moves with the D-pad. Both-edge window
            // alignment and aligned focus scrolling keep the focused row placed as the list
            // scrolls.
            VerticalGridView recyclerView = (VerticalGridView) inflater
                    .inflate(R.layout.leanback_preferences_list, parent, false);
            recyclerView.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
            recyclerView.setFocusScrollStrategy(BaseGridView.FOCUS_SCROLL_ALIGNED);
            return recyclerView;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            final PreferenceScreen screen = getPreferenceScreen();
            // The login row shows the signed-in user with server info. It is hidden when
            // CredentialManager returns no credentials.
            final Preference loginPreference = screen.findPreference("login");

            Context context = requireContext();
            final Credentials credentials = CredentialManager.getInstance(context)
                    .getCredentials();
            if (credentials != null) {
                loginPreference.setTitle(
                        getString(R.string.current_user, credentials.getUsernameWithServerInfo()));
            } else {
                loginPreference.setVisible(false);
            }

            final TwoStatePreference ga = screen.findPreference("ga");
            // The switch is synced from the stored analytics setting each time the preferences are
            // created.
            ga.setChecked(SettingsUtil.isAnalyticsAllowed(context));

            final ListPreference languagePreference = screen.findPreference("language");
            prepareLanguagePreference(languagePreference);
        }

        /**
         * Entries and values are added in the same loop, so index i of each refers to the same
         * locale. The entry is the locale's name in its own language, capitalised, and the value
         * is its language code.
         */
        private void prepareLanguagePreference(final ListPreference languagePreference) {
            List<String> entries = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for(Locale locale: AppUtility.getLocaleMap().values()) {
                entries.add(WordUtils.capitalize(locale.getDisplayLanguage(locale)));
                values.add(locale.getLanguage());
            }

            languagePreference.setEntries(entries.toArray(new CharSequence[0]));
            languagePreference.setEntryValues(values.toArray(new CharSequence[0]));
            // The current locale name selects the entry whose language code matches it.
            languagePreference.setValue(SettingsUtil.getLocaleName(getContext()));
            // Returning true lets the preference keep the picked value. The confirmation only
            // decides whether the language change and restart happen. Picking the current language
            // shows no dialog.
            languagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                final String currentLanguage = SettingsUtil.getLocaleName(getContext());
                if(!currentLanguage.equals(newValue)) {
                    TvConfirmationFragment
                            .newInstance(
                                    R.string.language_change_confirmation_title,
                                    R.string.language_change_confirmation_text,
                                    R.string.cancel_button,
                                    R.string.ok_button)
                            .show(requireActivity(), new ConfirmationDialog.ConfirmationDialogListener() {
                                @Override
                                public void onUserConfirmed(Object data) {
                                    // After confirmation the new language is applied, the
                                    // activities of this task's affinity are finished, and a fresh
                                    // TvMainActivity is started.
                                    PrivirelApplication.getInstance().changeLanguage(String.valueOf(newValue));
                                    requireActivity().finishAffinity();
                                    startActivity(new Intent(requireContext(), TvMainActivity.class));
                                }

                                @Override
                                public void onUserCanceled() {
                                }
                            });
                }
                return true;
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The standard preference view is placed into main_frame of a leanback layout, whose
            // decor_title shows the screen title.
            View root = inflater
                    .inflate(R.layout.leanback_preference_fragment, container, false);
            ViewGroup frame = root.findViewById(R.id.main_frame);

            View parent = super.onCreateView(inflater, frame, savedInstanceState);
            if (parent != null) {
                frame.addView(parent);
            }
            return root;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (getPreferenceScreen() != null) {
                setTitle(getPreferenceScreen().getTitle());
            }
            // Focus is requested so the list can be used with the D-pad as soon as it appears.
            view.requestFocus();
        }

        public void setTitle(CharSequence title) {
            // Does nothing before the view exists or if the layout has no decor_title.
            TextView view = (getView() == null) ? null : getView().findViewById(R.id.decor_title);
            if (view != null) {
                view.setText(title);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // In the logout callback, the activity is finished, this app's notifications are
            // cancelled, and the login activity is started.
            if ("logout".equals(preference.getKey())) {
                PrivirelApplication.getInstance().handleLogOut(
                        PrivirelApplication.LogoutReason.User,
                        () -> {
                            requireActivity().finish();
                            NotificationManager notificationManager = (NotificationManager) requireContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            if(notificationManager != null) {
                                notificationManager.cancelAll();
                            }

                            ActivityUtil.startLoginActivity();
                        });

            } else if ("ga".equals(preference.getKey())) {
                final TwoStatePreference ga = (TwoStatePreference) preference;

                // By this point isChecked already holds the new state. The disable event is sent
                // while analytics is still allowed, and the enable event only after it is allowed,
                // so both changes get reported.
                if(!ga.isChecked()) {
                    Analytics.event("platform-application", "change-analytics-sending")
                            .label("disable")
                            .send();
                }

                SettingsUtil.setAnalyticsAllowed(getActivity(), ga.isChecked());

                if(ga.isChecked()) {
                    Analytics.event("platform-application", "change-analytics-sending")
                            .label("enable")
                            .send();
                }
            } else if ("data_protection".equals(preference.getKey())) {
                // The privacy policy address is read from the remote config key privacy_link.
                final String privacyPolicyUrl = RemoteConfig.getInstance().getString("privacy_link");
                DescriptionDialogFragment.newInstance(Uri.parse(privacyPolicyUrl))
                        .show(requireFragmentManager(), null);
            }
            // Every branch still falls through to the default handling, and its result is
            // returned.
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public Fragment getCallbackFragment() {
            // Routes this fragment's dialog and navigation callbacks to TvSettingsFragment.
            return getParentFragment();
        }
    }
}
