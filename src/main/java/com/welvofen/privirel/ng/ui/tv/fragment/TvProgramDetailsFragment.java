/*
 * Shows a program's details screen with two stripes of recordings beneath it: other episodes of
 * the same series, and other movies or series sharing the program's first genre. The parcelable
 * given to newInstance becomes the model, and getPresenter, getModel and setupStripes supply the
 * base details fragment with the presenter, model and the two sections. While started, each
 * program emitted by the model's update stream starts both REST queries, and each result is paired
 * with its section and installed as that section's provider on the main thread. Each section's
 * layout state is kept in fields across stop and start, and in the saved-instance bundle across
 * recreation.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvStripeSection;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.ProgramDetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.ProgramDetailsPresenter;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

public class TvProgramDetailsFragment extends TvAbstractDetailsFragment {

    private static final String EPISODES_LAYOUT_STATE_KEY = "episodes_stripe_layout_state";
    private static final String SIMILAR_LAYOUT_STATE_KEY = "similar_stripe_layout_state";

    private ProgramDetailsPresenter presenter;
    private ProgramDetailsModel model;
    private TvStripeSection episodesSection;
    private TvStripeSection similarSection;
    private Disposable disposable;
    private Bundle episodesSectionState;
    private Bundle similarSectionState;

    /**
     * The program is stored under "content", which onViewCreated reads back into a
     * ProgramDetailsModel field, so the parcelable passed here must be a ProgramDetailsModel.
     */
    public static Fragment newInstance(Parcelable program) {
        Fragment fragment = new TvProgramDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("content", program);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Presenter and model are assigned before calling super, so they are already set if the
        // base class asks for them during its own view setup.
        presenter = new ProgramDetailsPresenter();
        model = getArguments().getParcelable("content");
        // Saved stripe states are only held in fields here; setupStripes applies them once the
        // sections exist.
        if (savedInstanceState != null) {
            episodesSectionState = savedInstanceState.getBundle(EPISODES_LAYOUT_STATE_KEY);
            similarSectionState = savedInstanceState.getBundle(SIMILAR_LAYOUT_STATE_KEY);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.screenView("program-details").send();
    }

    @Override
    protected DetailsPresenter getPresenter() {
        return presenter;
    }

    @Override
    protected DetailsModel getModel() {
        return model;
    }

    @Override
    protected void setupStripes(SectionAdapter adapter, int width) {
        // The null checks keep the same section objects when setupStripes runs again, so the
        // providers already set on them are not lost.
        if (episodesSection == null) {
            // Clicking a card in either stripe opens that item's details through the hosting
            // activity, which must implement TvActivityInterface.
            episodesSection = new TvStripeSection(getString(R.string.tv_details_more_episodes_title), width,
                    o -> ((TvActivityInterface) requireActivity()).showDetails(DetailsModel.create(o)));
        }
        if (episodesSectionState != null) {
            episodesSection.restoreState(episodesSectionState);
        }
        adapter.addSection(episodesSection);

        if (similarSection == null) {
            // Starts with the series title; once the similar query succeeds, onStart replaces it
            // with the title chosen from the program type.
            similarSection = new TvStripeSection(getString(R.string.tv_details_other_series_title), width,
                    o -> ((TvActivityInterface) requireActivity()).showDetails(DetailsModel.create(o)));
        }
        if (similarSectionState != null) {
            similarSection.restoreState(similarSectionState);
        }
        adapter.addSection(similarSection);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Programs that are null are filtered out. For each program both queries are subscribed
        // together by Single.merge, so the two results arrive in whichever order they finish;
        // pairing each list with its section lets a single subscriber route both. Because flatMap
        // is used, a newer program does not cancel queries still running for an earlier one.
        disposable = model.update()
                .cast(ProgramDetailsModel.class)
                .filter(m -> m.getProgram() != null)
                .map(ProgramDetailsModel::getProgram)
                .flatMap(program -> Single.merge(
                        getEpisodes(program).zipWith(Single.just(episodesSection), Pair::create),
                        getSimilar(program).doOnSuccess(unused -> similarSection.setTitle(chooseTitle(program)))
                                .zipWith(Single.just(similarSection), Pair::create)
                ).toObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> p.second.setProvider(createProvider(p.first)));
    }

    /**
     * Wraps a fixed result list as a provider: size and get read the list directly, removal
     * requests change nothing, and it reports view type 0 with no presenter of its own.
     */
    private TvPresenterAdapter.Provider createProvider(List<Recording> recordings) {
        return new TvPresenterAdapter.Provider() {
            @Override
            public int size() {
                return recordings.size();
            }

            @Override
            public Object get(int position) {
                return recordings.get(position);
            }

            @Override
            public void removeRecordings(long... programIds) {
            }

            @Override
            public int getItemViewType() {
                return 0;
            }

            @Override
            public Presenter getPresenter() {
                return null;
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposing stops pending results from setting providers while stopped; the sections'
        // states are then captured into the fields that setupStripes restores from on the next
        // start.
        disposable.dispose();
        episodesSectionState = new Bundle();
        episodesSection.saveState(episodesSectionState);
        similarSectionState = new Bundle();
        similarSection.saveState(similarSectionState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Sections are created only in setupStripes, so they can still be null if state is saved
        // before the stripes were set up.
        if (episodesSection != null) {
            Bundle episodeLayoutState = new Bundle();
            episodesSection.saveState(episodeLayoutState);
            outState.putBundle(EPISODES_LAYOUT_STATE_KEY, episodeLayoutState);
        }
        if (similarSection != null) {
            Bundle similarLayoutState = new Bundle();
            similarSection.saveState(similarLayoutState);
            outState.putBundle(SIMILAR_LAYOUT_STATE_KEY, similarLayoutState);
        }
    }

    private String chooseTitle(Program program) {
        return getString(program.getType() == RestProgram.Type.series ? R.string.tv_details_other_series_title :
                R.string.tv_details_other_movies_title);
    }

    private static Single<List<Recording>> getSimilar(Program program) {
        // Only movies and series with at least one genre are queried; anything else gets an empty
        // stripe without a request.
        if (Utility.isEmpty(program.getGenres()) ||
                !(program.getType() == RestProgram.Type.movie || program.getType() == RestProgram.Type.series)) {
            return Single.just(Collections.emptyList());
        }

        // The query matches the program's show type and only its first genre, with metadata
        // included.
        GetRecordingsParameters params = new GetRecordingsParameters().includeMetadata(true)
                .showType(program.getType().toString())
                .genreId(program.getGenres().get(0).getId());
        // Series results are ordered newest first by start time; movies use the server's default
        // order.
        if (program.getType() == RestProgram.Type.series) {
            params = params.sortBy(RestAPI.RecordingsSortBy.StartTime).sortOrder(RestAPI.SortOrder.Descending);
        }

        // A failed request becomes an empty list, so one failed query neither errors the merged
        // stream nor reaches the subscriber, which has no error handler.
        return PrivirelApplication.getInstance().getRestAPI().getRecordings(params)
                .onErrorReturnItem(Collections.emptyList())
                .flattenAsObservable(programs -> programs)
                .filter(p -> {
                    // When both sides have series data, every recording of the current series is
                    // dropped; e.g. for a program in series 7, all results with series id 7 go and
                    // episodes of other series stay. Otherwise only the program itself is removed.
                    if (program.getType() == RestProgram.Type.series && program.getSeries() != null && p.getSeries() != null) {
                        return program.getSeries().getSeriesId() != p.getSeries().getSeriesId(); //not the same series
                    } else {
                        return program.getProgramId() != p.getProgramId();
                    }
                }).toList(); //also exclude the current program (not the same series, if series)
    }

    private static Single<List<Recording>> getEpisodes(Program program) {
        // Only series programs with series data have episodes to fetch; all others get an empty
        // stripe without a request.
        if (program.getType() != RestProgram.Type.series || program.getSeries() == null) {
            return Single.just(Collections.emptyList());
        }

        // Episodes come newest first; a request error yields an empty list, and the program being
        // shown is removed from the results.
        return PrivirelApplication.getInstance().getRestAPI()
                .getSeriesEpisodes(program.getSeries().getSeriesId(), RestAPI.RecordingsSortBy.StartTime, RestAPI.SortOrder.Descending)
                .onErrorReturnItem(Collections.emptyList())
                .flattenAsObservable(programs -> programs)
                .filter(p -> p.getProgramId() != program.getProgramId())
                .toList();
    }
}
