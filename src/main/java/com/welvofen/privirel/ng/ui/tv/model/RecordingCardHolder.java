/*
 * Holds one recording for a card.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import privirel.ng.data.rapi.Recording;

public class RecordingCardHolder {
    private Recording recording;

    public Recording getRecording() {
        return recording;
    }
}
