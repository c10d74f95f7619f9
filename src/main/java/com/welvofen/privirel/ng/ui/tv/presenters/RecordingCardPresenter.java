/*
 * Renders recorded and watched items as Leanback cards on a TV screen. onBindViewHolder hands the
 * item to the holder's setRecording or setPlayable, which store the playable and a 0–100 progress
 * value. bindRecording then draws the card from that stored state. Status markers, expiration
 * text, the start-time and duration line and the channel logo appear only when the playable is a
 * Recording; other playables get only title, description, artwork and the progress bar. The
 * description is shown only while the card has focus.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.WatchedPlayable;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.tv.model.RecordingCardHolder;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Watchable;

public class RecordingCardPresenter extends Presenter {
    private final int width;
    /**
     * Passed to bindRecording as shouldShowExpirationImage; when true, recordings that have a
     * validTo show a time-left text.
     */
    private Boolean showExpiringText = false;

    public RecordingCardPresenter(int width) {
        this.width = width;
    }

    public RecordingCardPresenter(int width, Boolean showExpiringText) {
        this(width);
        this.showExpiringText = showExpiringText;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Inflated with attachToRoot false so the layout params come from the parent while the
        // Leanback row attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tv_recording_card_view, viewGroup, false);
        return new RecordingCardViewHolder(v, width);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        RecordingCardViewHolder vh = (RecordingCardViewHolder) viewHolder;

        // Each accepted item type stores its playable and progress on the holder before
        // bindRecording draws it; a RecordingCardHolder is unwrapped to its Recording first.
        if (item instanceof Recording) {
            vh.setRecording((Recording) item);
        }
        if (item instanceof RecordingCardHolder) {
            vh.setRecording(((RecordingCardHolder) item).getRecording());
        }
        if (item instanceof WatchedPlayable) {
            vh.setPlayable((WatchedPlayable) item);
        }
        vh.bindRecording(showExpiringText);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        //Not used
    }

    private static class RecordingCardViewHolder extends Presenter.ViewHolder {
        private TextView contentText;
        private TextView infoText;
        private TextView expirationText;
        private TextView titleText;
        private ImageView imageView;
        private ImageView channelLogo;
        private ProgressBar bookmark;
        private View statusView;
        private View scheduledImage;
        private int width;
        /**
         * Pattern comes from a string resource and locale from the application; built once per
         * holder and reused on every bind.
         */
        private SimpleDateFormat dateTimeFormat;
        /**
         * Percentage shown in the bookmark bar; a value of 0 or below hides the bar.
         */
        private int playProgress;
        private View wildcardImage;
        /**
         * Set by setRecording or setPlayable; while null, bindRecording draws nothing.
         */
        private Playable playable;

        RecordingCardViewHolder(View view, int width) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_text);
            contentText = (TextView) view.findViewById(R.id.content_text);
            infoText = (TextView) view.findViewById(R.id.info_text);
            expirationText = (TextView) view.findViewById(R.id.expiration_text);
            imageView = (ImageView) view.findViewById(R.id.main_image);
            channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
            statusView = view.findViewById(R.id.status_image);
            scheduledImage = view.findViewById(R.id.scheduled_image);
            wildcardImage = view.findViewById(R.id.wildcard_image);
            bookmark = (ProgressBar) view.findViewById(R.id.tv_recs_progress);
            this.width = width;
            dateTimeFormat = new SimpleDateFormat(view.getContext().getString(R.string.recording_item_date_time),
                    PrivirelApplication.getLocale());

            // The card root's focus changes show the description only while the card is focused.
            view.findViewById(R.id.tv_recording_card_root).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    updateDetails(view, b);
                }
            });
        }

        void bindRecording(boolean shouldShowExpirationImage) {
            // With no playable the views are left exactly as they were.
            if (playable == null) {
                Utility.Log.d("RecordingCardPresenter", "playable null");
                return;
            }
            Context context = titleText.getContext();

            // Holders are recycled, so every optional widget is hidden first and the branches
            // below only turn on what applies to this item.
            statusView.setVisibility(View.GONE);
            wildcardImage.setVisibility(View.GONE);
            scheduledImage.setVisibility(View.GONE);
            expirationText.setVisibility(View.GONE);
            channelLogo.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
            // Default bar drawable; ongoing recordings swap it for their own below.
            int bookmarkDrawableId = R.drawable.progress_bar_color;

            if (playable instanceof Recording) {
                Recording recording = (Recording) playable;
                // A recording that is not scheduled shows the status marker only when it is
                // unwatched and has no play position; a scheduled one shows either the wildcard or
                // the scheduled marker instead.
                if (recording.getState() != Recording.RecordingState.scheduled) {
                    statusView.setVisibility(recording.isWatched() || recording.getPlayPosition() != null ? View.GONE : View.VISIBLE);
                } else if (recording.isWildcard()) {
                    wildcardImage.setVisibility(View.VISIBLE);
                } else {
                    scheduledImage.setVisibility(View.VISIBLE);
                }
                if (shouldShowExpirationImage && recording.getValidTo() != null) {
                    expirationText.setVisibility(View.VISIBLE);
                    // Time left is computed from the current time up to validTo.
                    expirationText.setText(AppUtility.getExpirationTimeText(titleText.getResources(), new Date(), recording.getValidTo()));
                }

                String whenText = dateTimeFormat.format(recording.getStartTime());
                // Upper-cases the first character of the formatted start, e.g. "tuesday …" becomes
                // "Tuesday …"; the formatted text must be at least one character long.
                whenText = whenText.substring(0, 1).toUpperCase() + whenText.substring(1);
                infoText.setText(whenText + context.getString(R.string.vod_details_field_separator) +
                        AppUtility.getFormattedDuration(infoText.getContext(), recording.getDurationInSeconds() * 1000));
                infoText.setVisibility(View.VISIBLE);

                String channelLogoUrl = AppUtility.getChannelLogoUrl(recording.getChannelId(), titleText.getResources(), null);
                // The logo stays hidden when no URL can be built for the channel.
                if (channelLogoUrl != null) {
                    channelLogo.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(context, channelLogoUrl, channelLogo);
                }

                if (recording.getState() == Recording.RecordingState.ongoing) {
                    bookmarkDrawableId = R.drawable.progress_bar_color_ongoing_recording;
                }
            }

            if (playProgress > 0) {
                bookmark.setVisibility(View.VISIBLE);
                // Max of 100 makes playProgress read directly as a percentage.
                bookmark.setMax(100);
                bookmark.setProgress(playProgress);
                bookmark.setProgressDrawable(ContextCompat.getDrawable(bookmark.getContext(), bookmarkDrawableId));
            } else {
                bookmark.setVisibility(View.GONE);
            }

            titleText.setText(playable.getContentName());
            contentText.setText(playable.getContentDescription());

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = width;
            // Keeps a 16:9 frame, e.g. width 320 gives height 180.
            layoutParams.height = (int) (layoutParams.width * 9.0f / 16.0f);
            imageView.setLayoutParams(layoutParams);
            // The placeholder is set first so a recycled card never shows the previous artwork,
            // and it stays if no image URL is available.
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.placeholder_grid));

            // The image is requested at the frame's exact pixel size.
            String imageUrl = playable.getPinProtectedImageUrl(width, layoutParams.height);
            if (imageUrl != null) {
                ImageLoader.loadImage(context, imageUrl, imageView, R.drawable.placeholder_grid, null);
            }
        }

        /**
         * b is the focus state; the description view is looked up inside the view whose focus
         * changed.
         */
        private void updateDetails(View view, boolean b) {
            TextView contentText = (TextView) view.findViewById(R.id.content_text);
            if (b) {
                contentText.setVisibility(View.VISIBLE);
            } else {
                contentText.setVisibility(View.GONE);
            }
        }

        public void setPlayable(WatchedPlayable watchedPlayable) {
            playable = watchedPlayable.getPlayable();
            if (playable instanceof Recording) {
                Recording recording = (Recording) playable;
                // Stop position in seconds is scaled by 1000 and written onto the Recording
                // itself, so the recording's own progress calculation takes it into account.
                recording.setPlayPosition(watchedPlayable.getStopPosition() * 1000);
                playProgress = recording.getProgressToDisplay();
            } else if (playable instanceof Watchable) {
                // Cast to float before dividing to avoid integer division; e.g. stop 900 of
                // duration 3600 gives 0.25 × 100 = 25.
                playProgress = (int) ((float) watchedPlayable.getStopPosition() / watchedPlayable.getPlayableDuration() * 100);
            }
        }

        public void setRecording(Recording recording) {
            playable = recording;
            // A plain recording keeps its own progress value.
            playProgress = recording.getProgressToDisplay();
        }
    }
}
