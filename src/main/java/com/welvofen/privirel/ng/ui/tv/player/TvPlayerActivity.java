/*
 * Plays one item, or a playlist, full screen on a TV. The current playable from the app's shared
 * play content becomes a video model, its playback URL is resolved, and an ExoPlayerControl is
 * built in the player container. After entitlement succeeds, the player seeks to a resume point
 * and the overlay and buffering spinner follow its state. onStart and onStop build and tear down
 * the player, saving a bookmark and the position so the next start resumes there. When playback
 * ends, the next playlist item is loaded or the activity finishes. Any error shows an error
 * fragment that finishes the activity.
 */
package com.welvofen.privirel.ng.ui.tv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.tv.fragment.TvErrorFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvPlayerOverlayFragment;
import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.ExoPlayerControl;
import com.welvofen.privirel.player.PlayerControlInterface;
import com.welvofen.privirel.player.PlayerControlInterface2;
import com.welvofen.privirel.player.PlayerError;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.PlayerInterface;
import com.welvofen.privirel.player.PlayerListener;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.player.analytics.PlayerAnalytics;
import com.welvofen.privirel.player.model.DrmTodayDrmModel;
import com.welvofen.privirel.player.model.ListenerConnection;
import com.welvofen.privirel.player.model.VideoModel;
import com.welvofen.privirel.player.model.VideoModelFactory;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import privirel.model.CredentialManager;
import privirel.model.ResolveError;
import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;

import static com.welvofen.privirel.ng.analytics.Analytics.event;
import static com.welvofen.privirel.ng.analytics.Analytics.screenView;
import static com.welvofen.privirel.ng.analytics.AnalyticsHelpers.addDimensions;
import static com.welvofen.privirel.player.PlayerError.GEOBLOCK;
import static com.welvofen.privirel.player.PlayerError.PLAYER_OPEN_ERROR;
import static com.welvofen.privirel.player.PlayerUtility.getResumePosition;
import static com.welvofen.privirel.player.PlayerUtility.isLiveTvContent;
import static com.welvofen.privirel.player.PlayerUtility.isRecordingContent;
import static com.welvofen.privirel.player.PlayerUtility.isTrailerContent;

/**
 * Acts as the player's listener (initialized, finished, error) and as its PlayerInterface, so the
 * control can ask for a reinitialize.
 */
