/*
 * Shows a search fragment on the TV blue background and reports RESULT_OK with an empty intent to
 * its caller. Items chosen in the search reach showDetails, which opens watchable models through
 * WatchableUtil and shows any other item as a details fragment on the back stack, so back returns
 * to the search. The locale wrapping and configuration override follow the same steps as the main
 * activity.
 */
package com.welvofen.privirel.ng.ui.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.tv.fragment.TvSearchFragment;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModelBase;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.tv.R;

public class TvSearchActivity extends FragmentActivity implements TvActivityInterface {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BackgroundManager backgroundManager = BackgroundManager.getInstance(this);
        backgroundManager.attach(getWindow());
        backgroundManager.setColor(ContextCompat.getColor(this, R.color.tv_bg_blue));

        setContentView(R.layout.tv_recs_search);
        // Added without a back stack entry, so back from the search itself leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new TvSearchFragment()).commit();
        setResult(Activity.RESULT_OK, new Intent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void showDetails(Parcelable item) {
        // Watchable items open through WatchableUtil with the null arguments shown, rather than
        // inside this activity's content area.
        if (item instanceof WatchableDetailsModelBase) {
            WatchableUtil.openWatchableDetails(((WatchableDetailsModelBase) item).getWatchable(), null, this, null, null);
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, TvAppUtility.getDetailsFragment(item))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's current locale so search results and labels use
        // the chosen language.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(base, AppUtility.getCurrentLocale()));
    }

    @Override
    public void applyOverrideConfiguration(android.content.res.Configuration overrideConfiguration) {
        // Apply the base context's configuration on top of the given override configuration
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration));
    }
}
