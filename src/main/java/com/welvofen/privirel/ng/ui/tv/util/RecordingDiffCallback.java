package com.welvofen.privirel.ng.ui.tv.util;

import com.welvofen.privirel.ng.ui.IdentifiableListDiffUtilCallback;

import java.util.List;

import privirel.ng.data.rapi.Recording;

/**
 * Compares two recording lists: a recording is the same item when it is of the same programme (its id), and it
 * shows the same when it is equal.
 */
public class RecordingDiffCallback extends IdentifiableListDiffUtilCallback {
    public RecordingDiffCallback(List<Recording> oldList, List<Recording> newList) {
        super(oldList, newList);
    }
}
