package com.welvofen.privirel.ng.ui.vod;

/**
 * The shape of a cover image: portrait (poster) or landscape.
 */
public enum CoverOrientation {
    Portrait,
    Landscape
}
