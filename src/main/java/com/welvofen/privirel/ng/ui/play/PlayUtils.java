/*
 * Helpers that turn play items and genres into display titles, string resource ids and a chosen
 * photo.
 */
package com.welvofen.privirel.ng.ui.play;

import android.content.res.Resources;
import android.text.TextUtils;

import com.welvofen.privirel.tv.R;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Series;
import privirel.ng.data.metadata.Photo;
import privirel.ng.data.play.PlayGenre;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;

public class PlayUtils {
    /**
     * The item is cast to PlayProgram, so any other PlayItem type throws ClassCastException. A
     * non-empty series title replaces the item title before episode formatting.
     */
    public static String getTitle(PlayItem item, Resources res) {
        Series series = ((PlayProgram) item).getSeries();
        String title = item.getTitle();

        if (series != null) {
            title = !TextUtils.isEmpty(series.getTitle()) ? series.getTitle() : title;
            title = getEpisode(series, title, res);
        }

        return title;
    }

    /**
     * Picks a format by which numbers are positive. Season 2, episode 5 uses
     * play_season_episode_title, while episode 5 with season 0 uses play_episode_title. When
     * neither is positive, the title is left unchanged. Every format receives season, episode and
     * title, in that order.
     */
    private static String getEpisode(Series series, String title, Resources res) {
        int format = 0;

        if (series.getEpisode() > 0 && series.getSeason() > 0) {
            format = R.string.play_season_episode_title;
        } else if (series.getEpisode() > 0) {
            format = R.string.play_episode_title;
        } else if (series.getSeason() > 0) {
            format = R.string.play_season_title;
        }

        if (format == 0) {
            return title;
        } else {
            return res.getString(format, series.getSeason(), series.getEpisode(), title);
        }
    }

    /**
     * The background image wins whenever it is present, even with no photos, in which case null is
     * returned without trying the cover image. Otherwise the first photo of the chosen image is
     * used.
     */
    public static Photo chooseImage(PlayItem program) {
        List<Photo> photos = null;

        if (program.getBackgroundImage() != null) {
            photos = program.getBackgroundImage().getPhotos();
        } else if (program.getCoverImage() != null) {
            photos = program.getCoverImage().getPhotos();
        }

        return !Utility.isEmpty(photos) ? photos.get(0) : null;
    }

    /**
     * Any type other than "movie" or "all", series included, maps to the series category title.
     */
    public static int selectTitle(PlayGenre category) {
        String type = category.getType();

        if (type.equals("movie")) {
            return R.string.play_movie_category;
        } else if (type.equals("all")) {
            return R.string.play_recent_category;
        } else {
            return R.string.play_series_category;
        }
    }
}
