package com.welvofen.privirel.ng.ui.epg.common;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.tv.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for a {@link androidx.recyclerview.widget.RecyclerView.Adapter} with multiple rows,
 * where each row holds multiple items.
 */
public abstract class EpgAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    /**
     * Any change notified through this adapter drops the row offset cache, so the next lookup
     * rebuilds it from getRowCount and getItemCount(row).
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            cache = null;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            cache = null;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            cache = null;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            cache = null;
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            cache = null;
        }
    };

    /**
     * Null until the first lookup and again after every change notification. getCache rebuilds it
     * on demand.
     */
    private Cache cache;
    private boolean registeredObserver;

    /**
     * Called after binding a view holder to a position allowing to apply further custom configurations.
     * @param holder Holder being bound
     * @param row row index of the cell
     * @param column column index of the cell
     * @param width width given to the cell
     * @param height height given to the cell
     * @param isFirstVisibleOnRow true if the cell is the first visible one on its row
     * @param isLastVisibleOnRow true if the cell is the last visible one on its row
     */
    public void onPostBindViewHolder(T holder, int row, int column,
                                     int width, int height,
                                     boolean isFirstVisibleOnRow, boolean isLastVisibleOnRow) {}

    public final void onPostBindViewHolder(T holder, int position,
                                     int width, int height,
                                     boolean isFirstVisibleOnRow, boolean isLastVisibleOnRow) {
        // floorEntry finds the row whose first flat position is the greatest one not above
        // position. The column is the distance from that start. With rows of 2 and 3 items the
        // offsets are {0→0, 2→1}, so position 3 maps to row 1, column 1. A negative position, or
        // any position when there are no rows, has no floor entry.
        Map.Entry<Integer, Integer> rowAndColumn = getCache().rowOffsets.floorEntry(position);
        onPostBindViewHolder(holder, rowAndColumn.getValue(), position - rowAndColumn.getKey(),
                width, height, isFirstVisibleOnRow, isLastVisibleOnRow);
    }

    /**
     * Total amount of rows needing to be rendered
     * @return amount of rows
     */
    public int getRowCount() {
        return 1;
    }

    /**
     * Total amount of columns needing to be rendered for a given row.
     * @param row row index
     * @return amount of columns for this row
     */
    public abstract int getItemCount(int row);

    /**
     * Returns the view type of the cell for a specific row/column combination
     * @param row row index of the cell
     * @param column column index of the cell
     * @return view type, defaults to 0
     */
    public int getItemViewType(int row, int column) {
        return 0;
    }

    /**
     * @return total amount items needing to be rendered
     */
    @Override
    public int getItemCount() {
        // Sum of getItemCount(row) over all rows, taken from the cache.
        return getCache().itemCount;
    }

    @Override
    public final int getItemViewType(int position) {
        Map.Entry<Integer, Integer> rowAndColumn = getCache().rowOffsets.floorEntry(position);
        return getItemViewType(rowAndColumn.getValue(), position - rowAndColumn.getKey());
    }

    /**
     * Configures the given ViewHolder for a specific row/column combination
     * @param holder Holder being bound
     * @param row row index of the cell
     * @param column column index of the cell
     */
    public abstract void onBindViewHolder(T holder, int row, int column);

    @Override
    public final void onBindViewHolder(T holder, int position) {
        Map.Entry<Integer, Integer> rowAndColumn = getCache().rowOffsets.floorEntry(position);
        onBindViewHolder(holder, rowAndColumn.getValue(), position - rowAndColumn.getKey());
        // Set after the subclass bind on every bind, including rebinds of recycled views.
        holder.itemView.setTag(R.id.epg_adapter_just_bound_tag, true);
    }

    @Override
    public final long getItemId(int position) {
        Map.Entry<Integer, Integer> rowAndColumn = getCache().rowOffsets.floorEntry(position);
        return getItemId(rowAndColumn.getValue(), position - rowAndColumn.getKey());
    }

    /**
     * Inverse of getItemPosition(row, column). Returns (row, column) for a flat adapter position.
     */
    public final Pair<Integer, Integer> getItemPosition(int position) {
        Map.Entry<Integer, Integer> rowAndColumn = getCache().rowOffsets.floorEntry(position);
        return Pair.create(rowAndColumn.getValue(), position - rowAndColumn.getKey());
    }

    /**
     * Walks the item counts of all rows above on each call instead of using the cache. Column is
     * not checked against the row's item count. With rows of 2 and 3 items, (1, 1) gives 2 + 1 =
     * 3.
     */
    public final int getItemPosition(int row, int column) {
        int itemPosition =  0;
        for (int i = 0; i < row; i++) {
            itemPosition += getItemCount(i);
        }
        itemPosition += column;
        return itemPosition;

    }

    /**
     * Similar to {@link #notifyItemChanged(int)}, but allows to specify the specific target cell
     * of the grid you want to update.
     * @param row row index
     * @param column column index
     */
    public final void notifyItemChanged(int row, int column) {
        int position = getItemPosition(row, column);
        notifyItemChanged(position);
    }

    /**
     * Similar to {@link #notifyItemRangeChanged(int, int)}, but allows to specify the specific target
     * range of cells of the grid you want to update.
     * @param row row index
     * @param column column index
     */
    public final void notifyItemRangeChanged(int row, int column, int itemCount) {
        int position = getItemPosition(row, column);
        notifyItemRangeChanged(position, itemCount);
    }

    /**
     * Similar to {@link #notifyItemRangeInserted(int, int)}, but allows to specify the specific target
     * range of cells of the grid you want to insert.
     * @param row row index
     * @param column column index
     */
    public final void notifyItemRangeInserted(int row, int column, int itemCount) {
        int position = getItemPosition(row, column);
        notifyItemRangeInserted(position, itemCount);
    }

    /**
     * Similar to {@link #notifyItemRangeRemoved(int, int)}, but allows to specify the specific target
     * range of cells of the grid you want to remove.
     * @param row row index
     * @param column column index
     */
    public final void notifyItemRangeRemoved(int row, int column, int itemCount) {
        int position = getItemPosition(row, column);
        notifyItemRangeRemoved(position, itemCount);
    }

    /**
     * Returns the ID of the cell at the given row and column.
     * Default implementation returns -1, which means that no unique ID could be found.
     * @param row row index of the cell
     * @param column column index of the cell
     * @return item ID
     */
    public long getItemId(int row, int column) {
        return -1;
    }

    /**
     * Get a start time of the program item.
     *
     * @param row Row of the target item.
     * @param column Column of the target item.
     * @return Start time of the program.
     */
    public abstract long getStartTime(int row, int column);

    /**
     * Get a end time of the program item.
     *
     * @param row Row of the target item.
     * @param column Column of the target item.
     * @return End time of the program.
     */
    public abstract long getEndTime(int row, int column);

    private Cache getCache() {
        // The observer is registered once, on the first lookup. From then on, every notify call on
        // this adapter invalidates the cache.
        if(!registeredObserver) {
            registerAdapterDataObserver(observer);
            registeredObserver = true;
        }
        if (cache == null) {
            cache = new Cache(this);
        }
        return cache;
    }

    /**
     * Flat position layout of the grid. rowOffsets maps the first flat position of each row to
     * that row's index.
     */
    private static class Cache {
        private int itemCount;
        private TreeMap<Integer, Integer> rowOffsets = new TreeMap<>();

        private Cache(EpgAdapter adapter) {
            int itemCount = 0;
            int row = 0;
            // getRowCount is queried on every iteration.
            while (row < adapter.getRowCount()) {
                int colCount = adapter.getItemCount(row);
                // A row with zero items shares its start offset with the next row. put overwrites,
                // so the key ends up on the last row starting there, which is the row that owns
                // that position.
                rowOffsets.put(itemCount, row);
                itemCount += colCount;
                ++row;
            }
            this.itemCount = itemCount;
        }
    }
}
