package com.welvofen.privirel.ng.ui.tv.util;

import androidx.recyclerview.widget.DiffUtil;

import com.welvofen.privirel.ng.model.WatchedPlayable;

import java.util.List;
import java.util.Objects;

import privirel.ng.data.Playable;

/**
 * Compares two lists of watched playables: the same content of the same source is the same item, and it shows
 * the same while its stop position and length are unchanged.
 */
public class WatchedPlayableDiffCallback extends DiffUtil.Callback {
    private final List<WatchedPlayable> oldList;
    private final List<WatchedPlayable> newList;

    public WatchedPlayableDiffCallback(List<WatchedPlayable> oldList, List<WatchedPlayable> newList) {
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
        Playable a = oldList.get(oldItemPosition).getPlayable();
        Playable b = newList.get(newItemPosition).getPlayable();
        return Objects.equals(a.getContentId(), b.getContentId()) && Objects.equals(a.getSourceType(), b.getSourceType());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        WatchedPlayable a = oldList.get(oldItemPosition);
        WatchedPlayable b = newList.get(newItemPosition);
        return a.getStopPosition() == b.getStopPosition() && a.getPlayableDuration() == b.getPlayableDuration();
    }
}
