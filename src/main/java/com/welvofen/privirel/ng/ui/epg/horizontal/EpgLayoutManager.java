/*
 * Lays out a scrollable, zoomable grid of timed items for a RecyclerView. Each adapter row is one
 * horizontal row, and each item's x extent comes from its start and end time. createTimetable maps
 * every row to a run of flat adapter positions, and findCurrentIndices records the first visible
 * item per row. fill then attaches only the rows and items that intersect the viewport.
 * TimeWindowHelper is the time-to-pixel map shared by layout, scrolling, pinch zoom and
 * EpgItemDecoration, which draws hour dividers, time labels and a current-time marker and whose
 * label space becomes the recycler's top and bottom padding. Scroll position and zoom survive
 * recreation through SavedState, which is applied on the next real layout pass.
 */
package com.welvofen.privirel.ng.ui.epg.horizontal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.epg.common.EpgAdapter;
import com.welvofen.privirel.tv.R;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class EpgLayoutManager extends RecyclerView.LayoutManager {


  private EpgAdapter adapter;
  /**
   * Refill thresholds in epoch milliseconds, set by fill: the smallest start time and the smallest
   * end time among the items it examined.
   */
  private long nextHorizontalFillLeft;
  private long nextHorizontalFillRight;
  /**
   * Refill thresholds in vertical scroll pixels, set by fill; scrollVerticallyBy re-runs fill once
   * verticalPosition reaches either one.
   */
  private int nextVerticalFillDown;
  private int nextVerticalFillUp;
  /**
   * Optional second view whose top and bottom padding ensurePadding keeps equal to the recycler's.
   */
  private View paddingBuddy;
  private RecyclerView recyclerView;
  private ScaleGestureDetector scaleDetector;
  private RecyclerView.OnItemTouchListener touchListener;
  private LayoutState layoutState = new LayoutState();
  /**
   * Keyed by flat adapter position; it only holds views during a fill pass, which empties it
   * before returning.
   */
  private SparseArray<View> viewCache = new SparseArray<>();
  /**
   * Restored state waiting for the next non-pre-layout pass; onSaveInstanceState copies it if a
   * save happens before it is applied.
   */
  private SavedState pendingSavedState = null;
  private int rowSpacing = 5;
  /**
   * Horizontal scroll limits in epoch milliseconds: scrollHorizontallyBy keeps the pixel position
   * of startTime at or below 0 and that of endTime at or beyond the viewport width.
   */
  private long startTime = 0;
  private long endTime = Long.MAX_VALUE;
  private final TimeWindowHelper timeWindowHelper;
  private Handler handler;
  private final EpgItemDecoration itemDecoration;
  /**
   * Pixels scrolled down from the top of the first row, kept between 0 and the maximum computed in
   * scrollVerticallyBy.
   */
  private int verticalPosition;
  private int rowHeight;

  public EpgLayoutManager(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    timeWindowHelper = new TimeWindowHelper(context);
    handler = new Handler();
    itemDecoration = new EpgItemDecoration(context, timeWindowHelper, handler);
    verticalPosition = 0;
    // Attribute values are read by styleable index; the array must be recycled, which the last
    // statement of the constructor does.
    TypedArray ta = context.obtainStyledAttributes(attrs, com.welvofen.privirel.R.styleable.EpgLayoutManager, defStyle, defStyleRes);

    float density = context.getResources().getDisplayMetrics().density;
    // Defaults are scaled by screen density, e.g. density 2.0 gives a 20 px row height and 10 px
    // spacing when the attributes are absent.
    int defaultHeight = (int)(10.0f * density);
    rowHeight = ta.getDimensionPixelSize(2, defaultHeight);
    int defaultSpacing = (int)(5.0f * density);
    rowSpacing = ta.getDimensionPixelSize(3, defaultSpacing);

    itemDecoration.setTextColor(ta.getColor(10, Color.BLACK));
    itemDecoration.setTextSize(ta.getDimension(14, 15 * density));
    itemDecoration.setDividerWidth(ta.getDimension(5, 1.0f));
    itemDecoration.setDividerColor(ta.getColor(4, Color.BLACK));
    itemDecoration.setTextMarginTop(ta.getDimension(13, 0.0f));
    itemDecoration.setTextMarginBottom(ta.getDimension(11, 0.0f));
    itemDecoration.setTextMarginLeft(ta.getDimension(12, 10.0f));
    itemDecoration.setContentMarginTop(ta.getDimension(1, 0.0f));
    itemDecoration.setContentMarginBottom(ta.getDimension(0, 0.0f));
    itemDecoration.setCurrentTimeIndicatorColor(ta.getColor(6, Color.BLACK));
    itemDecoration.setCurrentTimeIndicatorHorizontalStrokeWidth(ta.getDimension(7, 0));
    itemDecoration.setCurrentTimeIndicatorHorizontalWidth(ta.getDimension(8, 0));
    itemDecoration.setCurrentTimeIndicatorVerticalStrokeWidth(ta.getDimension(9, 0));

    ta.recycle();
  }

  @Override
  public RecyclerView.LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);

    // Children scrolled into the padding are clipped, so rows never paint over the time label
    // bands that the decoration draws there.
    view.setClipToPadding(true);

    // Index 0 puts this decoration first, so its onDraw runs before any other decoration and its
    // hour grid sits under everything else.
    view.addItemDecoration(itemDecoration, 0);

    setAdapter(view.getAdapter());

    scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      // A pinch only changes zoom and offset in TimeWindowHelper; requestLayout makes the next
      // layout re-run fill with the new item widths.
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        timeWindowHelper.setScale(detector.getScaleFactor(), detector.getFocusX());
        requestLayout();
        return true;
      }
    });
    touchListener = new RecyclerView.OnItemTouchListener() {
      // Returning true while a scale gesture is in progress claims the events, so the pinch is not
      // treated as a scroll or passed to children; the detector still sees every event to detect
      // the start of a pinch.
      @Override
      public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        return scaleDetector.isInProgress();
      }

      @Override
      public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        scaleDetector.onTouchEvent(e);
      }

      @Override
      public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

      }
    };
    view.addOnItemTouchListener(touchListener);

    recyclerView = view;
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    // Drops the delayed redraw that EpgItemDecoration.prepareNextUpdate posts on this shared
    // handler, so it no longer invalidates a detached view.
    handler.removeCallbacksAndMessages(null);
    view.removeItemDecoration(itemDecoration);
    view.removeOnItemTouchListener(touchListener);
    recyclerView = null;
  }

  @Override
  public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
    super.onMeasure(recycler, state, widthSpec, heightSpec);
    if (adapter == null) {
      return;
    }

    // The time table is rebuilt on every measure pass, so row or item count changes are picked up
    // even without an adapter callback.
    layoutState.reset();
    ensureLayoutState();
  }

  @Override
  public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
    setAdapter(newAdapter);
    removeAllViews();
  }

  @Override
  public android.os.Parcelable onSaveInstanceState() {
    // A restore that has not been laid out yet is saved again unchanged rather than replaced by
    // the default position.
    if (pendingSavedState != null) {
      return new SavedState(pendingSavedState);
    } else {
      SavedState state = new SavedState();
      if (getChildCount() > 0) {
        ensureLayoutState();
        state.verticalPosition = verticalPosition;
        state.timeWindowOffset = timeWindowHelper.offset;
        state.timeWindowZero = timeWindowHelper.zero;
        state.timeWindowScale = timeWindowHelper.scale;
      } else {
        // With no children there is no meaningful position; -1 values make hasValidPosition false,
        // so a later restore keeps the default centering.
        state.invalidatePosition();
      }
      return state;
    }
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    if (state instanceof SavedState) {
      pendingSavedState = (SavedState)state;
      requestLayout();
    }
  }

  /**
   * Rebuilds the time table and per-row first-visible indices only when reset has cleared them.
   * Returns true when a rebuild happened, which also means findCurrentIndices already ran.
   */
  private boolean ensureLayoutState() {
    if (layoutState.isValid()) {
      return false;
    }
    createTimetable(layoutState, adapter);
    findCurrentIndices();
    return true;
  }

  @Override
  public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
    // Every structural change only invalidates the table; it is rebuilt lazily by the next
    // ensureLayoutState call.
    layoutState.reset();
  }

  @Override
  public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
    layoutState.reset();
  }

  @Override
  public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
    layoutState.reset();
  }

  @Override
  public void onItemsChanged(RecyclerView recyclerView) {
    layoutState.reset();
  }

  @Override
  public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
    layoutState.reset();
  }

  /**
   * Any adapter that is not an EpgAdapter is stored as null, and createTimetable then yields empty
   * arrays, so fill lays out nothing.
   */
  public void setAdapter(RecyclerView.Adapter adapter) {
    if(!(adapter instanceof EpgAdapter)) {
      this.adapter = null;
    } else {
      this.adapter = (EpgAdapter)adapter;
    }
    layoutState.reset();
    ensureLayoutState();
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

    if (getItemCount() == 0) {
      detachAndScrapAttachedViews(recycler);
      return;
    }

    // During a pre-layout with nothing attached there is nothing to animate, so the pass is
    // skipped.
    if (getChildCount() == 0 && state.isPreLayout()) {
      return;
    }

    ensureLayoutState();
    updatePositionFromPendingData(state);

    // All attached views are scrapped first, so fill gets them back through the recycler instead
    // of the view cache.
    detachAndScrapAttachedViews(recycler);

    fill(recycler);
  }

  /**
   * Applies saved state only in a real layout, once, and clears it afterwards; the padding is
   * applied first so the height used for clamping excludes the label bands.
   */
  private void updatePositionFromPendingData(RecyclerView.State state) {
    if (!state.isPreLayout() && pendingSavedState != null) {
      ensurePadding();
      if (pendingSavedState.hasValidPosition()) {

        timeWindowHelper.zero = pendingSavedState.timeWindowZero;
        timeWindowHelper.offset = pendingSavedState.timeWindowOffset;
        timeWindowHelper.scale = pendingSavedState.timeWindowScale;
        // Turning centering off stops getTimeWindow from replacing the restored offset with half
        // the viewport width.
        timeWindowHelper.adjustCenter = false;

        int rowCount = adapter.getRowCount();
        // Example: 10 rows of 100 px with 10 px spacing and a 500 px content height give 110 * 10
        // - 500 = 600, and the saved position is clamped to 0..600.
        int maxVerticalPosition = (rowHeight + rowSpacing) * rowCount - (getHeight() - getPaddingTop() - getPaddingBottom());
        verticalPosition = Math.max(0, Math.min(pendingSavedState.verticalPosition, maxVerticalPosition));
        findCurrentIndices();
      }
      pendingSavedState = null;
    }
  }

  /**
   * Builds the visible grid. Attached children are parked in viewCache and detached; rows from
   * startIndex to lastIndex are walked from their recorded first visible item until an item starts
   * after the window end. A cached view is reattached as is, a missing one is fetched from the
   * recycler, sized from its time span and laid out. Views left in the cache are recycled, and the
   * refill thresholds are recomputed.
   */
  private void fill(RecyclerView.Recycler recycler) {

    if (getChildCount() != 0) {
      for (int i = 0 ; i < getChildCount() ; i++) {
        View view = getChildAt(i);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // getViewAdapterPosition gives the flat position that the loop below uses to look views up
        // again.
        viewCache.put(params.getViewAdapterPosition(), view);
      }
      for (int i = 0 ; i < viewCache.size() ; i++) {
        detachView(viewCache.valueAt(i));
      }
    }

    ensurePadding();

    final int startY = getPaddingTop();
    int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    int viewportBottom = getHeight() - getPaddingBottom();

    Pair<Long, Long> timeWindow = timeWindowHelper.getTimeWindow(viewportWidth);

    final int singleVerticalItemLength = rowHeight + rowSpacing;

    // Example: 100 px rows with 10 px spacing and verticalPosition 250 give startIndex 2 and
    // viewOffset 30, so row 2 is drawn 30 px above the top padding.
    final int startIndex = verticalPosition / singleVerticalItemLength;
    final int viewOffset = verticalPosition % singleVerticalItemLength;
    // One extra row covers the partly visible row at the bottom; with a 500 px content height the
    // example gives 500 / 110 + 2 + 1 = 7.
    final int lastIndex = (viewportBottom - getPaddingTop()) / singleVerticalItemLength + startIndex + 1;

    // Largest int value, a starting point for the minimum computed over the items examined.
    long left = 0x7fffffff;
    long right = 0x7fffffff;

    for (int i = startIndex ; i <= Math.min(lastIndex, layoutState.indices.length - 1) ; i++) {
      int y = startY + (i - startIndex) * singleVerticalItemLength - viewOffset;
      if (layoutState.indices[i] < 0) {
        // there were literally no programs in the current view port.  We can completely skip this row
        continue;
      }

      Data data = layoutState.timeTable[i];
      int index = layoutState.indices[i];
      int lastProgramIndex = layoutState.timeTable[i].length - 1;
      boolean isFirstItem = true;

      while (index < layoutState.timeTable[i].length) {
        boolean isLastItem = (index == lastProgramIndex);
        long itemStartTime = data.getStartTime(adapter, index);
        long itemEndTime = data.getEndTime(adapter, index);

        // These minimums are taken before the break below, so the first item past the window end
        // also counts.
        left = Math.min(left, itemStartTime);
        right = Math.min(right, itemEndTime);

        if (itemStartTime > timeWindow.second) {
          break;
        }
        // variable index holds the local index within this row, but viewCache, adapter and lots of other place use
        // data.offset to identify that unique item throughout all rows of the list.
        int adapterPosition = data.offset + index;
        View child = viewCache.get(adapterPosition);
        if (child == null) {
          child = recycler.getViewForPosition(adapterPosition);
          addView(child);
          RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
          int oldWidth = lp.width;
          int itemStartX = timeWindowHelper.getTimePosition(itemStartTime);
          int itemEndX = timeWindowHelper.getTimePosition(itemEndTime);
          // Width is the pixel span of the item's time range, e.g. at 5625 ms per pixel a one-hour
          // item is 640 px wide.
          lp.width = itemEndX - itemStartX;
          lp.height = rowHeight;
          if (oldWidth != lp.width) {
              // size has changed.  If the view has the epg_adapter_just_bound_tag
              // it has already been bound and is reused immediately.
              // Tag removal is handled later
              if (child.getTag(R.id.epg_adapter_just_bound_tag) == null) {
                recycler.bindViewToPosition(child, adapterPosition);
              }
          }
          // After a fresh bind the adapter gets the final pixel size and row-edge flags; clearing
          // the tag stops the next fill from repeating this for the same binding.
          if (child.getTag(R.id.epg_adapter_just_bound_tag) != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            adapter.onPostBindViewHolder(holder, adapterPosition, lp.width, lp.height, isFirstItem, isLastItem);
            child.setTag(R.id.epg_adapter_just_bound_tag, null);
          }
          // Measuring is required before layoutDecorated, which places the child at its
          // time-derived bounds in the current row.
          measureChildWithMargins(child, 0, 0);
          layoutDecorated(child, itemStartX, y, itemEndX, y + rowHeight);
        } else {
          // A reused view keeps the position it already had, since offsetChildren calls have moved
          // it along with scrolling.
          attachView(child);
          viewCache.remove(adapterPosition);
        }
        index++;
        isFirstItem = false;
      }
    }

    // In the example with top padding 0 and bottom 500: 5 * 110 + 250 + 0 - 30 - 500 = 270, so
    // scrolling down to 270 triggers the next fill.
    nextVerticalFillDown = (lastIndex - startIndex) * singleVerticalItemLength + verticalPosition + startY - viewOffset - viewportBottom;
    // The content top of row startIndex; scrolling up to it, which brings in row startIndex - 1,
    // triggers a refill.
    nextVerticalFillUp = verticalPosition - viewOffset;

    nextHorizontalFillLeft = left;
    nextHorizontalFillRight = right;

    // recycle non attached items
    for(int i = 0 ; i < viewCache.size() ; i++) {
      recycler.recycleView(viewCache.valueAt(i));
    }
    viewCache.clear();
  }

  /**
   * Top and bottom padding always equal the space the decoration needs for its labels and margins;
   * padding is set only when it differs, to avoid repeated padding changes on every scroll.
   */
  private void ensurePadding() {
    int top = itemDecoration.getRequiredSpaceTop();
    int bottom = itemDecoration.getRequiredSpaceBottom();

    if (recyclerView != null && (getPaddingTop() != top || getPaddingBottom() != bottom)) {
      recyclerView.setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
    }
    if (paddingBuddy != null && (paddingBuddy.getPaddingTop() != top || paddingBuddy.getPaddingBottom() != bottom)) {
      paddingBuddy.setPadding(paddingBuddy.getPaddingLeft(), top, paddingBuddy.getPaddingRight(), bottom);
    }
  }

  @Override
  public boolean canScrollVertically() {
    return true;
  }

  @Override
  public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state){

    ensurePadding();

    int rowCount = adapter.getRowCount();
    // Example: 10 rows of 100 px, 10 px spacing and a 500 px content height give 1000 + 90 - 500 =
    // 590. When the rows fit inside the viewport the value is negative, and any downward scroll
    // from 0 returns 0.
    int maxVerticalPosition = rowCount * rowHeight + (rowCount - 1) * rowSpacing - (getHeight() - getPaddingTop() - getPaddingBottom());

    if ((verticalPosition == 0 && dy < 0) || (verticalPosition >= maxVerticalPosition && dy > 0)) {
      return 0;
    }

    // dy is clamped so verticalPosition stays inside 0..maxVerticalPosition; the returned dy tells
    // RecyclerView how far it actually moved.
    if (verticalPosition + dy > maxVerticalPosition) {
      dy = maxVerticalPosition - verticalPosition;
    } else if (verticalPosition + dy < 0) {
      dy = -verticalPosition;
    }

    verticalPosition += dy;

    // Attached views are moved directly; fill runs only after verticalPosition passes a threshold
    // recorded by the previous fill.
    offsetChildrenVertical(-dy);

    ensureLayoutState();

    if (verticalPosition <= nextVerticalFillUp || verticalPosition >= nextVerticalFillDown) {
      fill(recycler);
    }

    return dy;
  }

  @Override
  public boolean supportsPredictiveItemAnimations() {
    return true;
  }

  @Override
  public boolean canScrollHorizontally() {
    return true;
  }

  @Override
  public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state){

    ensurePadding();

    int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    // Taken before addOffset below, so the refill test compares the window as it was before this
    // scroll.
    Pair<Long, Long> timeWindow = timeWindowHelper.getTimeWindow(viewportWidth);
    int leftTimePosition = timeWindowHelper.getTimePosition(startTime);
    int rightTimePosition = timeWindowHelper.getTimePosition(endTime);

    if ((leftTimePosition == 0 && dx < 0) || rightTimePosition == viewportWidth && dx > 0) {
      return 0;
    }

    // Clamped so startTime never moves right of the viewport's left edge, e.g. startTime at -40 px
    // and dx -100 give dx -40; for dx > 0 endTime stays at or beyond the right edge.
    if (dx < 0) {
      dx = Math.max(dx, leftTimePosition);
    } else if (dx > 0) {
      dx = Math.min(dx, rightTimePosition - viewportWidth);
    }

    offsetChildrenHorizontal(-dx);
    // The helper's offset moves with the children, so later time-to-pixel conversions match the
    // views already on screen.
    timeWindowHelper.addOffset(-dx);

    if (!ensureLayoutState()) {
      // no need to reset indices if the entire table was rebuild
      findCurrentIndices();
    }

    if (timeWindow.first <= nextHorizontalFillLeft || timeWindow.second >= nextHorizontalFillRight) {
      fill(recycler);
    }

    return dx;
  }

  /**
   * For each row, moves indices[row] to the first item whose end time is after the window start.
   * It scans forward when the current item ends before the window or none is recorded, and
   * backward while earlier items still end inside the window. The old index is the starting point,
   * so small scrolls take few steps. A row whose items all end before the window stays at -1 if it
   * was -1, and fill skips it.
   */
  private void findCurrentIndices() {
    int viewportWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    Pair<Long, Long> timeWindow = timeWindowHelper.getTimeWindow(viewportWidth);

    for (int row = 0 ; row < layoutState.timeTable.length ; row++) {
      int oldIdx = layoutState.indices[row];
      Data data = layoutState.timeTable[row];
      if (oldIdx == -1 || data.getEndTime(adapter, oldIdx) < timeWindow.first) {
        // printed programs did not include the oldIdx. Need to start checking from oldIdx
        oldIdx = (oldIdx < 0 ? 0 : oldIdx);
        for (int idx = oldIdx ; idx < data.length ; idx++) {
          if (data.getEndTime(adapter, idx) > timeWindow.first) {
            layoutState.indices[row] = idx;
            break;
          }
        }
      } else if (data.getStartTime(adapter, oldIdx) > timeWindow.first) {
        // the program at oldIdx starts after the window. Walk back to earlier programs still in view
        for (int idx = oldIdx - 1 ; idx >= 0 && data.getEndTime(adapter, idx) > timeWindow.first ; idx--) {
          layoutState.indices[row] = idx;
        }
      }
    }
  }

  /**
   * Each Data records a row's first flat adapter position as the running total of earlier rows'
   * item counts, e.g. rows with 3, 5 and 2 items get offsets 0, 3 and 8. Indices start at -1,
   * meaning no visible item found yet.
   */
  private static void createTimetable(LayoutState state, EpgAdapter adapter) {

    if (adapter == null) {
      state.timeTable = new Data[0];
      state.indices = new int[0];
      return;
    }

    // create cumulative sum
    int rowCount = adapter.getRowCount();
    Data[] table = state.timeTable = new Data[rowCount];
    state.indices = new int[rowCount];
    Arrays.fill(state.indices, -1);

    int cumulativeSum = 0;
    for (int i = 0 ; i < rowCount ; i++) {
      int length = adapter.getItemCount(i);
      table[i] = new Data(cumulativeSum, i, length);
      cumulativeSum += length;
    }
  }

  /**
   * Parcelable snapshot of the vertical scroll position and the time window's zero, offset and
   * scale; a negative verticalPosition or zero marks it as holding no position.
   */
  public static class SavedState implements Parcelable {
    private int verticalPosition;
    public long timeWindowZero;
    public int timeWindowOffset;
    public double timeWindowScale = 1.0;

    public SavedState() {}
    public SavedState(SavedState other) {
      this.verticalPosition = other.verticalPosition;
      this.timeWindowZero = other.timeWindowZero;
      this.timeWindowOffset = other.timeWindowOffset;
      this.timeWindowScale = other.timeWindowScale;
    }
    boolean hasValidPosition() {
      return verticalPosition >= 0 && timeWindowZero >= 0;
    }
    void invalidatePosition() {
      verticalPosition = -1;
      timeWindowZero = -1;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Field order here must match the read order in SavedState(Parcel).
      dest.writeInt(verticalPosition);
      dest.writeLong(timeWindowZero);
      dest.writeInt(timeWindowOffset);
      dest.writeDouble(timeWindowScale);
    }

    SavedState(Parcel in) {
      verticalPosition = in.readInt();
      timeWindowZero = in.readLong();
      timeWindowOffset = in.readInt();
      timeWindowScale = in.readDouble();
    }

    public static final Parcelable.Creator<SavedState> CREATOR
            = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      @Override
      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

  /**
   * Cached per-row table; it is valid only when both arrays exist and have one entry per row, and
   * reset forces a rebuild.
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

  private class LayoutParams extends RecyclerView.LayoutParams {
    public LayoutParams(int width, int height) {
      super(width, height);
    }
  }

  /**
   * Draws hour dividers with time labels at the top and bottom of the view, and over the children
   * a vertical line at the current time with short horizontal caps. It uses the same
   * TimeWindowHelper as the layout, so the lines match item positions, and redraws itself
   * periodically to move the current-time line.
   */
  public static class EpgItemDecoration extends RecyclerView.ItemDecoration {
    private final TimeWindowHelper timeWindowHelper;
    private final Handler handler;
    private final Paint linePaint;
    private final Paint currentTimeIndicatorVerticalPaint;
    private final Paint currentTimeIndicatorHorizontalPaint;
    private final TextPaint textPaint;
    /**
     * Produces the hour label text; format appends into the reused buffer.
     */
    private final SimpleDateFormat formatter;
    private final Calendar calendar;
    private float textMarginLeft;
    private Runnable updater;
    private float textMarginTop = 0.0f;
    private float textMarginBottom = 0.0f;
    private int textHeight;
    private boolean textSizeDirty = true;
    private float contentMarginTop = 0.0f;
    private float contentMarginBottom = 0.0f;
    private float horizontalTimeIndicatorWidth = 100.0f;

    /**
     * Milliseconds between scheduled redraws, 10 seconds.
     */
    private int updateDelay = 10000;
    private final StringBuffer buffer = new StringBuffer(5);
    private final FieldPosition fieldPosition = new FieldPosition(0);

    public EpgItemDecoration(Context context, TimeWindowHelper timeWindowHelper, Handler handler) {
      this.timeWindowHelper = timeWindowHelper;
      this.handler = handler;
      linePaint = new Paint();
      linePaint.setColor(Color.BLACK);
      linePaint.setStrokeWidth(1.0f);

      currentTimeIndicatorVerticalPaint = new Paint();
      currentTimeIndicatorVerticalPaint.setColor(Color.BLACK);
      currentTimeIndicatorHorizontalPaint = new Paint();
      currentTimeIndicatorHorizontalPaint.setColor(Color.BLACK);

      textPaint = new TextPaint();
      textPaint.setColor(Color.BLACK);
      textPaint.setAntiAlias(true);

      DateFormatter dateFormatter = new DateFormatter(context);
      formatter = dateFormatter.getSimpleHourFormat();
      calendar = Calendar.getInstance();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
      int viewportWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
      Pair<Long, Long> timeWindow = timeWindowHelper.getTimeWindow(viewportWidth);
      // Rounding down to the whole hour at or before the window start keeps the first divider from
      // being missed when it lies just left of the viewport.
      calendar.setTimeInMillis(timeWindow.first);
      calendar.clear(Calendar.MINUTE);
      calendar.clear(Calendar.SECOND);
      calendar.clear(Calendar.MILLISECOND);
      while(calendar.getTimeInMillis() < timeWindow.second) {
        int x = timeWindowHelper.getTimePosition(calendar.getTimeInMillis());
        if (x >= 0) {
          c.drawLine(x, 0, x, parent.getHeight(), linePaint);
        }
        String text = formatter.format(calendar.getTime(), buffer, fieldPosition).toString();
        float textWidth = textPaint.measureText(text);
        // The label starts at the divider plus the left margin; it is drawn whenever any of its
        // width could still reach x >= 0, even when the divider itself is off screen to the left.
        if (x + textWidth + textMarginLeft >= 0) {
          c.drawText(text, x + textMarginLeft, textMarginTop + getTextHeight(), textPaint);
          c.drawText(text, x + textMarginLeft, parent.getHeight() - textMarginBottom, textPaint);
        }
        // format appends to the buffer, so it must be emptied before the next hour's label.
        buffer.setLength(0);
        calendar.add(Calendar.HOUR, 1);
      }

      prepareNextUpdate(parent);
    }

    /**
     * Each draw replaces the pending redraw with a new one, so at most one is ever queued and the
     * view is invalidated updateDelay ms after the latest draw.
     */
    private void prepareNextUpdate(final RecyclerView parent) {
      if (updater != null) {
        handler.removeCallbacks(updater);
      }
      updater = new Runnable() {
        @Override
        public void run() {
          parent.invalidate();
          updater = null;
        }
      };
      handler.postDelayed(updater, updateDelay);
    }

    /**
     * Height of the bounds of a sample five-character label at the current text size, cached until
     * setTextSize marks it dirty.
     */
    private int getTextHeight() {
      if (textSizeDirty) {
        Rect rect = new Rect();
        textPaint.getTextBounds("23:59", 0, 5, rect);
        textHeight = rect.bottom - rect.top;
        textSizeDirty = false;
      }

      return textHeight;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
      int x = timeWindowHelper.getTimePosition(System.currentTimeMillis());
      if (x >= 0 && x <= parent.getWidth()) {
        c.drawLine(x, getRequiredSpaceTop(), x, parent.getHeight() - getRequiredSpaceBottom(), currentTimeIndicatorVerticalPaint);
      }
      // The cap is centered on the current-time x and skipped when it lies entirely outside the
      // view's width.
      float x0 = x - horizontalTimeIndicatorWidth / 2.0f;
      if (x0 + horizontalTimeIndicatorWidth < 0 || x0 > parent.getWidth()) {
        return;
      }
      // Moving up by half the stroke width places the stroke just above the top of the content
      // area; the bottom cap below sits just under it the same way.
      float y = (float)getRequiredSpaceTop() - currentTimeIndicatorHorizontalPaint.getStrokeWidth() / 2.0f;
      c.drawLine(x0, y, x0 + horizontalTimeIndicatorWidth, y, currentTimeIndicatorHorizontalPaint);
      y = (float)(parent.getHeight() - getRequiredSpaceBottom()) + currentTimeIndicatorHorizontalPaint.getStrokeWidth() / 2.0f;
      c.drawLine(x0, y, x0 + horizontalTimeIndicatorWidth, y, currentTimeIndicatorHorizontalPaint);
    }

    public void setTextSize(float textSize) {
      textPaint.setTextSize(textSize);
      textSizeDirty = true;
    }

    public void setTextColor(int textColor) {
      textPaint.setColor(textColor);
    }

    public void setDividerWidth(float dividerWidth) {
      linePaint.setStrokeWidth(dividerWidth);
    }

    public void setDividerColor(int dividerColor) {
      linePaint.setColor(dividerColor);
    }

    public void setTextMarginTop(float textMarginTop) {
      this.textMarginTop = textMarginTop;
    }

    public void setTextMarginBottom(float textMarginBottom) {
      this.textMarginBottom = textMarginBottom;
    }

    public void setTextMarginLeft(float textMarginLeft) {
      this.textMarginLeft = textMarginLeft;
    }

    /**
     * Rounded up to whole pixels, e.g. text height 20, margin 4.5 and content margin 0 give 25 px
     * of top padding.
     */
    private int getRequiredSpaceTop() {
      return (int)Math.ceil(getTextHeight() + textMarginTop + contentMarginTop);
    }

    private int getRequiredSpaceBottom() {
      return (int)Math.ceil(getTextHeight() + textMarginBottom + contentMarginBottom);
    }

    public void setContentMarginTop(float contentMarginTop) {
      this.contentMarginTop = contentMarginTop;
    }

    public void setContentMarginBottom(float contentMarginBottom) {
      this.contentMarginBottom = contentMarginBottom;
    }

    public void setCurrentTimeIndicatorColor(int color) {
      currentTimeIndicatorVerticalPaint.setColor(color);
      currentTimeIndicatorHorizontalPaint.setColor(color);
    }

    public void setCurrentTimeIndicatorHorizontalStrokeWidth(float width) {
      currentTimeIndicatorHorizontalPaint.setStrokeWidth(width);
    }

    public void setCurrentTimeIndicatorHorizontalWidth(float width) {
      horizontalTimeIndicatorWidth = width;
    }

    public void setCurrentTimeIndicatorVerticalStrokeWidth(float width) {
      currentTimeIndicatorVerticalPaint.setStrokeWidth(width);
    }
  }

  /**
   * One row's slice of the flat adapter positions: offset is the row's first flat position and
   * length is its item count. Times are read from the adapter by row and index within the row.
   */
  private static class Data {
    private final int offset;
    private final int length;
    private final int row;

    public Data(int offset, int row, int length) {
      this.offset = offset;
      this.row = row;
      this.length = length;
    }

    public long getEndTime(EpgAdapter adapter, int i) {
      return adapter.getEndTime(row, i);
    }

    public long getStartTime(EpgAdapter adapter, int i) {
      return adapter.getStartTime(row, i);
    }
  }

  /**
   * Maps epoch milliseconds to x pixels: the time zero is drawn at pixel offset, and one pixel
   * spans msPerPixel / scale milliseconds.
   */
  private static class TimeWindowHelper {
    private final double msPerPixel;
    private double scale = 1.0;
    private long zero = System.currentTimeMillis();
    private int offset;
    private boolean adjustCenter;

    public TimeWindowHelper(Context context) {
      // One hour spans 320 sp at scale 1; the quotient is computed with integers, e.g. 640 px
      // gives 5625 ms per pixel.
      msPerPixel = 3600000 / spToPx(320.0f, context);
      offset = 0;
      adjustCenter = true;
    }

    private int spToPx(float sp, Context context) {
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()   );
    }

    public void addOffset(int offset) {
      this.offset += offset;
    }

    /**
     * On the first call with a positive width, offset becomes half that width, so zero (the
     * creation time unless restored) is centered. Returns the start and end times that the
     * viewport covers.
     */
    public Pair<Long, Long> getTimeWindow(int viewportWidth) {
      if (adjustCenter && viewportWidth > 0) {
        adjustCenter = false;
        offset = viewportWidth / 2;
      }
      long viewportTime = convertPixelsToMs(viewportWidth);
      long offsetTime = convertPixelsToMs(offset);
      long first = zero - offsetTime;
      return Pair.create(first, first + viewportTime);
    }

    public long convertPixelsToMs(int pixels) {
      // Example: 640 px at 5625 ms per pixel and scale 2 gives 640 * 2812.5 = 1,800,000 ms.
      return (long)(pixels * (msPerPixel / scale));
    }

    public int getTimePosition(long time) {
      return convertMsToPixels(time - zero) + offset;
    }

    public int convertMsToPixels(long ms) {
      return (int)(ms / (msPerPixel / scale));
    }

    /**
     * Zoom is clamped to 0.75..8. The new offset keeps the time under focusX at the same pixel:
     * with offset 500, focusX 700 and scale going from 1 to 2, offset becomes 500 - 200 * 1 = 300,
     * and a time that was 200 px right of zero now lands at 400 + 300 = 700.
     */
    public void setScale(float scaleFactor, float focusX) {
      double scaleOld = scale;
      scale *= scaleFactor;
      scale = Math.max(scale, 0.75);
      scale = Math.min(scale, 8.0);
      offset = (int)(offset - (focusX - offset) * (scale - scaleOld) / scaleOld);
    }
  }

}
