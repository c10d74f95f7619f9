/*
 * Picks the VideoModel subclass for a playable by its content type. A WATCHABLE item that the
 * download manager reports as available gets the offline model instead. The chosen model is
 * initialized with the playable before it is returned.
 */
package com.welvofen.privirel.player.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.Playable;

public final class VideoModelFactory {

    public static VideoModel createVideoModel(Playable playable) {
        VideoModel model;

        // A null playable yields null rather than an exception, so callers must check the result.
        if (playable == null) {
            return null;
        }
        else if (PrivirelApplication.getInstance().getPrivirelDownloadManager().isAvailable(playable)
                && playable.getContentType() == Playable.ContentType.WATCHABLE) {
            model = new OfflineVideoModel();
        }
        else {
            switch (playable.getContentType()) {
                case RECORDING:
                    model = new RecordingVideoModel();
                    break;
                case LIVE_FTA:
                case LIVE_PAYTV:
                    model = new LiveTvVideoModel();
                    break;
                case WATCHABLE:
                case WATCHABLE_EVENT:
                case WATCHABLE_TV_PROGRAM:
                    model = new WatchableVideoModel();
                    break;
                case WATCHABLE_TRAILER:
                    model = new WatchableTrailerVideoModel();
                    break;
                case CATCHUP:
                    model = new CatchupVideoModel();
                    break;
                case OFFLINE:
                    model = new OfflineVideoModel();
                    break;
                case BOOK:
                    model = new AudioBookVideoModel();
                    break;
                default:
                    // Content types not listed throw here, so no model is ever returned
                    // uninitialized.
                    throw new IllegalArgumentException("Unknown content type");
            }
        }

        model.initialize(playable);

        return model;
    }

}
