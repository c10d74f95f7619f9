package com.welvofen.privirel.ng.ui.tv.util;

import com.welvofen.privirel.ng.model.WatchedPlayable;
import com.welvofen.privirel.ng.ui.IdentifiableListDiffUtilCallback;

import java.util.List;
import java.util.Objects;

import privirel.ng.data.Playable;

/**
 * Compares two lists of watched playables: the same content of the same source is the same item, and it shows
 * the same while its stop position and length are unchanged.
 */
public class WatchedPlayableDiffCallback extends IdentifiableListDiffUtilCallback {
    public WatchedPlayableDiffCallback(List<WatchedPlayable> oldList, List<WatchedPlayable> newList) {
        super(oldList, newList);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Playable a = ((WatchedPlayable) oldList.get(oldItemPosition)).getPlayable();
        Playable b = ((WatchedPlayable) newList.get(newItemPosition)).getPlayable();
        return Objects.equals(a.getContentId(), b.getContentId()) && Objects.equals(a.getSourceType(), b.getSourceType());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        WatchedPlayable a = (WatchedPlayable) oldList.get(oldItemPosition);
        WatchedPlayable b = (WatchedPlayable) newList.get(newItemPosition);
        return a.getStopPosition() == b.getStopPosition() && a.getPlayableDuration() == b.getPlayableDuration();
    }
}
