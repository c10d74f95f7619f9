/*
 * Lays out the items of an EpgAdapter as a vertical program guide. Time is cut into sections, each
 * section holds one screen column per adapter row, and each item goes into the section that starts
 * its three-hour bucket. SectionLayoutState builds that grid from the adapter and a current time.
 * The same state object is shared with VerticalEpgItemDecoration, which draws column lines and
 * draws hour dividers only for sections stamped by the latest layout pass. Layout starts one
 * section above the current one; scrolling shifts the attached views and, when the laid-out
 * content's top or bottom edge reaches the screen, can move the current section by one and lay out
 * again.
 */
package com.welvofen.privirel.ng.ui.epg.vertical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.epg.common.EpgAdapter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import privirel.model.Utility;

/**
 * Needs an EpgAdapter; with any other adapter the field stays null, the time sections are still
 * built, and no items are laid out.
 */
public class VerticalEpgLayoutManager extends RecyclerView.LayoutManager {

    /**
     * View cache keyed by adapter position. Used to reuse views between layout passes.
     */
    private SparseArray<View> viewCache = new SparseArray<>();

    /**
     * Layout state, i.e. the time sections and their calculated heights.
     */
    private SectionLayoutState layoutState = new SectionLayoutState();

    /**
     * Epg Adapter for the layout. Used to access list values.
     */
    private EpgAdapter adapter;

    /**
     * Decoration which draws the column lines and the hour dividers.
     */
    private VerticalEpgItemDecoration itemDecoration = new VerticalEpgItemDecoration(layoutState);

    /**
     * Number of columns.
     */
    private int columnCount;

    /**
     * Current scroll offset.
     */
    private int offset;

    /**
     * Current content offset.
     */
    private int contentStart;
    /**
     * Screen y just below the last laid-out section. doFill sets it and each scroll shifts it;
     * together with contentStart it decides when scrolling clamps or moves to another section.
     */
    private int contentEnd;

    // Configuration.

    /**
     * Current time to calculate the epg offset.
     */
    private long currentTime;

    /**
     * Absolute minimum height of a row.
     */
    private int minRowHeight;

