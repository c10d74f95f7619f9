/*
 * Static player support: content-type tests on a Playable, saving bookmarks and watch history,
 * reading resume positions, the DRM scheme list, and time and error formatting. Bookmarks and
 * resume positions go to one of two stores chosen by content type. Recordings, catchup and
 * watchables use the remote user-preferences API, while audiobooks use a local Room database built
 * lazily and kept in a static field. Reads report through the caller's onSuccess and onError
 * consumers instead of a return value, and database work is moved to the io scheduler.
 */
package com.welvofen.privirel.player;

import android.content.Context;

import androidx.room.Room;

import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.audiobook.AudioBookDao;
import com.welvofen.privirel.ng.model.audiobook.AudioBookData;
import com.welvofen.privirel.ng.model.audiobook.AudioBookDataDatabase;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.player.drm.WidevineUtil;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;

public class PlayerUtility {

    /**
     * Result of convertError: titleId and errorId are string resource ids, and formattedErrorText
     * is the message already filled with error data, or null when the message takes no argument.
     */
    public static class ErrorInfo {
        public final int titleId;
        public final int errorId;
        public final String formattedErrorText;

        ErrorInfo(int titleId, int errorId, String formattedErrorText) {
            this.titleId = titleId;
            this.errorId = errorId;
            this.formattedErrorText = formattedErrorText;
        }
    }

    private static final String TAG = PlayerUtility.class.getSimpleName();

    /**
     * Created by getAudioBookmarkDb on first use and reused for the life of the process.
     */
    private static AudioBookDataDatabase audioBookDataDb;

    public static boolean isLiveTvContent(Playable playable) {
        return playable != null && (Playable.ContentType.LIVE_FTA == playable.getContentType() || Playable.ContentType.LIVE_PAYTV == playable.getContentType());
    }

    public static boolean isRecordingContent(Playable playable) {
        return playable != null && Playable.ContentType.RECORDING == playable.getContentType();
    }

    public static boolean isOngoingRecordingContent(Playable playable) {
        // Relies on every RECORDING-typed playable being a Recording; any other class with that
        // type would throw ClassCastException here.
        return isRecordingContent(playable) && ((Recording) playable).getState() == Recording.RecordingState.ongoing;
    }

    public static boolean isWatchableContent(Playable playable) {
        // Only these three types count as watchable. WATCHABLE_TRAILER is not among them, so
        // trailers get no stored bookmark, no history and no resume callback.
        return playable != null && (Playable.ContentType.WATCHABLE == playable.getContentType() || Playable.ContentType.WATCHABLE_EVENT == playable.getContentType() || Playable.ContentType.WATCHABLE_TV_PROGRAM == playable.getContentType());
    }

    public static boolean isCatchupContent(Playable playable) {
        return playable != null && Playable.ContentType.CATCHUP == playable.getContentType();
    }

    public static boolean isTrailerContent(Playable playable) {
        return playable != null && Playable.ContentType.WATCHABLE_TRAILER == playable.getContentType();
    }

    public static boolean isOfflineContent(Playable playable) {
        return playable != null && Playable.ContentType.OFFLINE == playable.getContentType();
    }

    public static boolean isAudioBookContent(Playable playable) {
        return playable != null && Playable.ContentType.BOOK == playable.getContentType();
    }

    public static void saveWatched(final Playable playable,
                                   final long playbackDurationMillis,
                                   final int bookmarkMillis,
                                   final int lengthMillis,
                                   final Context context) {
        // Only recordings and watchables enter history. The duration is passed in whole seconds,
        // truncated, so 1999 ms becomes 1.
        if (isRecordingContent(playable) || isWatchableContent(playable)) {
            LatelyWatchedManager.getInstance().addWatched(context, playable, playbackDurationMillis / 1000, bookmarkMillis, lengthMillis);
        }
    }

    public static void setBookmark(final Playable playable,
                                   final int bookmarkMillis,
                                   final int lengthMillis,
                                   final Context context) {
        Utility.Log.d(TAG, "setBookmark %d", bookmarkMillis);

        // Bookmarks of zero or less, null content and live content are ignored entirely, so no
        // update event is posted for them.
        if (bookmarkMillis > 0 && playable != null && !isLiveTvContent(playable)) {

                PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadData(playable);

            boolean connected = Utility.isNetworkAvailable(context);

            try {
                // Server-backed types are written only while a network is available. When offline,
                // nothing is stored for them, but the update event below is still posted.
                if ((isRecordingContent(playable) || isCatchupContent(playable) || isWatchableContent(playable)) && connected) {
                    // Recordings and catchup also keep the position on a local Recording object,
                    // catchup through its PlayProgram's recording; watchables get only the remote
                    // write.
                    if (!isWatchableContent(playable)) {
                        if (playable instanceof Recording) {
                            ((Recording) playable).setPlayPosition(bookmarkMillis);
                        } else {
                            ((PlayProgram) playable).getRecording().setPlayPosition(bookmarkMillis);
                        }
                    }

                    setWatchableBookmark(playable, playable.getContentId(), playable.getSourceType(),
                                bookmarkMillis, lengthMillis);

                } else if (isOfflineContent(playable)) {
                } else if (isAudioBookContent(playable)) {
                    // Passes the application context because the database built from it is kept in
                    // a static field.
                    setLocalAudioBookBookmark(context.getApplicationContext(), playable.getContentId(), bookmarkMillis, lengthMillis);
                }

                // Posted after every branch, including offline content and types with no store,
                // unless a NumberFormatException was raised first.
                EventBus.getDefault().post(new PlayableBookmarkUpdated(playable));
            } catch (NumberFormatException e) {
                // Eat non-numeric IDs
            }
        }
    }

