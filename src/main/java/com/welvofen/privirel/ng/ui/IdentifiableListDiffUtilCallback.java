package com.welvofen.privirel.ng.ui;

import androidx.recyclerview.widget.DiffUtil;

import com.welvofen.privirel.ng.model.Identifiable;

import java.util.List;
import java.util.Objects;

/**
 * Compares two lists of identifiable items: the same id is the same item, and equal items have the same
 * contents. Lists of other items override both comparisons.
 */
public class IdentifiableListDiffUtilCallback extends DiffUtil.Callback {
    protected final List<?> oldList;
    protected final List<?> newList;

    public IdentifiableListDiffUtilCallback(List<?> oldList, List<?> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(((Identifiable) oldList.get(oldItemPosition)).getId(),
                ((Identifiable) newList.get(newItemPosition)).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return Objects.equals(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }
}
