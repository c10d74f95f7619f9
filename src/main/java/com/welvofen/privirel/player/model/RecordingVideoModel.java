/*
 * Builds a play URL request for a recording, asking for HLS while it is ongoing and DASH
 * otherwise, then resolves the returned router URL and delivers it. The reply's entitlement,
 * margins and usage stats are kept on the model, and the resolved URL is also written into the
 * Recording. doEntitleVideo and isDRMRequired both depend on the stored entitlement, so they
 * answer differently before and after a successful fetch. Callbacks check the ListenerConnection,
 * so a killed connection receives nothing.
 */
package com.welvofen.privirel.player.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.welvofen.privirel.player.PlayerErrorEvent;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.Arrays;

import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Entitlement;
import privirel.ng.mediamorph.data.PlayLinkRequest;

class RecordingVideoModel extends VideoModel
{
    /**
     * Null until getPlaybackUrl succeeds with a reply that carries one.
     */
    private Entitlement entitlement;

    public Recording getRecording()
    {
        // The cast assumes playable is a Recording; any other type throws ClassCastException.
        return (Recording) playable;
    }

    @Override
    @NonNull
    public ListenerConnection<PlaybackUrlListener> getPlaybackUrl(final Context context, final PlaybackUrlListener listener)
    {
        final Recording recording = getRecording();
        ListenerConnection<PlaybackUrlListener> connection = new ListenerConnection<>(listener);

        // For example, an ongoing recording is requested as HLS, and any other state falls through
        // to DASH.
        VideoStreamType playType = (recording.getState() == Recording.RecordingState.ongoing) ?
                VideoStreamType.HLS : VideoStreamType.DASH;

        // Unlike the catch-up request, this asks for two format codes and uses the stream type
        // chosen above.
        PlayLinkRequest playLinkRequest = new PlayLinkRequest(
                Utility.getAppVersionString(context),
                getDeviceId(),
                Utility.getPlatform(),
                PlayerUtility.getSupportedDrmSchemes(),
                playType.getProtocol(),
                Arrays.asList("s_ttml", "a_no_lowrates")
        );

        // There is no observeOn here, so the callbacks run on whatever thread the returned stream
        // emits on.
        PrivirelApplication.getInstance().getWatchableApi().buildRecordingPlayUrl(recording.getContentId(),
                playLinkRequest)
                .subscribe(recordingPlayUrl ->
                {
                    setOriginalContentUrl(recordingPlayUrl.getRequestRouterUrl());
                    // Entitlement and margins are stored before resolving, so they are set even if
                    // resolving fails.
                    entitlement = recordingPlayUrl.getEntitlement();
                    marginStart = recordingPlayUrl.getMarginStart();
                    marginEnd = recordingPlayUrl.getMarginEnd();
                    new UrlResolveTask().execute(recordingPlayUrl.getRequestRouterUrl(),
                            Utility.getUserAgentString(context), new UrlResolveTask.ResolveTaskListener()
                    {
                        @Override
                        public void urlResolveFinished(String resolvedUrl)
                        {
                            if(!connection.isAlive())
                            {
                                return;
                            }

                            PlaybackUrlListener playbackListener = connection.getListener();

                            // Only null counts as failure; an empty string is still stored and
                            // delivered.
                            if(resolvedUrl != null)
                            {
                                setResolvedContentUrl(resolvedUrl);
                                setReceivedUsageStats(recordingPlayUrl.getUsageStats());
                                // The recording object is updated too, so other holders of it see
                                // the resolved URL.
                                recording.setPlaybackUrl(resolvedUrl);
                                playbackListener.onPlaybackUrlReceived(resolvedUrl);
                            }
                            else
                            {
                                reportPlaybackUrlError(playbackListener, new Throwable());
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
        return "get_recording_url";
    }

    @Override
    public void doEntitleVideo(EntitlementListener listener)
    {
        if(entitlement != null)
        {
            getDrmModel().setEntitlement(entitlement);
        }
        // Reports success with -1 even when no entitlement was received.
        listener.onVideoEntitlementSuccess(-1);
    }

    @Override
    protected void addErrorAnalyticsParam(PlayerErrorEvent playerErrorEvent)
    {
        // The channel id is an int, so it is converted to a string for the event parameter.
        playerErrorEvent.addParam("cid", Integer.toString(getRecording().getChannelId()));
    }

    @Override
    public boolean isDRMRequired()
    {
        // DRM applies when the play URL came with an entitlement, so entitleVideo hands it to the
        // DRM model through doEntitleVideo.
        return entitlement != null;
    }
}
