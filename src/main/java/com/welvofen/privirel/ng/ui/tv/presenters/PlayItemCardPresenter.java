/*
 * Leanback presenter that renders PlayItem objects as fixed-size 16:9 cards with a cover image, a
 * title, an optional details line, and, for programs with a recording, a progress bar and channel
 * logo. onCreateViewHolder sizes every card from one dimension resource and attaches a focus
 * listener that pushes the item stored in the card's view tag into the shared subject.
 * onBindViewHolder then fills the cached subviews of the recycled holder from the item. It resets
 * whatever a previous binding left behind, such as images and visibility.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.play.PlayUtils;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.subjects.Subject;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.Photo;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;

public class PlayItemCardPresenter extends Presenter {

    /**
     * Card width in pixels; 0 means it has not been read yet. It is resolved on the first
     * onCreateViewHolder call and reused for every later card.
     */
    private int width = 0;
    /**
     * Receives each focused card's item; when null, focus changes are ignored.
     */
    private final Subject<PlayItem> focusSubject;

    public PlayItemCardPresenter(Subject<PlayItem> focusSubject) {
        this.focusSubject = focusSubject;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        if (width == 0) {
            width = parent.getResources().getDimensionPixelSize(R.dimen.tv_default_card_width);
        }

        Presenter.ViewHolder view = new PlayItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_play_item_card, parent, false));
        ViewGroup.LayoutParams layoutParams = view.view.getLayoutParams();
        layoutParams.width = width;
        // Height is 9/16 of the width, e.g. a width of 320 gives 320 / 16 * 9 = 180.
        layoutParams.height = (int) (width / 16.0f * 9.0f);
        view.view.setLayoutParams(layoutParams);

        // Runs on every focus change of the card and emits the item only when the view tag holds a
        // PlayItem and a subject was supplied.
        view.view.setOnFocusChangeListener((v, hasFocus) -> {
            PlayItem playItem = (PlayItem) v.getTag();
            if (playItem != null && focusSubject != null) {
                focusSubject.onNext(playItem);
            }
        });

        return view;
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        PlayItemHolder holder = (PlayItemHolder) viewHolder;
        PlayItem playItem = (PlayItem) item;

        // The holder may be recycled, so any pending load for a previous item is cancelled and the
        // placeholder shown before a new load starts.
        Picasso.get().cancelRequest(holder.cover);
        holder.cover.setImageResource(R.drawable.play_item_placeholder);
        if (playItem.getCoverImage() == null) {
            holder.cover.setImageResource(R.drawable.play_item_placeholder);
        } else {
            List<Photo> photos = playItem.getCoverImage().getPhotos();
            // Only the first photo is loaded; a null or empty list leaves the placeholder in
            // place.
            if (!Utility.isEmpty(photos)) {
                // The image is resized to the card's own layout width and a 16:9 height, matching
                // the size set in onCreateViewHolder.
                int coverWidth = holder.view.getLayoutParams().width;
                int coverHeight = (int) (coverWidth / 16.0f * 9.0f);

                Picasso.get()
                    .load(photos.get(0).getUrl())
                    .resize(coverWidth, coverHeight)
                    .placeholder(R.drawable.play_item_placeholder)
                    .into(holder.cover);
            }
        }

        String titleText = playItem.getTitle();
        holder.title.setText(titleText);

        // The details line is only used for series programs. It shows the episode title when that
        // differs from the main title, otherwise the description. It is hidden when both are
        // empty.
        boolean series = false;
        if (item instanceof PlayProgram && playItem.getType() == RestProgram.Type.series) {
            holder.info.setVisibility(View.VISIBLE);

            String detailsText;

            String episodeTitle = PlayUtils.getTitle(playItem, holder.info.getResources());
            String description = playItem.getDescription();

            // Example: title "News" with episode title "News" gives series = true, so the
            // description is shown, or the line is hidden if the description is empty.
            series = TextUtils.isEmpty(episodeTitle) || episodeTitle.equals(titleText);
            if (!series || !TextUtils.isEmpty(description)) {
                detailsText = series ? description : episodeTitle;
                holder.info.setText(detailsText);
            } else {
                holder.info.setVisibility(View.GONE);
            }
        } else {
            holder.info.setVisibility(View.GONE);
        }

        // Progress and channel logo are shown only for PlayProgram items that have a recording.
        if (item instanceof PlayProgram && ((PlayProgram)item).getRecording() != null) {
            holder.progress.setProgress(((PlayProgram)item).getRecording().getProgressToDisplay());
            holder.progress.setVisibility(View.VISIBLE);
            holder.bindProgram((PlayProgram)item);
        } else {
            holder.progress.setVisibility(View.GONE);
            // Clears any channel logo left on this recycled card by an earlier program binding.
            Picasso.get().cancelRequest(holder.channelImage);
            holder.channelImage.setImageDrawable(null);
        }
    }

    /**
     * Caches the card's subviews so binding does not repeat the view lookups.
     */
    private static class PlayItemHolder extends Presenter.ViewHolder {
        private final ImageView cover;
        private final TextView info;
        private final TextView title;
        private final ProgressBar progress;
        private ImageView channelImage;

        public PlayItemHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.cover);
            info = view.findViewById(R.id.info_field);
            title = view.findViewById(R.id.title_field);
            progress = view.findViewById(R.id.progress);
            channelImage = view.findViewById(R.id.channel_image);

            // Clips the card and its cover image to their view outlines.
            view.setClipToOutline(true);
            cover.setClipToOutline(true);
        }

        /**
         * Loads the channel logo for the program's channel id; a null program leaves the image
         * unchanged.
         */
        public void bindProgram(PlayProgram currentProgram) {
            if (currentProgram != null) {
                String channelLogoUrl = AppUtility.getChannelLogoUrl(currentProgram.getChannelId(), channelImage.getResources(), null);
                ImageLoader.loadImage(channelImage.getContext(), channelLogoUrl, channelImage);
            }
        }
    }
}
