/*
 * Draws a menu block item: a title over a background image that goes through the same top-align
 * and alpha-mask chain used for the hero block. `createViewHolder` inflates the banner layout into
 * the shared parent, and the holder only looks up and later detaches the title and image views.
 * `bindViewHolder` writes into the holder's fields directly, so all binding logic lives in the
 * presenter.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welvofen.privirel.ng.ui.picasso.transformations.AlphaMaskTransformation;
import com.welvofen.privirel.ng.ui.picasso.transformations.TopAlignTransformation;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.MenuBlockItemDetailsModel;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;

import privirel.ng.hal.Link;

public class MenuViewPresenter implements DetailsPresenter {
    @Override
    public TvCoverImageSource getCoverImageSource(@NonNull DetailsModel data, int size) {
        // No cover image is offered for menu items; the source's URL is always null.
        return new TvCoverImageSource(null);
    }


    @NonNull
    @Override
    public MenuViewPresenter.ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Attached to the parent immediately, so the holder finds its views through the returned
        // parent.
        View view = inflater.inflate(R.layout.tv_menu_banner, parent, true);
        return new MenuViewPresenter.ViewHolder(view);
    }

    @Override
    public void bindViewHolder(@NonNull DetailsPresenter.ViewHolder viewHolder, @NonNull DetailsModel data) {
        // Both casts are unchecked; callers are expected to have matched the model with `supports`
        // and the holder with `isValid`.
        MenuBlockItemDetailsModel model = (MenuBlockItemDetailsModel) data;
        MenuViewPresenter.ViewHolder holder = (MenuViewPresenter.ViewHolder)viewHolder;
        holder.title.setText(model.getTitle());

        Link heroImageUrl = model.getBackgroundImage();
        // Without a background link no load starts, and the image view keeps its previous content.
        if(heroImageUrl != null) {
            Picasso.get().load(heroImageUrl.getHref())
                    .transform(new TopAlignTransformation(2.5396826f))
                    .transform(new AlphaMaskTransformation(BitmapFactory.decodeResource(holder.title.getResources(), R.drawable.tv_hero_image_mask), 0.7f))
                    .into(holder.image);
        }
    }

    @Override
    public boolean isValid(@NonNull DetailsPresenter.ViewHolder viewHolder) {
        return viewHolder instanceof MenuViewPresenter.ViewHolder;
    }

    @Override
    public boolean supports(@NonNull DetailsModel data) {
        return data instanceof MenuBlockItemDetailsModel;
    }

    static class ViewHolder implements DetailsPresenter.ViewHolder {
        private final TextView title;
        private final ImageView image;

        public ViewHolder(View view) {
            this.title = view.findViewById(R.id.title);
            this.image = view.findViewById(R.id.image);
        }

        @Override
        public void removeViews(@NonNull ViewGroup parent) {
            parent.removeView(title);
            parent.removeView(image);
        }
    }
}
