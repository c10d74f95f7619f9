/*
 * Details screen for a play item. It reads the item model from its arguments, hands it with a
 * ProgramDetailsPresenter to the base details fragment, and adds one stripe of related content.
 * onViewCreated assigns the presenter and model before calling super, so getPresenter and getModel
 * already return them during the base setup. The stripe is created in setupStripes and filled on
 * each onStart once related content loads; clicking a related item opens its details through the
 * host activity.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.play.PlayManager;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.adapters.TvStripeSection;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.PlayProgramDetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.ProgramDetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.provider.PlayItemProvider;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import privirel.ng.data.RestProgram;

public class TvPlayDetailsFragment extends TvAbstractDetailsFragment
{

    private PlayProgramDetailsModel model;
    private TvStripeSection section;
    private ProgramDetailsPresenter presenter;
    private Disposable disposable;

    /**
     * The item travels as a Parcelable argument under "content", so it is restored with the
     * fragment; onViewCreated reads it back as a PlayProgramDetailsModel.
     */
    public static Fragment newInstance(final Parcelable item)
    {
        final Fragment fragment = new TvPlayDetailsFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable("content", item);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState)
    {
        presenter = new ProgramDetailsPresenter();
        model = getArguments().getParcelable("content");

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected DetailsPresenter getPresenter()
    {
        return presenter;
    }

    @Override
    protected DetailsModel getModel()
    {
        return model;
    }

    @Override
    protected void setupStripes(final SectionAdapter adapter, final int width)
    {
        // The title depends on the item type, and getTitle yields null for types other than movie
        // or series. Clicks need the host activity to implement TvActivityInterface.
        section = new TvStripeSection(getTitle(model.getItem().getType()), width, o ->
                ((TvActivityInterface)requireActivity())
                        .showDetails(DetailsModel.create(o)));
        adapter.addSection(section);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Each start requests related content for the item and installs a new provider. It passes
        // null as the focus subject, unlike the browse screen.
        disposable = PlayManager.getInstance().getRelatedContent(this.model.getItem())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(pager -> {
                                    final PlayItemProvider provider =
                                            new PlayItemProvider(pager, null, section.getAdapter());
                                    section.setProvider(provider);
                                }, error -> {
                                    // If the load fails, the stripe stays without a provider.
                                });
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Disposing stops a late result from reaching the stripe after the fragment has stopped.
        disposable.dispose();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Analytics.screenView("play-details").send();
    }

    /**
     * Picks the stripe title from the item type: similar movies for a movie, episodes for a
     * series, and null otherwise.
     */
    private String getTitle(final RestProgram.Type type)
    {
        if (type == RestProgram.Type.movie)
            return getText(R.string.play_details_similar_movies).toString();
        else if (type == RestProgram.Type.series)
            return getText(R.string.play_details_series_episodes).toString();
        else
            return null;
    }
}
