/*
 * Builds the TV "play" screen: a details pane above a browse list of play pagers, one row per
 * pager. Both come from the shared PlayManager singleton, which onCreate refreshes. Between
 * onStart and onStop a single subscription merges banner updates with focus changes from the
 * nested browse fragment. Each emission from that stream replaces the pane's current item, and
 * getPresenter picks the presenter that renders it.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.play.PlayManager;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.ng.ui.play.PlayUtils;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.PlayBannerModel;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.PlayBannerPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.ProgramDetailsPanePresenter;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class TvPlayFragment extends TvDetailsBrowseFragment {

    /**
     * Created once in onCreate and kept for the fragment's life, so onStart can subscribe to its
     * focus stream on every start.
     */
    private BrowseFragment browseFragment;
    private PlayBannerPresenter playBannerPresenter = new PlayBannerPresenter();
    private ProgramDetailsPanePresenter programDetailsPanePresenter = new ProgramDetailsPanePresenter();
    private Disposable disposable;
    /**
     * Last banner seen, kept across stop and start so a restart can tell whether a banner was
     * already shown.
     */
    private PlayBannerModel banner;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayManager.getInstance().refresh();
        browseFragment = new BrowseFragment();
    }

    @Override
    protected Fragment getBrowseFragment() {
        return browseFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // skip reads the banner field once, when onStart builds the chain: on a first start it is
        // null and nothing is skipped; on a later start the first banner emission is dropped, so
        // the pane keeps its focused item instead of jumping back to the banner. The banner is
        // still stored by doOnNext before the skip.
        disposable = PlayManager.getInstance()
                .bannerObservable()
                .map(PlayBannerModel::new)
                .doOnNext(banner -> this.banner = banner)
                .skip(banner != null ? 1 : 0)
                .cast(DetailsModel.class)
                .mergeWith(browseFragment.onFocusChanged().map(DetailsModel::create))
                .subscribe(this::setCurrentItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the merged subscription so it does not outlive the visible fragment; the next
        // onStart builds a new one.
        disposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.screenView("play-view").send();
    }

    @Override
    protected DetailsPresenter getPresenter(final DetailsModel item) {
        // Banner models get the banner presenter; any other model falls through to the program
        // details pane presenter, which is also the default.
        if (playBannerPresenter.supports(item)) return playBannerPresenter;
        if (programDetailsPanePresenter.supports(item)) return programDetailsPanePresenter;
        return programDetailsPanePresenter;
    }

    public static class BrowseFragment extends TvPlayBrowseFragment {
        @Override
        protected Observable<List<Pair<String, PlayPager>>> getDataSource() {
            return PlayManager
                    .getInstance()
                    .pagerObservable()
                    .map(pager -> {
                        // Builds one (title, pager) row per pager, in the pager's order; the title
                        // is a string resource chosen from the genre, formatted with the genre's
                        // name.
                        List<Pair<String, PlayPager>> items = new ArrayList<>(pager.size());
                        for (PlayPager item : pager) {
                            items.add(Pair.create(getString(PlayUtils.selectTitle(item.getGenre()), item.getGenre().getName()), item));
                        }
                        return items;
                    });
        }

        @Override
        protected TvPresenterAdapter.OnItemClickedListener getOnItemClickedListener() {
            // Assumes the host activity implements TvActivityInterface and is attached when the
            // click happens.
            return item -> ((TvActivityInterface) requireActivity()).showDetails(DetailsModel.create(item));
        }
    }
}
