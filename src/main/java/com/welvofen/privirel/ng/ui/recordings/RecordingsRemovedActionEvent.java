package com.welvofen.privirel.ng.ui.recordings;

/**
 * EventBus event: the recordings of these programme ids were removed.
 */
public class RecordingsRemovedActionEvent {
    public final long[] removedRecordingsProgramIds;

    public RecordingsRemovedActionEvent(long[] removedRecordingsProgramIds) {
        this.removedRecordingsProgramIds = removedRecordingsProgramIds;
    }
}
