/*
 * Fills the main program details pane and works out which cover-image URL belongs to a program.
 * The pane shows a title, a meta line, the description, content-rating and age icons, and a genres
 * line. The host checks supports, inflates a holder with createViewHolder, then passes models to
 * bindViewHolder, which forwards only ProgramDetailsModelBase items to ViewHolder.update. All
 * values come from the abstract getters of ProgramDetailsModelBase. For ProgramDetailsModel items,
 * the recording folder path is also looked up through the application's RecordingsManager and
 * appended to the meta line. Subclasses reuse the ViewHolder and override update to add more
 * controls.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.ProgramDetailsModel;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import privirel.model.Utility;
import privirel.ng.data.Cover;
import privirel.ng.data.Folder;
import privirel.ng.data.Genre;
import privirel.ng.data.VodContentIconHelper;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.metadata.Photo;

public class ProgramDetailsPanePresenter implements DetailsPresenter {

    @Override
    public void bindViewHolder(DetailsPresenter.ViewHolder viewHolder, DetailsModel item) {
        // Other model types are ignored; the cast assumes the holder was created by this
        // presenter, which isValid checks.
        if (item instanceof ProgramDetailsModelBase) {
            ProgramDetailsModelBase details = (ProgramDetailsModelBase) item;
            ((ProgramDetailsPanePresenter.ViewHolder) viewHolder).update(details);
        }
    }

    @Override
    public boolean isValid(DetailsPresenter.ViewHolder viewHolder) {
        // instanceof also accepts holders of subclasses, such as the one in
        // ProgramDetailsPresenter.
        return viewHolder instanceof ProgramDetailsPanePresenter.ViewHolder;
    }

    @Override
    public TvCoverImageSource getCoverImageSource(DetailsModel item, int targetWidth) {
        // The cover image is an untyped Object, so it is matched by type. Photo, Cover and plain
        // String URLs have size restrictions stripped. EpgMetadataImage URLs are used unchanged.
        // Anything else, including a non-matching model, yields a source with a null URL.
        ProgramDetailsModelBase details = (item instanceof ProgramDetailsModelBase) ? (ProgramDetailsModelBase)item : null;

        Object coverImage = details != null ? details.getCoverImage() : null;
        if (coverImage instanceof Photo) {
            return new TvCoverImageSource(Utility.stripSizeRestrictions(((Photo)coverImage).getUrl()));
        } else if (coverImage instanceof Cover) {
            return new TvCoverImageSource(Utility.stripSizeRestrictions(((Cover)coverImage).getUrl()));
        } else if (coverImage instanceof String) {
            return new TvCoverImageSource(Utility.stripSizeRestrictions((String)coverImage));
        } else if (coverImage instanceof EpgMetadataImage) {
            return new TvCoverImageSource(((EpgMetadataImage)coverImage).url);
        } else {
            return new TvCoverImageSource(null);
        }
    }

    @Override
    public ProgramDetailsPanePresenter.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Because attachToRoot is true, inflate returns parent itself. The holder therefore finds
        // its views inside parent, and removeViews later detaches them from that same layout.
        return new ProgramDetailsPanePresenter.ViewHolder(inflater.inflate(R.layout.tv_details_pane_main_program, parent, true));
    }

    @Override
    public boolean supports(DetailsModel item) {
        return item instanceof ProgramDetailsModelBase;
    }

    static class ViewHolder implements DetailsPresenter.ViewHolder {

        private ViewGroup contentRating;
        private TextView title;
        private TextView meta;
        private TextView description;
        private TextView genres;

        public ViewHolder(View view) {
            title = (TextView)view.findViewById(R.id.title);
            genres = (TextView)view.findViewById(R.id.genres);
            meta = (TextView)view.findViewById(R.id.meta);
            description = (TextView)view.findViewById(R.id.description);
            contentRating = (ViewGroup)view.findViewById(R.id.content_rating);
        }

        /**
         * Detaches the five views this holder added, so the shared layout can be filled by another
         * holder.
         */
        @Override
        public void removeViews(ViewGroup layout) {
            layout.removeView(title);
            layout.removeView(meta);
            layout.removeView(description);
            layout.removeView(contentRating);
            layout.removeView(genres);
        }

        /**
         * Only ProgramDetailsModel carries a folder id, so other models get no folder text.
         */
        public void update(ProgramDetailsModelBase item) {
            String folderText = null;

            if (item instanceof ProgramDetailsModel) {
                ProgramDetailsModel copy = (ProgramDetailsModel)item;
                folderText = buildFolderName(title.getContext(), copy.getFolderId());
            }

            update(item, folderText);
        }

        /**
         * Returns null for a null id or an unknown folder. buildMeta then drops the folder field.
         */
        private String buildFolderName(Context context, Long folderId) {
            if (folderId == null) {
                return null;
            }

            RecordingsManager recordingsManager = PrivirelApplication.getInstance().getRecordingsManager();
            Folder folder = recordingsManager.getFolder(folderId);
            return folder != null ? recordingsManager.getFullFolderPathAsString(context, folder, true) : null;
        }

        protected void update(ProgramDetailsModelBase item, String folderText) {

            Context context = title.getContext();

            String contentName = item.getName();

            // When the name matches, group 1 becomes the displayed title, and group 2 can later
            // stand in for a missing age limit.
            Matcher contentNameMatcher = AppUtility.getContentNameMatcher(contentName);
            if (contentNameMatcher != null) {
                contentName = contentNameMatcher.group(1);
            }

            title.setText(contentName);

            String metaString = buildMeta(context, item.getImdbRating(), item.getStartTime(), item.getChannel(), item.getDuration(), item.getSeason(), item.getEpisode(), folderText);

            // The IMDb logo is set as the start drawable only when a rating exists, and is cleared
            // otherwise because the holder is reused.
            if (item.getImdbRating() != null) {
                meta.setCompoundDrawables(WatchableDetailsPanePresenter.getImdbLogo(context), null, null, null);
            } else {
                meta.setCompoundDrawables(null, null, null, null);
            }

            meta.setText(metaString);

            description.setText(item.getDescription());

            List<String> contentType = item.getContentRating();

            // The model's own age limit takes precedence; group 2 of the name match is only a
            // fallback.
            String ageLimit = item.getAgeLimit();
            if (ageLimit == null && contentNameMatcher != null) {
                ageLimit = contentNameMatcher.group(2);
            }

            VodContentIconHelper vodContentIconHelper = new VodContentIconHelper(ageLimit, contentType);

            // Removes icons from a previous update before new ones are added.
            contentRating.removeAllViews();

            final int viewSize = R.dimen.tv_content_rating_icon_size;
            final int width = 0;
            List<ImageView> ratingIcons =  vodContentIconHelper.getContentRatingIcons(context, viewSize, width);

            // Each icon is inserted at index 0, so the icons end up in reverse list order, e.g.
            // list [A, B] becomes children B, A.
            for (ImageView ratingIcon : ratingIcons) {
                UiUtility.convertPaddingToMargin(ratingIcon);
                contentRating.addView(ratingIcon, 0);
            }

            // The age icon is inserted at index 0 after the content icons, so it becomes the first
            // child. Its left margin is zeroed.
            ImageView ageRatingIcon = vodContentIconHelper.getAgeRatingIcon(context, viewSize, width);
            if (ageRatingIcon != null) {
                UiUtility.convertPaddingToMargin(ageRatingIcon);
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) ageRatingIcon.getLayoutParams();
                marginParams.leftMargin = 0;

                contentRating.addView(ageRatingIcon, 0);
            }

            // The genres line, and with it any expiry text, is shown only when the model has at
            // least one genre.
            if (!item.getGenres().isEmpty()) {
                String genreText = TvAppUtility.buildGenreString(item.getGenres());

                if (item.getValidTo() != null) {
                    String expirationTime = AppUtility.getExpirationTimeText(context.getResources(), new Date(), item.getValidTo());
                    if (TextUtils.isEmpty(genreText)) {
                        genreText = expirationTime;
                    } else if (!TextUtils.isEmpty(expirationTime)) {
                        // Example: genres "Drama" plus a non-empty expiry text X gives "Drama  |
                        // X".
                        genreText += "  |  " + expirationTime;
                    }
                }

                genres.setText(genreText);
                genres.setVisibility(View.VISIBLE);
            } else {
                genres.setVisibility(View.GONE);
            }
        }

        /**
         * Builds the meta line from non-empty fields in a fixed order: rating, start time,
         * channel, episode, duration, folder, joined by "  |  ". Example: rating 7.5, channel
         * "Channel 1", zero duration and nothing else gives "7.5  |  Channel 1".
         */
        private static String buildMeta(Context context, Float imdbRating, Date startTime, String channelName, long duration, int seasonNumber, int episodeNumber, String folderPath) {
            CharSequence startTimeText = startTime != null ? AppUtility.getWhenText(context, startTime) : null;

            String durationText = AppUtility.getFormattedDuration(context, duration);

            String episode = getEpisode(context, seasonNumber, episodeNumber);


            List<CharSequence> fields = new ArrayList<>();

            if (imdbRating != null) {
                fields.add(String.valueOf(imdbRating));
            }

            if (!TextUtils.isEmpty(startTimeText)) {
                fields.add(startTimeText);
            }

            if (!TextUtils.isEmpty(channelName)) {
                fields.add(channelName);
            }

            if (!TextUtils.isEmpty(episode)) {
                fields.add(episode);
            }

            // A duration of zero or less is left out even if formatting returns text.
            if (duration > 0 && !TextUtils.isEmpty(durationText)) {
                fields.add(durationText);
            }

            if (!TextUtils.isEmpty(folderPath)) {
                fields.add(folderPath);
            }

            return TextUtils.join("  |  ", fields);
        }

        /**
         * Picks a format string by which numbers are positive and always passes both numbers, so
         * each string uses only the values it needs. Example: season 0, episode 3 selects
         * R.string.episode. When neither number is positive, it returns null and the field is
         * skipped.
         */
        private static String getEpisode(Context context, int seasonNumber, int episodeNumber) {
            int episodeRes = 0;

            if (episodeNumber > 0 && seasonNumber > 0) {
                episodeRes = R.string.season_episode;
            } else if (episodeNumber > 0) {
                episodeRes = R.string.episode;
            } else if (seasonNumber > 0) {
                episodeRes = R.string.season;
            }

            return episodeRes == 0 ? null : context.getString(episodeRes, seasonNumber, episodeNumber);
        }
    }

    /**
     * Model contract read by the pane. getCoverImage may return a Photo, Cover, String or
     * EpgMetadataImage for a usable cover URL.
     */
    public static abstract class ProgramDetailsModelBase extends DetailsModel {

        public abstract String getName();
        public abstract String getDescription();
        public abstract Float getImdbRating();
        public abstract Date getStartTime();
        public abstract String getChannel();
        public abstract int getSeason();
        public abstract int getEpisode();
        public abstract long getDuration();
        public abstract Date getValidTo();
        public abstract Object getCoverImage();
        public abstract String getAgeLimit();
        public abstract List<String> getContentRating();
        public abstract List<Genre> getGenres();
    }
}
