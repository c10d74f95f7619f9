/*
 * Renders popular programs as Leanback cards. onBindViewHolder casts each item to PopularProgram
 * and hands it to the holder's bindProgram. bindProgram fills in the name, start-time text,
 * description and channel logo, then the cover image or a placeholder. It asks TimerManager for
 * the program's recording state and shows either the scheduled or the wildcard marker.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.tv.R;

import privirel.model.Utility;
import privirel.ng.data.PopularProgram;

public class TvPopularCardPresenter extends Presenter {

    private static ChannelManager.ChannelListListener channelListListener = new ChannelManager.ChannelListListener() {
        @Override
        public void onChannelListAvailable() {
        }

        @Override
        public void onChannelListError() {
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View poster = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_popular_card, parent, false);
        poster.setFocusable(true);
        return new CardHolder(poster, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        // Any item that is not a PopularProgram fails the cast with a ClassCastException.
        CardHolder cardHolder = (CardHolder) holder;
        PopularProgram program = (PopularProgram) item;
        cardHolder.bindProgram(program);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
    }

    static class CardHolder extends Presenter.ViewHolder {
        private Context context;
        private TextView titleText;
        private ImageView mainImage;
        private ImageView channelImage;
        private TextView timeText;
        private TextView descText;
        private View scheduledImage;
        private View wildcardImage;
        private View dimmer;

        public CardHolder(View v, Context context) {
            super(v);
            this.context = context;
            titleText = (TextView) v.findViewById(R.id.title_text);
            mainImage = (ImageView) v.findViewById(R.id.main_image);
            scheduledImage = v.findViewById(R.id.scheduled_image);
            wildcardImage = v.findViewById(R.id.wildcard_image);
            channelImage = (ImageView) v.findViewById(R.id.channel_image);
            timeText = (TextView) v.findViewById(R.id.time_text);
            descText = (TextView) v.findViewById(R.id.desc_text);
            dimmer = v.findViewById(R.id.dimmer);
        }

        public void bindProgram(PopularProgram program) {
            // A null program changes nothing, so the card keeps whatever it last showed.
            if (program != null) {
                titleText.setText(Utility.stripName(program.getName()));
                timeText.setText(AppUtility.getWhenText(context, program.getStartTime()));
                descText.setText(program.getDescription());
                // A null fallback is passed for the logo lookup; the result goes straight to the
                // image loader.
                String channelLogoUrl = AppUtility.getChannelLogoUrl(program.getChannelId(), context.getResources(), null);
                ImageLoader.loadImage(context, channelLogoUrl, channelImage);
                // Recording state is looked up by program id at bind time and is not refreshed
                // while the card stays bound.
                changeStatus(TimerManager.getInstance().determineProgramRecordingState(program.getProgramId()));
                // The cover URL is chosen from TvAppUtility's size options; with no match the
                // placeholder is shown instead.
                String imageUrl = program.chooseImage(TvAppUtility.getCoverSizeOptions());
                if (imageUrl != null) {
                    ImageLoader.loadImage(context, imageUrl, mainImage, R.drawable.placeholder_grid, null);
                } else {
                    mainImage.setImageResource(R.drawable.placeholder_grid);
                }
            }
        }

        private void changeStatus(TimerManager.RecordingState state) {
            // Both markers are hidden first so a recycled card reflects only the current state;
            // any state other than SCHEDULED or WILDCARD shows neither.
            wildcardImage.setVisibility(View.GONE);
            scheduledImage.setVisibility(View.GONE);
            if (state == TimerManager.RecordingState.SCHEDULED) {
                scheduledImage.setVisibility(View.VISIBLE);
            } else if (state == TimerManager.RecordingState.WILDCARD) {
                wildcardImage.setVisibility(View.VISIBLE);
            }
        }
    }
}
