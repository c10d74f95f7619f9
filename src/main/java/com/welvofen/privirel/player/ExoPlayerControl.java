/*
 * Wraps an ExoPlayer instance behind the app's player control interface. init builds the bandwidth
 * meter, data source factories, track selector, load control, surface view and subtitle view, then
 * reports readiness to the listener; for DRM content it first waits for a device integrity check.
 * initializationComplete then builds the media source, using a downloaded copy when one exists and
 * otherwise a stream type inferred from the URL, and prepares playback. Player callbacks become
 * PlayerState values, track lists and error reports, published through BehaviorSubjects so late
 * subscribers still get the latest value. Seeking, scrubbing and track choice all work by
 * rewriting track selector parameters and seek parameters.
 */
package com.welvofen.privirel.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.model.RemoteConfig;
import com.welvofen.privirel.ng.model.SettingsUtil;
import com.welvofen.privirel.ng.model.PrivirelDownloadManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.player.drm.DrmTodayMediaDrmCallback;
import com.welvofen.privirel.player.drm.Merchant;
import com.welvofen.privirel.player.drm.WidevineUtil;
import com.welvofen.privirel.player.model.LiveTvVideoModel;
import com.welvofen.privirel.player.model.OfflineVideoModel;
import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.VideoModel;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.microsoft.appcenter.crashes.Crashes;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.Entitlement;

/**
 * ExoPlayer specific implementation of player control
 */

