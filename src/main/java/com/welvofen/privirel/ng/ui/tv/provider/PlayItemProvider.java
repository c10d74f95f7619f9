/*
 * Keeps a local copy of a pager's play items for a TV row and serves them through the Provider
 * interface with a card presenter. The constructor copies the pager's current items and then
 * subscribes to the pager's item stream. Each new list is diffed against the copy, swapped in, and
 * the changes are dispatched to the adapter. Reading near the end of the list asks the pager for
 * more items, and close must be called to end the subscription.
 */
package com.welvofen.privirel.ng.ui.tv.provider;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.presenters.PlayItemCardPresenter;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.play.PlayItem;

public class PlayItemProvider implements TvPresenterAdapter.Provider {
    private final List<PlayItem> items = new ArrayList<>();
    private final Disposable disposable;
    private final RecyclerView.Adapter adapter;
    private final PlayPager pager;
    private PlayItemCardPresenter presenter;

    public PlayItemProvider(PlayPager pager, Subject<PlayItem> selectedItemSubject,
                            RecyclerView.Adapter adapter) {
        this.pager = pager;
        this.presenter = new PlayItemCardPresenter(selectedItemSubject);
        this.adapter = adapter;

        // Seeding from the pager's current items lets size() and get() work before the stream
        // first emits.
        final List<PlayItem> currentItems = pager.getItems();

        items.addAll(currentItems);

        disposable = pager.itemsObservable().subscribe(playItems -> {
            // Moves are detected (second argument true). Two items count as the same when their
            // class and play item id match, and their contents count as unchanged when equals
            // holds.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return items.size();
                }

                @Override
                public int getNewListSize() {
                    return playItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    PlayItem oldItem = items.get(oldItemPosition);
                    PlayItem newItem = playItems.get(newItemPosition);

                    return oldItem.getClass().equals(newItem.getClass()) && oldItem.getPlayItemId() == newItem.getPlayItemId();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return items.get(oldItemPosition).equals(playItems.get(newItemPosition));
                }
            }, true);

            // The copy is replaced before dispatching, so when the adapter rebinds the changed
            // positions it already reads the new items.
            items.clear();
            items.addAll(playItems);
            result.dispatchUpdatesTo(adapter);
        });
    }

    @Override
    public void removeRecordings(long[] removedRecordingsProgramIds) {}

    @Override
    public Object get(int position) {
        // Reading within the last 15 positions triggers loadMore. With 40 items, position 25 does
        // not (25 > 25 is false) but position 26 does, and every later read in that range calls it
        // again.
        if (position > items.size() - 15) {
            pager.loadMore();
        }
        return items.get(position);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void close() {
        disposable.dispose();
    }

    @Override
    public int getItemViewType() {
        return 0;
    }

    @Override
    public Presenter getPresenter() {
        return presenter;
    }
}