    /**
     * Runs the default constructor first for its defaults, then overrides the row height and the
     * decoration's paints from the styled attributes, read by index, with density-scaled fallbacks
     * of 85, 50 and 26 dp.
     */
    public VerticalEpgLayoutManager(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerticalEpgLayoutManager, defStyle, defStyleRes);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        minRowHeight = ta.getDimensionPixelSize(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, dm));
        itemDecoration.setTextColor(ta.getColor(2, Color.BLACK));
        itemDecoration.setTextSize(ta.getDimension(4, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm)));
        itemDecoration.setTextPadding(ta.getDimensionPixelSize(3, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, dm)));
        itemDecoration.setDividerColor(ta.getColor(0, Color.BLACK));
        ta.recycle();
    }

    /**
     * Defaults: positioned at the current wall-clock time, a 150 px minimum section height and
     * three columns; setColumnCount also passes the count on to the decoration.
     */
    public VerticalEpgLayoutManager() {
        offset = 0;
        currentTime = new Date().getTime();
        minRowHeight = 150;

        // Three columns by default.
        setColumnCount(3);
    }

    @Override
    @NonNull
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Index 0 makes this decoration draw before any other. It also picks up an adapter already
        // set on the RecyclerView, which builds the section grid at once.
        view.addItemDecoration(itemDecoration, 0);
        applyAdapter(view.getAdapter());
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Removing it here keeps a later reattach from adding the decoration a second time.
        view.removeItemDecoration(itemDecoration);
    }

    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        if (adapter == null) {
            return;
        }
        // Every measure pass throws the grid away and rebuilds it. The position survives because
        // prepare derives currentIndex again from currentTime, while offset keeps its value.
        layoutState.reset();
        ensureLayoutState();
    }

    @Override
    public void onAdapterChanged(@Nullable RecyclerView.Adapter oldAdapter, @Nullable RecyclerView.Adapter newAdapter) {
        applyAdapter(newAdapter);
        // Views bound by the old adapter are dropped; the next layout pass fills from the new
        // grid.
        removeAllViews();
    }

    @Override
    public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        // With no items, every attached view goes to scrap and nothing is laid out.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }
        // A pre-layout pass with no attached children returns without building anything.
        if (getChildCount() == 0 && state.isPreLayout()) {
            return;
        }

        // Prepare the layout.
        ensureLayoutState();

        // Perform layout pass.
        detachAndScrapAttachedViews(recycler);
        // When the state's item count and the adapter's disagree, positions could not be matched,
        // so the pass stops after scrapping and shows nothing.
        if (adapter == null || state.getItemCount() != adapter.getItemCount()) {
            return;
        }
        fill(recycler);
    }

    /**
     * Reuses views across passes. Attached children are keyed by adapter position and detached,
     * doFill takes the ones it needs back out of viewCache, and whatever is left is recycled.
     * After onLayoutChildren has scrapped everything the child count is zero, so only
     * scroll-triggered fills go through the cache.
     */
    private void fill(@NonNull RecyclerView.Recycler recycler) {
        if (getChildCount() != 0) {
            // If current amount of items on screen is more than 0, fill cache.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                viewCache.put(layoutParams.getViewAdapterPosition(), child);
            }

            // Detach items for rearrangement.
            for (int i = 0; i < viewCache.size(); i++) {
                detachView(viewCache.valueAt(i));
            }
        }

        // Render items.
        doFill(recycler);

        // Views still in the cache were not claimed by any item being laid out, so they go back to
        // the recycler.
        for (int i = 0; i < viewCache.size(); i++) {
            recycler.recycleView(viewCache.valueAt(i));
        }

        // Clear the cache.
        viewCache.clear();
    }

    /**
     * Works in two passes. First it prepares (binds and measures) sections, from the one before
     * the current section, until their heights fill the screen. Then it places the views of each
     * prepared section, column by column.
     */
    private void doFill(@NonNull RecyclerView.Recycler recycler) {
        if (!layoutState.isValid() || layoutState.map.isEmpty()) {
            return;
        }
        int screenTop = -offset;
        // The section before the current one is always prepared as well, so it sits just above the
        // screen when scrolling back.
        int startIdx = Math.max(layoutState.currentIndex - 1, 0);
        int idx = startIdx;
        for (; screenTop < getHeight() && idx < layoutState.map.size(); idx++) {
            LayoutSection section = prepareSection(recycler, idx);
            // The preceding section lies above the visible area, so its height does not count
            // toward filling the screen. When currentIndex is 0 there is no such section, and
            // every prepared one counts.
            if (idx != layoutState.currentIndex - 1 || layoutState.currentIndex == 0) {
                screenTop += section.getHeight();
            }
        }
        // Exclusive end of the prepared sections; scrollVerticallyBy compares it with the section
        // count to tell whether the last section is laid out.
        layoutState.lastVisibleIndex = idx;

        int contentTop;
        if (layoutState.currentIndex > 0) {
            // Example: offset 20 and a preceding section 300 px high put the content top at -320,
            // so the current section starts at -20.
            contentTop = -layoutState.map.get(startIdx).getHeight() - offset;
        } else {
            contentTop = -offset;
        }

        // This timestamp is stored on each laid-out section and in the state; the decoration draws
        // dividers only for sections carrying the latest one.
        long layout = System.currentTimeMillis();
        layoutState.currentLayout = layout;
        contentStart = contentTop;

        // Lay out all views from previous caches or add new ones.
        idx = startIdx;
        for (; idx < layoutState.lastVisibleIndex; idx++) {
            LayoutSection section = layoutState.map.get(idx);
            // Stored without the scroll offset, so the decoration can subtract its own offset and
            // follow scrolling without a relayout.
            section.top = offset + contentTop;
            section.layout = layout;

            int top = contentTop;
            int left = 0;

            // Lay out all child views in the section.
            for (LayoutColumn column : section.columns) {

                // Lay out all child views in each column.
                int cellTop = top;
                // Items of one column stack downward from the section top. Columns sit
                // getWidth()/columnCount apart, one per adapter row, matching the width the
                // children were measured to.
                for (LayoutItem item : column.items) {
                    View v = item.view;
                    // Views taken from viewCache were detached in fill and only need reattaching;
                    // views fresh from the recycler must be added.
                    if (item.cached) {
                        attachView(v);
                    } else {
                        addView(v);
                    }
                    layoutDecorated(v, left, cellTop, left + v.getMeasuredWidth(), cellTop + v.getMeasuredHeight());
                    cellTop += v.getMeasuredHeight();
                    // The view reference is held only between prepareSection and here. The section
                    // height was already computed and cached while the reference was set.
                    item.view = null;
                }

                // Move on to the next column.
                left += getWidth() / columnCount;
            }

            // The next section starts below this one's tallest column, or below minHeight if that
            // is larger.
            contentTop += section.getHeight();

        }
        contentEnd = contentTop;
    }

    /**
     * Gives every item of the section a measured view. The view comes from viewCache when the
     * item's adapter position is cached, otherwise it is freshly bound from the recycler. The
     * cached height is then dropped so that getHeight recomputes it from these views.
     */
    private LayoutSection prepareSection(@NonNull RecyclerView.Recycler recycler, int idx) {
        LayoutSection section = layoutState.map.get(idx);
        // For each column in the section...
        for (LayoutColumn column : section.columns) {
            // For all items in the column...
            for (LayoutItem item : column.items) {
                // Linear position: the item counts of all earlier adapter rows plus the column, so
                // this call walks every earlier row.
                final int pos = adapter.getItemPosition(item.row, item.column);

                // Try to find cached view.
                View v = viewCache.get(pos);
                if (v == null) {
                    // Cache is empty - create new view.
                    View child = recycler.getViewForPosition(pos);
                    recycler.bindViewToPosition(child, pos);

                    // Measured with all other columns counted as used, leaving one column's width;
                    // e.g. a width of 1200 with 3 columns uses 800 and leaves 400.
                    int widthUsed = getWidth() * (columnCount - 1) / columnCount;
                    measureChildWithMargins(child, widthUsed, 0);

                    item.cached = false;
                    item.view = child;
                } else {
                    // Cached view found.
                    viewCache.remove(pos);

                    // The view was just removed from viewCache, so fill will not recycle it; a
                    // cached view keeps its earlier measurement.
                    item.cached = true;
                    item.view = v;
                }
            }
        }
        // Must follow the measuring, because heights computed in prepare, before any view existed,
        // all equal minHeight.
        section.resetHeight();
        return section;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, @NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state) {
        // Until a grid exists nothing scrolls.
        if (!layoutState.isValid()) {
            return 0;
        }

        int delta = dy;
        // Clamps at the ends. In the first section a scroll up stops when the content top reaches
        // 0 (contentStart -50 and dy -80 give -50). When the last section is laid out, a scroll
        // down stops when contentEnd meets the bottom.
        if (layoutState.currentIndex == 0) {
            delta = Math.max(dy, contentStart);
        } else if (layoutState.lastVisibleIndex == layoutState.map.size()) {
            delta = Math.min(dy, contentEnd - getHeight());
        }

        // Views move opposite to the scroll while offset grows with it, so each stored section top
        // minus offset stays in screen coordinates.
        offsetChildrenVertical(-delta);
        offset += delta;
        contentStart -= delta;
        contentEnd -= delta;

        // Stepping back resets offset to 0, so the new current section starts at the screen top
        // with the one before it above. currentTime follows, so a later rebuild finds the same
        // section.
        if (contentStart >= 0 && layoutState.currentIndex > 0) {
            // Top of the laid out content reached, step back one section.
            offset = 0;
            layoutState.move(-1);
            currentTime = layoutState.map.get(layoutState.currentIndex).time.toInstant().toEpochMilli();
            fill(recycler);
        } else if (contentEnd <= getHeight() && layoutState.lastVisibleIndex < layoutState.map.size()) {
            // Bottom of the laid out content reached, step forward once past the current section.
            Integer currentHeight = layoutState.map.get(layoutState.currentIndex).getHeight();
            // Steps forward only once the current section has scrolled fully past; e.g. offset 420
            // with a 400 px section leaves offset 20 in the next one. Otherwise the refill just
            // adds sections at the bottom.
            if (offset > currentHeight) {
                offset -= currentHeight;
                layoutState.move(1);
                currentTime = layoutState.map.get(layoutState.currentIndex).time.toInstant().toEpochMilli();
            }
            fill(recycler);
        }

        // Keeps the decoration's dividers aligned with the moved views.
        itemDecoration.setOffset(offset);
        // Can be smaller than dy at an end, which tells RecyclerView how far it actually scrolled.
        return delta;
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onItemsAdded(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        // Any item change drops the grid; ensureLayoutState rebuilds it from the adapter on the
        // next measure or layout.
        layoutState.reset();
    }

    @Override
    public void onItemsChanged(@NonNull RecyclerView recyclerView) {
        layoutState.reset();
    }

    @Override
    public void onItemsMoved(@NonNull RecyclerView recyclerView, int from, int to, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onItemsRemoved(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        layoutState.reset();
    }

    @Override
    public void onItemsUpdated(@NonNull RecyclerView recyclerView, int positionStart, int itemCount) {
        layoutState.reset();
    }

    private void applyAdapter(@Nullable RecyclerView.Adapter adapter) {
        // Any adapter other than an EpgAdapter leaves this null, so prepare builds one empty
        // column per section.
        if (adapter instanceof EpgAdapter) {
            this.adapter = (EpgAdapter) adapter;
        } else {
            this.adapter = null;
        }

        layoutState.reset();
        ensureLayoutState();
    }

    /**
     * Builds the grid only after reset has cleared it, so repeated calls do no work.
     */
    private void ensureLayoutState() {
        if (!layoutState.isValid()) {
            layoutState.prepare(adapter, currentTime, columnCount, minRowHeight);
        }
    }

    /**
     * Does not reset the grid. Layout widths and decoration lines use the new count at once, but
     * the sections get it only at the next rebuild.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        itemDecoration.setColumnCount(columnCount);
    }

    /**
     * Holds the time sections in order, plus the positions shared by layout and decoration.
     * currentIndex is the section the screen is anchored to, lastVisibleIndex the exclusive end of
     * the last fill, and currentLayout that fill's timestamp.
     */
    private static class SectionLayoutState {
        private static final String TAG = "SectionLayoutState";

        /**
         * A list ordered by time; null means the grid must be rebuilt (see isValid).
         */
        private ArrayList<LayoutSection> map;
        private int lastVisibleIndex;
        private int currentIndex;
        private long currentLayout;

        public void reset() {
            map = null;
            lastVisibleIndex = 0;
            currentIndex = 0;
            currentLayout = 0;
        }

        public boolean isValid() {
            return map != null;
        }

        /**
         * Builds the grid in two steps. First come sections from two weeks before today through
         * the end of the eighth day ahead. Then each adapter item is placed into the section that
         * starts its three-hour bucket.
         */
        public void prepare(@Nullable EpgAdapter adapter, long currentTime, int columnCount, int minHeight) {
            final int sectionColumns;
            if (adapter != null) {
                // One section column per adapter row, but never more than columnCount; rows past
                // that get no column, and their items are not placed.
                sectionColumns = Math.min(adapter.getRowCount(), columnCount);
            } else {
                sectionColumns = 1;
            }

            Map<ZonedDateTime, LayoutSection> sectionMap = new TreeMap<>();

            // Create layout sections for each 3 hours from 2 weeks back until the end of the 8th day ahead.
            ZonedDateTime time = ZonedDateTime.of(LocalDate.now().atStartOfDay().minusWeeks(2), ZoneId.systemDefault());
            final ZonedDateTime limitTime = ZonedDateTime.of(LocalDate.now().atStartOfDay().plusWeeks(1).plusDays(1), ZoneId.systemDefault());

            ArrayList<LayoutSection> sections = new ArrayList<>();
            final ZonedDateTime currentZonedTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTime), ZoneId.systemDefault());
            int idx = 0;
            int top = 0;
            LayoutSection previousSection = null;
            // Each section starting at or before currentTime overwrites idx, so currentIndex ends
            // as the last such section. Its top stays 0, the section before it gets minus its
            // height, and later sections stack below. Every height here is minHeight, since no
            // views exist yet.
            while (time.isBefore(limitTime)) {
                LayoutSection section = new LayoutSection(time, sectionColumns, minHeight);
                sectionMap.put(time, section);
                sections.add(section);
                if (time.isBefore(currentZonedTime) || time.isEqual(currentZonedTime)) {
                    idx = sections.size() - 1;
                    top = section.getHeight();
                    if (previousSection != null) {
                        previousSection.top = -previousSection.getHeight();
                    }

                } else {
                    section.top = top;
                    top += section.getHeight();
                }
                // plusHours on ZonedDateTime moves along the instant timeline, so a clock change
                // can land a step off the three-hour grid; such a time advances by two hours
                // instead, e.g. 04:00 becomes 06:00. withLaterOffsetAtOverlap picks the later
                // offset when a local time occurs twice.
                if (time.getHour() % 3 == 0) {
                    time = time.plusHours(3).withLaterOffsetAtOverlap();
                } else {
                    time = time.plusHours(2);
                }

                previousSection = section;
            }
            currentIndex = idx;
            map = sections;
            // With no items, the grid stays as empty sections.
            if (adapter == null || adapter.getItemCount() == 0) {
                return;
            }

            // Assign items of each adapter row to the matching column of their sections.
            for (int row = 0; row < sectionColumns; row++) {
                for (int col = 0; col < adapter.getItemCount(row); col++) {
                    // Pick the 3 hour section containing the start of the item.
                    ZonedDateTime startTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(adapter.getStartTime(row, col)), ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS);
                    // Buckets the start to its three-hour section, e.g. 14:35 truncates to 14:00
                    // and moves back to 12:00. The extra hour below covers a subtraction that
                    // lands off the grid.
                    ZonedDateTime bucketTime = startTime.minusHours(startTime.getHour() % 3);
                    if (bucketTime.getHour() % 3 != 0) {
                        bucketTime = bucketTime.plusHours(1);
                    }
                    // The lookup needs an exact section start; items outside the covered range, or
                    // bucketed to a time no section starts at, are logged and left out of the
                    // layout.
                    LayoutSection section = sectionMap.get(bucketTime);
                    if (section != null) {
                        // The adapter row selects the screen column, and items keep adapter column
                        // order within it.
                        LayoutColumn column = section.columns[row];
                        column.items.add(new LayoutItem(row, col));
                    } else {
                        Utility.Log.w(TAG, "no slot found for " + bucketTime);
                    }
                }
            }
        }

        /**
         * Moves at most one section per call whatever the magnitude, clamped to the list bounds.
         */
        public void move(int forward) {
            if (forward == 0) {
                return;
            }
            currentIndex += forward < 0 ? -1 : 1;
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            if (currentIndex >= map.size()) {
                currentIndex = map.size() - 1;
            }
        }
    }

    /**
     * A time section of the guide, holding one column of items per adapter row.
     */
    private static class LayoutSection {
        /**
         * Stamp of the fill that last placed this section; the decoration compares it with
         * currentLayout.
         */
        private long layout;
        private final ZonedDateTime time;
        /**
         * Offset-free top: screen y plus the scroll offset at layout time.
         */
        private int top;
        /**
         * -1 marks the height as not yet computed.
         */
        private int height = -1;
        /**
         * One per section column, i.e. per adapter row shown.
         */
        private final LayoutColumn[] columns;
        private final int minHeight;

        LayoutSection(ZonedDateTime time, int columnCount, int minHeight) {
            this.time = time;
            this.columns = new LayoutColumn[columnCount];
            this.minHeight = minHeight;
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new LayoutColumn();
            }
        }

        /**
         * Calculate and retrieve the height of the row.
         *
         * @return Calculated row height.
         */
        public int getHeight() {
            // Cached as the tallest column, never less than minHeight; e.g. columns of 210 and 180
            // px with minHeight 150 give 210.
            if (height < 0) {
                height = minHeight;
                for (LayoutColumn column : columns) {
                    height = Math.max(height, column.getHeight());
                }
            }
            return height;
        }

        /**
         * Reset height. Should be used if the contents in any item gets updated.
         */
        public void resetHeight() {
            height = -1;
        }
    }

    /**
     * A column of items stacked vertically within a section.
     */
    private static class LayoutColumn {
        private final List<LayoutItem> items = new ArrayList<>();

        public int getHeight() {
            // Sums the measured heights of items that currently hold a view; items without one
            // count 0.
            int height = 0;
            for (LayoutItem item : items) {
                height += item.getHeight();
            }
            return height;
        }
    }

    private static class LayoutItem {
        private final int row;
        private final int column;
        /**
         * True when the view came from viewCache and needs attachView, false when it came from the
         * recycler and needs addView.
         */
        public boolean cached;
        /**
         * Set only between prepareSection and the placing loop in doFill.
         */
        public View view;

        LayoutItem(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getHeight() {
            if (view != null) {
                return view.getMeasuredHeight();
            } else {
                return 0;
            }
        }
    }

    /**
     * A decorator directly draws time indications information.
     */
    public static class VerticalEpgItemDecoration extends RecyclerView.ItemDecoration {
        // Painters.
        private final TextPaint textPaint;
        /**
         * Shared by the column lines and the hour dividers, so setDividerColor colors both.
         */
        private final Paint linePaint;

        // Cache.
        private boolean textSizeDirty = true;
        /**
         * Height of the digit string's bounds, measured on first use by getTextHeight.
         */
        private int textHeight;

        // Configuration.
        private int columnCount;
        /**
         * Default in pixels; the styled constructor replaces it.
         */
        private int textPadding = 30;

        // Offset of vertical scroll. Used to correctly place the indicators on the screen.
        private int offset;

        /**
         * Shared with the layout manager, which rebuilds and restamps it; read on every draw.
         */
        private final SectionLayoutState layoutState;
        private Pair<Long, Long> currentTimeWindow;

        VerticalEpgItemDecoration(SectionLayoutState state) {
            layoutState = state;
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStrokeWidth(1);

            linePaint = p;
            textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(90);
            this.offset = 0;
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Draws vertical lines at each column boundary, including x = 0. Then it draws a
            // divider for each section from the latest fill, starting one before the current
            // section and stopping once a section top lies below the canvas.
            float columnSize = (float) c.getWidth() / (float) columnCount;
            for (float i = 0; i < c.getWidth(); i += columnSize) {
                c.drawLine(i, 0, i, c.getHeight(), linePaint);
            }

            long startTime = -1;
            long endTime = -1;
            if (layoutState.isValid()) {
                int currentHeight = Integer.MIN_VALUE;
                int startIdx = Math.max(layoutState.currentIndex - 1, 0);
                // currentHeight starts at Integer.MIN_VALUE, so the first section is always
                // visited.
                for (int i = startIdx; currentHeight < c.getHeight() && i < layoutState.map.size(); i++) {
                    LayoutSection section = layoutState.map.get(i);
                    // Sections not stamped by the latest fill have stale tops and are skipped.
                    if (i < 0 || section.layout != layoutState.currentLayout) {
                        continue;
                    }
                    // Turns the stored top back into screen y with the current scroll offset.
                    currentHeight = section.top - offset;
                    if (startTime < 0 && currentHeight + section.getHeight() > 0) {
                        startTime = section.time.toInstant().toEpochMilli();
                    }
                    endTime = section.time.toInstant().toEpochMilli();

                    // Drawn while part of the label band can show: the band's bottom, at y plus
                    // text height plus padding, is not above 0, and the line is not below the
                    // canvas.
                    if (currentHeight + getTextHeight() + textPadding >= 0 && currentHeight <= c.getHeight()) {
                        drawDivider(c, columnSize, currentHeight, String.valueOf(section.time.getHour()));
                    }
                }
                if (endTime == startTime) {
                    endTime = startTime + 3 * 60 * 60 * 1000;
                    startTime = endTime;
                }
                if (currentTimeWindow == null || currentTimeWindow.first != startTime || currentTimeWindow.second != endTime) {
                    currentTimeWindow = Pair.create(startTime, endTime);
                }

            }
        }

        /**
         * Draws a full-width line at y and repeats the hour label in every column, right-aligned
         * with textPadding, its baseline text height plus padding below the line. E.g. columns of
         * 400, a 30 px label and padding 26 put the first label at x 344.
         */
        private void drawDivider(Canvas c, float columnSize, int y, String text) {
            c.drawLine(0, y, c.getWidth(), y, linePaint);

            float measuredWidth = textPaint.measureText(text);

            float textLeft = 0;
            float textBottom = y + getTextHeight() + textPadding;
            for (int i = 0; i < columnCount; i++) {
                textLeft = (i + 1) * columnSize - measuredWidth - textPadding;
                c.drawText(text, textLeft, textBottom, textPaint);
            }
        }

        /**
         * Sets scale offset. Should be updated after every vertical scroll action.
         * This is done to set proper time indication values.
         *
         * @param offset Scroll offset.
         */
        public void setOffset(int offset) {
            this.offset = offset;
        }

        /**
         * Retrieves current calculated text size based on text size paint's text size.
         * Only recalculates the size if textSizeDirty is set to true.
         *
         * @return Calculated text height based on text painter.
         */
        private int getTextHeight() {
            // Measured once from the digit string's bounds, using the paint's text size at that
            // moment.
            if (textSizeDirty) {
                Rect r = new Rect();
                textPaint.getTextBounds("1234567890", 0, 10, r);
                textHeight = r.bottom - r.top;
                textSizeDirty = false;
            }
            return textHeight;
        }

        /**
         * Sets the spacing of the vertical lines and the number of labels per divider.
         */
        private void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }

        public void setTextColor(int color) {
            textPaint.setColor(color);
        }

        public void setTextSize(float size) {
            textPaint.setTextSize(size);
        }

        public void setTextPadding(int textPadding) {
            this.textPadding = textPadding;
        }

        public void setDividerColor(int dividerColor) {
            this.linePaint.setColor(dividerColor);
        }
    }
}