public class ExoPlayerControl implements PlayerControlInterface2, Player.Listener,
        BandwidthMeter.EventListener {

    private static final String TAG = "ExoPlayerControl";

    /**
     * Created in init and set to null by close. The null checks in play, pause, getPosition,
     * getDuration and similar methods make those calls do nothing before init and after close.
     */
    @Nullable
    private ExoPlayer exoPlayer;
    /**
     * Context passed to init. setAspectRatio casts it to Activity, and the source and DRM error
     * paths check whether it implements PlayerInterface before asking it to reinitialize.
     */
    @Nullable
    private Context context;

    /**
     * Receives readiness, bitrate changes, playback end and errors. Errors from onError always
     * reach it through uiThreadHandler rather than directly.
     */
    private PlayerListener listener;
    /**
     * Told in initializationComplete that playback started, and in close that it stopped, with the
     * position and duration read just before release.
     */
    private PlayerEventListener eventListener;
    /**
     * Holds all selection state: preferred languages, maximum video size and bitrate, the
     * forced-lowest-bitrate flag, the disabled text renderer and per-renderer overrides. close
     * sets it to null.
     */
    @Nullable
    private DefaultTrackSelector trackSelector;
    /**
     * Built with the bandwidth meter attached, so media loads through it feed bitrate estimation.
     * Manifest loads for DASH and SmoothStreaming use a separate factory built without the meter.
     */
    private DataSource.Factory mediaDataSourceFactory;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private DefaultBandwidthMeter bandwidthMeter;
    @Nullable
    private AspectRatioFrameLayout viewContainer;

    /**
     * Replaced every time a DRM session manager is built for DRM content, so it always refers to
     * the most recently built callback. initializationComplete fills it with entitlement data only
     * after the media source has been built.
     */
    private DrmTodayMediaDrmCallback drmCallback;

    @Nullable
    private VideoModel videoModel;
    private boolean initialized = false;

    /**
     * Handler bound to the thread that constructs this object. Bandwidth samples and error
     * callbacks to the listener are delivered through it.
     */
    private final Handler uiThreadHandler = new Handler();

    /**
     * Size of the last video input format. setAspectRatio is the only reader, using it to choose
     * between fixed width and fixed height in fill mode.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Starts at STOPPED, so a new subscriber gets the current state at once.
     * handlePlaybackStateChange feeds it, and the scrub loop and the bitrate-reset subscription in
     * init both react to it.
     */
    private Subject<PlayerControlInterface.PlayerState> playerStateObservable = BehaviorSubject.createDefault(PlayerState.STOPPED);
    /**
     * Each track list starts empty and is replaced on every onTracksChanged. A null lookup result,
     * meaning no renderer or no track mapping yet, is published as an empty list.
     */
    private Subject<List<TrackModel>> textTracksObservable = BehaviorSubject.createDefault(Collections.emptyList());
    private Subject<List<TrackModel>> audioTracksObservable = BehaviorSubject.createDefault(Collections.emptyList());
    private Subject<List<TrackModel>> videoTracksObservable = BehaviorSubject.createDefault(Collections.emptyList());

    @Nullable
    private MuxStatsExoPlayer muxStats;

    /**
     * Subscription created at the end of init that re-applies the scrubbing-dependent
     * lowest-bitrate flag once playback has settled. close disposes it.
     */
    @Nullable
    private Disposable stateObserver;

    /**
     * The four buffer durations in milliseconds are read from remote config once per instance,
     * when it is constructed. Each long is narrowed to int and passed to DefaultLoadControl in
     * this order: min, max, for playback, for playback after rebuffer.
     */
    private int MIN_BUFFER_MS = (int)RemoteConfig.getInstance().getLong("player_min_buffer_ms");
    private int MAX_BUFFER_MS = (int)RemoteConfig.getInstance().getLong("player_max_buffer_ms");
    private int BUFFER_FOR_PLAYBACK_MS = (int)RemoteConfig.getInstance().getLong("player_buffer_for_playback_ms");
    private int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = (int)RemoteConfig.getInstance().getLong("player_buffer_for_playback_after_rebuffer_ms");

    /**
     * Applied as playWhenReady in initializationComplete, right after prepare.
     */
    private boolean autoplay;

    /**
     * True while a scrub gesture runs. While set, the lowest bitrate is forced, volume is 0 and
     * setPosition picks sync-point seek parameters that follow the seek direction.
     */
    private boolean scrubbing = false;

    /**
     * Pending seek target in milliseconds, or -1 when there is none. setPosition stores it when
     * the player is not PLAYING, and handlePlaybackStateChange retries it on the next PLAYING
     * state.
     */
    private long delayedSeekPos = -1;

    /**
     * Returns at once only after initializationComplete has run, since that is where initialized
     * becomes true. The view container must be an AspectRatioFrameLayout because it is cast, and
     * the video model must carry a DRM model because its device id is set here. Nothing is loaded
     * here: readiness is signalled through listener.onPlayerInitialized, and the media source is
     * built and prepared in initializationComplete.
     */
    @Override
    public void init(Context context, VideoModel videoModel, ViewGroup viewContainer, PlayerListener listener, PlayerEventListener eventListener, boolean autoplay) {
        if(initialized) {
            return;
        }

        Utility.Log.v(TAG, "Initializing ExoPlayer");

        this.listener = listener;
        this.eventListener = eventListener;

        this.context = context;
        this.videoModel = videoModel;

        this.viewContainer = (AspectRatioFrameLayout) viewContainer;
        this.viewContainer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // The device id is stored on the DRM model before any license request can be built from
        // it.
        videoModel.getDrmModel().setDrmDeviceId(CredentialManager.getInstance(context).getDeviceId());
        this.autoplay = autoplay;

        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // Bandwidth samples reach onBandwidthSample on uiThreadHandler's thread.
        bandwidthMeter.addEventListener(uiThreadHandler, this);

        mediaDataSourceFactory = buildDataSourceFactory(true);

        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        // Adaptive selection lets the selector switch video quality from bandwidth estimates. The
        // language preferences make tracks tagged "fi" win for both subtitles and audio when they
        // exist.
        trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
        trackSelector.setParameters(
                new DefaultTrackSelector.ParametersBuilder(context)
                        .setPreferredTextLanguage("fi")
                        .setPreferredAudioLanguage("fi")
                        .build()
        );

        // Remote config values replace the library's buffer defaults. The log line below prints
        // each value next to the matching default.
        LoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                MIN_BUFFER_MS,
                MAX_BUFFER_MS,
                BUFFER_FOR_PLAYBACK_MS,
                BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
        ).build();

        Utility.Log.d(TAG, "buffer sizes: min %d (%d) max %d (%d) pb %d (%d) pbrb %d (%d)",
                MIN_BUFFER_MS, DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                MAX_BUFFER_MS, DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);

        // The release timeout of 2000 ms bounds how long exoPlayer.release() in close may block.
        exoPlayer = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context))
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setReleaseTimeoutMs(2000)
                .build();
        exoPlayer.addListener(this);
        // This listener logs loads and format changes, tracks video size and bitrate, and can cap
        // the maximum video bitrate when many frames are dropped.
        exoPlayer.addAnalyticsListener(new ExoPlayerAnalyticsListener());

        SurfaceView surfaceView = new SurfaceView(context);
        // Set secure for DRM content
        surfaceView.setSecure(videoModel.isDRMRequired());
        surfaceView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // The surface is added before the subtitle view, so the subtitles are drawn on top of the
        // video inside the container.
        this.viewContainer.addView(surfaceView);

        exoPlayer.setVideoSurfaceView(surfaceView);

        SubtitleView subtitleView = new SubtitleView(context);
        subtitleView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // Keeps the default text and window colours but uses a transparent background and a black
        // drop shadow. Because embedded styles and font sizes are switched off below, this style
        // and the fractional text size apply to every subtitle track.
        CaptionStyleCompat default_style = CaptionStyleCompat.DEFAULT;
        CaptionStyleCompat style = new CaptionStyleCompat(
                default_style.foregroundColor, // foregroundColor
                Color.TRANSPARENT, // backgroundColor
                default_style.windowColor,  // windowColor
                CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, // edgeType
                Color.BLACK, // edgeColor
                Typeface.create("sans-serif", Typeface.NORMAL)
        );
        subtitleView.setStyle(style);
        subtitleView.setApplyEmbeddedStyles(false);
        // The text size is 5% of the view height, with padding ignored.
        subtitleView.setFractionalTextSize(0.05f, true);
        subtitleView.setApplyEmbeddedFontSizes(false);
        this.viewContainer.addView(subtitleView);

        // One-shot listener: it removes itself first so it runs only once, on the first draw after
        // layout, when the measured size is known.
        this.viewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                viewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning true lets the draw go ahead even when close has already cleared the
                // selector.
                if (trackSelector == null) return true;

                int width = viewContainer.getMeasuredWidth();
                int height = viewContainer.getMeasuredHeight();

                // For one manufacturer the viewport is capped at 1280x720 before it is used as the
                // video size limit.
                if ("huawei".equals(Build.MANUFACTURER.toLowerCase())) {
                    width = Math.min(1280, width); // 720p
                    height = Math.min(720, height);
                }

                Utility.Log.d(TAG, "view port size %dx%d", width, height);

                // The larger side becomes the maximum width and the smaller the maximum height, so
                // the limit works in either orientation. For example, a measured 1080x1920
                // portrait view gives a maximum of 1920x1080; on the capped manufacturer the same
                // view becomes 1080x720 first, giving a maximum of 1080x720.
                trackSelector.setParameters(trackSelector.buildUponParameters()
                        .setMaxVideoSize(Math.max(width, height), Math.min(height, width))
                );
                return true;
            }
        });

        // Cues are forwarded by hand because the plain SurfaceView used here draws no subtitles
        // itself.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onCues(CueGroup cueGroup) {
                subtitleView.setCues(cueGroup.cues);
            }
        });

        // Mux statistics run only when remote config enables them, the user allows analytics and a
        // network is available at init time.
        if(useMux()) {
            this.muxStats = createMuxStats(surfaceView);
        }

        // For DRM content readiness depends on the integrity check. The rooted-device dimension is
        // "true" only for ERROR. CLOCK_ERROR and any other non-OK result report an error and never
        // call onPlayerInitialized, so initializationComplete is not triggered through this path.
        if(videoModel.isDRMRequired()) {
            PrivirelApplication.getInstance().getIntegrityChecker().checkIntegrity()
                    .subscribe((result) -> {

                // If device is rooted the user will be tracked in the analytics
                Analytics.queueCustomDimension(CustomDimension.ROOTED_DEVICE, Boolean.toString(result == IntegrityResult.ERROR));

                if(result == IntegrityResult.OK) {
                    Utility.Log.d(TAG, "Device integrity ok");

                    listener.onPlayerInitialized();
                } else if(result == IntegrityResult.CLOCK_ERROR) {
                    Utility.Log.e(TAG, "Device integrity failure: clock");
                    Analytics.event("Error", "drm error")
                            .label("device_integrity_failure_clock").send();

                    onError(PlayerError.DRM_CLOCK_ERROR, null);
                } else {
                    Utility.Log.e(TAG, "Device integrity failure");
                    Analytics.event("Error", "drm error")
                            .label("device_integrity_failure").send();

                    onError(PlayerError.DRM_INTEGRITY_ERROR, null);
                }
            });
        } else {
            listener.onPlayerInitialized();
        }

        // Debounce emits a state only after 500 ms without change, and the filter keeps it only if
        // that settled state is PLAYING. The lowest-bitrate flag is then set to the current
        // scrubbing value, which clears the flag that seek() forces on once playback has been
        // steady for half a second.
        this.stateObserver = observeState()
            .debounce(500, TimeUnit.MILLISECONDS)
            .filter(state -> state == PlayerState.PLAYING)
            .subscribe(state -> {
                trackSelector.setParameters(
                    trackSelector.buildUponParameters().setForceLowestBitrate(scrubbing)
                );
            });
    }

    /**
     * Mux is told about the video before the source is built. The source must be built before the
     * DRM data is filled in, because building it creates drmCallback; filling in first would
     * target a null or stale callback. Live TV and watchable events start at the default position.
     * Other content goes through setPosition(0), which stores 0 as a delayed seek because the
     * player has just been prepared and is not PLAYING yet.
     */
    @Override
    public void initializationComplete() {
        initialized = true;

        if(muxStats != null) {
            muxStats.videoChange(createMuxVideoData());
        }

        // Prepare the player with the source.
        MediaSource mediaSource = buildMediaSource(videoModel);

        if(drmCallback != null && videoModel.getDrmModel().getEntitlement() != null) {
            updateDrmData(drmCallback, videoModel.getDrmModel().getEntitlement());
        }

        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();

        exoPlayer.setPlayWhenReady(this.autoplay);

        Playable content = videoModel.getPlayable();
        if(PlayerUtility.isLiveTvContent(content) || content.getContentType() == Playable.ContentType.WATCHABLE_EVENT) {
            exoPlayer.seekToDefaultPosition();
        } else {
            setPosition(0);
        }

        eventListener.onPlaybackStarted(context, this, videoModel);
    }

    /**
     * Uses the downloaded copy when the download manager reports the playable as available and
     * returns a request. Otherwise it streams from the resolved content URL.
     */
    private MediaSource buildMediaSource(VideoModel videoModel) {
        // Prepare offline stream if available
        PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();

        if(downloadManager.isAvailable(videoModel.getPlayable())) {
            DownloadRequest downloadRequest = downloadManager.getDownloadRequest(videoModel.getPlayable());
            if(downloadRequest != null) {
                return DownloadHelper.createMediaSource(downloadRequest, mediaDataSourceFactory, buildElisaDrmSessionManager());
            }
        }

        return buildMediaSource(videoModel.getResolvedContentUrl(), null);
    }

    /**
     * Copies the license server URL, upfront token, merchant identity and custom data from the
     * entitlement into the callback. It is static, so it can fill any callback without an instance
     * of this class.
     */
    public static void updateDrmData(DrmTodayMediaDrmCallback drmCallback, Entitlement entitlement) {
        drmCallback.setDefaultLicenseServerUrl(entitlement.getWidevineLicenseServerURL());
        drmCallback.setUpfrontAuthenticationToken(entitlement.getUpFrontAuthToken());

        Merchant merchant = new Merchant();
        merchant.setMerchant(entitlement.getMerchant());
        merchant.setSessionId(entitlement.getSessionId());
        merchant.setUserId(entitlement.getUserId());
        drmCallback.setMerchant(merchant);

        drmCallback.setCustomData(entitlement.getCustomData());
    }

    private MediaSource buildMediaSource(String url, @Nullable String overrideExtension) {
        return buildMediaSource(Uri.parse(url), overrideExtension);
    }

    /**
     * All three conditions are evaluated at the moment of the call; init calls it once.
     */
    private boolean useMux() {
        return
                RemoteConfig.getInstance().getBoolean("mux_enabled") &&
                SettingsUtil.isAnalyticsAllowed(context) &&
                Utility.isNetworkAvailable(context);
    }

    /**
     * An override extension gets a leading dot so Util.inferContentType sees it as a filename. For
     * example, an override of "mpd" gives ".mpd", which is DASH. Without an override the last path
     * segment decides, so ".../stream.m3u8" is HLS.
     */
    private MediaSource buildMediaSource(@NonNull Uri uri, @Nullable String overrideExtension) {
        Utility.Log.d(TAG, "building media source from %s", uri);
        String lastPathSegment;
        if (!TextUtils.isEmpty(overrideExtension)) {
            lastPathSegment = "." + overrideExtension;
        } else {
            lastPathSegment = uri.getLastPathSegment();
        }

        int type = Util.inferContentType(lastPathSegment);

        MediaSourceFactory factory = createFactory(type, lastPathSegment);

        MediaItem mediaItem = MediaItem.fromUri(uri);
        return factory.createMediaSource(mediaItem);
    }

    /**
     * Every factory shares one DRM session manager built for this call, returned by the provider
     * lambda for every media item. SmoothStreaming and DASH load their manifests through a factory
     * without the bandwidth meter, so manifest bytes are not reported to it. An unrecognised type
     * ending in "Manifest", such as ".../video.ism/Manifest", is treated as SmoothStreaming; any
     * other unrecognised name is played as progressive media. Types outside these cases throw.
     */
    private MediaSourceFactory createFactory(int type, String filename) {
        if(muxStats != null) {
            muxStats.setStreamType(type);
        }

        DrmSessionManager drmSessionManager = buildElisaDrmSessionManager();
        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)
                ).setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)
                ).setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
            case C.TYPE_OTHER:
                if (filename.endsWith("Manifest")) {
                    return new SsMediaSource.Factory(
                            new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                            buildDataSourceFactory(false)
                    ).setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
                } else {
                    return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                            .setDrmSessionManagerProvider(mediaItem -> drmSessionManager);
                }
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * For DRM content each call creates a new license callback, stores it in drmCallback, and
     * builds a Widevine session manager on the framework MediaDrm. Content without DRM gets
     * DRM_UNSUPPORTED, so the factories reject encrypted streams.
     */
    private DrmSessionManager buildElisaDrmSessionManager() {
        if(videoModel.isDRMRequired()) {
            this.drmCallback = new DrmTodayMediaDrmCallback(buildHttpDataSourceFactory(false));

            DefaultDrmSessionManager drmManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(drmCallback);

            PrivirelDownloadManager downloadManager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
            if(downloadManager.isAvailable(videoModel.getPlayable())) {
                downloadManager.getDownloadData(videoModel.getPlayable());
            }

            return drmManager;
        } else {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }
    }

    /**
     * true attaches the shared bandwidth meter, and false passes null so the transfers are not
     * measured.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return buildHttpDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * The default factory handles file, content and asset URIs itself and sends network URIs to
     * the HTTP factory. When a download cache exists, every load is wrapped so that cached data is
     * read from disk and anything missing goes upstream.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));

        PrivirelDownloadManager manager = PrivirelApplication.getInstance().getPrivirelDownloadManager();
        Cache cache = manager.getDownloadCache();
        if(cache != null) {
            return buildReadOnlyCacheDataSource(factory, cache);
        }
        return factory;
    }

    /**
     * Read-only: no write sink is set, so streamed data is never added to the download cache.
     * FLAG_IGNORE_CACHE_ON_ERROR sends reads to the upstream source after a cache error. The
     * listener only logs.
     */
    private CacheDataSource.Factory buildReadOnlyCacheDataSource(DataSource.Factory upstreamFactory,
                                                                 com.google.android.exoplayer2.upstream.cache.Cache cache) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setEventListener(new CacheDataSource.EventListener() {
                    @Override
                    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
                        Utility.Log.d(TAG, "on cached bytes read %d %d", cacheSizeBytes, cachedBytesRead);
                    }

                    @Override
                    public void onCacheIgnored(int reason) {
                        Utility.Log.d(TAG, "on cache ignored");
                    }
                });
    }

    /**
     * Every request carries the app's user agent. A null meter means transfers are not reported to
     * any bandwidth meter.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Utility.getUserAgentString(context))
                .setTransferListener(bandwidthMeter);
    }

    /**
     * Player metadata gets the app version and the remote experiment name. The viewer id is added
     * only when a credentials id exists, and the sub-property only when a playable exists. The
     * screen size comes from the Activity behind the context, and the SurfaceView created in init
     * is attached as the player view.
     */
    private MuxStatsExoPlayer createMuxStats(SurfaceView surfaceView) {
        Activity activity = UiUtility.getActivityFromContext(context);

        CustomerPlayerData playerData = new CustomerPlayerData();
        playerData.setEnvironmentKey("YOUR_MUX_ENVIRONMENT_KEY");
        playerData.setPlayerName("android-exoplayer");
        playerData.setPlayerVersion(Utility.getAppVersionString(context));
        playerData.setExperimentName(RemoteConfig.getInstance().getString("player_experiment_name"));
        Long userId = CredentialManager.getInstance(activity).getEntertainmentCredentialsId();
        if(userId != null) {
            playerData.setViewerUserId(userId.toString());
        }
        Playable content = videoModel.getPlayable();
        if(content != null) {
            playerData.setSubPropertyId(content.getPlayerAnalyticsSubPropertyId());
        }

        MuxStatsExoPlayer muxStatsPlayer = new MuxStatsExoPlayer(
                context,
                exoPlayer,
                "android-exoplayer",
                playerData,
                null);
        muxStatsPlayer.setPlayerView(surfaceView);
        muxStatsPlayer.setScreenSize(UiUtility.getScreenWidth(activity), UiUtility.getScreenHeight(activity));

        return muxStatsPlayer;
    }

    /**
     * Returns null when the model has no playable. The language code comes from the preferred
     * subtitle language setting, not from the track that is playing.
     */
    private CustomerVideoData createMuxVideoData() {
        Playable content = videoModel.getPlayable();
        if(content == null) {
            return null;
        }

        CustomerVideoData videoData = new CustomerVideoData();
        videoData.setVideoId(content.getPlayerAnalyticsContentId());
        videoData.setVideoTitle(content.getPlayerAnalyticsContentName());
        videoData.setVideoSeries(content.getPlayerAnalyticsSeriesInfo());
        videoData.setVideoVariantId(content.getPlayerAnalyticsVideoVariantId());
        videoData.setVideoVariantName(content.getPlayerAnalyticsVideoVariantName());
        videoData.setVideoStreamType(content.getPlayerAnalyticsStreamType());
        videoData.setVideoIsLive(PlayerUtility.isLiveTvContent(content));
        videoData.setVideoSourceUrl(videoModel.getResolvedContentUrl());
        videoData.setVideoLanguageCode(PrivirelApplication.getInstance().getSettingsManager().getSettings().getPreferredSubtitleLanguage());

        return videoData;
    }

    /**
     * Playback stop is reported before release because position and duration are read from the
     * live player. The listener is removed before release so no callbacks arrive during teardown.
     * The factories, the state subscription and the Mux statistics are then cleared; the Activity
     * argument is not read.
     */
    public void close(Activity activity) {
        if (exoPlayer != null) {
            eventListener.onPlaybackStopped(context, this, videoModel, exoPlayer.getCurrentPosition(), exoPlayer.getDuration());
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
        }
        trackSelector = null;
        drmCallback = null;
        mediaDataSourceFactory = null;
        trackSelectionFactory = null;

        if(stateObserver != null) {
            stateObserver.dispose();
            stateObserver = null;
        }

        if(this.muxStats != null) {
            this.muxStats.release();
            this.muxStats = null;
        }

    }

    public void play() {
        Utility.Log.d(TAG, "play()");
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        Utility.Log.d(TAG, "pause()");
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Has no effect for live TV models, so play and pause cannot be toggled on live channels.
     */
    public void toggle() {
        if (exoPlayer != null && !(videoModel instanceof LiveTvVideoModel)) {
            exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
        }
    }

    public PlayerState getPlayerState() {
        if (exoPlayer != null) {
            return getPlayerState(exoPlayer.getPlayWhenReady(), exoPlayer.getPlaybackState());
        } else {
            return PlayerState.STOPPED;
        }
    }

    /**
     * BUFFERING maps to OPENING, and READY maps to PLAYING or PAUSED depending on playWhenReady.
     * IDLE, ENDED and any other value map to STOPPED.
     */
    private static PlayerState getPlayerState(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return PlayerState.OPENING;
            case Player.STATE_READY:
                if (playWhenReady) {
                    return PlayerState.PLAYING;
                } else {
                    return PlayerState.PAUSED;
                }
            default:
                return PlayerState.STOPPED;
        }
    }

    /**
     * An unset duration, such as before the timeline is known, is returned as 0.
     */
    public long getDuration() {
        if (exoPlayer != null) {
            long duration = exoPlayer.getDuration();
            if (duration != C.TIME_UNSET) {
                return duration;
            }
        }

        return 0;
    }

    public long getPosition() {
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Clamps the target to the range 0 to duration. For example, with a 60000 ms duration, 75000
     * becomes 60000 and -3000 becomes 0; with an unknown duration only the lower bound applies.
     * The seek happens only while PLAYING; otherwise the target is stored in delayedSeekPos and
     * false is returned. While scrubbing, backward seeks use PREVIOUS_SYNC and forward seeks
     * NEXT_SYNC, so the key frame reached is never on the near side of the target.
     */
    public boolean setPosition(long position) {
        Utility.Log.d(TAG, "setPosition " + position);
        long duration = getDuration();
        position = duration > 0 ? Math.min(position, duration) : position;
        position = Math.max(0, position);

        if (exoPlayer != null && getPlayerState() == PlayerState.PLAYING) {
            if(scrubbing) {
                exoPlayer.setSeekParameters(position < getPosition() ? SeekParameters.PREVIOUS_SYNC : SeekParameters.NEXT_SYNC);
            } else {
                exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            }
            exoPlayer.seekTo(position);
            return true;
        } else {
            delayedSeekPos = position;
            return false;
        }
    }

    public List<TrackModel> getSubtitleLanguages() {
        return getTrackModelsForRendererIndex(getTextRendererIndex());
    }

    public List<TrackModel> getAudioLanguages() {
        return getTrackModelsForRendererIndex(getAudioRendererIndex());
    }

    public List<TrackModel> getVideoTracks() {
        return getTrackModelsForRendererIndex(getVideoRendererIndex());
    }

    /**
     * Returns null when the renderer is missing or no mapping exists yet. Only FORMAT_HANDLED
     * tracks are listed, and duplicates are removed within a group only. Video entries are unique
     * by height and count as selected only when an override points at that group with that track
     * first. Audio and text entries need a language; "mul" is also removed when an earlier group
     * added it. Two groups that both hold "fi" therefore give two entries.
     */
    private List<TrackModel> getTrackModelsForRendererIndex(int rendererIndex) {
        if(rendererIndex == -1) {
            Utility.Log.d(TAG, "No track renderer, can't get tracks");
            return null;
        }
        DefaultTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Utility.Log.d(TAG, "No track mapping yet");
            return null;
        }

        List<TrackModel> trackList = new ArrayList<>();
        TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
        TrackSelectionArray trackSelections = exoPlayer.getCurrentTrackSelections();

        Set<String> selectedFormatIds = new HashSet<>();

        // The override is looked up against this renderer's current groups, and only video entries
        // use it to decide which entry is selected.
        DefaultTrackSelector.SelectionOverride selectionOverride =
                trackSelector.getParameters().getSelectionOverride(rendererIndex, trackGroupArray);
        // Collects the ids of every format in the group of each current selection, across all
        // renderers. An audio or text entry counts as selected when its id is in this set.
        if(rendererIndex != getVideoRendererIndex()) {
            for (int j = 0; j < trackSelections.length; j++) {
                TrackSelection selection = trackSelections.get(j);
                if (selection != null) {
                    TrackGroup trackGroup = selection.getTrackGroup();
                    for (int k = 0; k < trackGroup.length; k++) {
                        selectedFormatIds.add(trackGroup.getFormat(k).id);
                    }
                }
            }
        }

        boolean selected = false;

        for (int i = 0; i < trackGroupArray.length; ++i) {
            List<TrackModel> internalCaptions = new ArrayList<>();

            TrackGroup trackGroup = trackGroupArray.get(i);
            for (int j = 0; j < trackGroup.length; ++j) {
                if (mappedTrackInfo.getTrackSupport(rendererIndex, i, j)
                        == RendererCapabilities.FORMAT_HANDLED) {
                    Format format = trackGroup.getFormat(j);

                    if (rendererIndex == getVideoRendererIndex()) {
                        // Do not add if height already exists
                        if (internalCaptions.stream().noneMatch(track -> track.getVideoHeight() == format.height)) {
                            boolean currentSelected =
                                    selectionOverride != null && selectionOverride.groupIndex == i &&
                                    selectionOverride.tracks != null && selectionOverride.tracks.length > 0 &&
                                    selectionOverride.tracks[0] == j;

                            internalCaptions.add(new TrackModel(format.height, currentSelected, new TrackId(i, j), format.sampleMimeType));
                            selected |= currentSelected;
                        }
                    } else {
                        String language = buildLanguageString(format);
                        // Skip undetermined or if language already exists in this group
                        // Skip multi language if it was already added from an earlier group
                        if (!TextUtils.isEmpty(language) &&
                                !trackModelListContainsLanguage(language, internalCaptions) &&
                                !("mul".equals(language) && trackModelListContainsLanguage(language, trackList))) {

                            boolean currentSelected = selectedFormatIds.contains(format.id);
                            internalCaptions.add(new TrackModel(language, currentSelected, new TrackId(i, j), format.sampleMimeType));
                            selected |= currentSelected;
                        }
                    }
                }
            }

            trackList.addAll(internalCaptions);
        }

        // Text lists get a trailing "_no_subtitles" entry, selected when no subtitle entry is.
        // Video lists get a leading "_automatic" entry, selected when no override matches, and its
        // height of Integer.MAX_VALUE places it above every real height.
        if (!trackList.isEmpty() && rendererIndex == getTextRendererIndex()) {
            trackList.add(new TrackModel("_no_subtitles", !selected, null));
        } else if(!trackList.isEmpty() && rendererIndex == getVideoRendererIndex()) {
            TrackModel adaptMessage = new TrackModel("_automatic", !selected, null);
            adaptMessage.setVideoHeight(Integer.MAX_VALUE);
            trackList.add(0, adaptMessage);
        }

        return trackList;
    }

    /**
     * Compares with equals, so the codes must match exactly, including case.
     */
    private boolean trackModelListContainsLanguage(String language, List<TrackModel> tracks) {
        for (TrackModel model : tracks) {
            if (model.getLanguageCode().equals(language)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null track or the "_no_subtitles" entry disables the whole text renderer. Any other track
     * first re-enables the renderer and then becomes its override.
     */
    public void setSubtitle(TrackModel subtitle) {
        Utility.Log.d(TAG, "setSubtitle() subtitle: %s", subtitle);
        boolean shouldDisable = subtitle == null || "_no_subtitles".equals(subtitle.getLanguageCode());
        int renderer = getTextRendererIndex();
        trackSelector.setParameters(
                trackSelector.buildUponParameters().setRendererDisabled(renderer, shouldDisable)
        );
        if(!shouldDisable) {
            setActiveTrack(renderer, subtitle);
        }
    }

    public void setAudioTrack(TrackModel audio) {
        setActiveTrack(getAudioRendererIndex(), audio);
    }

    /**
     * The track's tag must be a TrackId or null. A null tag, as on the "_no_subtitles" and
     * "_automatic" entries, clears this renderer's overrides so the selector chooses by itself.
     * The override refers to indexes in the current mapping, so a TrackModel built from an older
     * mapping may point at different tracks.
     */
    private void setActiveTrack(int rendererIndex, TrackModel track) {
        DefaultTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            Utility.Log.e(TAG, "setActiveTrack() no currentMappedTrackInfo, can't set track");
            return;
        }

        TrackId trackId = (TrackId) track.getTag();

        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();

        if(trackId != null) {
            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(trackId.groupId, trackId.trackId);
            parametersBuilder.setSelectionOverride(rendererIndex, info.getTrackGroups(rendererIndex), override);
        } else {
            parametersBuilder.clearSelectionOverrides(rendererIndex);
        }
        trackSelector.setParameters(parametersBuilder);
    }

    private int getTextRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_TEXT);
    }

    private int getAudioRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_AUDIO);
    }

    private int getVideoRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_VIDEO);
    }

    /**
     * Returns the index of the first renderer of the given type, or -1 when there is none or the
     * player has been released.
     */
    private int getRendererIndex(int rendererType) {
        if(exoPlayer == null) {
            return -1;
        }
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == rendererType) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns an empty string for the undetermined code "und" as well as for a missing one, so the
     * listing skips those tracks.
     */
    private static String buildLanguageString(Format format) {
        // Use language field if set and determined, otherwise empty
        return !TextUtils.isEmpty(format.language) && !"und".equals(format.language) ? format.language : "";
    }

    public boolean readyToSeek() {
        return exoPlayer != null && exoPlayer.isCurrentWindowSeekable();
    }

    /**
     * Fill mode compares the display's aspect ratio with the content's. For example, a 1920x1080
     * display (1.78) with 1440x1080 content (1.33) gives FIXED_WIDTH, so no bars appear at the
     * sides; otherwise FIXED_HEIGHT is used. Fill falls back to FIT while either size is unknown,
     * and the context must be an Activity.
     */
    public void setAspectRatio(AspectRatio aspectRatio) {
        if(this.viewContainer != null) {

            Display display = ((Activity)this.context).getWindowManager().getDefaultDisplay();
            Point outPoint = new Point();
            display.getSize(outPoint);

            int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

            if(aspectRatio == AspectRatio.ASPECT_FILL) {
                if(videoWidth > 0 && videoHeight > 0 && outPoint.x > 0 && outPoint.y > 0) {
                    // If viewport aspect ratio is higher than the content, fix the width so that
                    // black bars do not appear on the right or the left sides, otherwise fix the height
                    float clientRatio = (float)outPoint.x / (float)outPoint.y;
                    float contentRatio = (float)videoWidth / (float)videoHeight;

                    resizeMode = clientRatio > contentRatio ? AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH : AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT;
                }
            }
            this.viewContainer.setResizeMode(resizeMode);
        }
    }

    public Observable<PlayerState> observeState() {
        return playerStateObservable;
    }

    public Observable<List<TrackModel>> observeTextTracks() {
        return textTracksObservable;
    }

    public Observable<List<TrackModel>> observeAudioTracks() {
        return audioTracksObservable;
    }

    /**
     * Acts only when the value changes and a player exists. Scrubbing forces the lowest bitrate
     * and mutes the audio; ending it restores full volume and lifts the bitrate force.
     */
    public void setScrubbing(boolean scrubbing) {
        if(exoPlayer != null && this.scrubbing != scrubbing) {
            Utility.Log.d(TAG, "scrubbing " + scrubbing);
            this.scrubbing = scrubbing;

            trackSelector.setParameters(trackSelector.buildUponParameters().setForceLowestBitrate(scrubbing));
            exoPlayer.setVolume(scrubbing ? 0.0f : 1.0f);
        }
    }

    public boolean isScrubbing() {
        return scrubbing;
    }

    private long scrubStart;
    private long lastScrub;

    private Disposable scrubber;

    /**
     * A nonzero direction starts a scrub and zero stops it. A nonzero call while a scrub is
     * already running returns at once, even with another direction, so the running loop keeps the
     * direction it started with. Stopping disposes the loop, which pauses again if the player was
     * not PLAYING when the scrub began.
     */
    public void scrub(int direction) {
        boolean didScrub = isScrubbing();
        setScrubbing(direction != 0);

        if(didScrub && isScrubbing()) {
            // Already scrubbing, return
            return;
        }

        if(isScrubbing()) {
            scrubStart = SystemClock.uptimeMillis();
            // Setting lastScrub 800 ms in the past makes the first step immediate and large. With
            // the first 200 ms interval, realInterval is 800, the advance is 4 and the delay is
            // max(0, 200 - 800) = 0, so the first jump is 4 x 5000 = 20000 ms.
            lastScrub = SystemClock.uptimeMillis() - 800;
            final PlayerState playerState = getPlayerState();
            // Playback is started because steps are triggered only by PLAYING states, and
            // setPosition only seeks while PLAYING.
            play();
            // concatMap handles each PLAYING emission in turn, including the current state the
            // BehaviorSubject replays on subscription. Each one schedules one step after a delay,
            // so a new step follows whenever the state subject emits PLAYING again.
            scrubber = observeState()
                    .filter(state -> state == PlayerState.PLAYING)
                    .concatMap((__) -> {
                        // Repeat seeks with increasing frequency during button press
                        long now = SystemClock.uptimeMillis();

                        long scrubLength = now - scrubStart;

                        int scrubInterval = 200;

                        // The longer the button is held, the shorter the target interval: 200 ms
                        // at first, then 100 after 500 ms, 50 after 1000, 25 after 1500, 10 after
                        // 2000 and 5 after 2500.
                        if(scrubLength > 2500) {
                            scrubInterval = 5;
                        } else if(scrubLength > 2000) {
                            scrubInterval = 10;
                        } else if(scrubLength > 1500) {
                            scrubInterval = 25;
                        } else if(scrubLength > 1000) {
                            scrubInterval = 50;
                        } else if(scrubLength > 500) {
                            scrubInterval = 100;
                        }

                        final int finalScrubInterval = scrubInterval;

                        // The elapsed time is capped at 1600 ms, and the advance is at least 1.
                        // For example, after 2600 ms of holding (5 ms interval), with 400 ms since
                        // the last step, the advance is 80, so one step moves 400000 ms;
                        // setPosition clamps it to the duration.
                        long realInterval = Math.min(now - lastScrub, 1600);
                        float advance = Math.max(1.0f, ((float)realInterval / finalScrubInterval));
                        return Observable.just(advance)
                                .delay(Math.max(0, finalScrubInterval - realInterval), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread());
                    })
                    .doOnDispose(() -> {
                        if(playerState != PlayerState.PLAYING) {
                            pause();
                        }
                    })
                    .subscribe((advance) -> {
                        lastScrub = SystemClock.uptimeMillis();

                        setPosition(getPosition() + (long) (direction * 5000 * advance));
                    });
        } else if(scrubber != null) {
            scrubber.dispose();
            scrubber = null;
        }
    }

    /**
     * Does nothing while scrubbing or when the current window is not seekable. The forced lowest
     * bitrate is cleared again by the init subscription once PLAYING has held for 500 ms, and
     * play() resumes playback after a seek made while paused.
     */
    public void seek(int ms) {
        if(readyToSeek() && !isScrubbing()) {
            // Simple seek
            trackSelector.setParameters(trackSelector.buildUponParameters().setForceLowestBitrate(true));
            setPosition(getPosition() + ms);
            play();
        }
    }

    // Event Listener

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // When streamed DRM content, not offline content, really starts playing while L1 playback
        // is being attempted, false is written to the stored L1 failure flag.
        Utility.Log.d(TAG, "onIsPlayingChanged() " + isPlaying);
        if(isPlaying && videoModel.isDRMRequired() && !(videoModel instanceof OfflineVideoModel)) {
            // Now playing L1
            if(WidevineUtil.shouldAttemptWidevineL1Playback()) {
                WidevineUtil.writeWidevineL1PlaybackFailed(false);
            }
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // All three lists are rebuilt from the selector's current mapping and published on every
        // track change.
        List<TrackModel> subtitleList = getSubtitleLanguages();
        textTracksObservable.onNext(subtitleList != null ? subtitleList : Collections.emptyList());

        List<TrackModel> audioList = getAudioLanguages();
        audioTracksObservable.onNext(audioList != null ? audioList : Collections.emptyList());

        List<TrackModel> videoList = getVideoTracks();
        videoTracksObservable.onNext(videoList != null ? videoList : Collections.emptyList());
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        handlePlaybackStateChange(exoPlayer.getPlayWhenReady(), playbackState);
    }

    /**
     * Changes made after ENDED are ignored, so onPlaybackFinished is not sent a second time by
     * handlePlaybackStateChange.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
            return;
        }
        handlePlaybackStateChange(playWhenReady, exoPlayer.getPlaybackState());
    }

    /**
     * A pending seek is retried on each PLAYING state and cleared only when setPosition actually
     * seeks. The state is published after that seek, and ENDED also tells the listener that
     * playback finished.
     */
    private void handlePlaybackStateChange(boolean playWhenReady, int playbackState) {
        PlayerState playerState = getPlayerState(playWhenReady, playbackState);

        if(playerState == PlayerState.PLAYING) {
            if (delayedSeekPos >= 0) {
                if (setPosition(delayedSeekPos)) {
                    delayedSeekPos = -1;
                }
            }
        }
        playerStateObservable.onNext(playerState);
        if (playbackState == Player.STATE_ENDED) {
            listener.onPlaybackFinished();
        }
    }

    /**
     * Source errors and renderer errors get their own handling. Any other error, including one
     * that is not an ExoPlaybackException, is sent to crash tracking and reported as a general
     * playback error.
     */
    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Utility.Log.e(TAG, "onPlayerError()", error);
        ExoPlaybackException exoPlaybackException = error instanceof ExoPlaybackException
                ? (ExoPlaybackException) error : null;

        if (exoPlaybackException != null && exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
            handleSourceError(exoPlaybackException.getSourceException());
        } else if (exoPlaybackException != null && exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
            handleRendererError(exoPlaybackException.getRendererException());
        } else {
            Crashes.trackError(error);
            onError(PlayerError.PLAYBACK_ERROR_GENERAL);
        }
    }

    /**
     * HTTP 403 is decided by its response headers. Falling behind the live window asks a
     * PlayerInterface context to reinitialize and reports nothing. Every other source error,
     * including other HTTP codes, is sent to crash tracking and reported as a connection error.
     */
    private void handleSourceError(IOException sourceError) {
        if(sourceError instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException invalidResponseCodeException =
                    (HttpDataSource.InvalidResponseCodeException) sourceError;
            if(invalidResponseCodeException.responseCode == 403) {
                // If concurrent stream count Concurrent-Streams-Limit-Exceeded header found from response,
                // show custom error message, otherwise fallback to generic
                handleHttpForbiddenError(invalidResponseCodeException);
                return;
            }
        } else if (sourceError instanceof BehindLiveWindowException) {
            if (context instanceof PlayerInterface) {
                ((PlayerInterface)context).reinitialize();
            }
            return;
        }
        Crashes.trackError(sourceError);
        onError(PlayerError.PLAYBACK_CONNECTION_ERROR);
    }

    /**
     * Insufficient output protection and the code -2998 both go to the Widevine fallback. Other
     * crypto codes are tracked and reported with the code as error data, and non-crypto renderer
     * errors become a general playback error.
     */
    private void handleRendererError(Exception rendererError) {
        if(rendererError instanceof MediaCodec.CryptoException) {
            MediaCodec.CryptoException cryptoException = (MediaCodec.CryptoException) rendererError;

            int errorCode = cryptoException.getErrorCode();

            Utility.Log.e(TAG, "onPlayerError() CryptoException, errorCode: {0}", errorCode);
            if(errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
                Utility.Log.e(TAG, "Insufficient output protection. Probably too high HDCP level required");
                handleWidevineError();
            } else if(errorCode == -2998) {
                Utility.Log.e(TAG, "Unsupported stream protection. Probably too high HDCP level required");
                handleWidevineError();
            } else {
                Crashes.trackError(cryptoException);
                onError(PlayerError.DRM_PLAYBACK_ERROR_WITH_DATA, Integer.toString(errorCode));
            }
        } else {
            Crashes.trackError(rendererError);
            onError(PlayerError.PLAYBACK_ERROR_GENERAL);
        }
    }

    /**
     * A streams-limit header with a count above 0 reports that count. A count of 0 or below, other
     * than -1, gives the generic limit message, while -1 is treated like a missing header. Without
     * that header, a geoblock header gives GEOBLOCK; otherwise a generic forbidden error is
     * reported.
     */
    private void handleHttpForbiddenError(HttpDataSource.InvalidResponseCodeException exception) {
        int maxStreams = getTooManyStreamsCount(exception.headerFields);
        if (maxStreams != -1) {
            Utility.Log.e(TAG, "Too many concurrent streams! Max count: " + maxStreams);
            Analytics.event("Error", "drm error")
                    .label("concurrent_streams_limit_exceeded").send();

            if(maxStreams > 0) {
                onError(PlayerError.MAX_CONCURRENT_STREAMS_WITH_COUNT,
                        String.format(PrivirelApplication.getLocale(),"%d", maxStreams));
            } else {
                onError(PlayerError.MAX_CONCURRENT_STREAMS_GENERIC, null);
            }
        } else if(isGeoblockError(exception.headerFields)) {
            Analytics.event("Error", "drm error")
                    .label("geoblocked").send();
            onError(PlayerError.GEOBLOCK);
        } else {
            Analytics.event("Error", "drm error")
                    .label("generic_download_fail_forbidden").send();
            onError(PlayerError.DOWNLOAD_FORBIDDEN, null);
        }
    }

    /**
     * While L1 is still being attempted, L1 is marked as failed, a reattempt error is reported and
     * a PlayerInterface host is asked to reinitialize. The next attempt then sees the failure
     * mark, so a second Widevine error ends in DRM_PLAYBACK_ERROR.
     */
    private void handleWidevineError() {
        if(WidevineUtil.shouldAttemptWidevineL1Playback()) {
            Utility.Log.d(TAG, "Widevine error received, trying L3");
            WidevineUtil.setWidevineL1PlaybackFailed(true);
            onError(PlayerError.DRM_PLAYBACK_ERROR_REATTEMPT);

            // Re-open player
            if(this.context instanceof PlayerInterface) {
                ((PlayerInterface) this.context).reinitialize();
            }
        } else {
            onError(PlayerError.DRM_PLAYBACK_ERROR);
        }
    }

    /**
     * Group index and track index within one renderer's mapped track groups. It is stored as a
     * TrackModel tag and turned into a SelectionOverride by setActiveTrack.
     */
    private class TrackId {
        int groupId;
        int trackId;

        TrackId(int groupId, int trackId) {
            this.groupId = groupId;
            this.trackId = trackId;
        }
    }

    /**
     * Uses the same credential device id that init places on the DRM model.
     */
    @Override
    public String getAnalyticsDeviceId() {
        // Return device Id for analytics
        return CredentialManager.getInstance(this.context).getDeviceId();
    }

    /**
     * Parses the first value of the limit header with Utility.parseInt. Returns -1 when the
     * headers are null, the header is absent or its list is empty.
     */
    private static int getTooManyStreamsCount(Map<String, List<String>> responseHeader) {
        if(responseHeader != null && responseHeader.containsKey("Concurrent-Streams-Limit-Exceeded")) {
            List<String> concurrentStreamsHeaders = responseHeader.get("Concurrent-Streams-Limit-Exceeded");
            if(!Utility.isEmpty(concurrentStreamsHeaders)) {
                return Utility.parseInt(concurrentStreamsHeaders.get(0));
            }
        }
        return -1;
    }

    /**
     * Only the presence of the geoblock header matters, not its value.
     */
    private static boolean isGeoblockError(Map<String, List<String>> responseHeader) {
        return responseHeader != null && responseHeader.containsKey("Stream-Playback-Geoblocked");
    }

    private void onError(final PlayerError error) {
        onError(error, null);
    }

    /**
     * The listener is always called through uiThreadHandler, because errors can come from player
     * callbacks or from the integrity check subscriber in init.
     */
    private void onError(final PlayerError error, final String errorData) {
        Utility.Log.d(TAG, "onError: error=%s, errorData=%s", error, errorData);

        // UI has to be called in UI thread
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, errorData);
            }
        });
    }

    /**
     * For example, a 1440x1080 frame with a pixel ratio of 1.333 gives 1440 x 1.333 / 1080, which
     * is about 1.78. A zero height gives 1 instead of dividing by zero.
     */
    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        if(this.viewContainer != null) {
            /**
             * Shown aspect ratio should take the pixel aspect ratio into account i.e. videoSize.pixelWidthHeightRatio * videoSize.width
             */
            float correctAspectRatio = videoSize.height == 0 ? 1 : (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
            this.viewContainer.setAspectRatio(correctAspectRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        Utility.Log.d(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        Utility.Log.v(TAG, "Estimated download bitrate %d", bitrate);
    }

    /**
     * Per-player analytics hook. Its counters live in the instance that init registers, so they
     * start over with each player.
     */
    private class ExoPlayerAnalyticsListener implements AnalyticsListener {
        /**
         * Number of high-drop events in the current window, and the time of the last one, used to
         * restart counting after a 10 second gap.
         */
        private int lowFramesEvents = 0;
        private EventTime lastLowFramesEventTime;

        @Override
        public void onVideoInputFormatChanged(
                EventTime eventTime,
                Format format,
                @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            Utility.Log.d(TAG, "sample mime type %s, format bitrate: %d, %dx%dp%f",
                    format.sampleMimeType, format.bitrate, format.width, format.height, format.frameRate);

            // Only video sample types update the stored size and report a bitrate change; other
            // types are only logged.
            if(listener != null && MimeTypes.isVideo(format.sampleMimeType)) {
                videoWidth = format.width;
                videoHeight = format.height;
                listener.onBitrateChanged(format.bitrate);
            }
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
            Utility.Log.d(TAG, "Dropped frames %d %d", droppedFrames, elapsedMs);
            if(exoPlayer == null) {
                return;
            }

            Format videoFormat = exoPlayer.getVideoFormat();
            if(videoFormat == null) {
                return;
            }

            // Dropped frames per second over the reporting period. For example, 30 drops in 2000
            // ms gives 15 per second; with 30 fps content the threshold is 7.5, so the event
            // counts.
            float fps = (float)droppedFrames / (elapsedMs / 1000f);

            /**
             * Count events where dropped frames per second exceed 25% of the frame rate; the count
             * restarts when more than 10 seconds passed since the previous event
             */
            if(videoFormat.frameRate != Format.NO_VALUE && fps > videoFormat.frameRate * 0.25f) {
                if(lastLowFramesEventTime != null && eventTime.realtimeMs - lastLowFramesEventTime.realtimeMs > 10000) {
                    lowFramesEvents = 0;
                }
                lowFramesEvents ++;
                lastLowFramesEventTime = eventTime;
            }

            // On the fourth event the counter resets, and the maximum video bitrate is set one
            // below the current format's bitrate. For example, a 4000000 bps format gives a cap of
            // 3999999, so the selector has to move to a lower-bitrate track.
            if(lowFramesEvents >= 4) {
                lowFramesEvents = 0;

                DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();

                int newMaxVideoBitrate = videoFormat.bitrate - 1;
                Utility.Log.d(TAG, "set max bitrate to %d due to low fps", newMaxVideoBitrate);

                builder.setMaxVideoBitrate(newMaxVideoBitrate);

                trackSelector.setParameters(builder);
            }
        }

        @Override
        public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Utility.Log.d(TAG, "onLoadStarted " + loadEventInfo.uri);
        }

        @Override
        public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Utility.Log.d(TAG, "onLoadCompleted " + loadEventInfo.uri);
        }

        @Override
        public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Utility.Log.d(TAG, "onLoadCanceled " + loadEventInfo.uri);
        }

        @Override
        public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            Utility.Log.d(TAG, "onLoadError " + loadEventInfo.uri);
        }
    }

    /**
     * Identifies this control's backend as "exoplayer".
     */
    @Override
    public String getPlayerType() {
        return "exoplayer";
    }
}
