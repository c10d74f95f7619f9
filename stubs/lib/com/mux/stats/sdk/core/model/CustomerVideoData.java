/*
 * Keeps what its setters are given and has no getters; toString is the only reader, joining all
 * fields on one line and adding "live" only when the flag is TRUE.
 */
package com.mux.stats.sdk.core.model;

/**
 * Stand-in for the Mux playback analytics SDK (not served by the registry): the video's part of what a view
 * reports, with the setters the app calls.
 */
public class CustomerVideoData {
    private String videoId;
    private String videoTitle;
    private String videoSeries;
    private String videoVariantId;
    private String videoVariantName;
    private String videoStreamType;
    private Boolean videoIsLive;
    private String videoSourceUrl;
    private String videoLanguageCode;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void setVideoSeries(String videoSeries) {
        this.videoSeries = videoSeries;
    }

    public void setVideoVariantId(String videoVariantId) {
        this.videoVariantId = videoVariantId;
    }

    public void setVideoVariantName(String videoVariantName) {
        this.videoVariantName = videoVariantName;
    }

    public void setVideoStreamType(String videoStreamType) {
        this.videoStreamType = videoStreamType;
    }

    public void setVideoIsLive(Boolean videoIsLive) {
        this.videoIsLive = videoIsLive;
    }

    public void setVideoSourceUrl(String videoSourceUrl) {
        this.videoSourceUrl = videoSourceUrl;
    }

    public void setVideoLanguageCode(String videoLanguageCode) {
        this.videoLanguageCode = videoLanguageCode;
    }

    @Override
    public String toString() {
        return "video " + videoId + " \"" + videoTitle + "\" (" + videoSeries + "), variant " + videoVariantId + " "
                + videoVariantName + ", " + videoStreamType + (Boolean.TRUE.equals(videoIsLive) ? " live" : "")
                + ", language " + videoLanguageCode + ", " + videoSourceUrl;
    }
}
