/*
 * Carries one player event with its view, session and user identity. Instances are built through a
 * static factory, and mergeWith overlays fields from a UsageStats object by returning a new
 * instance rather than mutating this one. Event type, timestamp and player are set only at
 * creation and survive every merge unchanged.
 */
package privirel.ng.data.usagestats;

import android.text.TextUtils;

import privirel.ng.mediamorph.data.UsageStats;

public class PlayerUsageStats {
    private final String viewType;
    private final String viewId;
    private final String eventType;
    private final String timestamp;
    private final String sessionId;
    private final String player;
    private final User user;

    private PlayerUsageStats(String viewType, String viewId, String eventType, String timestamp, String sessionId,
            String player, User user) {
        this.viewType = viewType;
        this.viewId = viewId;
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.player = player;
        this.user = user;
    }

    public static PlayerUsageStats of(String viewType, String viewId, String eventType, String timestamp,
            String sessionId, String player,
            String credentialsValue, String credentialsType, String clientType, String deviceId) {

        // The factory always wraps the four identity strings in a User, even when every one of
        // them is null.
        return new PlayerUsageStats(
                viewType,
                viewId,
                eventType,
                timestamp,
                sessionId,
                player,
                new User(
                        credentialsValue, credentialsType, clientType, deviceId
                )
        );
    }

    /**
     * Each non-empty field in the incoming stats wins, and null or empty strings fall back to this
     * instance's value. Example: an incoming view id "" with session "abc" keeps the old view id
     * but takes session "abc".
     */
    public PlayerUsageStats mergeWith(UsageStats usageStats) {
        // Null input returns this same instance rather than a copy.
        if (usageStats == null) return this;
        var newViewType = !TextUtils.isEmpty(usageStats.getViewType()) ? usageStats.getViewType() : this.viewType;
        var newViewId = !TextUtils.isEmpty(usageStats.getViewId()) ? usageStats.getViewId() : this.viewId;
        var newSessionId = !TextUtils.isEmpty(usageStats.getSessionId()) ? usageStats.getSessionId() : this.sessionId;

        // Starting from the current user's values means a missing incoming user leaves the
        // identity unchanged.
        var newCredentialsType = this.user != null ? this.user.credentialsType : null;
        var newClientType = this.user != null ? this.user.clientType : null;
        var newCredentialsValue = this.user != null ? this.user.credentialsValue : null;
        // The device id is never taken from the incoming stats. Only the credentials value,
        // credentials type and client type can be replaced.
        var newDeviceId = this.user != null ? this.user.deviceId : null;

        if (usageStats.getUser() != null) {
            if (!TextUtils.isEmpty(usageStats.getUser().getCredentialsValue())) {
                newCredentialsValue = usageStats.getUser().getCredentialsValue();
            }

            if (!TextUtils.isEmpty(usageStats.getUser().getCredentialsType())) {
                newCredentialsType = usageStats.getUser().getCredentialsType();
            }

            if (!TextUtils.isEmpty(usageStats.getUser().getClientType())) {
                newClientType = usageStats.getUser().getClientType();
            }
        }

        // A new User is always built, so even when this.user was null the result carries a User,
        // possibly with all fields null.
        return new PlayerUsageStats(newViewType, newViewId, this.eventType, this.timestamp, newSessionId, this.player,
                new User(newCredentialsValue, newCredentialsType, newClientType, newDeviceId));
    }
}
