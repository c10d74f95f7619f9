/*
 * Base class for a TV browse screen of play items. Subclasses supply an observable list of (title,
 * pager) pairs and a click handler, and each pair becomes a horizontal stripe section inside one
 * vertical grid. Loading starts in onStart and is disposed in onStop, and each new list replaces
 * the whole adapter. Each stripe's state plus the grid's selected position are saved into a bundle
 * on stop, on bookmark updates and on instance save, then reapplied when the next list arrives.
 * Item focus from all stripes goes into one subject that callers read through onFocusChanged.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvStripeSection;
import com.welvofen.privirel.ng.ui.tv.provider.PlayItemProvider;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.ng.data.play.PlayItem;

public abstract class TvPlayBrowseFragment extends Fragment
{

    private SectionAdapter adapter;
    private Disposable disposable;
    /**
     * Shared by every PlayItemProvider, so focus from any stripe reaches one stream. A
     * BehaviorSubject replays the last item to a new subscriber.
     */
    private Subject<PlayItem> focusSubject = BehaviorSubject.create();
    private Subject<Boolean> readySubject = BehaviorSubject.createDefault(false);
    /**
     * Stripes of the current list, keyed by pager id when the pager has a genre and by title
     * otherwise. These keys also name their saved state.
     */
    private final Map<String, TvStripeSection> sections = new HashMap<>();

    private VerticalGridView list;

    /**
     * State to reapply on the next update; it is kept across stop/start and across instance save
     * and restore.
     */
    private Bundle savedSectionStates;

    /**
     * throttleLast emits only the latest item in each 350 ms window, so fast D-pad scrolling
     * yields a single update once it settles; items are delivered on the main thread.
     */
    public Observable<PlayItem> onFocusChanged()
    {
        return focusSubject
                .throttleLast(350L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tv_play_browse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState)
    {
        list = (VerticalGridView)view;

        adapter = new SectionAdapter();
        list.setAdapter(adapter);
        // With both percentage offsets disabled, only the zero pixel offsets apply to item and
        // window alignment.
        list.setItemAlignmentOffset(0);
        list.setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);
        list.setWindowAlignmentOffset(0);
        list.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        list.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);

        if (savedInstanceState != null && savedInstanceState.containsKey("section-states"))
            savedSectionStates = savedInstanceState.getBundle("section-states");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloads on every start, since onStop disposes the subscription.
        refresh();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.screenView("play-grid-view").send();
    }

    private void refresh()
    {
        disposable = getDataSource()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::update, error -> {
                    // If the load fails, the list keeps what it shows.
                });
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Saving here lets the reload in onStart put each stripe and the grid back where they
        // were.
        disposable.dispose();
        adapter.stop();
        savedSectionStates = saveSectionStates();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPlayableBookmarkUpdated(final PlayableBookmarkUpdated event)
    {
        // Captures current positions before the reload, so the rebuilt stripes reopen where they
        // were.
        savedSectionStates = saveSectionStates();
        refresh();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBundle("section-states", saveSectionStates());
    }

    /**
     * Builds one sub-bundle per stripe under its key, plus the grid's selected position under
     * "list-pos"; a missing list saves 0.
     */
    private Bundle saveSectionStates()
    {
        final Bundle bundle = new Bundle();

        for (Map.Entry<String,TvStripeSection> entry : sections.entrySet()) {
            final Bundle sectionBundle = new Bundle();
            entry.getValue().saveState(sectionBundle);
            bundle.putBundle(entry.getKey(), sectionBundle);
        }

        bundle.putInt("list-pos", list != null ? list.getSelectedPosition() : 0);

        return bundle;
    }

    private void update(final Collection<Pair<String, PlayPager>> items)
    {
        // A new adapter is built per load, and swapAdapter below installs it in one step.
        adapter = new SectionAdapter();

        final int width = getResources().getDimensionPixelSize(R.dimen.tv_default_card_width);
        sections.clear();

        for (final Pair<String, PlayPager> pair : items) {
            final TvStripeSection section = new TvStripeSection(pair.first, width, getOnItemClickedListener());

            // Keys must match between loads for restore to work, so genre pagers use their id and
            // the others use their title.
            final String key = pair.second.getGenre() != null ? pair.second.getId() : pair.first;
            sections.put(key, section);

            if (savedSectionStates != null && savedSectionStates.containsKey(key))
                section.restoreState(savedSectionStates.getBundle(key));

            final PlayItemProvider provider = new PlayItemProvider(pair.second, focusSubject, section.getAdapter());
            section.setProvider(provider);

            // The section's own row is inserted when its provider first has items and removed when
            // it empties, so empty stripes take no space. setProvider has already shown the row of a
            // provider that starts with items.
            section.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                // Starts from the provider's size at registration, which matches whether
                // setProvider already showed the row.
                boolean visible = provider.size() > 0;

                @Override
                public void onItemRangeInserted(final int positionStart, final int itemCount)
                {
                    if (!visible && provider.size() > 0) {
                        section.notifyItemRangeInserted(0, 1);
                        visible = true;
                    }
                }

                @Override
                public void onItemRangeRemoved(final int positionStart, final int itemCount)
                {
                    if (visible && provider.size() == 0) {
                        section.notifyItemRangeRemoved(0, 1);
                        visible = false;
                    }
                }
            });

            adapter.addSection(section);
        }
        // Passing false keeps existing views instead of recycling them all at once.
        list.swapAdapter(adapter, false);

        if (savedSectionStates != null && savedSectionStates.containsKey("list-pos")) {
            final int listPos = savedSectionStates.getInt("list-pos");
            // Posted so the selection is applied after the grid has laid out the new adapter.
            list.post(() -> list.setSelectedPosition(listPos));
        }

        readySubject.onNext(true);
    }

    protected abstract Observable<List<Pair<String, PlayPager>>> getDataSource();
    protected abstract TvPresenterAdapter.OnItemClickedListener getOnItemClickedListener();

}
