/*
 * Declares the binding contract for one button row in a RecyclerView. Each abstract overload takes
 * a different content kind (video, watchable, trailer, single or service purchasables, favorite
 * state) plus the click listener to attach. An adapter picks which overload to call for each row,
 * and a subclass decides how that content is drawn.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

abstract class WatchableButtonViewHolder extends RecyclerView.ViewHolder {
    WatchableButtonViewHolder(View itemView) {
        super(itemView);
    }

    abstract void update(Video video, View.OnClickListener clickListener);

    abstract void update(Watchable watchable, View.OnClickListener downloadListener);

    abstract void update(WatchableTrailer trailer, View.OnClickListener trailerClickListener);

    abstract void updateVodHolder(Purchasable purchasable, Integer drawableId, View.OnClickListener purchaseButtonClickListener, Watchable watchable);

    abstract void updateSvodHolder(List<Purchasable> svodPurchasables, View.OnClickListener purchaseButtonClickListener);

    /**
     * Lets the caller supply both labels, so one favorite button type can carry custom text such
     * as a per-team name.
     */
    abstract void update(boolean isFavorite, String addToFavoriteText, String removeFromFavoriteText, View.OnClickListener favoriteClickListener);

    abstract void update(boolean isFavorite, View.OnClickListener favoriteClickListener);
}
