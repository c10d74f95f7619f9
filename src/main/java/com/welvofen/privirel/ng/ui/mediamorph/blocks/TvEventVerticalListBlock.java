/*
 * Shows a vertical list of watchable events around the current time, paging forward into upcoming
 * events and backward into past ones. Two resources built from the block's content are set to
 * opposite time windows and sort directions. The first fetch loads upcoming events; if it returns
 * nothing, past events are loaded at once. The wrapped adapter holds the events. This section adds
 * button and progress rows before and after the adapter's rows, and shifts every adapter position
 * and change notice by the number of leading rows. Pending subscriptions live in one composite
 * that stop clears.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableEventVerticalListAdapter;
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.WatchableEventContentAsyncResource;
import privirel.ng.mediamorph.data.WatchableEventVerticalListBlock;
import privirel.ng.restapi.ApiUtils;

public class TvEventVerticalListBlock extends SectionAdapter.Section {

    /**
     * A page shorter than this marks the end of that direction and hides its button.
     */
    private static int PAGE_SIZE = 10;
    /**
     * These two view types are checked before delegating to the wrapped adapter, so they must not
     * match any type that adapter returns.
     */
    private static int VIEW_TYPE_NEXT_PREV_BUTTON = 100;
    private static int VIEW_TYPE_PROGRESS_INDICATOR = 101;

    private CompositeDisposable disposables = new CompositeDisposable();
    private WatchableEventVerticalListAdapter adapter;
    private WatchableEventContentAsyncResource forwardResource;
    private WatchableEventContentAsyncResource backwardResource;
    private boolean showPreviousButton = false;
    private boolean showNextButton = false;
    private boolean showPreviousProgressIndicator = false;
    private boolean showNextProgressIndicator = false;

    public TvEventVerticalListBlock(Context context, WatchableEventVerticalListBlock block) {
        adapter = new WatchableEventVerticalListAdapter(context, new ThemeEvaluator(null, null, context));
        adapter.setFocusHighlight(new BrowseItemFocusHighlight(4, false));
        // Forwards the adapter's change events, shifted past the leading rows. For example, with
        // both the previous button and its indicator showing, an adapter insert at 0 becomes a
        // section insert at 2.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                TvEventVerticalListBlock.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                TvEventVerticalListBlock.this.notifyItemRangeChanged(positionStart + getItemCountBeforeAdapter(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                TvEventVerticalListBlock.this.notifyItemRangeRemoved(positionStart + getItemCountBeforeAdapter(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                TvEventVerticalListBlock.this.notifyItemRangeInserted(positionStart + getItemCountBeforeAdapter(), itemCount);
            }
        });
        AsyncResource<Content> contentAsyncResource = block.getContent();
        // For any other content type, no fetch runs and every flag stays false, so the section
        // reports zero rows.
        if (contentAsyncResource instanceof WatchableEventContentAsyncResource) {
            forwardResource = (WatchableEventContentAsyncResource) contentAsyncResource;
            // A separate resource, so the backward window, direction and page size are set without
            // changing the forward ones.
            backwardResource = forwardResource.makeSourceCopy();
            // Prepare the resources with time ranges
            Instant now = Instant.now();
            // Forward covers now to 1000 days ahead in ascending order. Backward covers 1000 days
            // before yesterday up to yesterday in descending order, so the nearest past events
            // come first.
            Instant future = now.plus(1000, ChronoUnit.DAYS);
            Instant yesterday = now.minus(1, ChronoUnit.DAYS);
            Instant past = yesterday.minus(1000, ChronoUnit.DAYS);
            forwardResource
                    .setTimeRange(now, future)
                    .setDirection("asc")
                    .setPageSize(PAGE_SIZE);
            backwardResource
                    .setTimeRange(past, yesterday)
                    .setDirection("desc")
                    .setPageSize(PAGE_SIZE);
            fetchData(forwardResource, true);
        }
    }

    @Override
    public int getItemCount() {
        // Total rows are the adapter's events plus up to two leading and two trailing rows,
        // decided by the four flags.
        return adapter.getItemCount() + getItemCountBeforeAdapter() + getItemCountAfterAdapter();
    }

    private int getItemCountBeforeAdapter() {
        return (showPreviousButton ? 1 : 0)+ (showPreviousProgressIndicator ? 1 : 0);
    }

    private int getItemCountAfterAdapter() {
        return (showNextButton ? 1 : 0) + (showNextProgressIndicator ? 1 : 0);
    }

    private int getAdapterAdjustedPosition(int position) {
        return position - getItemCountBeforeAdapter();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Section-owned view types are matched first; every other type is created by the wrapped
        // adapter.
        if (viewType == VIEW_TYPE_NEXT_PREV_BUTTON) {
            return new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_event_vertical_list_button, parent, false));
        }
        if (viewType == VIEW_TYPE_PROGRESS_INDICATOR) {
            return new GenericViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_event_vertical_list_progress_indicator, parent, false));
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Progress rows have nothing to bind.
        if (viewType == VIEW_TYPE_PROGRESS_INDICATOR) {
            return;
        }
        if (viewType == VIEW_TYPE_NEXT_PREV_BUTTON) {
            ButtonViewHolder viewHolder = (ButtonViewHolder) holder;
            int text = R.string.next_events;
            // A button among the leading rows pages backward; a button after the events pages
            // forward.
            if (position < getItemCountBeforeAdapter()) {
                text = R.string.previous_events;
                // Listeners are set again on every bind, because recycled holders may have served
                // the other button.
                viewHolder.title.setOnClickListener(view -> fetchData(backwardResource, false));
            } else {
                viewHolder.title.setOnClickListener(view -> fetchData(forwardResource, false));
            }
            viewHolder.title.setText(text);
        } else {
            adapter.onBindViewHolder(holder, getAdapterAdjustedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Among the leading rows, position 0 is the button and the next row is the progress
        // indicator.
        if (position < getItemCountBeforeAdapter()) {
            return position == 0 ? VIEW_TYPE_NEXT_PREV_BUTTON :  VIEW_TYPE_PROGRESS_INDICATOR;
        }
        if (position >= getItemCountBeforeAdapter() + adapter.getItemCount()) {
            // Just after the last event comes the progress indicator when it is showing; every
            // other trailing row is the button.
            return showNextProgressIndicator && position == getItemCountBeforeAdapter() + adapter.getItemCount() ? VIEW_TYPE_PROGRESS_INDICATOR : VIEW_TYPE_NEXT_PREV_BUTTON;
        }
        return adapter.getItemViewType(getAdapterAdjustedPosition(position));
    }

    /**
     * Shows the indicator for the requested direction, refreshes the section, then forces a fresh
     * request. Failures arrive as an empty list, which is handled like reaching the end of that
     * direction.
     */
    private void fetchData(WatchableEventContentAsyncResource watchableEventAsyncResource, boolean initialLoad) {
        if (watchableEventAsyncResource == forwardResource) {
            showNextProgressIndicator = true;
        } else {
            showPreviousProgressIndicator = true;
        }
        notifyDataSetChanged();
        // getData unwraps the event list from the content, play positions are added, and the
        // result is observed on the main thread before any view state changes.
        disposables.add(watchableEventAsyncResource.forceRequest()
                .flatMap(Content::getData)
                .toObservable()
                .compose(ApiUtils.addPlayPositionsToWatchables())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturnItem(new ArrayList<>())
                .subscribe(watchables -> {
                    // Both indicators are cleared whichever direction answered.
                    showPreviousProgressIndicator = false;
                    showNextProgressIndicator = false;
                    // Both buttons appear only after the first response. Later short pages hide
                    // them one at a time.
                    if (initialLoad) {
                        showPreviousButton = true;
                        showNextButton = true;
                    }
                    // With PAGE_SIZE 10, a page of 7 events hides the button for that direction.
                    if (Utility.isEmpty(watchables) || watchables.size() < PAGE_SIZE) {
                        // We reached the end of the list. Disable corresponding load button
                        if (watchableEventAsyncResource == forwardResource) {
                            showNextButton = false;
                        } else if (watchableEventAsyncResource == backwardResource) {
                            showPreviousButton = false;
                        }
                    }
                    notifyDataSetChanged();
                    // An empty first forward page leads straight to a backward fetch. That call
                    // passes false, so the buttons set above are kept.
                    if (Utility.isEmpty(watchables) && initialLoad) {
                        fetchData(backwardResource, false);
                    } else {
                        if (watchableEventAsyncResource == forwardResource) {
                            adapter.addEventsToEnd(watchables);
                        } else {
                            // Backward pages arrive newest first, for example Tue, Mon, Sun.
                            // Reversing them to Sun, Mon, Tue keeps the list in time order once
                            // they are prepended.
                            Collections.reverse(watchables);
                            adapter.addEventsToBeginning(watchables);
                        }
                    }
        }));
    }

    @Override
    public void stop() {
        super.stop();
        // clear() disposes pending requests but keeps the composite usable, so later fetches can
        // still be added.
        disposables.clear();
    }

    /**
     * Holds the text view with the more_events_button id, which serves as both the previous and
     * next button.
     */
    private class ButtonViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        ButtonViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.more_events_button);
        }

    }
}
