package com.welvofen.privirel.ui;

/**
 * Whether any activity of the app is started (foreground) or none is (background).
 */
public enum ApplicationVisibility {
    FOREGROUND,
    BACKGROUND
}
