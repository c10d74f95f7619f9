/*
 * Describes one selectable track, identified either by a language code or by a video height,
 * together with its selected flag, an opaque tag and an optional MIME type. getMatchingTrackOption
 * maps the language code onto a fixed table of display options by prefix. isMultichannel flags
 * E-AC-3 audio by its MIME type.
 */
package com.welvofen.privirel.player.model;

import androidx.annotation.Nullable;

import com.welvofen.privirel.tv.R;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Arrays;
import java.util.List;

/**
 * Model class for available tracks.
 */
public class TrackModel
{
    /**
     * Order matters because the first entry whose code is a prefix of the track's code wins; for
     * example, "en-US" matches "en". "sw" and "sv" share one display string.
     */
    private static final List<TrackOption> TRACK_OPTIONS = Arrays.asList(
            new TrackOption("_no_subtitles", R.string.subtitle_off),
            new TrackOption("_automatic", R.string.automatic),
            new TrackOption("fi", R.string.subtitle_fin),
            new TrackOption("en", R.string.subtitle_en),
            new TrackOption("de", R.string.subtitle_de),
            new TrackOption("sw", R.string.subtitle_swe),
            new TrackOption("sv", R.string.subtitle_swe),
            new TrackOption("dut", R.string.subtitle_dut),
            new TrackOption("da", R.string.subtitle_dan),
            new TrackOption("no", R.string.subtitle_nor),
            new TrackOption("est", R.string.subtitle_est),
            new TrackOption("ru", R.string.subtitle_rus),
            new TrackOption("se", R.string.subtitle_se),
            new TrackOption("fr", R.string.subtitle_fr),
            new TrackOption("ar", R.string.subtitle_ar),
            new TrackOption("nl", R.string.subtitle_nl));

    private String languageCode;
    private int videoHeight;
    private boolean selected;
    private Object tag;
    private String mimeType;

    public TrackModel(String languageCode, boolean selected, Object tag)
    {
        // Delegates with a null MIME type; videoHeight stays 0.
        this(languageCode, selected, tag, null);
    }

    public TrackModel(String languageCode, boolean selected, Object tag, @Nullable String mimeType)
    {
        this.languageCode = languageCode;
        this.selected = selected;
        this.tag = tag;
        this.mimeType = mimeType;
    }

    /**
     * languageCode stays null here, so calling getMatchingTrackOption on such a track throws
     * NullPointerException.
     */
    public TrackModel(int videoHeight, boolean selected, Object tag, @Nullable String mimeType)
    {
        this.videoHeight = videoHeight;
        this.selected = selected;
        this.tag = tag;
        this.mimeType = mimeType;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }

    public Object getTag()
    {
        return tag;
    }

    public boolean isSelected()
    {
        return selected;
    }

    @Override
    public String toString()
    {
        return String.format("Language code: %s, tag: %s", languageCode, tag);
    }

    public TrackOption getMatchingTrackOption()
    {
        for(TrackOption trackOption : TRACK_OPTIONS)
        {
            // A prefix test rather than equality, so region or script suffixes after the listed
            // code still match.
            if(languageCode.startsWith(trackOption.getLanguageCode()))
            {
                return trackOption;
            }
        }

        // Null when no table entry is a prefix of the code.
        return null;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public boolean isMultichannel() {
        // The constant is compared first, so a null MIME type gives false instead of an exception.
        return MimeTypes.AUDIO_E_AC3.equals(getMimeType());
    }
}
