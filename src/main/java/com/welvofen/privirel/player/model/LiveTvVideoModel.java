/*
 * Requests a live channel URL from the EPG service for the stream's channel, resolves it through
 * UrlResolveTask and delivers the resolved URL, also writing it into the LiveStream. The
 * entitlement from the reply is kept for doEntitleVideo. doEntitleVideo fails with a DRM
 * entitlement error when the entitlement or its inner entitlement is missing, so getPlaybackUrl
 * has to succeed first. DRM is always reported as required. Callbacks check the
 * ListenerConnection, so a killed connection receives nothing.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.LiveStream;
import privirel.ng.mediamorph.data.LegacyEntitlement;

public class LiveTvVideoModel extends VideoModel
{
    /**
     * Wrapper whose inner entitlement is what the DRM model receives; null until a channel URL
     * reply arrives.
     */
    private LegacyEntitlement entitlement;

    public LiveStream getLiveStream()
    {
        // The cast assumes playable is a LiveStream; any other type throws ClassCastException.
        return (LiveStream) playable;
    }

    @Override
    @NonNull
    public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(final Context context, final PlaybackUrlListener listener)
    {
        ListenerConnection<PlaybackUrlListener> connection = new ListenerConnection<>(listener);

        // There is no observeOn here, so the callbacks run on whatever thread the returned stream
        // emits on.
        PrivirelApplication.getInstance().getEpgImpl().getLiveChannelUrl(getLiveStream().getChannelId(),
                getDeviceId(), VideoStreamType.DASH, PlayerUtility.getSupportedDrmSchemes(),
                null, null).subscribe(liveChannelUrl ->
                {
                    setOriginalContentUrl(liveChannelUrl.getPlaybackUrl());

                    AsyncTask<Object, Void, Void> urlTask = new UrlResolveTask();
                    // Stored before resolving, so doEntitleVideo can use it even if resolving
                    // fails.
                    entitlement = liveChannelUrl.getEntitlement();
                    urlTask.execute(liveChannelUrl.getPlaybackUrl(), Utility.getUserAgentString(context),
                            new UrlResolveTask.ResolveTaskListener()
                            {
                                @Override
                                public void urlResolveFinished(String resolvedUrl)
                                {
                                    if (!connection.isAlive())
                                    {
                                        return;
                                    }

                                    PlaybackUrlListener playbackUrlListener = connection.getListener();

                                    // Both null and empty strings count as failure here, whereas
                                    // the catch-up and recording models reject only null.
                                    if(!TextUtils.isEmpty(resolvedUrl))
                                    {
                                        setResolvedContentUrl(resolvedUrl);
                                        // The stream object itself is updated, so other holders of
                                        // this LiveStream see the resolved URL.
                                        getLiveStream().setContentUrl(resolvedUrl);
                                        playbackUrlListener.onPlaybackUrlReceived(getResolvedContentUrl());
                                    }
                                    else
                                    {
                                        reportPlaybackUrlError(playbackUrlListener, new Throwable());
                                    }
                                }

                                @Override
                                public void urlResolveFailed(ResolveError resolveError)
                                {
                                    if (connection.isAlive())
                                    {
                                        reportPlaybackUrlError(connection.getListener(), resolveError);
                                    }
                                }
                            });
                }, e ->
                {
                    if(connection.isAlive())
                    {
                        // API errors are routed through PlaybackUrlErrorListener rather than
                        // reportPlaybackUrlError.
                        new PlaybackUrlErrorListener(connection.getListener()).accept(e);
                    }
                });

        return connection;
    }

    @Override
    protected String getUrlGetAnalyticsEventType()
    {
        return "get_channel_url";
    }

    @Override
    public void doEntitleVideo(final EntitlementListener listener)
    {
        // Either a missing wrapper or a wrapper with a null inner entitlement fails; the DRM model
        // is left unchanged in both cases.
        if(entitlement == null || entitlement.getEntitlement() == null)
        {
            listener.onVideoEntitlementFailure(PlayerError.DRM_ENTITLEMENT_ERROR);
            return;
        }

        getDrmModel().setEntitlement(entitlement.getEntitlement());
        listener.onVideoEntitlementSuccess(-1);
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent playerErrorEvent)
    {
        // Error events carry the stream's content id under "cid".
        playerErrorEvent.addParam("cid", getLiveStream().getContentId());
    }

    @Override
    public boolean isDRMRequired()
    {
        return true;
    }
}
