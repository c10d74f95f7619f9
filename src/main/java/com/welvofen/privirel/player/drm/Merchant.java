package com.welvofen.privirel.player.drm;

/**
 * The DRM licence request's custom data: the user, the session and the merchant, sent as JSON.
 */
public class Merchant {
    private String userId;
    private String sessionId;
    private String merchant;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }
}
