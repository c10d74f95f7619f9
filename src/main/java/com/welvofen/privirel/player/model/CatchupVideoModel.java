/*
 * Fetches a catch-up play URL from the watchable API, then resolves the returned request-router
 * URL into a playable one before handing it to the caller's listener. getPlaybackUrl stores the
 * entitlement and margins from the API reply. doEntitleVideo later passes that entitlement to the
 * DRM model, so the entitlement only takes effect after a successful fetch. Each callback checks
 * the returned ListenerConnection, so a killed connection receives neither a URL nor an error.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Collections;

import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.PlayLinkRequest;

public class CatchupVideoModel extends VideoModel
{
    /**
     * Set from the play URL reply and null until getPlaybackUrl succeeds; while null,
     * doEntitleVideo leaves the DRM model untouched.
     */
    private Entitlement entitlement;

    @Override
    @NonNull
    public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(Context context, final PlaybackUrlListener listener)
    {
        ListenerConnection<PlaybackUrlListener> connection = new ListenerConnection<>(listener);

        // The request always asks for DASH, the DRM schemes the player supports and a single
        // subtitle format code.
        PlayLinkRequest playLinkRequest = new PlayLinkRequest(
                Utility.getAppVersionString(context),
                getDeviceId(),
                Utility.getPlatform(),
                PlayerUtility.getSupportedDrmSchemes(),
                VideoStreamType.DASH.getProtocol(),
                Collections.singletonList("s_smptett")
        );

        // The reply is observed on the Android main thread, so the fields below are written and
        // the resolve task is started from that thread.
        PrivirelApplication.getInstance().getWatchableApi().buildCatchupPlayUrl(playable.getContentId(),
                playLinkRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(catchupPlayUrl ->
                {
                    // The router URL is kept as the original URL, and the margins are stored
                    // before resolving, so they are set even if resolving later fails.
                    setOriginalContentUrl(catchupPlayUrl.getRequestRouterUrl());
                    entitlement = catchupPlayUrl.getEntitlement();
                    marginStart = catchupPlayUrl.getMarginStart();
                    marginEnd = catchupPlayUrl.getMarginEnd();
                    // The router URL is resolved with the app's user agent; the listener gets only
                    // the resolved URL, never the router URL.
                    new UrlResolveTask().execute(catchupPlayUrl.getRequestRouterUrl(),
                            Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener()
                            {
                                @Override
                                public void urlResolveFinished(String resolvedUrl)
                                {
                                    // kill drops the listener, so this check keeps a late result
                                    // from reaching a null listener after the caller has given up.
                                    if(connection.isAlive())
                                    {
                                        // Only null counts as failure here; an empty string is
                                        // still stored and delivered.
                                        if(resolvedUrl != null)
                                        {
                                            setResolvedContentUrl(resolvedUrl);
                                            // Usage stats from the reply are recorded only once
                                            // resolving has produced a URL.
                                            setReceivedUsageStats(catchupPlayUrl.getUsageStats());
                                            connection.getListener().onPlaybackUrlReceived(resolvedUrl);
                                        }
                                        else
                                        {
                                            reportPlaybackUrlError(connection.getListener(), new Throwable());
                                        }
                                    }
                                }

                                @Override
                                public void urlResolveFailed(ResolveError resolveError)
                                {
                                    if(connection.isAlive())
                                    {
                                        reportPlaybackUrlError(connection.getListener(), resolveError);
                                    }
                                }
                            });
                }, e ->
                {
                    // API errors go straight to reportPlaybackUrlError, unlike the live and
                    // recording models, which route them through PlaybackUrlErrorListener.
                    if(connection.isAlive())
                    {
                        reportPlaybackUrlError(connection.getListener(), e);
                    }
                });

        return connection;
    }

    @Override
    public void doEntitleVideo(EntitlementListener listener)
    {
        if (entitlement != null)
        {
            getDrmModel().setEntitlement(entitlement);
        }
        // Reports success with -1 whether or not an entitlement was received.
        listener.onVideoEntitlementSuccess(-1);
    }

    @Override
    protected String getUrlGetAnalyticsEventType()
    {
        return "get_catchup_url";
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent playerErrorEvent)
    {
        // Nothing to add.
    }
}