    private static void setWatchableBookmark(Playable playable, String contentId, String origin, int bookmarkMillis, int lengthMillis) {
        // The caller does not wait for the server; on success, getDownloadData is called for the
        // playable.
        PrivirelApplication.getInstance().getUserPrefsApi()
                .createPlayPosition(contentId, origin, bookmarkMillis, lengthMillis)
                .subscribe(playPosition -> PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadData(playable),
                        throwable -> {
                        });
    }

    private static void setLocalAudioBookBookmark(Context context, String contentId, int bookmarkMillis, int lengthMillis) {
        AudioBookDao dao = getAudioBookmarkDb(context).audioBookDao();
        AudioBookData bookmark = new AudioBookData(contentId, bookmarkMillis);

        // Delete bookmark from db if stopped at the end or at the start.
        if (bookmarkMillis + 1000 < lengthMillis && bookmarkMillis != 0) {
            Utility.Log.d(TAG, "setLocalAudioBookBookmark storing");
            // onErrorComplete turns a failed write into completion after it is logged, so the bare
            // subscribe() never receives an error it has no handler for.
            dao.updateAudioBookData(bookmark)
                    .subscribeOn(Schedulers.io())
                    .doOnError(t -> Utility.Log.e(TAG, "Failed to update AudioBookData to database", t))
                    .onErrorComplete()
                    .subscribe();
        } else {
            Utility.Log.d(TAG, "setLocalAudioBookBookmark deleting");
            dao.removeAudioBookDataById(contentId)
                    .subscribeOn(Schedulers.io())
                    .doOnError(t -> Utility.Log.e(TAG, "Failed to remove AudioBookData entry from database", t))
                    .onErrorComplete()
                    .subscribe();
        }
    }

    /**
     * The list always starts with clear, followed by exactly one of the two other scheme names,
     * depending on the L1 playback check.
     */
    public static List<String> getSupportedDrmSchemes() {
        List<String> drmSchemes = new ArrayList<>();
        drmSchemes.add("clear");
        if (WidevineUtil.shouldAttemptWidevineL1Playback()) {
            drmSchemes.add("wvl1");
        } else {
            drmSchemes.add("wv");
        }
        return drmSchemes;
    }

    public static boolean shouldUseBookmark(long resumePosSec,
                                             long durationSec,
                                             Playable content) {
        // Both positions are in seconds. A resume point passes only after the first 10 seconds
        // and, unless the recording is still ongoing, at least 30 seconds before the end: with a
        // duration of 3600, 3570 passes, 3580 fails, and any value up to 10 fails.
        return resumePosSec > 10 && (PlayerUtility.isOngoingRecordingContent(content) || resumePosSec <= durationSec - 30);
    }

    public static void getResumePosition(Playable playable,
                                          Consumer<Integer> onSuccess,
                                          Consumer<Throwable> onError,
                                          Context context) {
        PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadData(playable);

        Utility.isNetworkAvailable(context);

        try {
            // Each branch answers through the consumers. Content of any other type, such as live
            // TV or trailers, gets no callback at all, so callers must not wait for one.
            if (isRecordingContent(playable) || isCatchupContent(playable) || isWatchableContent(playable)) {
                getWatchableResumePosition(playable.getContentId(), playable.getSourceType(),
                       playable ,onSuccess, onError);

            } else if (isOfflineContent(playable)) {
                // Offline content always resumes at 0, delivered synchronously on the calling
                // thread.
                Single.just(0)
                        .subscribe(onSuccess, onError);

            }
            else if (isAudioBookContent(playable)) {
                getLocalAudioBookResumePosition(context.getApplicationContext(), playable, onSuccess, onError);
            }
        } catch (NumberFormatException e) {
            // Eat non-numeric IDs
        }
    }

    private static void getWatchableResumePosition(String contentId, String origin,
                                                    Playable playable,
                                                    Consumer<Integer> onSuccess,
                                                    Consumer<Throwable> onError) {
        // No observeOn is applied, so onSuccess runs on whatever thread the API delivers its
        // result on, unlike the audiobook path, which switches to the main thread.
        PrivirelApplication.getInstance().getUserPrefsApi()
                .getPlayPositionById(contentId, origin)
                .subscribe(playPosition -> {
                    PrivirelApplication application = PrivirelApplication.getInstance();
                    application.getPrivirelDownloadManager().getDownloadData(playable);

                    onSuccess.accept(playPosition.getPositionMs());
                 }, onError);

    }

