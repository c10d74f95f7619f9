/*
 * Backs a TV program-guide grid in which each row is a channel and each cell is a ProgramView,
 * which is either a time slice of a program or an empty gap. setChannelList assigns one row per
 * channel with no programs yet. setChannelPrograms later replaces one row's cells and sends change
 * notifications scoped to that row. The base EpgAdapter reads row and cell counts and each cell's
 * slice times through the overridden getters. Binding records each row's ongoing cell in current,
 * and a ten-second timer started by start() and ended by stop() uses it to refresh a row once that
 * program has ended. Clicks toggle a single (row, position) selection and report it to the
 * listener.
 */
package com.welvofen.privirel.ng.ui.tv.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.model.program.TimerManager.RecordingState;
import com.welvofen.privirel.ng.ui.epg.common.EpgAdapter;
import com.welvofen.privirel.ng.ui.tv.util.ProgramGridUtils;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.EpgMetadataImage;

public class TvEpgAdapter extends EpgAdapter<TvEpgAdapter.ViewHolder> {

    /**
     * Maps a channel id to its row index and Channel. setChannelList fills it, and
     * setChannelPrograms uses it to find the row for an incoming program array.
     */
    private final SparseArray<Pair<Integer, Channel>> channelMap = new SparseArray<>();
    /**
     * One cell array per row, in channel-list order. An entry stays null until setChannelPrograms
     * fills it, and getItemCount reports 0 for such a row.
     */
    private final List<ProgramView[]> programs = new ArrayList<>();
    /**
     * For each row, the position of the last bound ongoing cell, or -1 when none has been bound
     * since the row was set. The timer skips -1 entries.
     */
    private final List<Integer> current = new ArrayList<>();
    /**
     * Width of the record-rule icon, used in onPostBindViewHolder as the extra room a cell needs
     * before any recording icon is drawn.
     */
    private final int recordingStateDrawableWidth;
    /**
     * Row and position of the selected cell, or null when nothing is selected.
     */
    private Pair<Integer, Integer> selected;
    private OnItemSelectedListener selectedListener;
    private Disposable disposable;

    /**
     * The tag holds the (row, position) pair set in onBindViewHolder. Clicking the selected cell
     * clears the selection, and clicking any other cell replaces it. The previous cell is redrawn
     * so its selected state goes away. For an empty gap the field still changes, but that cell is
     * not redrawn and the listener is not called.
     */
    private View.OnClickListener clickListener = view -> {
        Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
        Pair<Integer, Integer> selection = selected;
        selected = tag.equals(selected) ? null : tag;

        if (selection != null) {
            notifyItemChanged((int) selection.first, (int) selection.second);
        }

        if (!programs.get(tag.first)[tag.second].isEmpty()) {
            notifyItemChanged((int) tag.first, (int) tag.second);
            // Passes null when this click deselected the cell.
            selectedListener.onItemSelected(selected);
        }
    };

