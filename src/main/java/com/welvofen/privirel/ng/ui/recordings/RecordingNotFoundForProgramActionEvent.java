package com.welvofen.privirel.ng.ui.recordings;

/**
 * EventBus event: a programme has no recording.
 */
public class RecordingNotFoundForProgramActionEvent {
}
