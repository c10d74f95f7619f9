/*
 * Renders the TV details pane for a watchable item. createViewHolder inflates the layout into the
 * container and records the container's width once, just before its first draw.
 * getCoverImageSource then uses that width whenever the caller passes a width that is not
 * positive. bindViewHolder passes only WatchableDetailsModelBase models to the nested ViewHolder.
 * The ViewHolder caches child views and icon sizes, fills title, metadata, genres, description and
 * an icon row in update, and setDescriptionFocusable either hides the description or makes it open
 * a dialog.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.TodayChecker;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableDetailsBase;
import com.welvofen.privirel.ng.ui.tv.fragment.DescriptionDialogFragment;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModelBase;
import com.welvofen.privirel.tv.R;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.VodContentIconHelper;
import privirel.ng.mediamorph.data.AgeRating;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.SeriesData;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;

public class WatchableDetailsPanePresenter implements DetailsPresenter {
    /**
     * Pixel width captured by the pre-draw listener. It stays 0 until the pane has been laid out,
     * so cover requests made before then get width 0.
     */
    private int coverWidth = 0;

    static Drawable getImdbLogo(Context context) {
        // Load drawable resource and set its bounds as it is otherwise invisible.
        // Force IMDb logo to a fixed size.
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.ic_imdb, null);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies the dp value by the screen density and the cast truncates, so
        // at density 2.0 the bounds become 50 by 20 pixels.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    @Override
    public TvCoverImageSource getCoverImageSource(DetailsModel model, int coverWidth) {
        // The cast throws ClassCastException for any other DetailsModel type; a null model passes
        // and yields a source with a null URL.
        WatchableDetailsModelBase movie = (WatchableDetailsModelBase) model;
        if (coverWidth <= 0) {
            // If not given then we default to set width.
            coverWidth = this.coverWidth > 0 ? this.coverWidth : 0;
        }
        return new TvCoverImageSource(movie != null ? movie.getCoverImageUrl(coverWidth) : null);
    }

    @Override
    public DetailsPresenter.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot true, inflate returns the container itself, so view and the width
        // measured below belong to the container rather than to the inflated layout root.
        final View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.watchable_details_pane_layout, container, true);

        // The listener fires before the next draw, stores the width and then removes itself, so
        // later layout passes cannot overwrite coverWidth; returning true lets that draw go ahead.
        view.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        coverWidth = view.getWidth();
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
        return new ViewHolder(view);

    }

    @Override
    public void bindViewHolder(DetailsPresenter.ViewHolder viewHolder, DetailsModel model) {
        // Other model types are ignored, which leaves the views showing whatever they were last
        // bound to.
        if (model instanceof WatchableDetailsModelBase) {
            ((ViewHolder) viewHolder).update((WatchableDetailsModelBase) model);
        }
    }

    @Override
    public boolean isValid(DetailsPresenter.ViewHolder viewHolder) {
        return viewHolder instanceof ViewHolder;
    }

    @Override
    public boolean supports(DetailsModel detailsModel) {
        return detailsModel instanceof WatchableDetailsModelBase;
    }

    /**
     * Holds the pane's child views and the pixel sizes that update and createQualityImage need, so
     * those lookups happen only once per inflated pane.
     */
    static class ViewHolder implements DetailsPresenter.ViewHolder {
        TextView title;
        TextView metadata, description, genresExpiration;
        LinearLayout warningLayout;
        int qualityIconWidth, qualityIconHeight, qualityIconMargin;
        TextView imdbRating;
        Drawable descriptionBackground;

        public ViewHolder(View rootView) {
            title = (TextView) rootView.findViewById(R.id.title);
            genresExpiration = (TextView) rootView.findViewById(R.id.genres_expiration);
            imdbRating = (TextView) rootView.findViewById(R.id.imdb_rating);
            warningLayout = (LinearLayout) rootView.findViewById(R.id.warning_layout);
            description = (TextView) rootView.findViewById(R.id.description);
            // The original background is saved so setDescriptionFocusable can restore it after
            // clearing it for an empty description.
            descriptionBackground = description.getBackground();
            genresExpiration = (TextView) rootView.findViewById(R.id.genres_expiration);
            metadata = (TextView) rootView.findViewById(R.id.metadata);
            qualityIconWidth = rootView.getResources().getDimensionPixelSize(R.dimen
                    .tv_watchable_details_quality_icon_width);
            qualityIconHeight = rootView.getResources().getDimensionPixelSize(R.dimen
                    .tv_watchable_details_quality_icon_height);
            // The gap between quality icons is twice the ratings icon horizontal padding.
            qualityIconMargin = rootView.getResources().getDimensionPixelSize(R.dimen
                    .vod_details_ratings_icon_horizontal_padding) * 2;

            // The padding is applied on every side and the view is shifted left by the same
            // amount, so the text starts where it would without the padding while the background
            // still surrounds it.
            int padding = description.getResources().getDimensionPixelSize(R.dimen
                    .memo_tv_focusable_description_padding);
            description.setPadding(padding, padding, padding, padding);
            description.setTranslationX(-padding);
        }


        /**
         * Expects model.getWatchable() to be non-null, because its name is read at once. Every
         * view is rewritten here, so state from an earlier binding is cleared where needed.
         */
        public void update(WatchableDetailsModelBase model) {
            Watchable watchable = model.getWatchable();

            title.setText(watchable.getName());

            final Context context = title.getContext();


            // Set metadata string.
            StringBuilder metadataSb = new StringBuilder();

            // For events the metadata line is the series name followed by a bullet and the
            // formatted start time, for example "Series • time"; the bullet is appended whenever a
            // start time exists.
            if (watchable instanceof WatchableEvent) {
                WatchableEvent watchableEvent = (WatchableEvent) watchable;
                EventMetadata metadata = watchableEvent.getEventMetadata();
                if (metadata != null) {
                    EventInfo series = metadata.getSeries();
                    if (series != null) {
                        metadataSb.append(series.getName());
                    }
                }
                if (watchableEvent.getStartTime() != null) {
                    DateFormatter dateFormatter = new DateFormatter(context);
                    metadataSb.append(" \u2022 ").append(
                            dateFormatter.formatRecordingTime(watchableEvent.getStartTime(),
                                    new TodayChecker()));
                }
            } else {
                // Show runtime only if it's available
                String runTime = watchable.getRuntime() != null
                        && watchable.getRuntime().getFormatted() != null
                        ? watchable.getRuntime().getFormatted() : "";
                // A null rating is turned into an empty string for the same reason.
                String imdbRatingText = WatchableDetailsBase.getCriticRatings(watchable);
                imdbRatingText = imdbRatingText != null ? imdbRatingText : "";

                metadataSb.append(imdbRatingText);
                // This builds "rating  |  year  |  runtime", for example "7.5  |  2010  |  1 h 30
                // min". A separator stands only between two parts, and a release year of 0 or
                // less is omitted.
                metadataSb.append(!Utility.isEmpty(imdbRatingText) && watchable.getReleaseYear() > 0 ? "  |  " : "");
                metadataSb.append(watchable.getReleaseYear() > 0 ? watchable.getReleaseYear() : "");
                // Example with no rating, year 2010 and runtime "1 h 30 min": the first separator
                // is skipped and this one is added, giving "2010  |  1 h 30 min".
                metadataSb.append(!Utility.isEmpty(runTime) && (!Utility.isEmpty(imdbRatingText) || watchable.getReleaseYear() > 0) ? "  |  " : "");
                metadataSb.append(runTime);
                // The IMDb logo is drawn left of the text only when a rating is shown. It is
                // cleared explicitly otherwise because the holder is rebound to other items.
                if (!Utility.isEmpty(imdbRatingText)) {
                    metadata.setCompoundDrawables(getImdbLogo(context), null, null, null);
                } else {
                    metadata.setCompoundDrawables(null, null, null, null);
                }

                SeriesData seriesData = watchable.getSeriesData();
                if (seriesData != null) {
                    int totalEpisodeCount = seriesData.getTotalEpisodeCount();
                    if (totalEpisodeCount > 0) {
                        String seasonCountAndEpisodeCountStr = context.getString(
                                R.string.memo_series_and_episodes_count,
                                seriesData.getTotalSeasonCount(),
                                seriesData.getTotalEpisodeCount()
                        );
                        // The season and episode count gets a separator only if something is
                        // already in the line, and only when the total episode count is above
                        // zero.
                        metadataSb.append(metadataSb.length() > 0 ? "  |  " : "")
                                .append(seasonCountAndEpisodeCountStr);
                    }
                }
            }
            metadata.setText(metadataSb.toString());


            // Set genres text string.
            String genresString = WatchableDetailsBase.getTextListString(watchable.getGenres(), false, 3);
            // The video subtitle is appended only for users with credentials when the video has
            // play links. For example, genres "Drama" become "Drama  |  subtitle", or just the
            // subtitle if there are no genres.
            if (CredentialManager.getInstance(context).hasCredentials() &&
                    watchable.getVideo() != null &&
                    !Utility.isEmpty(watchable.getVideo().getPlayLinks())) {
                Video video = watchable.getVideo();
                genresString = TextUtils.isEmpty(genresString) ? video.getSubTitle() : genresString + "  |  " + video.getSubTitle();
            }
            genresExpiration.setText(genresString);

            description.setText(model.getTrimmedDescription());

            // The icon row is emptied first so icons from a previous binding do not pile up.
            warningLayout.removeAllViews();
            if (watchable.getAgeRatings() != null && watchable.getAgeRatings().getVideo() != null) {
                AgeRating ageRating = watchable.getAgeRatings().getVideo();
                VodContentIconHelper h = new VodContentIconHelper(ageRating.getValue(), ageRating.getReasons());

                // Every icon in this method is inserted at index 0, so the final left-to-right
                // order is quality, multichannel, age rating, then the content icons in reverse of
                // the order they were returned.
                for (ImageView imageView : h.getContentRatingIcons(context, R.dimen.tv_content_rating_icon_size, 0)) {
                    UiUtility.convertPaddingToMargin(imageView);
                    warningLayout.addView(imageView, 0);
                }

                ImageView ageImage = h.getAgeRatingIcon(context, R.dimen.tv_content_rating_icon_size, 0);
                if (ageImage != null) {
                    UiUtility.convertPaddingToMargin(ageImage);
                    ViewGroup.MarginLayoutParams ageImageLayoutParams = (ViewGroup.MarginLayoutParams) ageImage.getLayoutParams();
                    // After padding becomes margin, the age icon's left margin is zeroed.
                    ageImageLayoutParams.leftMargin = 0;
                    warningLayout.addView(ageImage, 0);
                }
            }

            if (model.isMultiChannel()) {
                ImageView multiChannelIcon = createQualityImage(context);
                multiChannelIcon.setImageResource(R.drawable.multichannel);
                warningLayout.addView(multiChannelIcon, 0);
            }

            if (model.getQuality() != null) {
                ImageView qualityIcon = createQualityImage(context);
                qualityIcon.setImageResource(model.getQuality().getDrawable());
                warningLayout.addView(qualityIcon, 0);
            }
        }

        /**
         * Builds an empty, centre-fitted icon of the cached quality size with the cached right
         * margin; callers set its image.
         */
        private ImageView createQualityImage(Context context) {
            ImageView bitcodeImage = new ImageView(context);

            LinearLayout.LayoutParams dimens = new LinearLayout
                    .LayoutParams(qualityIconWidth, qualityIconHeight);
            dimens.rightMargin = qualityIconMargin;
            bitcodeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bitcodeImage.setLayoutParams(dimens);
            return bitcodeImage;
        }


        @Override
        public void removeViews(ViewGroup rootView) {
            // Detaches each cached child from the given root, presumably so another presenter can
            // reuse the container.
            rootView.removeView(title);
            rootView.removeView(genresExpiration);
            rootView.removeView(metadata);

            rootView.removeView(warningLayout);
            rootView.removeView(description);
            rootView.removeView(imdbRating);
        }

        /**
         * Requires a non-null model and, for the click path, a FragmentManager that can still show
         * dialogs when the description is clicked.
         */
        public void setDescriptionFocusable(WatchableDetailsModelBase model, FragmentManager manager) {
            String trimmedDesc = model.getTrimmedDescription();
            if (Utility.isEmpty(trimmedDesc)) {
                description.setVisibility(View.GONE);
                description.setFocusable(false);
                description.setOnClickListener(null);
                // Without the background and focus, the hidden description cannot be reached with
                // the remote.
                description.setBackground(null);
            } else {
                description.setText(trimmedDesc);
                description.setVisibility(View.VISIBLE);
                description.setBackground(descriptionBackground);
                description.setFocusable(true);

                // The click reads the description from the model again, so the dialog shows the
                // model's current trimmed text.
                description.setOnClickListener((v) -> {
                    DescriptionDialogFragment.newInstance(
                            model.getTrimmedDescription())
                            .show(manager, "description_fragment_tag");

                });
            }

        }


    }
}