    public TvEpgAdapter(Context context, OnItemSelectedListener selectedListener) {
        super();
        this.selectedListener = selectedListener;
        this.selected = null;

        // Only the drawable's intrinsic width is kept; the drawable itself is not stored.
        Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_tv_epg_record_rule_active);
        this.recordingStateDrawableWidth = d.getIntrinsicWidth();
    }

    public void start() {
        // The first tick arrives after ten seconds and then every ten seconds. Ticks are observed
        // on the main thread, so the notify calls run on the UI thread.
        this.disposable = Observable.interval(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(i -> {
                    long currentTime = System.currentTimeMillis();

                    for (int line = 0; line < current.size(); line++) {
                        int item = current.get(line);
                        ProgramView[] lineItems = programs.get(line);

                        // Skips rows with no ongoing cell (-1) and positions that no longer fit
                        // the row's current array.
                        if (item < 0 || item >= lineItems.length) {
                            continue;
                        }
                        ProgramView positionItem = lineItems[item];

                        // Uses the program's real end time, not the slice end. A row is rebound
                        // whole so past and current backgrounds are redrawn, and onBindViewHolder
                        // moves current to the next ongoing cell. For example, a program ending at
                        // 20:00 is caught by the first tick after 20:00, at most about ten seconds
                        // late.
                        if (positionItem.getEndTime().getTime() < currentTime) {
                            notifyItemRangeChanged(line, 0, lineItems.length);
                        }
                    }
                });
    }

    /**
     * Does nothing if start was never called or the timer is already disposed.
     */
    public void stop() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Clears the selection and redraws the cell without calling the listener.
     */
    public void clearSelection() {
        Pair<Integer, Integer> selection = selected;
        selected = null;
        if (selection != null) {
            notifyItemChanged((int) selection.first, (int) selection.second);
        }
    }

    /**
     * The bounds checks cover a selection left over from an earlier program list. The returned
     * cell may be an empty gap.
     */
    public ProgramView getSelectedItem() {
        if (selected != null && selected.first < programs.size()
                && selected.second < programs.get(selected.first.intValue()).length) {
            return programs.get(selected.first.intValue())[selected.second.intValue()];
        }

        return null;
    }

    @Override
    public int getRowCount() {
        return programs.size();
    }

    @Override
    public int getItemCount(int row) {
        // A row is null until setChannelPrograms fills it.
        ProgramView[] saved = programs.get(row);

        return saved == null ? 0 : saved.length;
    }

    @Override
    public long getStartTime(int row, int position) {
        // Slice bounds, not the program's full times, so a program split across windows is laid
        // out piece by piece.
        return programs.get(row)[position].getViewStartTime().getTime();
    }

    @Override
    public long getEndTime(int row, int position) {
        return programs.get(row)[position].getViewEndTime().getTime();
    }

    /**
     * Resets all rows, row tracking and the channel map, with rows following list order. If a
     * channel id appears twice, the later row owns the map entry, and the earlier row never
     * receives programs.
     */
    public void setChannelList(List<Channel> channels) {
        channelMap.clear();
        programs.clear();
        current.clear();
        current.addAll(Collections.nCopies(channels.size(), -1));

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            channelMap.put(channel.getChannelId(), Pair.create(i, channel));
            programs.add(null);
        }
        notifyDataSetChanged();
    }

    /**
     * Program arrays for channel ids not in the current list are ignored. Example: with 5 old
     * cells and 8 new ones, cells 0–4 are changed and 5–7 inserted. With 8 old and 5 new, cells
     * 0–4 are changed and 5–7 removed.
     */
    public void setChannelPrograms(int channelId, ProgramView[] list) {
        Pair<Integer, Channel> channel = channelMap.get(channelId);

        if (channel == null) {
            return;
        }

        int row = channel.first;
        ProgramView[] old = programs.get(row);
        // Old positions no longer match the new array, so the ongoing cell is found again on the
        // next bind.
        current.set(row, -1);
        programs.set(row, list);
        if (old != null) {
            notifyItemRangeChanged(row, 0, Math.min(old.length, list.length));

            if (old.length < list.length) {
                notifyItemRangeInserted(row, old.length, list.length - old.length);
            } else if (old.length > list.length) {
                notifyItemRangeRemoved(row, list.length, old.length - list.length);
            }
        } else {
            notifyItemRangeInserted(row, 0, list.length);
        }
    }

    @Override
    public TvEpgAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new TvEpgAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_epg_program, parent, false));
        // One listener is shared by all cells; which cell was clicked comes from the view's tag.
        holder.itemView.setOnClickListener(clickListener);

        return holder;
    }

    @Override
    public void onBindViewHolder(TvEpgAdapter.ViewHolder holder, int row, int position) {
        // Only reached for filled rows, because unfilled rows report zero items.
        ProgramView saved = programs.get(row)[position];
        holder.itemView.setTag(Pair.create(row, position));
        holder.itemView.setSelected(selected != null && selected.first == row && selected.second == position);

        int resId = R.drawable.tv_epg_item_background_selector;

        // Ongoing is checked before ended. Empty gaps are never ongoing, but they get the past
        // background once their slice end has passed.
        if (saved.isOngoing()) {
            // Records this row's ongoing cell for the ten-second timer.
            current.set(row, position);
            resId = R.drawable.tv_epg_current_item_background_selector;
        } else if (saved.isEnded()) {
            resId = R.drawable.tv_epg_past_item_background_selector;
        }

        holder.itemView.setBackgroundResource(resId);

        // An empty gap shows placeholder text instead of a name.
        if (saved.isEmpty()) {
            holder.text.setText(R.string.epg_no_program);
            return;
        }

        holder.text.setText(saved.getName());
    }

    @Override
    public void onPostBindViewHolder(ViewHolder holder, int row, int position, int width, int height,
            boolean isFirstVisibleOnRow, boolean isLastVisibleOnRow) {
        ProgramView saved = programs.get(row)[position];
        // The text's horizontal padding plus the icon width is the smallest cell that shows an
        // icon. Example: 16 + 16 padding and a 24-pixel icon need a width of at least 56.
        int minWidth = holder.text.getPaddingLeft() + holder.text.getPaddingRight();

        if (saved.isEmpty() || width < minWidth + recordingStateDrawableWidth || saved.isEnded()) {
            holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return;
        }

        // Looked up on every bind, so the icon reflects the timer state at bind time.
        RecordingState recordingState = TimerManager.getInstance().determineProgramRecordingState(saved.getProgram().getProgramId());
        int resId = 0;

        if (recordingState == RecordingState.SCHEDULED) {
            resId = R.drawable.ic_tv_epg_record_active;
        } else if (recordingState == RecordingState.WILDCARD) {
            resId = R.drawable.ic_tv_epg_record_rule_active;
        }
        // For any state other than the two above, resId stays 0, which removes the icon.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public ProgramView getItem(int row, int position) {
        return programs.get(row)[position];
    }

    /**
     * Receives the (row, position) pair, or null when the selection was cleared by a click.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(Pair<Integer, Integer> selection);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text;

        ViewHolder(View v) {
            super(v);
            // The root of the item layout must be a TextView.
            text = (TextView) v;
        }
    }

    /**
     * One grid cell: either a slice of a program bounded by from and to, or an empty gap with only
     * those bounds.
     */
    public static class ProgramView {

        private int channelId;
        private final Program program;
        private final Date from;
        private final Date to;
        private final String name;

        /**
         * Builds an empty gap; program and name stay null, so isEmpty is true.
         */
        ProgramView(int channelId, Date from, Date to) {
            this.channelId = channelId;
            this.from = from;
            this.to = to;
            this.program = null;
            this.name = null;
        }

        /**
         * The display name has its prefix stripped. If the content-name matcher matches, its first
         * group is used; otherwise the stripped name is kept.
         */
        ProgramView(Program program, Date from, Date to) {
            this.program = program;
            this.from = from;
            this.to = to;

            String strippedName = Utility.stripNamePrefix(program.getName());

            Matcher matcher = AppUtility.getContentNameMatcher(strippedName);

            if (matcher != null) {
                this.name = matcher.group(1);
            } else {
                this.name = strippedName;
            }
        }

        public boolean isEmpty() {
            return program == null;
        }

        /**
         * Returns the program's full start time, which differs from the slice start for a split
         * program. The program must be a RestProgram or the cast fails.
         */
        public Date getStartTime() {
            RestProgram restProgram = (RestProgram) program;
            return restProgram != null ? restProgram.getStartTime() : from;
        }

        public Date getEndTime() {
            RestProgram restProgram = (RestProgram) program;
            return restProgram != null ? restProgram.getEndTime() : to;
        }

        public Date getViewStartTime() {
            return from;
        }

        public Date getViewEndTime() {
            return to;
        }

        /**
         * Fills a channel's span with gap cells cut at window boundaries, starting from the
         * boundary alignToWindow gives for the start. Example: with hoursPerRow 3, an aligned
         * boundary of 18:00 and a span of 19:30–23:00, the walk yields 19:30–21:00 and then
         * 21:00–23:00, with the 24:00 boundary clipped to the end.
         */
        public static List<ProgramView> generateEmpty(int channelId, Date channelStart, Date channelEnd, int hoursPerRow) {
            ZonedDateTime start = ProgramGridUtils.getZonedDateTime(channelStart);

            ZonedDateTime time = ProgramGridUtils.alignToWindow(start, hoursPerRow);
            ChronoZonedDateTime<?> end = ProgramGridUtils.getZonedDateTime(channelEnd);
            ArrayList<ProgramView> list = new ArrayList<>();
            ZoneOffset offset = start.getOffset();

            while (time.isBefore(end)) {
                ChronoZonedDateTime<?> rowStart = time.isBefore(start) ? start : time;
                // The next boundary is hoursPerRow later and is passed through
                // adjustDaylightSaving with the previous boundary's offset. The offset is updated
                // afterwards, so each step compares against the step before it.
                time = ProgramGridUtils.adjustDaylightSaving(time.plusHours(hoursPerRow), offset, hoursPerRow);
                ChronoZonedDateTime<?> rowEnd = time.isAfter(end) ? end : time;
                offset = time.getOffset();

                // Drops gaps of five minutes or less. toMinutes truncates, so 5 minutes 59 seconds
                // still counts as 5 and is dropped.
                if (Duration.between(rowStart, rowEnd).toMinutes() > 5) {
                    list.add(new ProgramView(channelId, Date.from(rowStart.toInstant()), Date.from(rowEnd.toInstant())));
                }
            }

            return list;
        }

        /**
         * The same window walk as generateEmpty, applied to a program's own start and end. Every
         * slice shares the same Program. Slices shorter than one whole minute, such as a 59-second
         * tail, are dropped.
         */
        public static List<ProgramView> split(Program program, int hoursPerRow) {
            ZonedDateTime start = ProgramGridUtils.getZonedDateTime(program.getStartTime());

            ZonedDateTime time = ProgramGridUtils.alignToWindow(start, hoursPerRow);
            ChronoZonedDateTime<?> end = ProgramGridUtils.getZonedDateTime(program.getEndTime());
            ArrayList<ProgramView> list = new ArrayList<>();
            ZoneOffset offset = start.getOffset();

            while (time.isBefore(end)) {
                ChronoZonedDateTime<?> rowStart = time.isBefore(start) ? start : time;
                time = ProgramGridUtils.adjustDaylightSaving(time.plusHours(hoursPerRow), offset, hoursPerRow);
                ChronoZonedDateTime<?> rowEnd = time.isAfter(end) ? end : time;
                offset = time.getOffset();

                if (Duration.between(rowStart, rowEnd).toMinutes() >= 1) {
                    list.add(new ProgramView(program, Date.from(rowStart.toInstant()), Date.from(rowEnd.toInstant())));
                }
            }

            return list;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            RestProgram restProgram = (RestProgram) program;

            return restProgram != null ? restProgram.getDescription() : null;
        }

        /**
         * Tries the program's own image first, then its metadata images of the given kinds, then
         * the metadata images of its recording. Returns null for an empty gap or when nothing
         * matches.
         */
        public String getCoverUrl() {
            if (program == null) {
                return null;
            }

            String path = program.chooseImage(
                    TvAppUtility.getCoverSizeOptions());

            if (path != null) {
                return path;
            }

            EpgMetadataImage epgMetadataImage = program.chooseMetadataImage(
                    TvAppUtility.getCoverSizeOptions(),
                    "poster",
                    "widescreen");

            if (epgMetadataImage == null && program.getRecording() != null) {
                epgMetadataImage = Program.chooseMetadataImage(
                        program.getRecording().getMetadataImages(),
                        TvAppUtility.getCoverSizeOptions(),
                        "poster",
                        "widescreen");

            }

            return epgMetadataImage != null ? epgMetadataImage.url : null;
        }

        /**
         * An empty gap is never ongoing.
         */
        boolean isOngoing() {
            RestProgram restProgram = (RestProgram) program;

            return restProgram != null && restProgram.isOngoing();
        }

        /**
         * An empty gap counts as ended once its slice end is in the past.
         */
        boolean isEnded() {
            RestProgram restProgram = (RestProgram) program;

            return restProgram != null ? restProgram.isEnded() : to.getTime() < System.currentTimeMillis();
        }

        public Program getProgram() {
            return program;
        }
    }
}
