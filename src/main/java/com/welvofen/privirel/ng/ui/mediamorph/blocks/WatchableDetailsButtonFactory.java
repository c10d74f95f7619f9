/*
 * Creates the button view holders used by both button adapters and draws each kind of button onto
 * one inflated TextView. Every holder is a TvViewHolder from the same layout. The overloads set
 * the text, and most then call a shared private helper that sets the id and listener, stores the
 * text lowercase while displaying it in all caps, and adds a start icon that is scaled down after
 * layout when it is too tall. Tags carry state to the click listeners: a Boolean favorite flag,
 * the trailer, or the purchasable under a keyed tag.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.welvofen.privirel.tv.R;

import java.util.List;

import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

class WatchableDetailsButtonFactory {
    /**
     * Inflates without attaching to the parent, because the RecyclerView adds the item view
     * itself.
     */
    static WatchableButtonViewHolder getViewHolder(final ViewGroup parent, boolean useSmallButtons, ThemeEvaluator theme) {
        return new TvViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.watchable_details_button,
                        parent,
                        false));
    }


    public static class TvViewHolder extends WatchableButtonViewHolder {
        TvViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void update(Video video, View.OnClickListener playbackListener) {
            final TextView button = (TextView) itemView;
            button.setText(R.string.vod_watch);

            update(button, R.drawable.ic_memo_tv_play_selector, R.id.play_button, playbackListener);
            button.setTag(null);
        }

        @Override
        void updateVodHolder(Purchasable purchasable, Integer drawableId, View.OnClickListener purchaseButtonClickListener, Watchable watchable) {
            final TextView button = (TextView) itemView;
            // The label is the action title and subtitle joined by a space; the helper then
            // lowercases it.
            button.setText(purchasable.getActionTitle() + " " + purchasable.getActionSubTitle());
            // The adapter passes a null drawableId for these rows, so no icon is set.
            update(button, drawableId, 0, purchaseButtonClickListener);
            // Uses a keyed tag so it does not share the plain tag slot that the favorite and
            // trailer bindings use.
            button.setTag(R.id.memo_episode_purchasable, purchasable);
            // Quality is appended to the description, so a quality of "HD" gives "rent_HD".
            button.setContentDescription("rent_" + purchasable.getQuality());
        }

        @Override
        void updateSvodHolder(List<Purchasable> svodPurchasables, View.OnClickListener purchaseButtonClickListener) {
        }

        @Override
        void update(final boolean isFavorite, View.OnClickListener favoriteClickListener) {
            final Resources res = itemView.getResources();
            final String addToFavoriteText = res.getString(R.string.vod_add_to_favorites);
            final String removeFromFavoriteText = res.getString(R.string.vod_remove_from_favorites);

            update(isFavorite, addToFavoriteText, removeFromFavoriteText, favoriteClickListener);
        }

        @Override
        void update(final WatchableTrailer trailer, View.OnClickListener trailerListener) {
            final TextView button = (TextView) itemView;

            if (trailer != null) {
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.vod_watch_trailer);
                // Lowercases the resource text directly, because this path does not go through the
                // shared helper.
                button.setText(button.getText().toString().toLowerCase());

                button.setOnClickListener(trailerListener);
            } else {
                // GONE rather than INVISIBLE, so a row without a trailer takes no space.
                button.setVisibility(View.GONE);
            }

            // The trailer click listener reads this tag, so it must match the current trailer even
            // when that is null.
            button.setTag(trailer);
        }

        @Override
        void update(Watchable watchable, View.OnClickListener downloadListener) {
        }

        /**
         * Shared styling for the watch, purchase and favorite buttons. It sets the icon
         * immediately at intrinsic size, then corrects the size after layout once the button's
         * height is known.
         */
        private void update(final TextView button,
                            final Integer drawableId,
                            final int buttonId,
                            final View.OnClickListener clickListener) {
            button.setId(buttonId);

            button.setOnClickListener(clickListener);
            // Text is stored lowercase and shown uppercase through the all-caps transformation.
            button.setAllCaps(true);
            button.setText(button.getText().toString().toLowerCase());

            Drawable d = null;

            if(drawableId != null) {
                d = itemView.getResources().getDrawable(drawableId, null);
                // Scale the icon down once the button is laid out if it is taller than the button
                button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Loads a fresh drawable because bounds set here must not touch the one
                        // already installed.
                        Drawable d2 = button.getResources().getDrawable(drawableId);
                        if(d2.getIntrinsicHeight() > button.getHeight()) {
                            final float scale = 0.8f;
                            // Height is 80% of the button's measured height and width keeps the
                            // aspect ratio. For a 48x48 icon on a 40px button: 48*40/48 = 40
                            // (integer math), times 0.8 gives 32, so bounds are 32x32.
                            d2.setBounds(0, 0, (int) ((d2.getIntrinsicWidth() * button.getMeasuredHeight() / d2.getIntrinsicHeight())*scale), (int) (button.getMeasuredHeight()*scale));
                            // Replaces the start icon set earlier with the scaled copy, using
                            // absolute left placement.
                            button.setCompoundDrawables(d2, null, null, null);
                        }
                        // Removes itself so the check runs only on the first layout after this
                        // bind; each bind registers a new listener.
                        button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

            // Runs before layout. It shows the unscaled icon at once, or clears any icon when
            // drawableId is null.
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null);
            button.setCompoundDrawablePadding(itemView.getResources().getDimensionPixelSize(R.dimen.film_details_button_drawable_padding));
        }

        @Override
        void update(boolean isFavorite, String addToFavoriteText, String removeFromFavoriteText, View.OnClickListener favoriteClickListener) {
            final TextView button = (TextView) itemView;

            final int drawableId;
            final String description;
            final String text;

            // The icon, accessibility description and label all follow the current state, so the
            // label names the action a click will perform.
            if (isFavorite) {
                drawableId = R.drawable.memo_tv_favorite_on_selector;
                description = "favorite_on";
                text = removeFromFavoriteText;
            } else {
                drawableId = R.drawable.memo_tv_favorite_off_selector;
                description = "favorite_off";
                text = addToFavoriteText;
            }

            button.setText(text);
            update(button, drawableId, 0, favoriteClickListener);
            // Set after the helper runs, which does not change the content description.
            button.setContentDescription(description);

            // Save status to the tag.
            button.setTag(isFavorite);
        }
    }
}
