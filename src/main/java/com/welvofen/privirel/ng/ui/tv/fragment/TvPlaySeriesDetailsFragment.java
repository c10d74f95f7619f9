/*
 * Shows the details of one play series: a fixed details pane above a browse list holding a single
 * row with the series' episodes. The outer fragment gets a PlaySeriesDetailsModel under the
 * "content" argument and passes that model's item, under the same key, to a nested BrowseFragment.
 * The nested fragment loads related content for the series, and its focus changes drive the pane
 * between onStart and onStop. Clicking an episode opens the catch-up player with that episode and
 * the episodes listed after it.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.play.PlayManager;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.PlaySeriesDetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.ProgramDetailsPresenter;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.play.PlaySeries;

public class TvPlaySeriesDetailsFragment extends TvDetailsBrowseFragment {

    private BrowseFragment browseFragment;
    private DetailsPresenter presenter = new ProgramDetailsPresenter(false);
    private Disposable disposable;

    /**
     * The content must be a PlaySeriesDetailsModel, because onCreate casts it back to that type.
     */
    public static Fragment newInstance(final Parcelable content) {
        Fragment fragment = new TvPlaySeriesDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("content", content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.play_series_content_layout, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was built by newInstance.
        PlaySeriesDetailsModel model = (PlaySeriesDetailsModel) getArguments().getParcelable("content");


        browseFragment = new BrowseFragment();

        Bundle args = new Bundle();
        // The nested fragment reads this value as a PlaySeries in its own onCreate.
        args.putParcelable("content", model.getItem());
        browseFragment.setArguments(args);
    }

    @Override
    public void onStart() {
        super.onStart();
        disposable = browseFragment.onFocusChanged()
                .map(DetailsModel::create)
                .subscribe(this::setCurrentItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        disposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.screenView("play-details").send();
    }

    @Override
    protected DetailsPresenter getPresenter(final DetailsModel item) {
        // The same presenter is returned for every item, since the pane only shows program details
        // here.
        return presenter;
    }

    @Override
    protected Fragment getBrowseFragment() {
        return browseFragment;
    }

    public static class BrowseFragment extends TvPlayBrowseFragment {

        private PlaySeries series;
        /**
         * Set when related content arrives; stays null until then, and the click handler checks
         * for that.
         */
        private PlayPager pager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            series = getArguments().getParcelable("content");
        }

        @Override
        protected Observable<List<Pair<String, PlayPager>>> getDataSource() {
            // Turns the one-shot related-content load into a single row titled with the episodes
            // string, and keeps the loaded pager for the click handler.
            return PlayManager
                    .getInstance()
                    .getRelatedContent(series)
                    .doOnSuccess(pager -> this.pager = pager)
                    .map(pager -> Collections.singletonList(Pair.create(
                            getString(R.string.play_details_series_episodes),
                            pager))).toObservable();
        }

        @Override
        protected TvPresenterAdapter.OnItemClickedListener getOnItemClickedListener() {
            return item -> {
                List<PlayProgram> catchupPrograms = new ArrayList<>();
                // Each clicked item is assumed to be a PlayProgram; the cast throws for any other
                // type.
                final PlayProgram selectedProgram = (PlayProgram) item;
                catchupPrograms.add(selectedProgram);
                // Queue the episodes that follow the selected one
                if (pager != null && !Utility.isEmpty(pager.getItems())) {
                    // Becomes true at the pager entry whose play item id equals the selected
                    // program id. Only PlayProgram entries after that one are queued; the matching
                    // entry itself is not added again, because it is already first in the list.
                    boolean nextFound = false;
                    for (PlayItem playItem : pager.getItems()) {
                        // For example, with episodes A, B, C, D and B selected, the list becomes
                        // B, C, D; entries that are not PlayProgram are skipped.
                        if (nextFound && playItem instanceof PlayProgram) {
                            catchupPrograms.add((PlayProgram) playItem);
                            continue;
                        }
                        if (!nextFound && playItem instanceof PlayProgram) {
                            PlayProgram program = ((PlayProgram) playItem);
                            if (program.getPlayItemId() == selectedProgram.getProgramId()) {
                                nextFound = true;
                            }
                        }
                    }
                }
                // If the pager has not loaded, is empty, or has no matching id, the player gets
                // only the selected episode.
                PlayerHelper.openCatchupPlayer(getContext(), catchupPrograms);
            };
        }
    }
}