public class TvPlayerActivity extends FragmentActivity implements PlayerListener, PlayerInterface {
    private final static String TAG = TvPlayerActivity.class.getSimpleName();
    /**
     * Created while the activity is built on the main thread, so the analytics ping runs on the
     * main thread.
     */
    private Handler handler = new Handler();
    private PlayerControlInterface2 playerControl;
    private PlayerControlInterface.AspectRatio selectedAspectRatio = PlayerControlInterface.AspectRatio.KEEP_RATIO;
    private ListenerConnection<VideoModel.PlaybackUrlListener> playbackUrlListenerConnection = null;
    /**
     * Milliseconds. Set from a recording's stored position, from the resume lookup, or from the
     * player's position in onStop.
     */
    private Long playPosition = 0L; //position where to start playback
    /**
     * Read each time a player is created. onStop clears it for non-live content, so a player
     * rebuilt on the next start does not begin playing by itself.
     */
    private Boolean autoplay = true;
    private Playable currentlyPlaying;
    private VideoModel videoModel;
    private CurrentPlayContent content;
    /**
     * Start of watching for the current item, used as the base of the watched duration in
     * setBookmark.
     */
    private Long timestamp;
    private TvPlayerOverlayFragment overlay;
    private CompositeDisposable disposables = new CompositeDisposable();
    private ViewGroup playerContainer;
    private ProgressBar buffering;
    /**
     * Set only in onError and never cleared here. Once true, it routes keys straight to the
     * default dispatch and stops onStart from rebuilding the player.
     */
    private boolean playerError = false;
    private Container analyticsContainer;
    private boolean playFromBeginning;
    /**
     * Reschedules itself every 15 minutes. onStart posts the first run and onStop removes it, so
     * pings only go out while the activity is started.
     */
    private Runnable sendAnalytics = new Runnable() {
        @Override
        public void run() {
            addDimensions(event("player", "playing").value(getPlaybackPercentage()), videoModel.getPlayable(), analyticsContainer).send();
            handler.postDelayed(sendAnalytics, TimeUnit.MINUTES.toMillis(15L));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timestamp = System.currentTimeMillis();
        setContentView(R.layout.tv_player_activity);

        // When true, onPlayerInitialized skips the resume seek. moveToNextVideo also sets it for
        // every following item.
        playFromBeginning = getIntent().getBooleanExtra("play_from_beginning", false);
        analyticsContainer = (Container) getIntent().getSerializableExtra("container");

        playerContainer = findViewById(R.id.player_view_container);
        overlay = (TvPlayerOverlayFragment) getSupportFragmentManager().findFragmentById(R.id.overlay);
        // May be null. onResume and onStart check for that.
        content = PrivirelApplication.getInstance().getPlayContent();
        overlay.setContent(content);
        buffering = findViewById(R.id.buffering);
    }

    @Override
    protected void onResume() {
        super.onResume();
        addDimensions(screenView("player-view"), content != null ? content.getCurrentPlayable() : null, analyticsContainer).send();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The back key, and every key once an error is shown, go to the default dispatch
        // unchanged, so no player command or overlay change happens.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK || playerError) {
            return super.dispatchKeyEvent(e);
        }

        // Player commands fire only on key release, and only while a player exists.
        if (e.getAction() == KeyEvent.ACTION_UP && playerControl != null) {
            // DPAD center toggles playback only while the overlay is hidden. While the overlay is
            // visible, the press goes to its views.
            if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                    !overlay.isViewVisible() && e.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                playerControl.toggle();
            } else if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                playerControl.play();
            } else if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                playerControl.pause();
            } else if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                // Seeks by an offset in milliseconds: +30000 forward and -10000 for rewind.
                playerControl.seek((int) TimeUnit.SECONDS.toMillis(30));
            } else if (e.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                playerControl.seek((int) -TimeUnit.SECONDS.toMillis(10));
            }
        }

        // With the overlay hidden, any key shows it and is consumed. DPAD center does this on
        // release, so its down event falls through. Tracing a center press: the down event calls
        // prepareHide and is dispatched, then the release toggles playback and shows the overlay.
        if (!overlay.isViewVisible() && (e.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER || e.getAction() == KeyEvent.ACTION_UP)) {
            overlay.show();
            return true;
        } else {
            overlay.prepareHide();
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void reinitialize() {
        closePlayer();
        loadPlayerControl(videoModel);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback is set up on the first start. Later starts recreate the player that onStop
        // closed, unless an error was shown, and reschedule the analytics ping.
        if (currentlyPlaying == null) {
            // Only the first start takes the playable. Later starts reuse currentlyPlaying, which
            // moveToNextVideo may have advanced.
            currentlyPlaying = content != null ? content.getCurrentPlayable() : null;
            createVideoModel(currentlyPlaying);

            // Seeds the position from the recording. startPlayback may replace it with the resume
            // lookup result.
            if (isRecordingContent(currentlyPlaying) && ((Recording) currentlyPlaying).getPlayPosition() != null) {
                playPosition = (long) ((Recording) currentlyPlaying).getPlayPosition();
            }
            startPlayback(videoModel);
        } else if (videoModel != null && playerControl == null && !playerError) {
            loadPlayerControl(videoModel);
        }
        handler.postDelayed(sendAnalytics, TimeUnit.MINUTES.toMillis(15L));
    }

    /**
     * The factory may return null. startPlayback then reports PLAYER_OPEN_ERROR and
     * moveToNextVideo returns false.
     */
    public void createVideoModel(Playable playable) {
        videoModel = VideoModelFactory.createVideoModel(playable);
        if (videoModel != null) {
            videoModel.setDeviceId(CredentialManager.getInstance(this).getDeviceId());
        }
    }

    public void startPlayback(VideoModel videoModel) {
        if (videoModel != null) {
            // Live TV and trailers load at once. Other content waits for the async resume lookup,
            // and on failure still loads with the current playPosition.
            if (!isLiveTvContent(currentlyPlaying) && !isTrailerContent(currentlyPlaying)) {
                getResumePosition(currentlyPlaying,
                        position -> {
                            playPosition = (long) (int) position;
                            loadPlayerControl(videoModel);
                        },
                        error -> loadPlayerControl(videoModel),
                        this);

            } else {
                loadPlayerControl(videoModel);
            }
            // The overlay gets the playable right away, before the URL or player exists.
            overlay.setPlayable(videoModel.getPlayable());
        } else {
            onError(PLAYER_OPEN_ERROR, null);
        }
    }

    private void loadPlayerControl(final VideoModel videoModel) {
        // The connection is kept so closePlayer can kill it, which stops a late URL result from
        // building a player. The callback reads the autoplay field when it fires.
        playbackUrlListenerConnection = videoModel.getPlaybackUrl(this, new VideoModel.PlaybackUrlListener() {
            @Override
            public void onPlaybackUrlReceived(String url) {
                createPlayer(videoModel, autoplay);
            }

            @Override
            public void onPlaybackUrlFailure(Throwable t) {
                // Geoblock maps to GEOBLOCK and an SSL handshake failure maps to DRM_CLOCK_ERROR.
                // Any other failure, including non-ResolveError ones, maps to PLAYER_OPEN_ERROR.
                if (t instanceof ResolveError && ((ResolveError) t).isGeoblockError()) {
                    onError(GEOBLOCK, null);
                } else if (t instanceof ResolveError && ((ResolveError) t).isSSLHandshakeError()) {
                    onError(PlayerError.DRM_CLOCK_ERROR, null);
                } else {
                    onError(PLAYER_OPEN_ERROR, null);
                }
            }
        });
    }

    private void createPlayer(final VideoModel videoModel, boolean autoplay) {

        Utility.Log.d(TAG, "createPlayer: selecting ExoPlayer");
        // Overwrites playerControl without closing it. Callers that already had a player call
        // closePlayer first.
        playerControl = new ExoPlayerControl();

        videoModel.setDrmModel(new DrmTodayDrmModel());

        // Clears views left by an earlier player before the new one attaches.
        playerContainer.removeAllViews();
        // Passes this activity as listener, so onPlayerInitialized, onPlaybackFinished and onError
        // are reached from the control.
        playerControl.init(this, videoModel, playerContainer, this, new PlayerAnalytics(), autoplay);
        playerControl.setAspectRatio(selectedAspectRatio);
    }

    private void onPlayerStateChanged(PlayerControlInterface.PlayerState playerState) {
        // The spinner shows only while opening, not while the user scrubs and never after an
        // error.
        setBuffering(playerState == PlayerControlInterface.PlayerState.OPENING && !playerControl.isScrubbing() && !playerError);
    }

    private void setBuffering(boolean visible) {
        buffering.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Nothing is saved while the URL is still resolving, so playPosition keeps its earlier
        // value.
        if (playerControl != null) {
            setBookmark();
            if (!isLiveTvContent(videoModel.getPlayable())) {
                autoplay = false;
            }
            playPosition = playerControl.getPosition();
        }
        // Also when the URL is still being resolved: its late callback must not create a player
        // for a screen that is gone.
        closePlayer();

        handler.removeCallbacks(sendAnalytics);
        disposables.clear();
    }

    public void closePlayer() {
        if (playerControl != null) {
            playerControl.close(this);
            playerControl = null;
        }

        if (playbackUrlListenerConnection != null) {
            playbackUrlListenerConnection.kill();
            playbackUrlListenerConnection = null;
        }
        overlay.reset();
    }

    public void setBookmark() {
        // Measured from onCreate, and timestamp is reset when moving to the next playlist item,
        // so later items do not include time spent on earlier ones.
        long watchingDuration = System.currentTimeMillis() - timestamp;
        int viewPosition = (int) (playerControl.getPosition() / 1000);

        // The end bound is the duration minus the end margin, in milliseconds.
        PlayerUtility.setBookmark(videoModel.getPlayable(), viewPosition * 1000, durationWithOutEndMargin(), this);
        PlayerUtility.saveWatched(videoModel.getPlayable(), watchingDuration, viewPosition, durationWithOutEndMargin() / 1000, this);
    }

    /**
     * Milliseconds. For example, a duration of 3600000 with marginEnd 120 gives 3600000 - 120000 =
     * 3480000. With no margin, the raw duration is returned.
     */
    public int durationWithOutEndMargin() {
        final Integer marginEnd = videoModel.getMarginEnd();
        return marginEnd != null ? (int) (playerControl.getDuration() - marginEnd * 1000) : (int) playerControl.getDuration();
    }

    private void setPlayPosition() {
        // The player may not know the duration yet (0), so the playable's own duration in seconds
        // is used instead.
        long playerDurationInSeconds = playerControl.getDuration() / 1000;
        if (playerDurationInSeconds == 0) {
            playerDurationInSeconds = currentlyPlaying.getDurationInSeconds();
        }
        long playPositionInSeconds = playPosition / 1000;
        Integer marginStart = videoModel.getMarginStart();

        // If the bookmark is not used, the player jumps to the start margin, for example 45 giving
        // 45000 ms. With neither, it stays where it opened.
        if (PlayerUtility.shouldUseBookmark(playPositionInSeconds, playerDurationInSeconds, currentlyPlaying)) {
            playerControl.setPosition(playPosition);

        } else if (marginStart != null) {
            long position = marginStart * 1000;
            playerControl.setPosition(position);
        }
    }

    @Override
    public void onPlayerInitialized() {
        Utility.Log.d(TAG, "player initialized, playing");

        // Playback setup finishes only after entitlement.
        videoModel.entitleVideo(new VideoModel.EntitlementListener() {

            @Override
            public void onVideoEntitlementSuccess(long autoDeleteTime) {
                // onStop or a playlist move may have closed the player while entitlement was
                // pending.
                if (playerControl == null) {
                    return;
                }
                playerControl.initializationComplete();
                // Live content and items played from the beginning skip the seek.
                if (!playFromBeginning && !isLiveTvContent(videoModel.getPlayable())) {
                    setPlayPosition();
                }

                overlay.setPlayer(playerControl);
                // The subscription lives in disposables, which onStop clears.
                disposables.add(playerControl.observeState().subscribe(TvPlayerActivity.this::onPlayerStateChanged));
            }

            @Override
            public void onVideoEntitlementFailure(PlayerError error) {
                onError(error, null);
            }
        });
    }

    @Override
    public void onBitrateChanged(int bitrate) {

    }

    @Override
    public void onPlaybackFinished() {
        // The activity closes only when there is no playable next item or it cannot be fetched.
        disposables.add(moveToNextVideo().subscribe(isPlayable -> {
            if (!isPlayable) {
                finish();
            }
        }, error -> finish()));
    }

    /**
     * Emits true only when a next item was loaded. false or an error makes onPlaybackFinished
     * finish.
     */
    public Single<Boolean> moveToNextVideo() {
        return content.nextPlaylistItem().map(playable -> {
            Playable nextPlayable = playable.orElse(null);
            if (nextPlayable == null || !nextPlayable.canBePlayed()) {
                return false;
            }

            addDimensions(event("content-engagement", "start-playback"), nextPlayable, analyticsContainer)
                    .label("episode")
                    .send();

            // Must run before closePlayer, because it reads the still-open control's position and
            // duration.
            setBookmark();
            closePlayer();
            // Restarts the watch clock so the next bookmark counts only this item.
            timestamp = System.currentTimeMillis();

            currentlyPlaying = nextPlayable;
            createVideoModel(currentlyPlaying);

            // The old player is already closed here, so returning false leaves nothing playing
            // until the activity finishes.
            if (videoModel == null) {
                return false;
            }

            playFromBeginning = true;
            // Goes straight to loading, skipping startPlayback's resume lookup, because
            // playFromBeginning skips the seek anyway.
            loadPlayerControl(videoModel);
            overlay.setPlayable(nextPlayable);
            return true;
        });
    }

    @Override
    public void onError(PlayerError errorCode, String errorText) {
        // No error fragment is shown on an activity that is already closing.
        if (isFinishing()) {
            return;
        }

        PlayerUtility.ErrorInfo errorInfo = PlayerUtility.convertError(this, errorCode, errorText);
        Utility.Log.d(TAG, "player Error code " + errorCode + " " + errorText);
        // Dismissing the fragment finishes the activity.
        TvErrorFragment.newInstance(errorInfo.titleId, errorInfo.errorId, errorInfo.formattedErrorText).show(this, this::finish);
        playerError = true;
        setBuffering(false);
    }

    private int getPlaybackPercentage() {
        // 0 when no player exists, as after onStop or during a playlist move.
        return playerControl != null ? PlayerHelper.getPlaybackPercentage(playerControl.getPosition(), playerControl.getDuration()) : 0;
    }

    @Override
    protected void attachBaseContext(Context base) {
        Locale currentLocale = AppUtility.getCurrentLocale();
        // Wraps the base context with the app's chosen locale, so resources and formatting in this
        // activity use it.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(base, currentLocale));
    }

    @Override
    public void applyOverrideConfiguration(Configuration config) {
        // Passes the override configuration through AppUtility together with the base context
        // before applying it.
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), config));
    }
}
