package com.welvofen.privirel.player;

/**
 * The outcome of a device integrity check: passed, failed, or failed because the device clock is
 * wrong.
 */
public enum IntegrityResult {
    OK,
    ERROR,
    CLOCK_ERROR
}
