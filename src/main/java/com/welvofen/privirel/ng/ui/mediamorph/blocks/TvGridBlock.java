/*
 * Shows a watchable grid block as one section of a sectioned adapter. Counts, view types, holder
 * creation and binding are all handed to a WatchableAdapter. The block's content is subscribed
 * once in the constructor and passed to the adapter on the main thread. stop disposes that
 * subscription.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableAdapter;
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.ViewDefinitionBlock;
import privirel.ng.mediamorph.data.WatchableGridBlock;

public class TvGridBlock extends SectionAdapter.Section implements ViewDefinitionBlock {

    private WatchableGridBlock blockDefinition;
    private WatchableAdapter adapter;
    private Disposable disposable;

    public TvGridBlock(Context context, WatchableGridBlock blockDefinition, Container container, int availableWidth) {
        this.blockDefinition = blockDefinition;
        // Without a supplied container, one is built from this block's definition.
        if (container == null) {
            container = new Container(blockDefinition);
        }

        adapter = new WatchableAdapter(
                context,
                container,
                blockDefinition.getItemBlockStyle(),
                new ThemeEvaluator(null, null, context),
                null);
        adapter.registerAdapterDataObserver(dataObserver);

        BrowseItemFocusHighlight focusHighlight = new BrowseItemFocusHighlight(3, false);
        adapter.setFocusHighlight(focusHighlight);
        adapter.setAvailableItemWidth(availableWidth);

        disposable = blockDefinition.getContent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((content, throwable) -> {
                    adapter.setContent(throwable != null ? null : content, false);
                });
    }

    @Override
    public void stop() {
        // Disposing drops any pending content delivery, so the adapter is not updated after stop.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero rows when no adapter is set; otherwise the section's row count is exactly
        // the adapter's.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public String getTitle() {
        // The title comes from the block definition, or null when none is set.
        return blockDefinition != null ? blockDefinition.getTitle() : null;
    }

    @Override
    public Block getBlock() {
        return blockDefinition;
    }
}
