/*
 * Hosts one block page, chosen and set up from the intent extras only on first creation; after
 * recreation the fragment manager restores the page. showDetails replaces the page with the
 * details of an item and puts the page on the back stack, so Back returns to it. The locale is
 * applied to the base context before anything is inflated.
 */
package com.welvofen.privirel.ng.ui.tv;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.tv.fragment.TvBlockFragment;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.tv.R;

import privirel.ng.mediamorph.data.Watchable;

/**
 * A block page on its own screen: the view of the "view_key" extra, or the page of the "watchable_key" extra's
 * watchable, with the "container_key" and "themeDefinition" extras handed on to the page.
 */
public class TvBlockActivity extends FragmentActivity implements TvActivityInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_fragment_container);
        if (savedInstanceState == null) {
            Fragment page;
            // A watchable extra takes precedence; view_key is read only when it is absent.
            Watchable watchable = (Watchable) getIntent().getSerializableExtra("watchable_key");
            if (watchable != null) {
                page = TvBlockFragment.newInstance(watchable);
            } else {
                page = new TvBlockFragment();
                Bundle args = new Bundle();
                // A missing view_key puts a null "view" argument.
                args.putString("view", getIntent().getStringExtra("view_key"));
                page.setArguments(args);
            }
            // These two extras are added to the page's arguments whichever way the page was built;
            // an absent extra is stored as null.
            page.getArguments().putSerializable("container_key", getIntent().getSerializableExtra("container_key"));
            page.getArguments().putParcelable("themeDefinition", getIntent().getParcelableExtra("themeDefinition"));
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, page).commit();
        }
    }

    @Override
    public void showDetails(Parcelable item) {
        // The details fragment is chosen by TvAppUtility from the item's type.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, TvAppUtility.getDetailsFragment(item))
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping here applies the current locale to every resource the activity reads.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(base, AppUtility.getCurrentLocale()));
    }
}
