package privirel.ng.mediamorph.data;

import privirel.ng.data.usagestats.User;

/**
 * The usage statistics context that the server gives with a playback URL; it is merged into the
 * player's usage events.
 */
public class UsageStats {
    private String viewType;
    private String viewId;
    private String sessionId;
    private User user;

    public String getViewType() {
        return viewType;
    }

    public String getViewId() {
        return viewId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }
}
