/*
 * An IOException that carries a reason decoded from a license server's error string; the message,
 * localized message and toString all give the class name followed by the reason constant.
 */
package com.welvofen.privirel.player.drm;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;

public class LicenseException extends IOException {

    private final Reason reason;

    LicenseException(String reason) {
        // Takes the first constant whose msg equals the string, else UNKNOWN; e.g. "no_quota_left"
        // gives QUOTA_FULL, and a null string gives UNKNOWN.
        this.reason = Observable.fromArray(Reason.values()).filter(r -> r.msg.equals(reason)).first(Reason.UNKNOWN).blockingGet();
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String getMessage() {
        return toString();
    }

    @Override
    public String getLocalizedMessage() {
        return toString();
    }

    @Override
    public String toString() {
        return LicenseException.class.getSimpleName() + ": " + reason.toString();
    }

    public enum Reason {
        DEVICE_ALREADY_REGISTERED("device_belongs_someone_else"),
        INVALID_DEVICE("invalid_device"),
        INVALID_OFFER("invalid_offer"),
        PERIOD_90_DAYS_PENDING("90_days_period_pending"),
        QUOTA_FULL("no_quota_left"),
        UNKNOWN("unknown");

        String msg;
        Reason(String str) {
            msg = str;
        }
    }
}
