package com.welvofen.privirel.ng.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter made of sections. Each section's rows follow those of the sections added before it, and each
 * section keeps its own view types: a section's type is mapped to a type of this adapter that no other section
 * shares.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Section> sections = new ArrayList<>();
    /**
     * The section and its own view type behind each view type of this adapter (the index).
     */
    private final List<Section> typeSections = new ArrayList<>();
    private final List<Integer> typeLocals = new ArrayList<>();

    public void addSection(Section section) {
        section.adapter = this;
        sections.add(section);
        notifyItemRangeInserted(getStart(section), section.getItemCount());
    }

    /**
     * The section that shows the row at this adapter position, or null past the last row.
     */
    public Section getSectionAt(int position) {
        for (Section section : sections) {
            int count = section.getItemCount();
            if (position < count) {
                return section;
            }
            position -= count;
        }
        return null;
    }

    private int getStart(Section section) {
        int start = 0;
        for (Section s : sections) {
            if (s == section) {
                return start;
            }
            start += s.getItemCount();
        }
        return start;
    }

    /**
     * Stops every section, e.g. their loads and subscriptions.
     */
    public void stop() {
        for (Section section : sections) {
            section.stop();
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getSectionAt(position);
        int local = section.getItemViewType(position - getStart(section));
        for (int i = 0; i < typeSections.size(); i++) {
            if (typeSections.get(i) == section && typeLocals.get(i) == local) {
                return i;
            }
        }
        typeSections.add(section);
        typeLocals.add(local);
        return typeSections.size() - 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return typeSections.get(viewType).onCreateViewHolder(parent, typeLocals.get(viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionAt(position);
        section.onBindViewHolder(holder, position - getStart(section));
    }

    /**
     * A part of the list: its rows, their views, and its state. It tells changes of its rows with its own
     * positions; the adapter that holds it passes them on.
     */
    public abstract static class Section {
        private SectionAdapter adapter;

        /**
         * Passes the changes of an inner adapter whose positions are this section's on to the list.
         */
        protected final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(fromPosition + i, toPosition + i);
                }
            }
        };

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

        public void stop() {
        }

        public void saveState(Bundle outState) {
        }

        public void restoreState(Bundle savedInstanceState) {
        }

        public void notifyDataSetChanged() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        public void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (adapter != null) {
                adapter.notifyItemRangeChanged(adapter.getStart(this) + positionStart, itemCount);
            }
        }

        public void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        public void notifyItemRangeInserted(int positionStart, int itemCount) {
            if (adapter != null) {
                adapter.notifyItemRangeInserted(adapter.getStart(this) + positionStart, itemCount);
            }
        }

        public void notifyItemRemoved(int position) {
            notifyItemRangeRemoved(position, 1);
        }

        public void notifyItemRangeRemoved(int positionStart, int itemCount) {
            if (adapter != null) {
                adapter.notifyItemRangeRemoved(adapter.getStart(this) + positionStart, itemCount);
            }
        }

        public void notifyItemMoved(int fromPosition, int toPosition) {
            if (adapter != null) {
                int start = adapter.getStart(this);
                adapter.notifyItemMoved(start + fromPosition, start + toPosition);
            }
        }
    }
}
