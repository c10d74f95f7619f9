/*
 * Gets a playback URL for a trailer. It builds a request from the trailer's preferred play link
 * and asks the watchable API for a play URL, observed on the main thread. It then stores the
 * returned margins, follows the router URL's redirects and hands the final URL to the listener.
 * Trailers need no DRM, so the base entitleVideo succeeds with -1 without calling doEntitleVideo.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;
import android.text.TextUtils;

import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Collections;

import privirel.model.CredentialManager;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.WatchableTrailer;

public class WatchableTrailerVideoModel extends VideoModel {
    public WatchableTrailerVideoModel() {}

    @Override
    public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(final Context context, PlaybackUrlListener urlListener) {
        // Relies on the factory creating this model only for WATCHABLE_TRAILER playables; any
        // other Playable class makes this cast throw.
        final WatchableTrailer watchable = (WatchableTrailer)playable;
        final ListenerConnection<PlaybackUrlListener> listener = new ListenerConnection<>(urlListener);

        PlayLink playLink = watchable.getPreferredPlayLink();

        // The failure is reported synchronously, before the connection is returned to the caller.
        if (playLink == null || playLink.getVideoPlayDetails() == null) {
            reportPlaybackUrlError(urlListener, new Throwable());
            return listener;
        }

        // Asks for DASH with the device's supported DRM schemes and the single option that
        // excludes low bitrates.
        final PlayLinkRequest request = new PlayLinkRequest(
                Utility.getAppVersionString(context),
                CredentialManager.getInstance(context).getDeviceId(),
                Utility.getPlatform(),
                PlayerUtility.getSupportedDrmSchemes(),
                VideoStreamType.DASH.getProtocol(),
                Collections.singletonList("a_no_lowrates")); // no low rates

        PrivirelApplication.getInstance().getWatchableApi()
                .buildVideoPlayUrl(playLink.getVideoPlayDetails().getHref(), request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoPlayUrl -> {
                    // Every callback checks the connection first, so a result that arrives after
                    // the caller has let go is dropped without touching model state or the
                    // listener.
                    if (!listener.isAlive()) {
                        return;
                    }

                    marginStart = videoPlayUrl.getMarginStart();
                    marginEnd = videoPlayUrl.getMarginEnd();
                    new UrlResolveTask().execute(videoPlayUrl.getRequestRouterUrl(), Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener() {
                        @Override
                        public void urlResolveFinished(String resolvedUrl) {
                            if (!listener.isAlive()) {
                                return;
                            }
                            PlaybackUrlListener urlListener = listener.getListener();
                            // An empty result means the resolve step failed without a
                            // ResolveError. On success the URL is stored first, which also sets
                            // the stream type, and only then is the listener told.
                            if (!TextUtils.isEmpty(resolvedUrl)) {
                                setResolvedContentUrl(resolvedUrl);
                                setReceivedUsageStats(videoPlayUrl.getUsageStats());

                                urlListener.onPlaybackUrlReceived(resolvedUrl);
                            } else {
                                reportPlaybackUrlError(urlListener, new Throwable());
                            }
                        }

                        @Override
                        public void urlResolveFailed(ResolveError resolveError) {
                            if (!listener.isAlive()) {
                                return;
                            }
                            reportPlaybackUrlError(listener.getListener(), resolveError);
                        }
                    });
                }, (error) -> {
                    if (!listener.isAlive()) {
                        return;
                    }
                    // Because this Throwable is not a ResolveError, the base class records the
                    // event as get_trailer_url.
                    reportPlaybackUrlError(listener.getListener(), new Throwable());
                });
        return listener;
    }

    @Override
    public void doEntitleVideo(final EntitlementListener listener) {
        // Reached only if DRM were required; isDRMRequired returns false, so the base entitleVideo
        // never calls this.
        listener.onVideoEntitlementFailure(PlayerError.DRM_ENTITLEMENT_ERROR);
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent event) {
        event.addParam("wid", playable.getContentId());
    }

    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_trailer_url";
    }

    @Override
    public boolean isDRMRequired() {
        return false; // trailers are not protected
    }
}
