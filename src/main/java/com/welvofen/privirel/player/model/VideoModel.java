/*
 * Holds the per-playback state shared by the video model kinds: the playable, the margins, the DRM
 * model, the resolved content URL with its inferred stream type, usage stats and the entitlement
 * renewal time. The shown subclasses fetch a playback URL and store the result through
 * setResolvedContentUrl and setReceivedUsageStats. entitleVideo then runs DRM initialization
 * before delegating to the subclass's doEntitleVideo. Redirects are followed off the main thread
 * by UrlResolveTask. Failures in getting a URL become analytics events and are then passed to the
 * caller's listener through reportPlaybackUrlError.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerErrorEvent;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Ascii;

import io.reactivex.rxjava3.functions.Consumer;

import java.net.URL;
import java.util.Date;

import privirel.RetrofitUtil;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.UsageStats;

public abstract class VideoModel {

    private static String TAG = "VideoModel";

    protected Playable playable;

    /**
     * Start and end margins copied by subclasses from the play URL response; null until such a
     * response arrives.
     */
    protected Integer marginStart;
    protected Integer marginEnd;

    private DrmModel drmModel;

    private String originalContentUrl;
    private String resolvedContentUrl;

    private VideoStreamType videoStreamType = VideoStreamType.Unknown;

    private UsageStats receivedUsageStats;

    /**
     * Epoch time in ms at which entitlement should be renewed, or -1 for no expiry; only
     * entitleVideo's success path writes it.
     */
    private long entitlementValidTo = -1; // ms

    /**
     * Monotonic base for the age reported in error analytics, so wall-clock changes do not skew
     * it.
     */
    private long initTimeStamp;

    protected VideoModel() {
        initTimeStamp = SystemClock.elapsedRealtime();
    }

    /**
     * Package-private; the factory calls it right after construction, so playable is set before
     * any subclass method casts or reads it.
     */
    void initialize(Playable playable) {
        this.playable = playable;
    }

    public Playable getPlayable() {
        return playable;
    }

    public void setDrmModel(DrmModel drmModel) {
        this.drmModel = drmModel;
    }

    public DrmModel getDrmModel() {
        return drmModel;
    }

    public Integer getMarginStart() {
        return marginStart;
    }

    public Integer getMarginEnd() {
        return marginEnd;
    }

    abstract public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(Context context, PlaybackUrlListener listener);

    abstract public void doEntitleVideo(EntitlementListener listener);

    abstract protected void addErrorAnalyticsParam(PlayerErrorEvent event);

    public boolean isDRMRequired() {
        return false;
    }

    /**
     * Without DRM this completes at once with -1. With DRM a DrmModel must already be set, or the
     * listener gets PlayerError.GENERIC. The subclass's doEntitleVideo runs only after DRM
     * initialization completes, and its validTo is adjusted before it reaches the caller.
     */
    public void entitleVideo(final EntitlementListener listener) {
        if (isDRMRequired()) {
            if(getDrmModel() != null) {
                getDrmModel().initialize(this, new DrmModel.DrmInitializationListener() {
                    @Override
                    public void initializationComplete() {
                        doEntitleVideo(new EntitlementListener() {
                            @Override
                            public void onVideoEntitlementSuccess(long validTo) {
                                // -1 means no expiry. Any other value is taken as epoch ms:
                                // validTo 10,000,000 stores 9,700,000, and that renewal time, not
                                // the real expiry, is what the caller receives.
                                if(validTo != -1) {
                                    // We try to renew entitlement five minutes before it expires
                                    entitlementValidTo = validTo - 300000L;

                                    Utility.Log.v(TAG, "entitlementUpdated: live stream valid to: %s", new Date(entitlementValidTo).toString());
                                }
                                else {
                                    entitlementValidTo = -1;
                                }
                                listener.onVideoEntitlementSuccess(entitlementValidTo);
                            }

                            @Override
                            public void onVideoEntitlementFailure(PlayerError playerError) {
                                listener.onVideoEntitlementFailure(playerError);
                            }
                        });
                    }
                });
            }else{
                listener.onVideoEntitlementFailure(PlayerError.GENERIC);
            }
        }
        else {
            Utility.Log.d(TAG, "entitleVideo: No entitlement required, completing immediately");
            listener.onVideoEntitlementSuccess(-1);
        }
    }

    void setOriginalContentUrl(String originalContentUrl) {
        this.originalContentUrl = originalContentUrl;
    }

    public String getResolvedContentUrl() {
        return resolvedContentUrl;
    }

    /**
     * The stream type is recomputed on every change, so it never lags behind the URL; a null or
     * empty URL resets it to Unknown.
     */
    void setResolvedContentUrl(String resolvedContentUrl) {
        this.resolvedContentUrl = resolvedContentUrl;

        if (!TextUtils.isEmpty(resolvedContentUrl)) {
            this.videoStreamType = convertExoPlayerContentType(inferContentType(resolvedContentUrl));
        } else {
            videoStreamType = VideoStreamType.Unknown;
        }

        Utility.Log.v(TAG, "setResolvedContentUrl: %s, videoStreamType: %s", resolvedContentUrl, videoStreamType);
    }

    /**
     * The lowercase match makes ".../Manifest" count as well. Other URLs fall back to ExoPlayer's
     * inference, which goes by extension: ".mpd" gives 0 and ".m3u8" gives 2.
     */
    private int inferContentType(String resolvedContentUrl) {
        // URLs ending in "/manifest" are treated as Smooth Streaming (1)
        return resolvedContentUrl != null && Ascii.toLowerCase(resolvedContentUrl).endsWith("/manifest")? 1 :
                Util.inferContentType(resolvedContentUrl);
    }

    /**
     * Save usage stats to model.
     * @param usageStats Usage stats
     */
    void setReceivedUsageStats(UsageStats usageStats) {
        this.receivedUsageStats = usageStats;
    }

    public UsageStats getReceivedUsageStats() {
        return receivedUsageStats;
    }

    /**
     * Maps ExoPlayer's content type constants 0, 1 and 2 to DASH, SS and HLS; ExoPlayer's "other"
     * type and any further value give Unknown.
     */
    private static VideoStreamType convertExoPlayerContentType(int exoPlayerContentType) {
        switch (exoPlayerContentType) {
            case 0:
                return VideoStreamType.DASH;
            case 1:
                return VideoStreamType.SS;
            case 2:
                return VideoStreamType.HLS;
            default:
                return VideoStreamType.Unknown;
        }
    }

    /**
     * Adds the model's age in whole seconds, so 125,400 ms since construction gives "125". Then it
     * adds the device id if one was set and the subclass's params, and sends the event under a
     * fixed category and action.
     */
    public void sendErrorAnalytics(PlayerErrorEvent errorEvent) {
        errorEvent.addParam("age", Long.toString((SystemClock.elapsedRealtime()-initTimeStamp)/1000));

        if(deviceId != null) {
            errorEvent.addParam("ir", deviceId);
        }

        addErrorAnalyticsParam(errorEvent);
        Analytics.event("Error", "drm error")
                .label(errorEvent.getAnalyticsLabel())
                .send();
    }

    /**
     * Follows a URL's redirects in AsyncTask's background step and reports in onPostExecute on the
     * main thread. execute takes exactly three params in order: the URL string, the user agent and
     * a ResolveTaskListener.
     */
    public static class UrlResolveTask extends AsyncTask<Object, Void, Void> {
        private ResolveTaskListener listener = null;

        private String resolvedUrl;
        private ResolveError resolveError;

        @Override
        protected Void doInBackground(Object... params) {
            String originalUrlString = (String)params[0];
            String userAgent = (String)params[1];
            // The listener is read from params here in the background and used later in
            // onPostExecute, which AsyncTask runs only after doInBackground returns.
            listener = (ResolveTaskListener)params[2];
            try {
                URL url = new URL(originalUrlString);
                URL redirectedUrl = Utility.getRedirectedURL(url, userAgent);
                if(redirectedUrl != null) {
                    resolvedUrl = redirectedUrl.toString();
                }
            } catch(Exception e) {
                // Only a ResolveError is kept. Any other exception, such as a malformed URL, or a
                // null redirect leaves both fields null, so the listener gets
                // urlResolveFinished(null). Callers must therefore treat an empty result as a
                // failure.
                if(e instanceof ResolveError) {
                    resolveError = (ResolveError)e;
                }
                Utility.Log.e(TAG, "UrlResolveTask: doInBackground: %s", e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if(listener != null) {
                if(resolveError != null) {
                    listener.urlResolveFailed(resolveError);
                }
                else {
                    listener.urlResolveFinished(resolvedUrl);
                }
            }
        }

        public interface ResolveTaskListener {
            public void urlResolveFinished(String resolvedUrl);

            public void urlResolveFailed(ResolveError resolveError);
        }
    }

    public interface PlaybackUrlListener {
        public void onPlaybackUrlReceived(String url);

        public void onPlaybackUrlFailure(Throwable t);
    }

    public interface EntitlementListener {
        public void onVideoEntitlementSuccess(long validTo);

        public void onVideoEntitlementFailure(PlayerError playerError);
    }

    public enum VideoStreamType {
        Unknown(null),
        HLS("hls"),
        DASH("dash"),
        /**
         * Protocol strings go into play link requests; Unknown has none.
         */
        SS("mss");

        private String protocol;

        private VideoStreamType(String protocol) {
            this.protocol = protocol;
        }

        public String getProtocol() {
            return protocol;
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    String getDeviceId() {
        return deviceId;
    }

    /**
     * When null, the ir param is left out of error analytics.
     */
    private String deviceId;

    abstract protected String getUrlGetAnalyticsEventType();

    /**
     * Lets an Rx error callback route into reportPlaybackUrlError with a fixed listener.
     */
    class PlaybackUrlErrorListener implements Consumer<Throwable> {
        private final PlaybackUrlListener listener;

        PlaybackUrlErrorListener(PlaybackUrlListener listener) {
            this.listener = listener;
        }

        @Override
        public void accept(Throwable throwable) {
            reportPlaybackUrlError(listener, throwable);
        }
    }


    /**
     * Analytics are sent before the listener is told, so the event is recorded even if the
     * listener throws.
     */
    void reportPlaybackUrlError(PlaybackUrlListener listener, Throwable throwable) {
        reportPlaybackUrlErrorToAnalytics(throwable);
        listener.onPlaybackUrlFailure(throwable);
    }

    private void reportPlaybackUrlErrorToAnalytics(Throwable throwable) {
        Utility.Log.e(TAG, "initialize: failed to resolve URL for %s", playable.getContentName());

        String eventType;
        // Geoblock resolve errors get their own type, and other resolve errors share resolve_url.
        // Any other throwable uses the subclass's type, and a null type from the subclass skips
        // analytics entirely.
        if (throwable instanceof ResolveError) {
            if (((ResolveError) throwable).isGeoblockError()) {
                eventType = "geoblocked";
            }
            else {
                eventType = "resolve_url";
            }
        }
        else {
            eventType = getUrlGetAnalyticsEventType();
        }

        if (eventType != null) {
            PlayerErrorEvent playerErrorEvent = new PlayerErrorEvent(eventType)
                    .addParam("a", String.valueOf(RetrofitUtil.getStatusCode(throwable)))
                    .addParam("e", RetrofitUtil.getErrorMessage(throwable));
            sendErrorAnalytics(playerErrorEvent);
        }
    }


    @Override
    public String toString() {
        // Prints only the class, the playable and both URLs; stream type, DRM model and stats are
        // left out.
        return new StringBuilder(String.valueOf(getClass()))
                .append("\n").append(" playable ").append(playable)
                .append("\n").append(" originalContentUrl ").append(originalContentUrl)
                .append("\n").append(" resolvedContentUrl ").append(resolvedContentUrl)
                .toString();
    }
}
