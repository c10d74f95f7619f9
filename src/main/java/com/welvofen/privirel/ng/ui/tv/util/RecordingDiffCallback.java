package com.welvofen.privirel.ng.ui.tv.util;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import privirel.ng.data.rapi.Recording;

/**
 * Compares two recording lists: a recording is the same item when it is of the same programme, and it shows the
 * same when it is equal.
 */
public class RecordingDiffCallback extends DiffUtil.Callback {
    private final List<Recording> oldList;
    private final List<Recording> newList;

    public RecordingDiffCallback(List<Recording> oldList, List<Recording> newList) {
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
        return oldList.get(oldItemPosition).getProgramId() == newList.get(newItemPosition).getProgramId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