    private static void getLocalAudioBookResumePosition(Context context, Playable playable,
                                                         Consumer<Integer> onSuccess,
                                                         Consumer<Throwable> onError) {
        AudioBookDao dao = getAudioBookmarkDb(context).audioBookDao();

        // The query runs on the io scheduler and the callback on the Android main thread; a null
        // item reports position 0.
        dao.getAudioBookDataForContentId(playable.getContentId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> {
                            if(item != null) {
                                Utility.Log.d(TAG, "returning play position " + item.getPlayPositionMs());
                                onSuccess.accept(item.getPlayPositionMs());
                            } else {
                                onSuccess.accept(0);
                            }
                        }, onError);
    }

    private static AudioBookDataDatabase getAudioBookmarkDb(Context context) {
        // Built once, lazily. Room uses the name AudioBookData as the database file name, so
        // changing it would leave stored bookmarks behind.
        if (audioBookDataDb == null) {
            audioBookDataDb = Room.databaseBuilder(context, AudioBookDataDatabase.class,
                    "AudioBookData").build();
        }
        return audioBookDataDb;
    }

    public static String convertSecondsForUser(int secondsToConvert) {
        // Splits a second count into hours, minutes and seconds, each padded to two digits: 3725
        // gives 01:02:05. Hours do not wrap at 24, so 90000 gives 25:00:00.
        int seconds = secondsToConvert % 60;
        int minutes = secondsToConvert % 3600 / 60;
        int hours = secondsToConvert / 3600;
        return String.format(PrivirelApplication.getLocale(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static ErrorInfo convertError(Context context, PlayerError error, String errorData) {
        // Starts from the playback-forbidden title. Only the download-forbidden, both
        // concurrent-stream and geoblock cases keep it; every other case, including default,
        // switches to the player-error title. A null error throws NullPointerException at the
        // switch.
        int title = R.string.error_popup_playback_forbidden_title;
        String arg = null;
        final int message;

        switch(error) {
            case DEVICE_REGISTRATION_FAILED:
                message = R.string.error_popup_device_registration_failed;
                title = R.string.error_popup_player_error_title;
                break;
            case PLAYER_OPEN_ERROR:
                message = R.string.error_popup_video_open_failed;
                title = R.string.error_popup_player_error_title;
                break;
            case PLAYBACK_CONNECTION_ERROR:
                message = R.string.error_popup_playback_connection_error;
                title = R.string.error_popup_player_error_title;
                break;
            case DRM_PLAYBACK_ERROR:
                message = R.string.error_popup_drm_generic_error;
                title = R.string.error_popup_player_error_title;
                break;
            case DRM_PLAYBACK_ERROR_WITH_DATA:
                // Only this case and MAX_CONCURRENT_STREAMS_WITH_COUNT fill formattedErrorText,
                // inserting errorData into the message's format argument. Elsewhere it stays null
                // and errorId alone describes the error.
                arg = context.getString(R.string.error_popup_drm_generic_error_with_error_code, errorData);
                message = R.string.error_popup_drm_generic_error_with_error_code;
                title = R.string.error_popup_player_error_title;
                break;
            case DRM_ENTITLEMENT_ERROR:
                message = R.string.error_popup_drm_entitlement_error;
                title = R.string.error_popup_player_error_title;
                break;
            case DRM_INTEGRITY_ERROR:
                message = R.string.error_popup_drm_unsupported_device;
                title = R.string.error_popup_player_error_title;
                break;
            case DRM_CLOCK_ERROR:
                message = R.string.error_popup_drm_clock;
                title = R.string.error_popup_player_error_title;
                break;
            case DRM_NOT_SUPPORTED:
                message = R.string.error_popup_drm_unsupported_drm;
                title = R.string.error_popup_player_error_title;
                break;
            case DRM_RIGHTS_ACQUISITION_ERROR:
                message = R.string.error_popup_drm_rights_acquisition_error;
                title = R.string.error_popup_player_error_title;
                break;
            case HW_DECODING_ALWAYS_ON_FAILURE:
                message = R.string.error_popup_hw_acceleration_error;
                title = R.string.error_popup_player_error_title;
                break;
            case DOWNLOAD_FORBIDDEN:
                message = R.string.error_popup_download_forbidden;
                break;
            case MAX_CONCURRENT_STREAMS_GENERIC:
                message = R.string.error_popup_playback_forbidden_no_max_stream_count;
                break;
            case MAX_CONCURRENT_STREAMS_WITH_COUNT:
                arg = context.getString(R.string.error_popup_playback_forbidden_with_max_stream_count,  errorData);
                message = R.string.error_popup_playback_forbidden_with_max_stream_count;
                break;
            case GEOBLOCK:
                message = R.string.error_popup_playback_forbidden_geoblock;
                break;
            default:
                message = R.string.error_popup_generic_playback_error;
                title = R.string.error_popup_player_error_title;
                break;
        }

        return new ErrorInfo(title, message, arg);
    }

}
