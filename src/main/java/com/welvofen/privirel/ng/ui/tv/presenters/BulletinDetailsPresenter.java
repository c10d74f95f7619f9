/*
 * Fills a details area with one bulletin's title, description and optional date.
 * `createViewHolder` inflates the bulletin layout straight into the shared parent and wraps it in
 * a `ViewHolder`. That holder looks up the three text views and builds one date formatter.
 * `bindViewHolder` then fills those views, but only for a `BulletinDetailsModel`. `supports` and
 * `isValid` let a caller pair models and holders with this presenter, `getCoverImageSource` passes
 * on the bulletin's image URL, and `removeViews` detaches the three text views from the parent
 * again.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.welvofen.privirel.ng.ui.tv.model.BulletinDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.text.SimpleDateFormat;

/**
 * Presenter for bulletin details.
 */

public class BulletinDetailsPresenter implements DetailsPresenter {
    @NonNull
    @Override
    public ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // With attachToRoot set to true, `inflate` adds the layout to `parent` and returns
        // `parent` itself, so the holder's `findViewById` calls search the whole parent.
        return new ViewHolder(inflater.inflate(R.layout.tv_details_bulletins, parent, true));
    }

    @Override
    public void bindViewHolder(@NonNull DetailsPresenter.ViewHolder viewHolder, @NonNull DetailsModel data) {
        // Any other model type is ignored without error, and the views keep whatever they showed
        // before.
        if (data instanceof BulletinDetailsModel) {
            ((ViewHolder)viewHolder).update((BulletinDetailsModel)data);
        }
    }

    @Override
    public boolean isValid(@NonNull DetailsPresenter.ViewHolder viewHolder) {
        return viewHolder instanceof ViewHolder;
    }

    @Override
    public boolean supports(@NonNull DetailsModel data) {
        return data instanceof BulletinDetailsModel;
    }

    @Override
    public TvCoverImageSource getCoverImageSource(@NonNull DetailsModel data, int size) {
        String url = null;
        // A model of another type produces a source whose URL is null rather than an exception.
        final BulletinDetailsModel bulletinDetailsModel = data instanceof BulletinDetailsModel ? (BulletinDetailsModel) data : null;
        if (bulletinDetailsModel != null) {
            url = bulletinDetailsModel.getBulletin().imageUrl;
        }
        return new TvCoverImageSource(url);
    }

    static class ViewHolder implements DetailsPresenter.ViewHolder {
        private final TextView title;
        private final TextView description;
        private final TextView date;
        /**
         * Built once per holder from the `bulletin_date_format` string and the application locale.
         * `SimpleDateFormat` keeps internal state, so it is used only by this holder's own binds.
         */
        private SimpleDateFormat formatter;

        public ViewHolder(View view) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
            mLayoutManager.setSmoothScrollbarEnabled(false);

            formatter = new SimpleDateFormat(view.getContext().getResources().getString(R.string.bulletin_date_format), PrivirelApplication.getLocale());

            this.date = view.findViewById(R.id.date);
            this.title = view.findViewById(R.id.title);
            this.description = view.findViewById(R.id.description);
        }

        @Override
        public void removeViews(@NonNull ViewGroup parent) {
            // Only these three views are detached; anything else the layout added to the parent
            // stays.
            parent.removeView(title);
            parent.removeView(description);
            parent.removeView(date);
        }

        public void update(BulletinDetailsModel bulletin) {
            title.setText(bulletin.getBulletin().title);
            description.setText(bulletin.getBulletin().description);

            // A null date sets the date view to GONE so it takes no space. A non-null date formats
            // it and sets it back to VISIBLE, because a holder bound earlier to an undated
            // bulletin may still have it hidden.
            if (bulletin.getBulletin().date != null) {
                date.setText(formatter.format(bulletin.getBulletin().date));
                date.setVisibility(View.VISIBLE);
            } else {
                date.setVisibility(View.GONE);
            }
        }
    }
}
