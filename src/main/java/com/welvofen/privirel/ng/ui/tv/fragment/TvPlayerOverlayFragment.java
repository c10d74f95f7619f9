/*
 * Drives the on-screen overlay of the TV player: it shows and hides the controls, keeps the
 * progress bar ticking, turns D-pad presses into seeks and audio or subtitle switches, and sends
 * an analytics event for each user action. Once setPlayer runs, the player's state and track
 * streams feed updateState, updateAudioTrack and updateTextTrack. These refresh the
 * ConstraintLayout root by cloning its constraints into a ConstraintSet and applying them back.
 * The view must exist before setPlayable, setPlayer or show is called, because each of them
 * touches root. Content must also be set before show or any settings focus, since the settings
 * layout reads content. For live TV, the title, metadata and progress come from the EPG program
 * airing now rather than from the player's own position.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BrowseFrameLayout;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.Settings;
import com.welvofen.privirel.ng.ui.tv.player.TvPlayerActivity;
import com.welvofen.privirel.player.CurrentPlayContent;
import com.welvofen.privirel.player.PlayerControlInterface;
import com.welvofen.privirel.player.PlayerControlInterface2;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.player.model.TrackModel;
import com.welvofen.privirel.player.model.TrackOption;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.LiveStream;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;

public class TvPlayerOverlayFragment extends Fragment {
    private static final String TAG = TvPlayerOverlayFragment.class.getSimpleName();

    private ConstraintLayout root;
    private ImageView toggleButton;
    private TextView title;
    private TextView metadata;
    private TextView description;
    private TextView currentSubtitle;
    private TextView currentLanguage;
    private SeekBar progress;
    private TextView position;
    private TextView duration;
    /**
     * Null until setPlayer and again after reset, so the input handlers and timers check it before
     * use.
     */
    private PlayerControlInterface2 player;
    private View metadataGroup;
    /**
     * Holds the player subscriptions made in setPlayer and the next-video request; onStop and
     * reset clear it, and after that no further state or track updates arrive until setPlayer is
     * called again.
     */
    private CompositeDisposable disposable;
    private CurrentPlayContent content;
    private Playable playable;

    /**
     * Last lists emitted by the player; null until the first emission. The settings layout and the
     * D-pad track switcher read them at the moment they run.
     */
    private List<TrackModel> audioTracks;
    private List<TrackModel> textTracks;
    /**
     * The EPG program now on screen, kept so that the one-second progress tick rewrites title,
     * description and metadata only when the program id changes.
     */
    private Program currentProgram;

    private Runnable updateProgressAction;

    /**
     * Mirrors the last setSettingsVisibility call so that track updates arriving later show the
     * track groups only while settings are open.
     */
    private boolean settingsVisible;
    /**
     * One-shot flags: the saved language preference is applied to the first non-empty track list
     * only, and nothing in this class clears them again.
     */
    private boolean preferredAudioTrackSet = false;
    private boolean preferredTextTrackSet = false;

    /**
     * Wall-clock time in ms of the last seek; a press more than 3000 ms later starts a new burst
     * of seeks.
     */
    private long lastSeekTime = 0;
    /**
     * consecutiveSeekCount counts the seeks in the current burst and consecutiveSeek sums their
     * jumps in ms, for example two forward presses give 2 and 60000.
     */
    private int consecutiveSeekCount = 0;
    private int consecutiveSeek = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runnables are created once so that removeCallbacks gets the same instance that was
        // posted and can really cancel it.
        updateProgressAction = this::updateProgress;
        hideAction = this::hide;
        showMetadataAction = this::showMetadata;
        disposable = new CompositeDisposable();
    }

    /**
     * Works in whole seconds. For live TV the player values are replaced by the current program's
     * span. For example, a program lasting 3600000 ms that started 15 minutes ago gives max 3600
     * and progress 900. It re-posts itself every second while playing or opening, and the loop
     * stops once the overlay is hidden or playback halts. show and updateState start it again.
     */
    private void updateProgress() {
        if (player == null || !isViewVisible()) {
            return;
        }

        // Integer division drops the sub-second part of the ms values.
        int max = (int) (player.getDuration() / 1000);
        int progress = (int) (player.getPosition() / 1000);

        if (PlayerUtility.isLiveTvContent(playable)) {
            Date now = new Date();
            Program program = LiveEPGDataManager.getInstance().getProgramAt(((LiveStream) playable).getChannelId(), now);
            updateProgramInfo(program);

            if (program != null) {
                Date start = program.getStartTime();
                max = (int) (program.getDuration() / 1000);
                progress = (int) ((now.getTime() - start.getTime()) / 1000);
            }
        }

        this.progress.setMax(max);
        this.progress.setProgress(progress);

        String durationText = PlayerUtility.convertSecondsForUser(max);
        duration.setText(durationText);

        String positionText = PlayerUtility.convertSecondsForUser(progress);
        position.setText(positionText);

        // Removing before posting keeps at most one pending tick, even when updateState and show
        // both call this.
        this.progress.removeCallbacks(updateProgressAction);
        if (player.getPlayerState() == PlayerControlInterface.PlayerState.PLAYING || player.getPlayerState() == PlayerControlInterface.PlayerState.OPENING) {
            this.progress.postDelayed(updateProgressAction, 1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the subscriptions and the progress loop, so a stopped fragment gets no further
        // player updates.
        disposable.clear();
        progress.removeCallbacks(updateProgressAction);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tv_player_ui, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((BrowseFrameLayout) view).setOnFocusSearchListener(this::focusSearch);

        root = view.findViewById(R.id.root);
        title = view.findViewById(R.id.title);
        metadata = view.findViewById(R.id.metadata);
        description = view.findViewById(R.id.description);
        metadataGroup = view.findViewById(R.id.metadata_group);
        progress = view.findViewById(R.id.progress);
        position = view.findViewById(R.id.position);
        duration = view.findViewById(R.id.duration);
        toggleButton = view.findViewById(R.id.toggle);

        toggleButton.setOnClickListener(this::onToggleClicked);
        // Focusing the play/pause button collapses the settings row.
        toggleButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) setSettingsVisibility(false);
        });

        View fastForward = view.findViewById(R.id.fast_forward);
        // Both ACTION_DOWN and ACTION_UP of DPAD_RIGHT are consumed and passed to scrubEvent,
        // which decides between holding to scrub and releasing to jump.
        fastForward.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    scrubEvent(event, 1);
                    return true;
            }

            return false;
        });

        View rewind = view.findViewById(R.id.rewind);
        rewind.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                scrubEvent(event, -1);
                return true;
            }

            return false;
        });

        currentLanguage = view.findViewById(R.id.current_language);
        // The player method reference and the track list are read when a key arrives, so they use
        // whatever player and tracks are current at that time.
        currentLanguage.setOnKeyListener((v, keyCode, event) -> handleTrackSelectionKeyEvent(keyCode, event, this.player::setAudioTrack, audioTracks));

        currentSubtitle = view.findViewById(R.id.current_subtitle);
        currentSubtitle.setOnKeyListener((v, keyCode, event) -> handleTrackSelectionKeyEvent(keyCode, event, this.player::setSubtitle, textTracks));

        View restart = view.findViewById(R.id.restart);
        restart.setOnClickListener(this::restart);

        View nextEpisode = view.findViewById(R.id.next_episode);
        nextEpisode.setOnClickListener(this::nextEpisode);

        // When the settings button gets focus, the settings row opens and the settings button is
        // set to GONE. Focus moves on to next episode if it is visible, otherwise to restart.
        view.findViewById(R.id.settings).setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                setSettingsVisibility(true);
                if (nextEpisode.getVisibility() == View.VISIBLE) {
                    nextEpisode.requestFocus();
                } else {
                    restart.requestFocus();
                }
            }
        });

        // Starts the overlay hidden; hide keeps it only when a player exists and is paused.
        hide();
    }

    private void nextEpisode(View v) {
        // When the activity moves to the next video, focus returns to the play/pause button;
        // errors are ignored.
        this.disposable.add(((TvPlayerActivity) requireActivity()).moveToNextVideo()
                .subscribe(
                        playable -> toggleButton.requestFocus(),
                        e -> {}));
    }

    /**
     * Only ACTION_UP switches, so one press changes the track exactly once. The ACTION_DOWN that
     * goes unconsumed is held in place by focusSearch.
     */
    private boolean handleTrackSelectionKeyEvent(int keyCode, KeyEvent event, Consumer<TrackModel> setter, List<TrackModel> track) {
        if (event.getAction() == KeyEvent.ACTION_UP &&
            (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            switchTrack(setter, track, keyCode);
            return true;
        }

        return false;
    }

    /**
     * Returning the target itself keeps focus where it is; null leaves the choice to the layout's
     * normal focus search.
     */
    private View focusSearch(View searchTarget, int direction) {
        if (searchTarget.getId() == R.id.restart || searchTarget.getId() == R.id.current_language || searchTarget.getId() == R.id.current_subtitle) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                return searchTarget;
            }
        }

        return null;
    }

    /**
     * The language and subtitle groups show only when settings are open and there is more than one
     * track. Restart is hidden for live TV and next episode at the end of the playlist. The
     * settings button is hidden while its row is open.
     */
    private void setSettingsVisibility(boolean visible) {
        ConstraintSet set = new ConstraintSet();

        settingsVisible = visible;

        set.clone(root);
        set.setVisibility(R.id.language_group, visible && audioTracks != null && audioTracks.size() > 1 ? View.VISIBLE : View.GONE);
        set.setVisibility(R.id.subtitle_group, visible && textTracks != null && textTracks.size() > 1 ? View.VISIBLE : View.GONE);
        set.setVisibility(R.id.restart, visible && !PlayerUtility.isLiveTvContent(playable) ? View.VISIBLE : View.GONE);
        set.setVisibility(R.id.next_episode, visible && !content.isEndOfPlaylist() ? View.VISIBLE : View.GONE);
        set.setVisibility(R.id.settings, visible ? View.GONE : View.VISIBLE);

        set.applyTo(root);
    }

    /**
     * The event records the playback percentage before the position is reset to 0, then playback
     * resumes from the start.
     */
    private void restart(View view) {
        if (this.player != null) {
            AnalyticsHelpers.addDimensions(
                    Analytics.event("player", "go-to-start")
                        .value(getPlaybackPercentage())
                        .dimension(CustomDimension.INTERACTION_METHOD, "click"),
                    playable)
            .send();

            this.player.setPosition(0);
            this.player.play();
        }
    }

    /**
     * DPAD_LEFT steps back one track and any other key steps forward. Before the player switches,
     * the chosen track's language is logged, with "_no_subtitles" reported as "off", and saved as
     * the preference. Any exception along the way is swallowed.
     */
    private void switchTrack(Consumer<TrackModel> setter, List<TrackModel> tracks, final int direction) {
        TrackModel selectedTrack = selectTrack(tracks, direction == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
        if (selectedTrack != null) {
            try {
                // Identity comparison with the stored audio list tells the audio case from the
                // subtitle case.
                final boolean isAudioTrack = tracks == audioTracks;
                AnalyticsHelpers.addDimensions(
                        Analytics.event("player", isAudioTrack ? "set-audio" : "set-subtitle")
                            .dimension(isAudioTrack ? CustomDimension.AUDIO_LANGUAGE : CustomDimension.SUBTITLE_LANGUAGE,
                                    "_no_subtitles".equals(selectedTrack.getLanguageCode()) ? "off" : selectedTrack.getLanguageCode()),
                        playable)
                .send();

                saveTrackPreference(selectedTrack, isAudioTrack);
                setter.accept(selectedTrack);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The language of a matching track option takes priority over the raw code of the track.
     * Multichannel preference is stored only for audio.
     */
    private void saveTrackPreference(TrackModel track, boolean isAudioTrack) {
        Settings settings = PrivirelApplication.getInstance().getSettingsManager().getSettings();
        TrackOption matchingTrackOption = track.getMatchingTrackOption();
        String languageCode = matchingTrackOption != null ? matchingTrackOption.getLanguageCode() : track.getLanguageCode();

        if (isAudioTrack) {
            settings.setPreferredAudioTrackLanguage(languageCode);
            settings.setPreferredMultichannelAudio(track.isMultichannel());
        } else {
            settings.setPreferredSubtitleLanguage(languageCode);
        }

        PrivirelApplication.getInstance().getSettingsManager().saveSettings(settings);
    }

    /**
     * Steps from the selected track and wraps at both ends. With 3 tracks and index 2, +1 gives 3
     * and wraps to 0; with index 0, -1 gives -1 and wraps to 2. It returns null when no track is
     * selected.
     */
    private static TrackModel selectTrack(List<TrackModel> tracks, int direction) {
        final int index = getActiveTrackIndex(tracks);
        if (index < 0) {
            return null;
        }

        int newIndex = index + direction;

        if (newIndex >= tracks.size()) {
            newIndex = 0;
        } else if (newIndex < 0) {
            newIndex = tracks.size() - 1;
        }

        return tracks.get(newIndex);
    }

    /**
     * Returns the first selected track's index, or -1 when none is selected or the list is empty.
     */
    private static int getActiveTrackIndex(List<TrackModel> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSelected()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Collapses settings, shows the metadata group for live TV, restarts the progress loop and
     * focuses play/pause. It then arms the 3-second auto-hide.
     */
    public void show() {
        setSettingsVisibility(false);

        root.setVisibility(View.VISIBLE);

        if (PlayerUtility.isLiveTvContent(playable)) {
            metadataGroup.setVisibility(View.VISIBLE);
        }

        updateProgress();

        toggleButton.requestFocus();
        prepareHide();
    }

    /**
     * Posted 3000 ms after a non-playing state. It shows the metadata only if the player is paused
     * when it fires.
     */
    private void showMetadata() {
        if (player != null && player.getPlayerState() == PlayerControlInterface.PlayerState.PAUSED) {
            metadataGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call restarts the 3000 ms countdown, so repeated calls keep the overlay up.
     */
    public void prepareHide() {
        root.removeCallbacks(hideAction);
        root.postDelayed(hideAction, 3000);
    }

    /**
     * While paused the overlay stays put. Otherwise both the overlay and the metadata are hidden
     * and any pending metadata reveal is cancelled.
     */
    public void hide() {
        if (player != null && player.getPlayerState() == PlayerControlInterface.PlayerState.PAUSED) {
            return;
        }

        metadataGroup.setVisibility(View.GONE);
        root.setVisibility(View.GONE);
        root.removeCallbacks(showMetadataAction);
    }

    private Runnable hideAction;
    private Runnable showMetadataAction;

    /**
     * Fires 3500 ms after the last seek of a burst and reports only bursts of two or more seeks.
     * The total is reported in seconds, so three forward jumps give 90000 ms, label "90" and value
     * 90.
     */
    private Runnable seekAnalyticsAction = () -> {
        if (consecutiveSeekCount > 1) {
            AnalyticsHelpers.addDimensions(
                    Analytics.event("player", consecutiveSeek > 0 ? "seek-consecutive-forward" : "seek-consecutive-backward")
                            .label(Integer.toString(consecutiveSeek / 1000))
                            .value(consecutiveSeek / 1000),
                    playable)
                    .dimension(CustomDimension.INTERACTION_METHOD, "click")
            .send();
        }
    };

    public boolean isViewVisible() {
        return root.getVisibility() == View.VISIBLE;
    }

    /**
     * Holding the key produces repeated ACTION_DOWN events, which scrub continuously; the first
     * ACTION_DOWN, with repeat count 0, does nothing. Releasing the key makes one jump. A release
     * more than 3000 ms after the last seek resets the burst counters. A release within 3000 ms
     * reschedules the burst report.
     */
    private void scrubEvent(KeyEvent keyEvent, int direction) {
        if (player == null) return;

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() > 0) {
            player.scrub(direction);
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (System.currentTimeMillis() - lastSeekTime > 3000) {
                consecutiveSeek = 0;
                consecutiveSeekCount = 0;
            } else {
                root.removeCallbacks(seekAnalyticsAction);
                root.postDelayed(seekAnalyticsAction, 3500);
            }

            // forward jumps 30 s, backward 10 s
            final int diff = Math.max(direction * 30000, -10000);
            consecutiveSeek += diff;
            consecutiveSeekCount++;
            lastSeekTime = System.currentTimeMillis();

            player.seek(diff);
            // scrub(0) ends any continuous scrubbing started while the key was held.
            player.scrub(0);
            toggleButton.requestFocus();

            AnalyticsHelpers.addDimensions(
                    Analytics.event("player", diff > 0 ? "seek-forward" : "seek-backward")
                                    .label(Integer.toString(diff / 1000))
                                    .value(diff / 1000),
                    playable)
                    .dimension(CustomDimension.INTERACTION_METHOD, "click")
            .send();
        }
    }

    /**
     * The event name follows the state before the toggle: opening or playing logs "pause",
     * anything else logs "play".
     */
    private void onToggleClicked(View v) {
        if (player == null) return;
        PlayerControlInterface.PlayerState state = player.getPlayerState();

        AnalyticsHelpers.addDimensions(Analytics.event(
                "player",
                state == PlayerControlInterface.PlayerState.OPENING || state == PlayerControlInterface.PlayerState.PLAYING ?
                        "pause" : "play"),
                playable)
                .value(getPlaybackPercentage())
        .send();

        player.toggle();
    }

    /**
     * The subscription callbacks update views at once, so this must run after onViewCreated.
     */
    public void setPlayer(PlayerControlInterface2 player) {
        this.player = player;
        this.disposable.addAll(
                player.observeState().subscribe(this::updateState),
                player.observeTextTracks().subscribe(this::updateTextTrack),
                player.observeAudioTracks().subscribe(this::updateAudioTrack)
        );
    }

    /**
     * Stores the list, applies the saved preference once, then refreshes the language label and
     * its visibility.
     */
    private void updateAudioTrack(List<TrackModel> tracks) {
        audioTracks = tracks;
        setPreferredAudioTrack(tracks);
        updateTrackViews(tracks, R.id.language_group, currentLanguage);
    }

    private void updateTextTrack(List<TrackModel> tracks) {
        textTracks = tracks;
        setPreferredTextTrack(tracks);
        updateTrackViews(tracks, R.id.subtitle_group, currentSubtitle);
    }

    /**
     * Uses the saved audio language, or "fi" if none is saved. The first track matching both the
     * language prefix and the multichannel preference wins. Otherwise the last track matching the
     * language wins. Failing both, the first track with the preferred multichannel setting is
     * chosen, whatever its language.
     */
    private void setPreferredAudioTrack(List<TrackModel> tracks) {
        if (!preferredAudioTrackSet && !Utility.isEmpty(tracks)) {
            preferredAudioTrackSet = true;

            Settings settings = PrivirelApplication.getInstance().getSettingsManager().getSettings();
            TrackModel preferredTrack = findLanguageTrack(tracks,
                                                          settings.getPreferredAudioTrackLanguage() != null ? settings.getPreferredAudioTrackLanguage() : "fi",
                                                          settings.isPreferredMultichannelAudio());
            if (preferredTrack == null) {
                preferredTrack = findLanguageTrackWithMultichannelism(tracks, settings.isPreferredMultichannelAudio());
            }

            if (preferredTrack != null) {
                player.setAudioTrack(preferredTrack);
            }
        }
    }

    /**
     * Passing false means the first non-multichannel track in the preferred language wins, else
     * the last track in that language. There is no fallback to another language, so the subtitle
     * stays as the player set it.
     */
    private void setPreferredTextTrack(List<TrackModel> tracks) {
        if (!preferredTextTrackSet && !Utility.isEmpty(tracks)) {
            preferredTextTrackSet = true;

            Settings settings = PrivirelApplication.getInstance().getSettingsManager().getSettings();
            TrackModel preferredTrack = findLanguageTrack(tracks,
                                                          settings.getPreferredSubtitleLanguage() != null ? settings.getPreferredSubtitleLanguage() : "fi",
                                                          false);

            if (preferredTrack != null) {
                player.setSubtitle(preferredTrack);
            }
        }
    }

    /**
     * With fewer than two tracks there is nothing to switch, so the group is hidden. Otherwise it
     * follows settingsVisible and the label is refreshed.
     */
    private void updateTrackViews(List<TrackModel> tracks, int container, TextView current) {
        ConstraintSet set = new ConstraintSet();
        set.clone(root);

        if (tracks.size() < 2) {
            set.setVisibility(container, View.GONE);
        } else {
            set.setVisibility(container, settingsVisible ? View.VISIBLE : View.GONE);
            current.setText(getActiveTrackText(tracks));
        }

        set.applyTo(root);
    }

    /**
     * Matches by prefix, so "fi" also matches codes such as "fin" or "fi-FI". Tracks with a null
     * code are skipped.
     */
    private static TrackModel findLanguageTrack(List<TrackModel> tracks, String languageCode, boolean findMultichannel) {
        TrackModel languageTrack = null;

        for (TrackModel track : tracks) {
            if (track.getLanguageCode() == null) continue;

            if (track.getLanguageCode().startsWith(languageCode)) {
                if (findMultichannel == track.isMultichannel()) {
                    return track;
                }

                languageTrack = track;
            }
        }

        return languageTrack;
    }

    private static TrackModel findLanguageTrackWithMultichannelism(List<TrackModel> tracks, boolean findMultichannel) {
        for (TrackModel track : tracks) {
            if (findMultichannel == track.isMultichannel()) {
                return track;
            }
        }

        return null;
    }

    /**
     * Shows the localized name of the matching track option when there is one, else the raw
     * language code, and adds " 5.1" for multichannel. It returns null when no track is selected.
     */
    private String getActiveTrackText(List<TrackModel> tracks) {
        int index = getActiveTrackIndex(tracks);
        if (index < 0) {
            return null;
        }

        TrackModel track = tracks.get(index);
        String language = track.getLanguageCode();
        if (track.getMatchingTrackOption() != null) {
            language = getString(track.getMatchingTrackOption().getLanguageText());
        }

        return track.isMultichannel() ? language + " 5.1" : language;
    }

    /**
     * Playing or opening shows the pause icon. Any other state shows the play icon and schedules
     * the metadata reveal. In every case it ends by refreshing progress, which restarts or stops
     * the one-second loop.
     */
    private void updateState(PlayerControlInterface.PlayerState state) {
        Utility.Log.d(TAG, "state " + state);

        if (state == PlayerControlInterface.PlayerState.OPENING || state == PlayerControlInterface.PlayerState.PLAYING) {
            // mark the feedback session successful once playback is running
            if (state == PlayerControlInterface.PlayerState.PLAYING) {
                // Only the PLAYING state reaches this call; OPENING only swaps the icon.
                PrivirelApplication.getInstance().getFeedbackManager().setSessionSuccessful(true);
            }

            toggleButton.setImageResource(R.drawable.pause_selector);
        } else {
            toggleButton.setImageResource(R.drawable.play_selector);
            root.postDelayed(showMetadataAction, 3000);
        }

        updateProgress();
    }

    /**
     * Live content hides the transport controls, settings and restart, and fills the text from the
     * program airing now. Other content fills the text from the playable itself.
     */
    public void setPlayable(Playable playable) {
        this.playable = playable;

        ConstraintSet set = new ConstraintSet();
        set.clone(root);

        if (PlayerUtility.isLiveTvContent(playable)) {
            set.setVisibility(R.id.transport_group, View.GONE);
            set.setVisibility(R.id.settings, View.GONE);
            set.setVisibility(R.id.restart, View.GONE);

            // The cast to LiveStream relies on isLiveTvContent having returned true.
            updateProgramInfo(LiveEPGDataManager.getInstance().getProgramAt(((LiveStream) playable).getChannelId(), new Date()));
        } else {
            set.setVisibility(R.id.metadata, View.GONE);
            title.setText(playable.getContentName());
            metadata.setText(buildMetadataString(playable));
            description.setText(playable.getContentDescription());
        }

        set.applyTo(root);
    }

    /**
     * Appends season and episode only when they are positive, then always the formatted duration.
     */
    private String buildMetadataString(Playable playable) {
        StringBuilder builder = new StringBuilder();

        if (playable.getSeasonNumber() != null && playable.getSeasonNumber() > 0) {
            builder.append(getString(R.string.tv_player_metadata_season, playable.getSeasonNumber()));
        }

        if (playable.getEpisodeNumber() != null && playable.getEpisodeNumber() > 0) {
            builder.append(getString(R.string.tv_player_metadata_episode, playable.getEpisodeNumber()));
        }

        // The duration is given in seconds, so it is multiplied by 1000 to get the ms value the
        // formatter takes.
        builder.append(AppUtility.getFormattedDuration(requireContext(), playable.getDurationInSeconds() * 1000));
        return builder.toString();
    }

    /**
     * An unknown channel returns before currentProgram is stored, so the next progress tick tries
     * again. The metadata reads channel name, start time and duration joined by " • ".
     */
    private void updateProgramInfo(Program program) {
        if (program == null) {
            return;
        }

        if (currentProgram == null || !currentProgram.getId().equals(program.getId())) {
            Channel channel = LiveEPGDataManager.getInstance().getChannel(program.getChannelId());
            if (channel == null) {
                return;
            }

            currentProgram = program;
            title.setText(program.getName());
            description.setText(program.getDescription());

            final DateFormat formatter = new SimpleDateFormat(requireContext().getString(R.string.timer_item_time), PrivirelApplication.getLocale());
            String value = channel.getName() + " • " +
                           formatter.format(program.getStartTime()) + " • " +
                           AppUtility.getFormattedDuration(requireContext(), program.getDuration());

            metadata.setText(value);
        }
    }

    /**
     * Detaches the player and its subscriptions and blanks the texts. Feeding empty track lists
     * hides both track groups; the empty lists leave the preference flags unchanged.
     */
    public void reset() {
        player = null;
        disposable.clear();
        title.setText(null);
        description.setText(null);
        metadata.setText(null);
        updateAudioTrack(Collections.emptyList());
        updateTextTrack(Collections.emptyList());
        duration.setText(null);
        position.setText(null);
    }

    public void setContent(CurrentPlayContent content) {
        this.content = content;
    }

    /**
     * Reads the player directly, so callers check it for null first.
     */
    private int getPlaybackPercentage() {
        return PlayerHelper.getPlaybackPercentage(this.player.getPosition(), this.player.getDuration());
    }
}
