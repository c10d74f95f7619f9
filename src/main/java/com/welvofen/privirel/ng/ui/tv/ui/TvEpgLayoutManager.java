/*
 * Lays out a programme guide grid in a RecyclerView: each adapter row is a row of timed items,
 * placed horizontally by start and end time and vertically by row index at a fixed pitch of row
 * height plus spacing. TimeWindowHelper maps milliseconds to pixels and holds the horizontal
 * scroll offset. LayoutState caches each row's slice of adapter positions and its first visible
 * item, and fill() places views from that cache. The scroll methods update verticalPosition or the
 * helper offset and call fill only when stored thresholds are crossed. An info panel is translated
 * to sit under the selected row, rows below it are pushed down by the panel height, and a padding
 * buddy RecyclerView gets matching padding and scroll. EpgItemDecoration draws the time ruler and
 * the current-time line; setInfoPanel must run before layout, and nothing is laid out until the
 * first measure with a width and an adapter creates the helper.
 */
package com.welvofen.privirel.ng.ui.tv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.epg.common.EpgAdapter;
import com.welvofen.privirel.ng.ui.tv.util.ProgramGridUtils;
import com.welvofen.privirel.tv.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TvEpgLayoutManager extends RecyclerView.LayoutManager  {
    /**
     * Per-row timetable and first-visible indices; reset on any adapter change and rebuilt lazily
     * by ensureLayoutState once the time window helper exists.
     */
    private LayoutState layoutState = new LayoutState();

    private EpgAdapter adapter;
    /**
     * Null until the first onMeasure that has a non-zero width and an adapter; layout, drawing and
     * alignment return early while it is null.
     */
    private TimeWindowHelper timeWindowHelper;

    /**
     * Pixel height of one row; rowHeight + rowSpacing is the row pitch used by every vertical
     * calculation below.
     */
    private final int rowHeight;
    private final int rowSpacing;

    // Horizontal start time of given timetable
    private long startTime;
    // Horizontal end time of given timetable
    private long endTime;

    // View pool
    private SparseArray<View> viewCache = new SparseArray<>();

    // Pending state to be restored
    private SavedState pendingSavedState;

    // Recyclerview for padding
    private RecyclerView paddingBuddy;

    // Recyclerview
    private RecyclerView recyclerView;

    // Selected row
    private int selectedRow = 0;

    // Listener for selected item changes
    private SelectedItemListener listener = null;

    // Selected item as (row, index within row)
    private Pair<Integer, Integer> selected = null;

    // Start time of selected program
    private long selectedProgramStart;

    // Item decorator that draws the time bar and the current time indicator
    private EpgItemDecoration itemDecoration;

    // Focus listener
    private View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
        // Focus loss is ignored. On gain, the adapter position is turned into (row, index) and the
        // item's start time is stored, so that a later relayout can find the item again by time
        // after the indices have changed. The panel only moves when the row changes, and with
        // inLayout false it may scroll the list to keep the row centred.
        if (!hasFocus) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(v);
        Pair<Integer, Integer> pos = adapter.getItemPosition(position);
        selected = pos;
        selectedProgramStart = adapter.getStartTime(pos.first, pos.second);
        if (listener != null) {
            listener.onSelectedItemChanged(pos.first, pos.second);
        }

        if (selectedRow == pos.first) {
            return;
        }

        selectedRow = pos.first;
        alignInfoToSelection(false);
    };

    // Disposables
    private CompositeDisposable disposables;

    // Refocus manager
    private boolean refocus = false;
    /**
     * When false, fill records the refocus match in selected but neither requests focus on it nor
     * falls back to focusing the first child.
     */
    private boolean allowStealFocus = true;

    // Time window size in hours
    private int windowSize;

    // Debounced scroll state events used to realign the time window once scrolling stops
    private Subject<Integer> windowCleaner = PublishSubject.create();
    /**
     * Set by a horizontal page scroll in onInterceptFocusSearch and by focusRow; fill requests
     * focus on the view with this adapter position as soon as it is laid out and then resets it to
     * -1.
     */
    private int pendingFocus = -1; // Adapter position to focus once it has been laid out after a page scroll
    // These store latest position
    private View infoPanel;
    /**
     * Pixels scrolled from the top of row 0; scrollVerticallyBy keeps it within zero and the
     * maximum it computes.
     */
    private int verticalPosition = 0;
    /**
     * Added to the maximum vertical scroll, so the last row can be scrolled further up by this
     * many pixels; it only grows through addExtraScroll.
     */
    private int extraScroll = 0;

    // Do not predict - store positions
    private int nextVerticalFillUp;
    /**
     * Thresholds written by fill; scrollVerticallyBy refills only when verticalPosition reaches or
     * passes one of them.
     */
    private int nextVerticalFillDown;
    /**
     * Smallest start and smallest end time met in the last fill; scrollHorizontallyBy refills when
     * the window start reaches the first or the window end reaches the second.
     */
    private long nextHorizontalFillLeft;
    private long nextHorizontalFillRight;

    /**
     * Zero time given to TimeWindowHelper when it is created; since the helper is built only once,
     * a value set after the first measure is not picked up by it.
     */
    private long windowStart;

    /**
     * Attributes are read by styleable index, with pixel defaults scaled by density: a 3 hour
     * window, 10dp rows, 5dp spacing and a 15dp ruler text size. Every setter call goes to the
     * decoration, whose text height later decides the top padding, and the TypedArray is recycled
     * when done.
     */
    public TvEpgLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        itemDecoration = new EpgItemDecoration(context);

        TypedArray a = context.obtainStyledAttributes(attrs, com.welvofen.privirel.R.styleable.TvEpgLayoutManager, defStyleAttr, defStyleRes);

        float density = context.getResources().getDisplayMetrics().density;
        windowSize = a.getInteger(4, 3);
        rowHeight = a.getDimensionPixelSize(2, (int) (10 * density));
        rowSpacing = a.getDimensionPixelSize(3, (int) (5 * density));
        itemDecoration.setTextColor(a.getColor(9, Color.BLACK));
        itemDecoration.setTextSize(a.getDimension(11, density * 15));
        itemDecoration.setDividerWidth(a.getDimension(6, 1));
        itemDecoration.setDividerColor(a.getColor(5, Color.BLACK));
        itemDecoration.setTextMarginTop(a.getDimension(10, 0));
        itemDecoration.setContentMarginTop(a.getDimension(1, 0));
        itemDecoration.setContentMarginBottom(a.getDimension(0, 0));
        itemDecoration.setCurrentTimeIndicatorColor(a.getColor(7, Color.BLACK));
        itemDecoration.setCurrentTimeIndicatorVerticalStrokeWidth(a.getDimension(8, 0));
        a.recycle();
    }

    /**
     * Only takes effect when called before the first measure that creates the time window helper.
     */
    public void setWindowStart(long windowStart) {
        this.windowStart = windowStart;
    }

    /**
     * Animated variant, used from focus changes.
     */
    private void alignInfoToSelection(boolean inLayout) {
        alignInfoToSelection(inLayout, true);
    }

    /**
     * y is the top of the info panel: just under the selected row, halfway into the spacing gap.
     * Example: rowHeight 100 and spacing 20 give a pitch of 120; with verticalPosition 250 (row 2,
     * offset 10), selectedRow 3 and top padding 40, y = 2*120 - 10 - 10 + 40 = 260.
     */
    private void alignInfoToSelection(boolean inLayout, boolean animate) {
        int rowTotalHeight = rowHeight + rowSpacing;
        int scrollOffsetWithinRow = verticalPosition % rowTotalHeight;
        int row = verticalPosition / rowTotalHeight;

        final int y = (selectedRow - row + 1) * rowTotalHeight - scrollOffsetWithinRow - rowSpacing / 2 + getPaddingTop();

        // Jumps without animation or scrolling; used for restore and padding changes. This path
        // reads only geometry and padding, so it works before an adapter is set.
        if (!animate) {
            infoPanel.setTranslationY(y);
            return;
        }

        // Visible height of the info panel; the part pushed above the parent's top edge is not counted
        int infoPanelTop = (int) (infoPanel.getHeight() + Math.min(infoPanel.getTop() + infoPanel.getTranslationY(), 0));
        // Middle of the area left below the visible part of the panel; rows whose panel position
        // falls past it trigger a centring scroll.
        int halfway = (recyclerView.getHeight() - infoPanelTop) / 2;
        int rowCount = adapter.getRowCount();
        // Content height minus the visible height left beside the panel, plus extraScroll; this
        // matches the limit in scrollVerticallyBy except that the value is not clamped at zero.
        int maxVerticalPosition = rowHeight * rowCount + rowSpacing * (rowCount - 1) - (getHeight() - getPaddingTop() - getPaddingBottom() - infoPanelTop) + extraScroll;


        // During layout the panel is only animated, never scrolled. The duration scales with
        // distance, so a move of one full view height takes 300 ms; for example, 540 px on a 1080
        // px view gives 150 ms.
        if (inLayout) {
            // Animate
            infoPanel.animate().translationY(y).setDuration((long) (Math.abs(infoPanel.getTranslationY() - y) / (float) getHeight() * 300f)).start();
        } else if (y > halfway && verticalPosition < maxVerticalPosition) {
            // If we have no room (bottom) scroll to align row to middle of the view
            int offset = y - halfway;
            // Any running scroll is stopped, and the smooth scroll is posted so it starts after
            // the current pass; scrollVerticallyBy then moves the panel along with the rows.
            recyclerView.stopScroll();
            recyclerView.post(() -> recyclerView.smoothScrollBy(0, offset));
        } else if (y < halfway && verticalPosition != 0) {
            // If we have no room (top) scroll to align row to middle of the view
            if (row != 0) {
                int offset = y - halfway;
                recyclerView.stopScroll();
                recyclerView.post(() -> recyclerView.smoothScrollBy(0, offset));
            } else {
                // In row 0 verticalPosition is below one pitch, so this scrolls back exactly to
                // the top.
                int offset = -(verticalPosition % rowTotalHeight);
                recyclerView.stopScroll();
                recyclerView.post(() -> recyclerView.smoothScrollBy(0, offset));
            }
        } else {
            // We have room (enough blank space natively or we are at the top), no need to scroll
            infoPanel.animate().translationY(y).setDuration((long) (Math.abs(infoPanel.getTranslationY() - y) / (float) getHeight() * 300f)).start();
            // A relayout is needed because rows below the selected one are offset by the panel
            // height in fill.
            requestLayout();
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
        view.addItemDecoration(itemDecoration, 0);
        this.recyclerView = view;
        this.disposables = new CompositeDisposable();

        // Refresh background drawings with clock every ten seconds
        disposables.add(Observable.interval(10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(i -> {
                    // Every 10 seconds the decorations are redrawn so the current-time line moves,
                    // but only while now lies inside the visible window.
                    if (timeWindowHelper == null) {
                        return;
                    }
                    Pair<Long, Long> window = timeWindowHelper.getTimeWindow();
                    long now = System.currentTimeMillis();
                    if (now < window.first || now > window.second) {
                        return;
                    }
                    recyclerView.invalidateItemDecorations();
        }));

        // Restore window to align closest window start after fixed delay
        disposables.add(windowCleaner.debounce(200, TimeUnit.MILLISECONDS).filter(state -> state == 0)
                .observeOn(AndroidSchedulers.mainThread()).subscribe((i) -> {
                    // Runs once the scroll state has been idle (0) for 200 ms with no newer state
                    // sent to windowCleaner.
                    fixWindowAlignment();
        }));
    }

    /**
     * Snaps the time window to a window boundary from ProgramGridUtils while keeping the selected
     * programme's start inside it. offset first holds the distance from the nearest boundary to
     * the current start; the loops move that boundary by whole window sizes until start - boundary
     * lies in [0, window). Example with 3 h windows: start 10:20, nearest boundary 09:00 gives 80
     * min; a selection at 12:30 gives 130 + 80 = 210 min, which is out of range, so offset becomes
     * -100 min, the target is 12:00, and the grid scrolls 100 minutes later.
     */
    private void fixWindowAlignment() {
        if (timeWindowHelper == null) {
            return;
        }
        Pair<Long, Long> w = timeWindowHelper.getTimeWindow();
        long offset = w.first;
        long backupStart = offset;
        // The day is taken from ten minutes after the window start, which gives the list of
        // boundaries the nearest one is chosen from.
        List<Long> windowStarts = ProgramGridUtils.generateTimeWindowsForADay(ProgramGridUtils.getZonedDateTime(offset + 600000L),
                windowSize);
        int nearestIndex = ProgramGridUtils.findClosestWindowIndex(offset, windowStarts);
        long nearestHour = windowStarts.get(nearestIndex);
        offset = offset - nearestHour;
        if (offset == 0) {
            return;
        }

        long t = selectedProgramStart;
        long visibleWindowSize = timeWindowHelper.getWindowSize();

        while (t - backupStart + offset >= visibleWindowSize) {
            offset -= visibleWindowSize;
        }
        while (t - backupStart + offset < 0) {
            offset += visibleWindowSize;
        }
        offset = -offset;
        offset = timeWindowHelper.convertMsToPixels(offset);

        if (offset == 0) { // Already within a pixel, snap to the window start exactly
            timeWindowHelper.setZero(nearestHour);
            requestLayout();
        } else {
            // A positive dx moves the window later; the scroll ends idle, so alignment is checked
            // again and usually hits the exact-snap branch.
            recyclerView.smoothScrollBy((int) offset, 0);
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // recyclerView and disposables are nulled here and rebuilt on the next attach.
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(itemDecoration);
        this.recyclerView = null;
        disposables.dispose();
        this.disposables = null;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // The helper maps the padded content width to windowSize hours and is built only once; the
        // layout state is rebuilt on every measure.
        super.onMeasure(recycler, state, widthSpec, heightSpec);

        if (getWidth() == 0 || adapter == null) {
            return;
        }

        if (timeWindowHelper == null) {
            timeWindowHelper = new TimeWindowHelper(getWidth() - getPaddingLeft() - getPaddingRight(), windowSize, windowStart);
        }

        itemDecoration.setTimeWindowHelper(timeWindowHelper);

        layoutState.reset();
        ensureLayoutState();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Existing views are dropped because positions from the old adapter do not map onto the
        // new one.
        setAdapter(newAdapter);
        removeAllViews();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Each child's width and height are set later by fill from time span and row height.
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Returns true only when it rebuilt the tables, which already includes finding the indices;
     * callers use this to avoid searching twice.
     */
    private boolean ensureLayoutState() {
        boolean layouted = false;
        if (!layoutState.isValid() && timeWindowHelper != null) {
            createTimetable(layoutState, adapter);
            findCurrentIndices();
            layouted = true;
        }
        return layouted;
    }

    /**
     * For each row, finds the first item that ends after the window start. A missing or stale
     * index whose item already ended searches forward. An index whose item starts after the window
     * start walks backwards while earlier items still end after it. Example with window start
     * 10:00 and items 9:00–9:45, 9:45–10:30 and 10:30–11:00, old index 2: item 1 still ends after
     * 10:00 and item 0 does not, so the index becomes 1.
     */
    private void findCurrentIndices() {
        long startTime = timeWindowHelper.getTimeWindow().first;
        for (int i = 0; i < layoutState.timeTable.length; i++) {
            int offset = layoutState.indices[i];
            Data data = layoutState.timeTable[i];

            if (offset == -1 || data.getEndTime(adapter, offset) < startTime) {
                layoutState.indices[i] = -1;
                // The forward search starts at the old index, and the backward walk below stops at
                // the first earlier item that has ended; both treat a row's items as ordered by
                // time.
                for (int j = Math.max(offset, 0); j < data.length; j++) {
                    if (data.getEndTime(adapter, j) > startTime) {
                        layoutState.indices[i] = j;
                        break;
                    }
                }
            } else if (data.getStartTime(adapter, offset) > startTime){
                for (int j = offset - 1; j >= 0; j--) {
                    if (data.getEndTime(adapter, j) <= startTime) {
                        break;
                    }
                    layoutState.indices[i] = j;
                }
            }
        }
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        resetState();
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        resetState();
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        resetState();
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        resetState();
    }

    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
        resetState();
    }

    /**
     * Every adapter notification ends here. The tables are rebuilt on the next layout; selected is
     * cleared because (row, index) may now be stale, and refocus remembers that a selection
     * existed so fill can find it again by row and start time.
     */
    private void resetState() {
        layoutState.reset();
        refocus = refocus || selected != null;
        selected = null;
    }

    /**
     * Any adapter that is not an EpgAdapter leaves this.adapter null, and the timetable is then
     * built empty.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        if (!(adapter instanceof EpgAdapter)) {
            this.adapter = null;
        } else {
            this.adapter = (EpgAdapter) adapter;
        }

        layoutState.reset();
        ensureLayoutState();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (this.timeWindowHelper == null) {
            return;
        }

        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        if (getChildCount() == 0 && state.isPreLayout()) {
            return;
        }

        ensureLayoutState();
        updatePositionFromPendingData(state);
        detachAndScrapAttachedViews(recycler);

        // Fill view to screen
        fill(recycler);

        // Reposition info panel if no scrolling to change result
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            alignInfoToSelection(true);
        }
    }

    /**
     * A saved state is applied only in a real layout, after padding is set so that the panel
     * position uses the final top padding. verticalPosition is clamped to [0, pitch * rows -
     * visible height] and selectedRow to a valid row. refocus makes fill focus the item in that
     * row whose start equals the saved start.
     */
    private void updatePositionFromPendingData(RecyclerView.State state) {
        if (!state.isPreLayout() && pendingSavedState != null) {
            ensurePadding();

            if (pendingSavedState.hasValidPosition()) {
                // Restore pending state, if any
                timeWindowHelper.windowStart = pendingSavedState.timeWindowZero;
                timeWindowHelper.offset = pendingSavedState.timeWindowOffset;
                int rowCount = adapter.getRowCount();
                int maxVerticalPos = (rowHeight + rowSpacing) * rowCount - (getHeight() - getPaddingTop() - getPaddingBottom());
                this.verticalPosition = Math.max(0, Math.min(pendingSavedState.verticalPosition, maxVerticalPos));
                this.selectedRow = Math.max(0, Math.min(pendingSavedState.selectedRow, rowCount - 1));
                this.selectedProgramStart = pendingSavedState.selectedProgramStart;
                refocus = true;
                alignInfoToSelection(true, false);
                if (paddingBuddy != null) {
                    paddingBuddy.invalidateItemDecorations();
                }
            }
            // Cleared even when the saved position was invalid, so it is applied at most once.
            pendingSavedState = null;
        }
    }

    /**
     * Places the visible rows and items for the current vertical position and time window. Views
     * already attached are kept by adapter position and reused in place; new ones come from the
     * recycler, are sized to their time span and bound or post-bound as needed. Afterwards it
     * stores the fill thresholds, recycles unused views and settles focus.
     */
    private void fill(RecyclerView.Recycler recycler) {
        // Current children are collected by adapter position and detached, not recycled, so that
        // views still in range are reattached without binding again.
        if (getChildCount() != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                viewCache.put(lp.getViewAdapterPosition(), view);
            }

            // Detach all current children, they are kept in the cache for reuse
            for (int i = 0; i < viewCache.size(); i++) {
                detachView(viewCache.valueAt(i));
            }
        }

        // Ensure proper space
        ensurePadding();

        int startPos = getPaddingTop();
        int endPos = getHeight() - getPaddingBottom();

        Pair<Long, Long> window = this.timeWindowHelper.getTimeWindow();

        int rowTotalHeight = rowHeight + rowSpacing;
        // The first row and the pixels of it scrolled off, e.g. verticalPosition 250 with pitch
        // 120 gives row 2 and offset 10.
        int startPosition = verticalPosition / rowTotalHeight;
        int scrollOffsetWithinImageRow = verticalPosition % rowTotalHeight;
        int availableHeight;
        int infoPanelTop = (int) (infoPanel.getHeight() + Math.min(infoPanel.getTop() + infoPanel.getTranslationY(), 0));

        availableHeight = endPos - getPaddingTop() - infoPanelTop;
        // Calculate endPosition to be exclusive and round up
        int endPosition = startPosition + ((availableHeight / rowTotalHeight)) + 1;
        // Sentinels: with nothing laid out, both thresholds stay at Integer.MAX_VALUE.
        long minLeft = Integer.MAX_VALUE;
        long minRight = Integer.MAX_VALUE;
        for (int i = startPosition; i <= Math.min(endPosition, layoutState.indices.length - 1); i++) {
            // A row with no item reaching the window start (-1) gets no views.
            if (layoutState.indices[i] < 0) {
                continue;
            }
            // Example: third visible row, pitch 120, top padding 40, offset 10 gives top = 2*120 +
            // 40 - 10 = 270.
            int top = (i - startPosition) * rowTotalHeight + startPos - scrollOffsetWithinImageRow;
            if (i > selectedRow) {
                // Rows after the selected one sit below the info panel.
                top += infoPanelTop;
            }
            Data data = layoutState.timeTable[i];
            int len = data.length - 1;
            boolean first = true;
            int offset = layoutState.indices[i];
            // Starts at the row's first visible item; first is true only on the first pass and
            // last marks the row's final item, and both go to onPostBindViewHolder.
            for (int j = offset; j < data.length; j++, first = false) {
                boolean last = j == len;
                long left = data.getStartTime(adapter, j);
                long right = data.getEndTime(adapter, j);

                // The minimums are updated before the break, so an item that starts past the
                // window still counts.
                minLeft = Math.min(minLeft, left);
                minRight = Math.min(minRight, right);

                if (left > window.second) {
                    break;
                }

                int iLeft = this.timeWindowHelper.getTimePosition(left) + getPaddingLeft();
                // Subtracting rowSpacing leaves a horizontal gap between neighbouring items equal
                // to the vertical gap.
                int iRight = this.timeWindowHelper.getTimePosition(right) - rowSpacing + getPaddingLeft();

                // Rows are stored one after another in the adapter, so the row offset plus the
                // index gives the adapter position.
                int pos = data.offset + j;
                View view = viewCache.get(pos);
                if (view == null) {
                    view = recycler.getViewForPosition(pos);
                    view.setOnFocusChangeListener(focusListener);

                    // After a reset, the selection is found again by row and start time, because
                    // (row, index) may have changed.
                    if (refocus && i == selectedRow && left == selectedProgramStart) {
                        if (allowStealFocus) {
                            view.requestFocus();
                        }
                        selected = Pair.create(i, j);
                    }

                    addView(view);

                    // Width is set to the pixel span of the item's time, so a scroll or a change
                    // in window size can change it.
                    ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                    int originalWidth = lp.width;
                    lp.width = iRight - iLeft;
                    lp.height = rowHeight;

                    // Rebind when the width changed and the view was not just bound
                    if (originalWidth != lp.width && view.getTag(R.id.epg_adapter_just_bound_tag) == null) {
                        recycler.bindViewToPosition(view, pos);
                    }

                    // Do post bind if there was real bind
                    if (view.getTag(R.id.epg_adapter_just_bound_tag) != null) {
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                        adapter.onPostBindViewHolder(holder, pos, lp.width, lp.height, first, last);
                        view.setTag(R.id.epg_adapter_just_bound_tag, null);
                    }

                    measureChildWithMargins(view, 0, 0);
                    layoutDecorated(view, iLeft, top, iRight, top + rowHeight);
                } else {
                    // A reused view is moved by setting its edges directly, without measuring it
                    // again.
                    attachView(view);
                    view.setLeft(iLeft);
                    view.setRight(iRight);
                    view.setTop(top);
                    view.setBottom(top + rowHeight);

                    // Remove from cache to know what others were left not recycled
                    // May contain those that we did not even see
                    viewCache.remove(pos);
                }

                // Only matching children laid out in this pass can take the pending focus; if the
                // target is not reached, pendingFocus stays for a later fill.
                if (pendingFocus >= 0 && recyclerView.getChildAdapterPosition(view) == pendingFocus) {
                    pendingFocus = -1;
                    view.requestFocus();
                }
            }
        }

        // Lower threshold derived from the number of rows visited, the bottom edge, the offset
        // into the first row and the panel height.
        nextVerticalFillDown = verticalPosition + (endPosition - startPosition) * rowHeight
                - endPos - scrollOffsetWithinImageRow + infoPanelTop;
        // Top of the first visited row, so scrolling up past it refills.
        nextVerticalFillUp = verticalPosition - scrollOffsetWithinImageRow;
        nextHorizontalFillLeft = minLeft;
        nextHorizontalFillRight = minRight;

        // Recycle the cached views that were not reused
        for (int i = 0; i < viewCache.size(); i++) {
            recycler.recycleView(viewCache.valueAt(i));
        }

        viewCache.clear();

        // With no selection to restore, focus goes to the first child so the grid always holds
        // focus after layout, unless focus stealing is off.
        if (!refocus && selected == null && getChildCount() > 0 && allowStealFocus) {
            View v = getChildAt(0);
            v.requestFocus();
        }

        // refocus only applies to the fill that follows the reset or restore that set it.
        refocus = false;
    }

    /**
     * Handles D-pad moves inside the grid. Right and left move to the neighbouring item if it lies
     * inside the scroll window, otherwise they scroll one page and leave pendingFocus for fill. Up
     * and down pick the item in the adjacent row whose start is nearest to the current start, but
     * if the current item is on air, the adjacent row's on-air item wins. Example: current start
     * 20:00, candidates 19:30, 20:10 and 21:00 give 30, 10 and 60 minutes, so 20:10 is chosen.
     */
    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        int position = recyclerView.getChildAdapterPosition(focused);

        // getChildAdapterPosition returns -1 for a view that is not a bound child, which equals
        // NO_ID.
        if (position == RecyclerView.NO_ID) {
            return focused;
        }

        Pair<Integer, Integer> pair = adapter.getItemPosition(position);
        int row = pair.first;
        int focusIndex = pair.second;

        int targetPosition = position;

        if (direction == View.FOCUS_RIGHT) {
            if (adapter.getItemCount(row) > focusIndex + 1) {
                if (adapter.getEndTime(row, focusIndex + 1) <= timeWindowHelper.getScrollWindow().second)
                    targetPosition = position + 1;
                else {
                    // Scroll a page and focus the item once it is laid out
                    targetPosition = position;
                    pendingFocus = position + 1;
                    recyclerView.smoothScrollBy(timeWindowHelper.getNextPageDistance(), 0);
                }
            }
        } else if (direction == View.FOCUS_LEFT) {
            if (focusIndex != 0) {
                if (adapter.getEndTime(row, focusIndex - 1) > timeWindowHelper.getScrollWindow().first)
                    targetPosition = position - 1;
                else {
                    // Scroll a page and focus the item once it is laid out
                    targetPosition = position;
                    pendingFocus = position - 1;
                    recyclerView.smoothScrollBy(timeWindowHelper.getPreviousPageDistance(), 0);
                }
            }
        } else if ((direction == View.FOCUS_UP && row == 0) || (direction == View.FOCUS_DOWN && row == adapter.getRowCount() - 1)) {
            targetPosition = position;
        } else {
            // Get start time of currently selected
            long startTime = adapter.getStartTime(row, focusIndex);
            long now = System.currentTimeMillis();
            boolean current = startTime <= now && adapter.getEndTime(row, focusIndex) > now;

            int iTargetRow = direction == View.FOCUS_UP ? row - 1 : row + 1;
            // If the target row has no visible item (-1), the loop does not run and focus stays
            // where it is.
            int targetFocusIndex = layoutState.indices[iTargetRow];
            int targetFocusIndexCopy = -1;
            long nearest = Long.MAX_VALUE;
            long to = timeWindowHelper.getScrollWindow().second;

            while (targetFocusIndex >= 0 && targetFocusIndex < layoutState.timeTable[iTargetRow].length) {
                // Candidates starting at or after the scroll window end are off screen, so the
                // search stops there.
                if (adapter.getStartTime(iTargetRow, targetFocusIndex) >= to) {
                    break;
                }

                long target = adapter.getStartTime(iTargetRow, targetFocusIndex);
                long wanted = Math.abs(startTime - target);
                if (nearest > wanted) {
                    nearest = wanted;
                    targetFocusIndexCopy =  targetFocusIndex;
                }

                if (current && target <= now && adapter.getEndTime(iTargetRow, targetFocusIndex) > now) {
                    targetFocusIndexCopy = targetFocusIndex;
                    break;
                }

                targetFocusIndex++;
            }

            targetPosition = targetFocusIndexCopy >= 0 ? adapter.getItemPosition(iTargetRow, targetFocusIndexCopy) : targetPosition;
        }

        if (targetPosition == position) {
            // Moving up from the top row lets focus leave the grid
            return row == 0 && direction == View.FOCUS_UP ? null : focused;
        } else {
            View view = findViewByPosition(targetPosition);
            if (view != null) {
                // Sending the scroll state starts the debounce, so an idle grid is aligned again
                // after the move.
                windowCleaner.onNext(recyclerView.getScrollState());
            }

            return view != null ? view : focused;
        }
    }

    /**
     * The top padding must hold the time ruler and the bottom the content margin. Changing the
     * padding shifts the rows, so the panel is realigned at once without animation, since y
     * includes the top padding.
     */
    private void ensurePadding() {
        int topPadding = itemDecoration.getRequiredSpaceTop();
        int bottomPadding = itemDecoration.getRequiredSpaceBottom();

        if (recyclerView != null && (getPaddingTop() != topPadding || getPaddingBottom() != bottomPadding)) {
            // Adjust padding
            recyclerView.setPadding(getPaddingLeft(), topPadding, getPaddingRight(), bottomPadding);
            // Readjust also info
            alignInfoToSelection(true, false);
        }

        // The buddy gets the same vertical padding so its rows line up with the grid rows.
        if (paddingBuddy != null && (paddingBuddy.getPaddingTop() != topPadding || paddingBuddy.getPaddingBottom() != bottomPadding)) {
            // Keep the buddy's vertical padding in sync
            paddingBuddy.setPadding(paddingBuddy.getPaddingLeft(), topPadding, paddingBuddy.getPaddingRight(), bottomPadding);
        }
    }

    @Override
    public int scrollVerticallyBy(final int dy, final RecyclerView.Recycler recycler, RecyclerView.State state) {
        ensurePadding();

        // Calculate how much can be scrolled (none when all rows fit)
        int rowCount = adapter.getRowCount();
        int originalTranslation = (int) infoPanel.getTranslationY();

        int infoPanelTop = (infoPanel.getHeight() + Math.min(infoPanel.getTop() + originalTranslation, 0));
        int visibleHeight = (getHeight() - getPaddingTop() - getPaddingBottom() - infoPanelTop);
        int maxVerticalPosition = Math.max(0, rowHeight * rowCount + rowSpacing * (rowCount - 1) - visibleHeight + extraScroll);

        if (verticalPosition == 0 && dy < 0 || verticalPosition >= maxVerticalPosition && dy > 0) {
            return 0;
        }

        // Check if we have reached min/max positions and drain
        int consume = dy;
        // The step is drained so the position stops exactly at the limit.
        if (verticalPosition + dy > maxVerticalPosition) {
            consume = maxVerticalPosition - verticalPosition;
        } else if (verticalPosition + dy < 0) {
            consume = -verticalPosition;
        }

        verticalPosition += consume;

        // Now just move views
        offsetChildrenVertical(-consume);

        // Target position of the info panel at the end of the scroll
        int remainingScroll = state.getRemainingScrollVertical();
        // Predicted final position, clamped to the maximum so the panel destination matches the
        // position where the scroll actually stops.
        int total = verticalPosition + remainingScroll;

        if (total >= maxVerticalPosition) {
            remainingScroll = (maxVerticalPosition - verticalPosition);
            total = remainingScroll + verticalPosition;
        }

        int info = rowHeight + rowSpacing;
        int currentRow = total / info;
        int offset = total % info;
        // Same formula as y in alignInfoToSelection, applied to the final position.
        int destination = (selectedRow - currentRow + 1) * info - offset - rowSpacing / 2 + getPaddingTop();

        float ratio = consume / (float) Math.abs(remainingScroll + consume);

        // Values for happy flow if !refocus
        ensureLayoutState();
        // Views are already offset, so new views are only needed once a fill threshold is crossed.
        if (verticalPosition <= nextVerticalFillUp || verticalPosition >= nextVerticalFillDown) {
            fill(recycler);
        }

        // Scroll info panel
        int amount = (int) (-ratio * (Math.abs(originalTranslation - destination)));
        int result = originalTranslation + amount;

        // Keeps the panel from passing its destination in the scroll direction.
        if ((consume > 0 && result < destination) || (consume < 0 && result > destination)) {
            result = destination;
        }

        infoPanel.setTranslationY(result);

        return consume;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        ensurePadding();

        // Calculate how much can be scrolled
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        Pair<Long, Long> window = timeWindowHelper.getTimeWindow();
        int leftLimit = timeWindowHelper.getTimePosition(startTime);
        int rightLimit = timeWindowHelper.getTimePosition(endTime);

        if (leftLimit >= 0 && dx < 0 || rightLimit <= width && dx > 0) {
            return 0;
        }

        if (dx < 0) {
           dx = Math.max(dx, leftLimit);
        } else if (dx > 0) {
            // We want to compare right
            dx = Math.min(dx, rightLimit - width);
        }

        offsetChildrenHorizontal(-dx);
        // Scrolling right (positive dx) makes the offset more negative, which moves the time
        // window later.
        timeWindowHelper.addOffset(-dx);

        // The window start changed, so the first visible item of each row is searched again unless
        // a rebuild just did it.
        if (!ensureLayoutState()) {
            findCurrentIndices();
        }

        // The time ruler is drawn by the decoration, so it needs a redraw after the offset
        // changes.
        recyclerView.postInvalidate();

        if (window.first <= nextHorizontalFillLeft || window.second >= nextHorizontalFillRight) {
            fill(recycler);
        }

        return dx;
    }

    /**
     * Bounds horizontal scrolling and scrollToTime, in milliseconds.
     */
    public void setLimits(long start, long end) {
        this.startTime = start;
        this.endTime = end;
    }

    /**
     * Rows occupy consecutive adapter positions, e.g. counts 3, 5 and 2 give offsets 0, 3 and 8.
     * Every index starts at -1, so findCurrentIndices searches each row from its first item.
     */
    private static void createTimetable(LayoutState state, EpgAdapter adapter) {
        if (adapter == null) {
            state.timeTable = new Data[0];
            state.indices = new int[0];
            return;
        }

        int rows = adapter.getRowCount();
        Data[] data = new Data[rows];
        state.indices = new int[rows];
        Arrays.fill(state.indices, -1);
        int offset = 0;
        for (int i = 0; i < rows; i++) {
            int count = adapter.getItemCount(i);
            Data timeTable = new Data(offset, i, count);
            data[i] = timeTable;
            offset += count;
        }

        state.timeTable = data;
    }

    /**
     * fill and the scroll methods read the panel, so it must be set before the first layout.
     */
    public void setInfoPanel(View infoPanel) {
        this.infoPanel = infoPanel;
        alignInfoToSelection(true, false); // So we get right state
    }

    /**
     * The buddy gets the grid's padding, and its item at the selected row's position gets a bottom
     * offset equal to the panel height, so its rows line up with the grid's shifted rows. focusRow
     * and restore invalidate its decorations when the selection or position changes.
     */
    public void setPaddingBuddy(RecyclerView view) {
        this.paddingBuddy = view;
        ensurePadding();
        // Leave room for the info panel below the selected row
        paddingBuddy.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                if (pos == selectedRow) {
                    outRect.bottom = infoPanel.getHeight();
                }
            }
        });
    }

    /**
     * Called from the focus listener with the row and the item index within that row.
     */
    public void setSelectedItemListener(SelectedItemListener listener) {
        this.listener = listener;
    }

    /**
     * Sizes are overwritten per child in fill.
     */
    private static class LayoutParams extends RecyclerView.LayoutParams {
        LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * position is the item's index within the row, not its adapter position.
     */
    public interface SelectedItemListener {
        void onSelectedItemChanged(int row, int position);
    }

    /**
     * Maps time to pixels: windowStart is the time at pixel offset 0 and offset is the horizontal
     * scroll in pixels, negative after scrolling to later times. Example: 3 hours over 1800 px
     * gives 10,800,000 / 1800 = 6000 ms per pixel.
     */
    private static class TimeWindowHelper {
        private int offset;
        private final long windowSize;

        private final double msPerPixel;

        private long windowStart;

        TimeWindowHelper(int width, int windowSize, long windowStart) {
            this.windowSize = windowSize * 60 * 60 * 1000L;
            // windowSize here is still in hours; the field holds the same span in milliseconds.
            this.msPerPixel = (windowSize * 60 * 60 * 1000f) / width;
            this.offset = 0;
            this.windowStart = windowStart;
        }

        void addOffset(int offset) {
            this.offset += offset;
        }

        Pair<Long, Long> getTimeWindow() {
            // Example at 6000 ms per pixel: offset -300 gives off = -1,800,000, so the window
            // starts 30 minutes after windowStart.
            long off = convertPixelsToMs(this.offset);
            long start = this.windowStart - off;
            return Pair.create(start, start + windowSize);
        }

        Pair<Long, Long> getScrollWindow() {
            // The start is rounded away from zero to 10 seconds, and the end is one window later,
            // passed through ProgramGridUtils.adjustDaylightSaving with the start's zone offset
            // and the window length in hours.
            ZonedDateTime z = ProgramGridUtils.getZonedDateTime(this.windowStart - round(convertPixelsToMs(this.offset)));
            ChronoZonedDateTime end = ProgramGridUtils.adjustDaylightSaving(ProgramGridUtils.getZonedDateTime(z.toEpochSecond() * 1000 + windowSize),
                    z.getOffset(), (windowSize / (60 * 60 * 1000)));
            return Pair.create(z.toEpochSecond() * 1000, end.toEpochSecond() * 1000);
        }

        // Rounds away from zero to the next full 10 seconds
        private long round(long value) {
            // Example: 12,345 becomes 20,000 and -12,345 becomes -20,000, while 20,000 stays as it
            // is.
            long roundTo10Secs = 10000;
            long abs = Math.abs(value);
            return (value < 0 ? -1 : 1) * ((abs + roundTo10Secs - 1) - (abs + roundTo10Secs - 1) % roundTo10Secs);
        }

        long convertPixelsToMs(int pixels) {
            // The cast truncates toward zero.
            return (long) (pixels * msPerPixel);
        }

        int getTimePosition(long time) {
            // Example: windowStart 12:00, time 12:30 and offset -100 give 300 - 100 = 200 px from
            // the content's left edge.
            return convertMsToPixels(time - this.windowStart) + this.offset;
        }

        int convertMsToPixels(long msOffset) {
            // Rounds to the nearest pixel, so a difference below half a pixel gives 0, which
            // fixWindowAlignment treats as already aligned.
            return (int) Math.round((double) msOffset / this.msPerPixel);
        }

        void setZero(long windowStart) {
            // Puts the given time at the left edge with no scroll offset.
            this.windowStart = windowStart;
            this.offset = 0;
        }

        long getWindowSize() {
            return windowSize;
        }

        /**
         * Steps back one window from the rounded start, then moves forward to the next hour that
         * is a multiple of the window hours, and returns that distance as negative pixels. Example
         * with 3 hours: from 14:00 back to 11:00, 11 % 3 = 2, so forward 1 hour to 12:00 and a
         * distance of 2 hours.
         */
        int getPreviousPageDistance() {
            ZonedDateTime z = ProgramGridUtils.getZonedDateTime(this.windowStart - round(convertPixelsToMs(this.offset)));
            long windowHours = windowSize / (60 * 60 * 1000);
            z = ProgramGridUtils.getZonedDateTime(z.toEpochSecond() * 1000 - windowSize);
            long offs = z.getHour() % windowHours;
            z = offs != 0 ? z.plusHours(windowHours - offs) : z; // Ceil schedule to snap
            Duration adjustedDuration = Duration.between(z, ProgramGridUtils.getZonedDateTime(this.windowStart - round(convertPixelsToMs(this.offset))));
            return -convertMsToPixels(adjustedDuration.toMillis());
        }

        int getNextPageDistance() {
            // The distance to the adjusted end of the scroll window, in positive pixels.
            ZonedDateTime z = ProgramGridUtils.getZonedDateTime(this.windowStart - round(convertPixelsToMs(this.offset)));
            Duration adjustedDuration = Duration.between(z, ProgramGridUtils.adjustDaylightSaving(ProgramGridUtils.getZonedDateTime(z.toEpochSecond() * 1000 + windowSize), z.getOffset(), (windowSize / (60 * 60 * 1000))));
            return convertMsToPixels(adjustedDuration.toMillis());
        }
    }

    /**
     * Draws the time ruler under the rows in the top padding, and the current-time line with a
     * shadow over them. Its text height and margins give the padding that ensurePadding applies,
     * and it draws nothing until the layout manager hands it the time window helper.
     */
    private static class EpgItemDecoration extends RecyclerView.ItemDecoration {
        private final TextPaint textPaint;
        private final TextPaint ballPaint;
        private final Paint gradientPaint;
        private final Paint currentTimeIndicatorVerticalPaint;
        private final SimpleDateFormat formatter;

        TimeWindowHelper timeWindowHelper;

        private int ballHeight;
        private int ballWidth;

        private int textHeight;
        private int textWidth;

        private float textMarginTop = 0;

        private float contentMarginTop = 0;
        private float contentMarginBottom = 0;

        /**
         * Reused for every label; format appends to it, so it is emptied after each tick.
         */
        private final StringBuffer buffer = new StringBuffer(5);
        private final FieldPosition fieldPosition = new FieldPosition(0);

        /**
         * Text bounds are measured lazily and again only after the text size changes.
         */
        private boolean textSizeDirty = true;
        private boolean ballSizeDirty = true;

        private Paint linePaint = new Paint();

        EpgItemDecoration(Context context) {
            linePaint.setColor(Color.GREEN);
            linePaint.setStrokeWidth(4);

            textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            ballPaint = new TextPaint();
            ballPaint.setColor(Color.WHITE);
            ballPaint.setAntiAlias(true);
            gradientPaint = new Paint();
            gradientPaint.setDither(true);
            currentTimeIndicatorVerticalPaint = new Paint();
            currentTimeIndicatorVerticalPaint.setColor(Color.BLACK);

            // The hour format used for the ruler labels comes from DateFormatter.
            formatter = new DateFormatter(context).getSimpleHourFormat();
        }

        void setTimeWindowHelper(TimeWindowHelper helper) {
            this.timeWindowHelper = helper;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent,
                           RecyclerView.State state) {

            if (this.timeWindowHelper == null) // Not initialised yet
                return;

            Pair<Long, Long> timeRange = this.timeWindowHelper.getTimeWindow();

            // Find the first full hour left of the visible area
            ZonedDateTime dateTime = ProgramGridUtils.getZonedDateTime(timeRange.first).truncatedTo(ChronoUnit.HOURS);
            // The first tick must lie left of the left padding so the ruler starts off screen; the
            // loop steps back an hour at a time until it does.
            long leftOut = -parent.getPaddingLeft();
            while (this.timeWindowHelper.getTimePosition(dateTime.toEpochSecond() * 1000) > leftOut) {
                dateTime = dateTime.minusHours(1);
            }

            long nDateTime;

            // Draw a label every half hour and a dot in between, up to 5 minutes past the window end
            while ((nDateTime = (dateTime.toEpochSecond() * 1000)) <= timeRange.second + 300000L) {
                int x = this.timeWindowHelper.getTimePosition(nDateTime) + parent.getPaddingLeft();
                if (dateTime.getMinute() % 30 == 0) {
                    // Labels are centred on the tick using the width measured for the sample
                    // string, with the baseline at text height plus top margin.
                    c.drawText(formatter.format(nDateTime, buffer, fieldPosition).toString(), x - (getTextWidth() / 2f), getTextHeight() + this.textMarginTop, textPaint);
                } else {
                    // Dots sit one dot height below the label baseline.
                    c.drawText("•", x - getBallWidth() / 2f, getTextHeight() + getBallHeight() + this.textMarginTop, ballPaint);
                }
                dateTime = dateTime.plusMinutes(15);
                buffer.setLength(0);
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent,
                               RecyclerView.State state) {

            if (this.timeWindowHelper == null) // Not initialised yet
                return;

            // Current time
            int currentTimeNeedleWidth = 240;
            // The line spans the content between the two paddings. The shadow is a 240 px wide
            // rectangle left of it, filled with a gradient between the two colours and clipped at
            // the left padding.
            int x = this.timeWindowHelper.getTimePosition(System.currentTimeMillis()) + parent.getPaddingLeft();
            // Draw stroke, if inside Window
            if (x > parent.getPaddingLeft() && x < parent.getWidth()) {
                c.drawLine(x, getRequiredSpaceTop(), x, parent.getHeight() - getRequiredSpaceBottom(), this.currentTimeIndicatorVerticalPaint);
                gradientPaint.setShader(new LinearGradient(x, 0, x - currentTimeNeedleWidth, 0, 0x5A000000, 0x000000, Shader.TileMode.CLAMP));
                c.drawRect(Math.max(x - currentTimeNeedleWidth, parent.getPaddingLeft()), getRequiredSpaceTop(), x, parent.getHeight() - getRequiredSpaceBottom(), this.gradientPaint);
            }
        }

        private int getTextHeight() {
            updateTextBounds();
            return textHeight;
        }

        private int getTextWidth() {
            updateTextBounds();
            return textWidth;
        }

        /**
         * Label size is measured once per text size from a fixed five-character sample, so every
         * label is centred using the same width.
         */
        private void updateTextBounds() {
            if (textSizeDirty) {
                Rect textBounds = new Rect();
                textPaint.getTextBounds("23:59", 0, 5, textBounds);
                textHeight = textBounds.bottom - textBounds.top;
                textWidth = textBounds.right - textBounds.left;
                textSizeDirty = false;
            }
        }

        private int getBallHeight() {
            updateBallBounds();
            return ballHeight;
        }

        private int getBallWidth() {
            updateBallBounds();
            return ballWidth;
        }

        /**
         * Measured with the dot's own paint, which uses twice the label text size.
         */
        private void updateBallBounds() {
            if (ballSizeDirty) {
                Rect textBounds = new Rect();
                ballPaint.getTextBounds("•", 0, 1, textBounds);
                ballHeight = textBounds.bottom - textBounds.top;
                ballWidth = textBounds.right - textBounds.left;
                ballSizeDirty = false;
            }
        }

        /**
         * The dot uses double the size; only the label bounds are marked for re-measuring.
         */
        void setTextSize(float textSize) {
            textPaint.setTextSize(textSize);
            ballPaint.setTextSize(textSize * 2f);
            textSizeDirty = true;
        }

        void setTextColor(int textColor) {
            textPaint.setColor(textColor);
            ballPaint.setColor(textColor);
        }

        void setDividerWidth(float dividerWidth) {
            this.linePaint.setStrokeWidth(dividerWidth);
        }

        void setDividerColor(int dividerColor) {
            this.linePaint.setColor(dividerColor);
        }

        void setTextMarginTop(float marginTop) {
            this.textMarginTop = marginTop;
        }

        /**
         * Ruler text height plus both top margins, rounded up to whole pixels; ensurePadding
         * applies it as the top padding.
         */
        private int getRequiredSpaceTop() {
            return (int) Math.ceil(this.getTextHeight() + this.textMarginTop + this.contentMarginTop);
        }

        private int getRequiredSpaceBottom() {
            return (int) Math.ceil(this.contentMarginBottom);
        }

        void setContentMarginTop(float contentMarginTop) {
            this.contentMarginTop = contentMarginTop;
        }

        void setContentMarginBottom(float contentMarginBottom) {
            this.contentMarginBottom = contentMarginBottom;
        }

        void setCurrentTimeIndicatorColor(int textColor) {
            this.currentTimeIndicatorVerticalPaint.setColor(textColor);
        }

        void setCurrentTimeIndicatorVerticalStrokeWidth(float width) {
            this.currentTimeIndicatorVerticalPaint.setStrokeWidth(width);
        }
    }

    /**
     * One row's slice of the adapter: positions offset to offset + length - 1, with times read
     * through the row index.
     */
    private static class Data {
        private final int offset; // Adapter position of the row's first item
        private final int length;
        private final int row;

        Data(int offset, int row, int length) {
            this.offset = offset;
            this.row = row;
            this.length = length;
        }

        public long getEndTime(EpgAdapter adapter, int index) {
            return adapter.getEndTime(row, index);
        }

        public long getStartTime(EpgAdapter adapter, int index) {
            return adapter.getStartTime(row, index);
        }
    }

    /**
     * Valid only when both arrays exist and have one entry per row; reset makes it invalid until
     * createTimetable runs.
     */
    private static class LayoutState {
        private Data[] timeTable;
        private int[] indices;

        public void reset() {
            timeTable = null;
            indices = null;
        }

        public boolean isValid() {
            return timeTable != null && indices != null && timeTable.length == indices.length;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        // Do timer for fix
        windowCleaner.onNext(state);
    }

    public View findSelectedView() {
        return findSelectedView(false);
    }

    /**
     * Picks the view to focus: if forced or with no selection, while the window contains now, the
     * selected row's on-air item from its first visible index; otherwise the recorded selection,
     * or else the row's first visible item. A view is returned only if that position is currently
     * laid out.
     */
    public View findSelectedView(boolean force) {
        Integer position = null;
        if ((force || selected == null) && isNow() && layoutState.isValid() && layoutState.indices[selectedRow] >= 0) {
            // Check if current time has programme, that we want to scroll to
            position = onAirPosition(selectedRow, layoutState.indices[selectedRow]);
        }

        if (position == null) {
            if (selected == null) {
                if (layoutState.isValid() && layoutState.indices[selectedRow] >= 0) {
                    position = adapter.getItemPosition(selectedRow, layoutState.indices[selectedRow]);
                }
            } else {
                position = adapter.getItemPosition(selected.first, selected.second);
            }
        }

        if (position != null) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            return holder != null ? holder.itemView : null;
        }

        return null;
    }

    /** The adapter position of the row's programme on air, searched from the given column on, or null. */
    private Integer onAirPosition(int row, int from) {
        // Uses the wall clock, so the result changes as programmes start and end.
        long now = System.currentTimeMillis();
        for (int i = from; i < adapter.getItemCount(row); i++) {
            if (adapter.getStartTime(row, i) <= now && adapter.getEndTime(row, i) > now) {
                return adapter.getItemPosition(row, i);
            }
        }
        return null;
    }

    /**
     * Does nothing if the chosen item is not laid out.
     */
    public void focusSelectedView() {
        View view = findSelectedView();
        if (view != null) {
            view.requestFocus();
        }
    }

    public void scrollToTime(final long time) {
        // Example with 3 hour windows: 14:20 inside the limits aligns to the boundary
        // ProgramGridUtils.alignToWindow gives, and that boundary becomes the left edge with
        // offset 0.
        long boundedTime = Math.max(startTime, Math.min(time, endTime));
        long windowBoundary = ProgramGridUtils.alignToWindow(ProgramGridUtils.getZonedDateTime(boundedTime), windowSize).toEpochSecond() * 1000;
        this.timeWindowHelper.setZero(windowBoundary);
        // The old selection may be off screen now; with none, findSelectedView prefers the on-air
        // item while the window contains now.
        selected = null;
        requestLayout();
    }

    public Pair<Long, Long> getCurrentTimeWindow() {
        return timeWindowHelper != null ? timeWindowHelper.getTimeWindow() : null;
    }

    public Pair<Integer, Integer> getSelectedPosition() {
        // Null when nothing is focused or after an adapter change.
        return selected;
    }

    public int getRowSpacing() {
        return rowSpacing;
    }

    private boolean isNow() {
        // End is exclusive, the same as the on-air test.
        long now = System.currentTimeMillis();
        Pair<Long, Long> timeWindow = getCurrentTimeWindow();
        return timeWindow != null && timeWindow.first <= now && timeWindow.second > now;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setAllowStealFocus(boolean allowStealFocus) {
        this.allowStealFocus = allowStealFocus;
    }

    // Jumps to the given row and scrolls the padding buddy to match
    public void focusRow(int row) {
        // Set without clamping; fill and the next scroll use the new value directly.
        verticalPosition = row * (rowHeight + rowSpacing);
        // The row's programme on air takes the focus once fill has laid it out.
        Integer onAir = onAirPosition(row, 0);
        if (onAir != null) {
            pendingFocus = onAir;
        }
        // The buddy is scrolled by the difference from its current offset after layout, so both
        // lists show the same row.
        paddingBuddy.post(() -> {
            paddingBuddy.scrollBy(0, verticalPosition - paddingBuddy.computeVerticalScrollOffset());
            paddingBuddy.invalidateItemDecorations();
        });
        requestLayout();
    }

    public void addExtraScroll(int extraScroll) {
        // Accumulates; both vertical limits add the total.
        this.extraScroll += extraScroll;
    }

    public int getExtraScroll() {
        return this.extraScroll;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        if (pendingSavedState != null) {
            return new SavedState(pendingSavedState);
        }

        SavedState state = new SavedState();
        if (getChildCount() > 0) {
            ensureLayoutState();
            state.verticalPosition = verticalPosition;
            state.timeWindowZero = this.timeWindowHelper.windowStart;
            state.timeWindowOffset = this.timeWindowHelper.offset;

            state.selectedRow = this.selectedRow;
            state.selectedProgramStart = this.selectedProgramStart;
        } else {
            state.invalidatePosition();
        }

        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            pendingSavedState = (SavedState) state;
            requestLayout();
        }
    }

    /**
     * Parcel fields are read in the same order they are written: vertical position, zero time,
     * offset, selected start and row.
     */
    public static class SavedState implements Parcelable {
        int verticalPosition;
        int timeWindowOffset;
        long timeWindowZero;

        int selectedRow;

        long selectedProgramStart;

        SavedState() {

        }

        SavedState(SavedState other) {
            verticalPosition = other.verticalPosition;
            timeWindowZero = other.timeWindowZero;
            timeWindowOffset = other.timeWindowOffset;
            selectedProgramStart = other.selectedProgramStart;
            selectedRow = other.selectedRow;
        }

        SavedState(Parcel in) {
            this.verticalPosition = in.readInt();
            this.timeWindowZero = in.readLong();
            this.timeWindowOffset = in.readInt();
            this.selectedProgramStart = in.readLong();
            this.selectedRow = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.verticalPosition);
            dest.writeLong(this.timeWindowZero);
            dest.writeInt(this.timeWindowOffset);
            dest.writeLong(this.selectedProgramStart);
            dest.writeInt(this.selectedRow);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * invalidatePosition sets -1 markers, so a negative position or zero time means there is
         * nothing to restore.
         */
        boolean hasValidPosition() {
            return verticalPosition >= 0 && timeWindowZero >= 0;
        }

        void invalidatePosition() {
            verticalPosition = -1;
            timeWindowZero = -1;
            selectedRow = 0;
            selectedProgramStart = -1;
        }
    }
}
