/*
 * Builds and fills leanback cards for search results: each card shows a cover image, and event
 * items also get a coloured state label with their start time. onCreateViewHolder inflates the
 * card and puts a focus highlight ahead of any focus listener the layout already had.
 * onBindViewHolder sets the title, sizes the image through setImageViewDimensions, loads the cover
 * with Picasso at exactly that size, then styles the label. The cover orientation is shared state:
 * the first card bound while an item width is known fixes it, and every later card reuses it.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.animation.FocusHighlightHandler;
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.VodUtil;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;

import java.util.Date;

import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;

public class WatchableSearchResultPresenter extends Presenter {
    /**
     * Null until the first bind with availableItemWidth above zero; after that it never changes
     * for this presenter.
     */
    private CoverOrientation coverOrientation;
    private DateFormatter dateFormatter;

    /**
     * A value of zero or less switches sizing to the fixed cover height from resources combined
     * with the image's own aspect ratio.
     */
    private int availableItemWidth;
    private FocusHighlightHandler focusHighlight = new BrowseItemFocusHighlight(3, false);

    public WatchableSearchResultPresenter(Context context, int availableItemWidth) {
        this.availableItemWidth = availableItemWidth;
        this.dateFormatter = new DateFormatter(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.watchable_item, parent, false);

        // Keeps whatever focus listener the inflated layout set, so the wrapper below can still
        // call it after the highlight runs.
        final View.OnFocusChangeListener f = v.getOnFocusChangeListener();
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusHighlight.onItemFocused(v, hasFocus);
                if (f != null) {
                    f.onFocusChange(v, hasFocus);
                }
            }
        });

        focusHighlight.onInitializeView(v);

        return new WatchableViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        WatchableViewHolder holder = (WatchableViewHolder) viewHolder;

        Watchable watchable = (Watchable) item;
        holder.title.setText(watchable.getName());

        Image coverImage = watchable.getDefaultCoverImage();
        if (coverImage != null) {
            // The same width and height are used for the layout params, the scaler URL and
            // Picasso's resize, so the loaded bitmap matches the view size.
            Pair<Integer, Integer> dimensions = setImageViewDimensions(
                    holder,
                    coverImage);

            String imageUrl = coverImage.getScalerImage(dimensions.first, dimensions.second);
            if (imageUrl != null) {
                Picasso.get().load(imageUrl)
                        .resize(dimensions.first, dimensions.second)
                        .centerCrop()
                        .into(holder.image);
            } else {
                // Cancelling first stops an earlier request for this recycled view from finishing
                // later and putting a stale cover back.
                Picasso.get().cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }
        } else {
            // Sizing still runs without an image so recycled cards keep a consistent size; when no
            // width is known, the fallback ratio 0.69 is used.
            setImageViewDimensions(
                    holder,
                    null);
            Picasso.get().cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }
        holder.image.setClipToOutline(true);
        holder.image.setContentDescription(watchable.getName());

        // Stays null for items that are not events, which hides the label below; events always get
        // a non-null string.
        String eventState = null;
        Context context = holder.title.getContext();
        int eventStateTextColor = ContextCompat.getColor(context, R.color.primary_text);
        int eventStateBgColor = ContextCompat.getColor(context, R.color.general_background);
        if (watchable instanceof WatchableEvent) {
            WatchableEvent e = (WatchableEvent) watchable;
            WatchableEvent.State state = e.getState();

            Resources resources = context.getResources();
            if (state == WatchableEvent.State.LIVE) {
                eventState = resources.getString(R.string.event_state_live);
                eventStateTextColor = ContextCompat.getColor(context, R.color.white);
                eventStateBgColor = ContextCompat.getColor(
                        context,
                        R.color.sport_live_background_color);

            } else if (state == WatchableEvent.State.PAST) {
                eventState = resources.getString(R.string.event_state_past);
                eventStateTextColor = ContextCompat.getColor(context, R.color.white);
                eventStateBgColor = ContextCompat.getColor(
                        context,
                        R.color.sport_recording_background_color);

            } else if (state == WatchableEvent.State.UPCOMING) {
                eventState = resources.getString(R.string.event_state_upcoming);
                eventStateTextColor = ContextCompat.getColor(context, R.color.black);
                eventStateBgColor = ContextCompat.getColor(
                        context,
                        R.color.sport_upcoming_background_color);

            } else {
                // Events in any other state get no state word but the upcoming colours, so only
                // the start time, if present, is shown.
                eventState = "";
                eventStateTextColor = ContextCompat.getColor(context, R.color.black);
                eventStateBgColor = ContextCompat.getColor(
                        context,
                        R.color.sport_upcoming_background_color);
            }

            Date startTime = e.getStartTime();
            if (startTime != null) {
                // The formatted start time is appended after a space, giving the state word
                // followed by date and time; for an unknown state the text begins with that space.
                eventState = eventState + " " + dateFormatter.formatToDateAndTime(startTime);
            }
        }
        // The label view is optional in the layout, so binding skips it when the id is not found.
        if (holder.extraInfo != null) {
            holder.extraInfo.setVisibility(eventState != null ? View.VISIBLE : View.GONE);
            holder.extraInfo.setText(eventState);
            holder.extraInfo.setTextColor(eventStateTextColor);
            holder.extraInfo.setBackgroundColor(eventStateBgColor);
        }
    }

    /**
     * Sets the image view's layout size and returns that same width and height for the image
     * request.
     */
    private Pair<Integer, Integer> setImageViewDimensions(
            WatchableViewHolder holder,
            Image coverImage) {
        int width;
        int height;

        if (availableItemWidth > 0) {
            if (coverOrientation == null) {
                if (coverImage != null) {
                    // Taller than wide means portrait; a square image counts as landscape.
                    coverOrientation = coverImage.getOrigHeightPx() > coverImage.getOrigWidthPx()
                            ? CoverOrientation.Portrait : CoverOrientation.Landscape;
                } else {
                    // With no cover on the first card, portrait is assumed and kept for all later
                    // cards.
                    coverOrientation = CoverOrientation.Portrait;
                }
            }

            width = availableItemWidth;
            height = VodUtil.getHeightFromWidth(coverOrientation, width);
        } else {
            height = holder.view.getResources().getDimensionPixelSize(R.dimen.vod_cover_height);

            // Example: with a cover height of 300 px and no image, the width is (int)(0.69 × 300)
            // = 207 px.
            float aspectRatio = coverImage != null ? coverImage.getOriginalAspectRatio() : 0.69f;
            width = (int) (aspectRatio * height);
        }

        holder.image.getLayoutParams().width = width;
        holder.image.getLayoutParams().height = height;
        // Needed because changing the layout params fields alone does not start a new measure
        // pass.
        holder.image.requestLayout();
        return new Pair<>(width, height);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        //do nothing
    }

    private static class WatchableViewHolder extends Presenter.ViewHolder {
        final TextView title;
        final ImageView image;
        final TextView extraInfo;

        WatchableViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);
            // Titles are hidden on these cards; the name still reaches the image's content
            // description.
            title.setVisibility(View.GONE);

            extraInfo = view.findViewById(R.id.watchable_extra_info);

            image = view.findViewById(R.id.image);
        }
    }
}
