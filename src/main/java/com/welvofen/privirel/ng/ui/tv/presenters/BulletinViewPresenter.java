/*
 * Shows bulletins as focusable Leanback cards with a title, an optional date and an image.
 * `onCreateViewHolder` inflates a card without attaching it and wraps it in a `CardHolder`, which
 * caches the views and a date formatter built from the `bulletin_date_format` string and the
 * application locale. `onBindViewHolder` casts the item and hands it to `bindBulletin`, which
 * fills the text and starts a Picasso image load.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

public class BulletinViewPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_bulletin_card, parent, false);
        // Makes the card focusable so it can be selected with the D-pad in a Leanback row.
        cardView.setFocusable(true);
        return new CardHolder(cardView, parent.getContext());
    }

    /**
     * Nothing is released here; the next bind overwrites the text and issues a new Picasso load
     * into the same `ImageView`.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Rows using this presenter must hold `BulletinItem` objects; any other item fails this
        // cast with a `ClassCastException`.
        BulletinManager.BulletinItem bulletin = (BulletinManager.BulletinItem) item;
        CardHolder cardHolder = (CardHolder) viewHolder;

        cardHolder.bindBulletin(bulletin);
    }

    static class CardHolder extends Presenter.ViewHolder {

        private TextView titleText;
        private TextView date;
        private ImageView bulletinImage;
        private SimpleDateFormat formatter;

        public CardHolder(View view, Context context) {
            super(view);

            titleText = view.findViewById(R.id.bulletin_title_text);
            date = view.findViewById(R.id.bulletin_date);
            bulletinImage = view.findViewById(R.id.bulletin_image);

            formatter = new SimpleDateFormat(context.getResources().getString(R.string.bulletin_date_format), PrivirelApplication.getLocale());
        }

        public void bindBulletin(BulletinManager.BulletinItem currentBulletin) {

            // A null bulletin leaves the card exactly as the previous bind left it.
            if (currentBulletin != null) {
                titleText.setText(currentBulletin.title);

                // Visibility is set on both branches because recycled cards may still carry the
                // state of an earlier bulletin.
                if (currentBulletin.date != null) {
                    date.setText(formatter.format(currentBulletin.date));
                    date.setVisibility(View.VISIBLE);
                } else {
                    date.setVisibility(View.GONE);
                }

                // The same drawable serves as placeholder and error image, so the card shows it
                // while loading and again if the load fails.
                Picasso.get().load(currentBulletin.imageUrl)
                        .placeholder(R.drawable.placeholder_for_bulletins)
                        .error(R.drawable.placeholder_for_bulletins)
                        .into(bulletinImage);
            }
        }
    }
}
