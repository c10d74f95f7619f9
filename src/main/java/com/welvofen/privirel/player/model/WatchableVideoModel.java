/*
 * Obtains a playback URL and DRM entitlement for watchable items. getPlaybackUrl uses the first
 * play link of the item's video and requests a play URL. It keeps the entitlement and margins from
 * the response, then follows the router URL's redirects before passing the result on.
 * doEntitleVideo later hands that stored entitlement to the DRM model. entitleVideo therefore
 * fails with DRM_ENTITLEMENT_ERROR unless a play URL response with an entitlement arrived first.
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
import java.util.List;

import privirel.model.CredentialManager;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTvProgram;

/**
 * A video model for Watchable items.
 */
public class WatchableVideoModel extends VideoModel {
    /**
     * Set from the play URL response; stays null until getPlaybackUrl gets past the API step.
     */
    private Entitlement entitlement;

    /**
     * When true, entitleVideo succeeds with -1 and does no DRM setup.
     */
    private boolean isOfflineContent = false;

    public WatchableVideoModel() {
    }

    @Override
    public boolean isDRMRequired() {
        Watchable watchable = (Watchable)playable;
        return !Watchable.TYPE_EVENT.equals(watchable.getType())
                && !(watchable instanceof WatchableTvProgram);
    }

    @Override
    public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(final Context context, PlaybackUrlListener urlListener) {
        final Watchable watchable = (Watchable)playable;
        final ListenerConnection<PlaybackUrlListener> listener = new ListenerConnection<>(urlListener);

        Video video = watchable.getVideo();
        if (video != null) {
            List<PlayLink> playLinks = video.getPlayLinks();
            if (!Utility.isEmpty(playLinks)) {
                // Only the first play link is used; a null or empty list is reported as an error
                // in the else branch below.
                PlayLink playLinkResource = playLinks.get(0);

                // Missing details end the request at once: the error is reported and only then is
                // the connection returned.
                if (playLinkResource.getVideoPlayDetails() == null) {
                    reportPlaybackUrlError(urlListener, new Throwable());
                    return listener;
                }

                final PlayLinkRequest request = new PlayLinkRequest(
                        Utility.getAppVersionString(context),
                        CredentialManager.getInstance(context).getDeviceId(),
                        Utility.getPlatform(),
                        PlayerUtility.getSupportedDrmSchemes(),
                        VideoStreamType.DASH.getProtocol(),
                        Collections.singletonList("a_no_lowrates")); // no low rates

                PrivirelApplication.getInstance().getWatchableApi()
                        .buildVideoPlayUrl(playLinkResource.getVideoPlayDetails().getHref(), request)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(videoPlayUrl -> {
                            if (!listener.isAlive()) {
                                return;
                            }

                            // Stored before the redirect step, so the entitlement is available
                            // even if URL resolution then fails.
                            this.entitlement = videoPlayUrl.getEntitlement();
                            marginStart = videoPlayUrl.getMarginStart();
                            marginEnd = videoPlayUrl.getMarginEnd();

                            new UrlResolveTask().execute(videoPlayUrl.getRequestRouterUrl(), Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener() {
                                        @Override
                                        public void urlResolveFinished(String resolvedUrl) {
                                            if (!listener.isAlive()) {
                                                return;
                                            }
                                            PlaybackUrlListener urlListener = listener.getListener();
                                            // An empty result means UrlResolveTask hit a
                                            // non-ResolveError or found no redirect target. On
                                            // success, setting the URL also fixes the stream type
                                            // before the listener learns of it.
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
                            // Unlike the missing-link paths above, the API error itself is passed
                            // on, so analytics can take its status code and message.
                            reportPlaybackUrlError(listener.getListener(), error);
                        });
            } else {
                reportPlaybackUrlError(urlListener, new Throwable());
            }
        } else {
            reportPlaybackUrlError(urlListener, new Throwable());
        }
        return listener;
    }

    @Override
    public void entitleVideo(EntitlementListener listener) {
        // Checked before calling the base class, so offline content needs neither a DrmModel nor a
        // stored entitlement.
        if (isOfflineContent) {
            listener.onVideoEntitlementSuccess(-1);
            return;
        }
        super.entitleVideo(listener);
    }

    @Override
    public void doEntitleVideo(final EntitlementListener listener) {

        // getDrmModel is non-null here, because the base entitleVideo calls this only after
        // checking and initializing it. Passing -1 means no expiry, so the base keeps
        // entitlementValidTo at -1.
        if(entitlement != null) {
            getDrmModel().setEntitlement(entitlement);
            listener.onVideoEntitlementSuccess(-1);
        }
        else {
            listener.onVideoEntitlementFailure(PlayerError.DRM_ENTITLEMENT_ERROR);
        }
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent event) {
        // The content id is attached as wid to every error event from this model.
        event.addParam("wid", playable.getContentId());
    }

    @Override
    protected String getUrlGetAnalyticsEventType() {
        return "get_watchable_url";
    }
}
