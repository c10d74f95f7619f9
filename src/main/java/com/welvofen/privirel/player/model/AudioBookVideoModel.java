package com.welvofen.privirel.player.model;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerErrorEvent;

/**
 * Plays an audiobook. The URL is the playable's own content URL, with no play-link call and no DRM;
 * the listening position is kept locally by PlayerUtility.
 */
public class AudioBookVideoModel extends VideoModel
{
    @Override
    @NonNull
    public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(Context context, PlaybackUrlListener listener)
    {
        ListenerConnection<PlaybackUrlListener> connection = new ListenerConnection<>(listener);

        String url = playable.getContentUrl();
        if (TextUtils.isEmpty(url))
        {
            reportPlaybackUrlError(listener, new Throwable());
            return connection;
        }

        setResolvedContentUrl(url);
        listener.onPlaybackUrlReceived(url);
        return connection;
    }

    @Override
    protected String getUrlGetAnalyticsEventType()
    {
        return "get_audiobook_url";
    }

    @Override
    public void doEntitleVideo(EntitlementListener listener)
    {
        // Audiobooks need no entitlement.
        listener.onVideoEntitlementSuccess(-1);
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent playerErrorEvent)
    {
        playerErrorEvent.addParam("bid", playable.getContentId());
    }
}
