/*
 * Shows a banner with a logo, a title, a description and a start-browsing button. Every model gets
 * the same fixed background image as its cover. `update` writes the description and shows the
 * button, with focus, only for browseable models. Clicking the button hides it and moves focus to
 * the nearest focusable view below it.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.PlayBannerModel;
import com.welvofen.privirel.tv.R;

public class PlayBannerPresenter implements DetailsPresenter {

    @Override
    public TvCoverImageSource getCoverImageSource(@NonNull DetailsModel data, int size) {
        // The same fixed background URL is returned for every model; `data` and `size` are
        // ignored.
        return new TvCoverImageSource("https://images.media-host.example/mobile/tvos/play_background.jpg");
    }


    @NonNull
    @Override
    public DetailsPresenter.ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // With attachToRoot true, the holder looks up its views within the shared parent.
        return new PlayBannerPresenter.BannerHolder(inflater.inflate(R.layout.play_banner, parent, true));
    }

    @Override
    public void bindViewHolder(@NonNull DetailsPresenter.ViewHolder viewHolder, @NonNull DetailsModel data) {
        ((BannerHolder)viewHolder).update((PlayBannerModel) data);
    }

    @Override
    public boolean isValid(@NonNull DetailsPresenter.ViewHolder viewHolder) {
        return viewHolder instanceof BannerHolder;
    }

    @Override
    public boolean supports(@NonNull DetailsModel data) {
        return data instanceof PlayBannerModel;
    }

    static private class BannerHolder implements DetailsPresenter.ViewHolder {
        private final View logo;
        private final View title;
        private final View startBrowsingButton;
        private final TextView description;

        public BannerHolder(View view) {
            this.logo = view.findViewById(R.id.play_logo);
            this.title = view.findViewById(R.id.play_title);
            this.startBrowsingButton = view.findViewById(R.id.start_browsing);
            this.description = view.findViewById(R.id.description);

            // The button hides itself, then focus moves to the nearest focusable view below it; if
            // none is found, the button stays hidden and focus is not moved.
            startBrowsingButton.setOnClickListener(v -> {
                v.setVisibility(View.GONE);

                View nextView = v.focusSearch(View.FOCUS_DOWN);
                if (nextView != null) {
                    nextView.requestFocus(View.FOCUS_DOWN);
                }
            });
        }

        @Override
        public void removeViews(@NonNull ViewGroup parent) {
            // All four banner views are detached from the shared parent.
            parent.removeView(logo);
            parent.removeView(title);
            parent.removeView(description);
            parent.removeView(startBrowsingButton);
        }

        public void update(PlayBannerModel model) {
            description.setText(model.getDescription());

            // A browseable model shows the button and asks for focus on it, even if an earlier
            // click had hidden it; other models keep it GONE.
            if (model.isBrowseable()) {
                startBrowsingButton.requestFocus();
                startBrowsingButton.setVisibility(View.VISIBLE);
            } else {
                startBrowsingButton.setVisibility(View.GONE);
            }
        }
    }
}
