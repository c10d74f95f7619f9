package com.welvofen.privirel.player.model;

import androidx.annotation.StringRes;

/**
 * An audio or subtitle language the player offers: its code and the text that names it.
 */
public class TrackOption {
    private final String languageCode;
    @StringRes
    private final int languageText;

    public TrackOption(String languageCode, @StringRes int languageText) {
        this.languageCode = languageCode;
        this.languageText = languageText;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    @StringRes
    public int getLanguageText() {
        return languageText;
    }
}
