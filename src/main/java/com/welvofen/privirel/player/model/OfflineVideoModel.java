/*
 * Plays downloaded content. The playback URL is the URI of the download request held for this
 * playable, delivered synchronously before the connection is returned, so killing the connection
 * cannot stop it. Entitlement always succeeds with -1, and DRM is reported as required.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.offline.DownloadRequest;

public class OfflineVideoModel extends VideoModel
{
    @Override
    @NonNull
    public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(Context context, PlaybackUrlListener listener)
    {
        ListenerConnection<PlaybackUrlListener> connection = new ListenerConnection<>(listener);

        DownloadRequest downloadRequest = PrivirelApplication.getInstance().getPrivirelDownloadManager()
                .getDownloadRequest(playable);

        // With no download request for this playable, the error is reported.
        if (downloadRequest != null)
        {
            final String playableId = downloadRequest.uri.toString();

            setResolvedContentUrl(playableId);
            // The listener is called directly rather than through the connection, since nothing
            // asynchronous happens.
            listener.onPlaybackUrlReceived(playableId);
        }
        else
        {
            reportPlaybackUrlError(listener, new Throwable());
        }

        return connection;
    }

    @Override
    protected String getUrlGetAnalyticsEventType()
    {
        return "get_offline_url";
    }

    @Override
    public void doEntitleVideo(EntitlementListener listener)
    {
        listener.onVideoEntitlementSuccess(-1);
    }

    @Override
    public boolean isDRMRequired()
    {
        return true;
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent playerErrorEvent)
    {
        // Error events carry the playable's content id under "wid".
        playerErrorEvent.addParam("wid", playable.getContentId());
    }
}
