package com.mux.stats.sdk.core.model;

/**
 * Stand-in for the Mux playback analytics SDK (not served by the registry): the player's part of what a view
 * reports, with the setters the app calls.
 */
public class CustomerPlayerData {
    private String environmentKey;
    private String playerName;
    private String playerVersion;
    private String experimentName;
    private String viewerUserId;
    private String subPropertyId;

    public void setEnvironmentKey(String environmentKey) {
        this.environmentKey = environmentKey;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public void setViewerUserId(String viewerUserId) {
        this.viewerUserId = viewerUserId;
    }

    public void setSubPropertyId(String subPropertyId) {
        this.subPropertyId = subPropertyId;
    }

    @Override
    public String toString() {
        return "player " + playerName + " " + playerVersion + ", viewer " + viewerUserId + ", property " + subPropertyId
                + ", experiment " + experimentName;
    }
}
