/*
 * Shows watchable events as one vertical list split into days, with a date header row before the
 * first event and wherever the start day changes between neighbouring events. Callers prepend or
 * append pages of events. Each call rebuilds every row from the full event list and reports only
 * the change in row count to RecyclerView. Rows are created by view type, which is the enum
 * ordinal of each row, themed once at creation and then bound from their event or date. Tapping an
 * event row opens its details through WatchableUtil.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.animation.FocusHighlightHandler;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;

public class WatchableEventVerticalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full event list in display order; each entry must be a WatchableEvent because the row
     * builder casts every one.
     */
    private List<Watchable> watchables = new ArrayList<>();
    /**
     * Rows flattened from watchables, with day headers placed between events; RecyclerView
     * positions index into this list.
     */
    private List<EventVerticalListContent> contentItems = new ArrayList<>();
    private final DateFormatter dateFormatter;
    private final ThemeEvaluator themeEvaluator;
    private FocusHighlightHandler focusHighlight;

    /**
     * One listener is shared by every event row. It reads back the event that onBindViewHolder
     * stored as the row's tag and opens its details with no container, theme or result launcher.
     */
    private View.OnClickListener clickAction = view -> {
      Watchable model = (Watchable) view.getTag();
      WatchableUtil.openWatchableDetails(model, null,
              view.getContext(), null, null); };

    public WatchableEventVerticalListAdapter(Context context, ThemeEvaluator themeEvaluator) {
        dateFormatter = new DateFormatter(context);
        this.themeEvaluator = themeEvaluator;
    }

    /**
     * The given list gets the current events appended and then becomes the adapter's own list. The
     * caller's list is therefore changed, must be mutable and should not be reused by the caller.
     */
    public void addEventsToBeginning(List<Watchable> addedTv) {
        addedTv.addAll(watchables);
        watchables = addedTv;

        createContentItems(addedTv, false);
    }

    public void addEventsToEnd(List<Watchable> addedTv) {
        watchables.addAll(addedTv);

        createContentItems(watchables, true);
    }

    /**
     * Rows are rebuilt from the whole list, not only the added events, so day headers stay right
     * where old and new events meet. Example: events on Monday, Monday and Tuesday give five rows:
     * header, event, event, header, event. An empty list clears the rows and returns before any
     * change is reported.
     */
    private void createContentItems(List<Watchable> addedTv, boolean atEnd) {
        int before = contentItems.size();
        contentItems.clear();

        if (Utility.isEmpty(addedTv)) {
            return;
        }

        for (int i=0; i<addedTv.size(); i++) {
            WatchableEvent current = (WatchableEvent) addedTv.get(i);
            if (i == 0) {
                // add header for first day
                Date currentDay = DateFormatter.dateTimeToBareDate(current.getStartTime());
                contentItems.add(new EventVerticalListContent(EventVerticalListContentType.DateIndicator, null, currentDay));
            }
            contentItems.add(new EventVerticalListContent(EventVerticalListContentType.Event, current, null));
            // A header is added at each change of day between neighbours, so a day gets a single
            // header only while its events sit next to each other.
            if ((i+1) < addedTv.size()) {
                WatchableEvent next = (WatchableEvent) addedTv.get(i + 1);
                Date currentDay = DateFormatter.dateTimeToBareDate(current.getStartTime());
                Date nextDay = DateFormatter.dateTimeToBareDate(next.getStartTime());
                if (!currentDay.equals(nextDay)) {
                    // day changed, add header to next
                    contentItems.add(new EventVerticalListContent(EventVerticalListContentType.DateIndicator, null, nextDay));
                }
            }
        }

        // The change in row count is reported, at 0 for a prepend and after the old last row for
        // an append. Example: 5 rows before and 8 after an append report 3 rows inserted at
        // position 5. After a prepend, the old first row (a day header) is rebound, as a prepended
        // event of that day takes its place when the prepended events end on that day.
        int after = contentItems.size();
        int insertedAmount = after-before;

        notifyItemRangeInserted(atEnd ? before: 0, insertedAmount);
        if (!atEnd && before > 0) {
            // Example: old rows are a Monday header and one Monday event, and one Monday event is
            // prepended, giving three rows. One row is reported at 0, and position 1, which held
            // the header, is rebound as an event.
            notifyItemChanged(insertedAmount);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // View types are enum ordinals from getItemViewType, so this check and the ones in
        // onBindViewHolder rely on the same enum.
        if (viewType ==  EventVerticalListContentType.DateIndicator.ordinal()) {
            DateViewHolder viewHolder = new DateViewHolder(layoutInflater.inflate(R.layout.event_vertical_list_date, parent, false));
            themeEvaluator.apply(ThemeDefinition.Color.NEUTRAL_700, viewHolder.dateInfo);
            return viewHolder;
        } else {
            EventViewHolder viewHolder = new EventViewHolder(layoutInflater.inflate(R.layout.event_vertical_list_item, parent, false));
            // Wraps any focus listener already on the inflated view, so the highlight handler runs
            // first and the earlier listener still runs after it.
            if (focusHighlight != null) {
                View.OnFocusChangeListener onFocusChangeListener = viewHolder.itemView.getOnFocusChangeListener();
                viewHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    focusHighlight.onItemFocused(v, hasFocus);
                    if (onFocusChangeListener != null) {
                        onFocusChangeListener.onFocusChange(v, hasFocus);
                    }
                });
                focusHighlight.onInitializeView(viewHolder.itemView);
            }

            // Theme colors are applied once per holder here, not on each bind, and recycled
            // holders keep them.
            themeEvaluator.apply(ThemeDefinition.Color.NEUTRAL_700, viewHolder.eventName, viewHolder.eventSeries);
            themeEvaluator.applyColor(ThemeDefinition.Color.NEUTRAL_100, viewHolder.itemView.getBackground());
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EventVerticalListContent content = contentItems.get(position);
        if (getItemViewType(position) == EventVerticalListContentType.Event.ordinal()) {
            WatchableEvent event = content.event;

            EventViewHolder viewHolder = (EventViewHolder) holder;
            viewHolder.eventName.setText(event.getEventName());

            EventMetadata eventMetadata = event.getEventMetadata();
            EventInfo seriesInfo = null;
            if (eventMetadata != null) {
                seriesInfo = eventMetadata.getSeries();
            }
            // A missing metadata or series object gives null, which clears any series text left
            // from a recycled row.
            String seriesName = seriesInfo != null ? seriesInfo.getName() : null;
            viewHolder.eventSeries.setText(seriesName);


            WatchableEvent.State state = event.getState();
            int statusColor;
            int statusBackgroundColor;
            String statusText;

            Resources resources = viewHolder.eventName.getContext().getResources();
            Context context = viewHolder.eventName.getContext();

            // The state picks the label, the text color and the badge color. Live and past use
            // white text on their own colors and upcoming uses black. Any other state, including
            // null, shows no label with the upcoming colors.
            if (state == WatchableEvent.State.LIVE) {
                statusText = context.getString(R.string.event_state_live);
                statusColor = ContextCompat.getColor(context, R.color.white);
                statusBackgroundColor = ContextCompat.getColor(context, R.color.sport_live_background_color);
            } else if (state == WatchableEvent.State.PAST) {
                statusText = context.getString(R.string.event_state_past);
                statusColor = ContextCompat.getColor(context, R.color.white);
                statusBackgroundColor = ContextCompat.getColor(context, R.color.sport_recording_background_color);
            } else if (state == WatchableEvent.State.UPCOMING) {
                statusText = context.getString(R.string.event_state_upcoming);
                statusColor = ContextCompat.getColor(context, R.color.black);
                statusBackgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
            } else {
                statusText = "";
                statusColor = ContextCompat.getColor(context, R.color.black);
                statusBackgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
            }

            viewHolder.eventStatus.setText(statusText);
            viewHolder.eventStatus.setTextColor(statusColor);
            viewHolder.eventTime.setTextColor(statusColor);
            viewHolder.statusBackground.setBackgroundColor(statusBackgroundColor);

            Date startTime = event.getStartTime();
            // A null start time clears the time text.
            String dateText = startTime != null ? dateFormatter.formatTime(startTime) : null;
            viewHolder.eventTime.setText(dateText);

            // The recycled image is cleared first, so a row with no usable image, or one still
            // loading, does not show another event's picture.
            viewHolder.eventImage.setImageDrawable(null);
            Image defaultCoverImage = event.getDefaultCoverImage();

            if (defaultCoverImage != null) {
                // Requests an image URI scaled to the row's image size in pixels; no load starts
                // when none is returned.
                String scaledUri = defaultCoverImage.getScalerImage(resources.getDimensionPixelSize(R.dimen.event_vertical_list_image_width), resources.getDimensionPixelSize(R.dimen.event_vertical_list_image_height));
                if (scaledUri != null) {
                    Picasso.get().load(scaledUri).into(viewHolder.eventImage);
                }
            }

            // Stored for clickAction, which reads the event back from this tag.
            viewHolder.itemView.setTag(event);

            updateProgressBar(viewHolder, event);
        } else if (getItemViewType(position) == EventVerticalListContentType.DateIndicator.ordinal()) {
            DateViewHolder viewHolder = (DateViewHolder) holder;
            String dateText = dateFormatter.getDayNameWithDateAndTodayTomorrowSpecialHandling(content.date);
            viewHolder.dateInfo.setText(dateText);
        }
    }

    @Override
    public int getItemCount() {
        return Utility.isEmpty(contentItems) ? 0 : contentItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return contentItems.get(position).type.ordinal();
    }

    /**
     * The handler is only hooked up when a holder is created, so it must be set before rows are
     * first laid out to reach every event row.
     */
    public void setFocusHighlight(FocusHighlightHandler focusHighlight) {
        this.focusHighlight = focusHighlight;
    }

    /**
     * Progress shows only when a play position is known. The total comes from the runtime, or else
     * from the play position, or else is 1. Example: a position of 30000 ms with a 120000 ms
     * runtime gives 30000 / 120000 × 100 = 25.
     */
    private void updateProgressBar(EventViewHolder viewHolder, WatchableEvent watchableEvent) {
        PlayPosition playPosition = watchableEvent.getPlayPosition();
        RunningTime runningTime = watchableEvent.getRuntime();
        if (playPosition != null && playPosition.getPositionMs() != null) {
            float total = runningTime != null ? (float) runningTime.getTotalMs() : playPosition.getTotalMs() != null ? playPosition.getTotalMs().intValue() : 1;
            viewHolder.progressBar.setProgress((int) (playPosition.getPositionMs().intValue() / total * 100.f));
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            // Invisible rather than gone, so the row keeps its layout space.
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The order of the constants sets their ordinals, which serve as the view type ids.
     */
    public enum EventVerticalListContentType {
        Event,
        DateIndicator
    }

    /**
     * A header row carries only a date and an event row only an event; the other field stays null.
     */
    static class EventVerticalListContent {
        EventVerticalListContentType type;
        WatchableEvent event;
        Date date;

        public EventVerticalListContent(EventVerticalListContentType type, WatchableEvent event, Date date) {
            this.type = type;
            this.event = event;
            this.date = date;
        }
    }

    static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateInfo;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateInfo = itemView.findViewById(R.id.date_info);
        }
    }

    /**
     * Not static, so its constructor can attach the adapter's shared clickAction to every event
     * row.
     */
    private class EventViewHolder extends RecyclerView.ViewHolder {
        View statusBackground;
        TextView eventStatus;
        TextView eventTime;
        ImageView eventImage;
        TextView eventName;
        TextView eventSeries;
        ProgressBar progressBar;

        public EventViewHolder(View itemView) {
            super(itemView);

            statusBackground = itemView.findViewById(R.id.event_status_time_layout);
            eventStatus = itemView.findViewById(R.id.event_status);
            eventTime = itemView.findViewById(R.id.event_time);
            eventImage = itemView.findViewById(R.id.event_image);
            eventName = itemView.findViewById(R.id.event_name);
            eventSeries = itemView.findViewById(R.id.event_series);
            progressBar = itemView.findViewById(R.id.progress_bar);

            itemView.setOnClickListener(clickAction);
        }
    }
}
