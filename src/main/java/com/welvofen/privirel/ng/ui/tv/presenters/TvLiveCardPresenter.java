/*
 * Renders live channels as Leanback cards showing the program airing now. Each bind first clears
 * the holder, then bindChannel loads the logo and name, looks up the current program in
 * LiveEPGDataManager and passes it to bindProgram. bindProgram fills title, description and cover,
 * and setProgress shows how much of the program has elapsed. When live access is missing, the
 * current program is stored as the card view's tag.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.tv.R;

import java.util.Date;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.metadata.EpgMetadataImage;

public class TvLiveCardPresenter extends Presenter {

    /**
     * When false, each bound card's view is tagged with its current program.
     */
    private boolean hasLiveAccess;

    public TvLiveCardPresenter(boolean hasLiveAccess) {
        this.hasLiveAccess = hasLiveAccess;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View poster = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_live_card, parent, false);
        poster.setFocusable(true);
        return new CardHolder(poster, parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        CardHolder cardHolder = (CardHolder) holder;
        Channel channel = (Channel) item;

        // Clearing first means a recycled card shows nothing stale and bindProgram's equality
        // check compares against null rather than the old program.
        cardHolder.unBind();
        cardHolder.bindChannel(channel);
        if (!hasLiveAccess) {
            // The tag is null when no program is airing on the channel at bind time.
            holder.view.setTag(cardHolder.program);
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
    }

    static class CardHolder extends Presenter.ViewHolder {
        private Context context;
        private TextView titleText;
        private ImageView mainImage;
        private ImageView channelImage;
        private TextView programText;
        private ProgressBar progressBar;
        private Channel channel;
        private Program program;

        public CardHolder(View v, Context context) {
            super(v);
            this.context = context;
            titleText = (TextView) v.findViewById(R.id.title_text);
            mainImage = (ImageView) v.findViewById(R.id.main_image);
            channelImage = (ImageView) v.findViewById(R.id.channel_image);
            programText = (TextView) v.findViewById(R.id.program_text);
            progressBar = (ProgressBar) v.findViewById(R.id.tv_recs_progress);
        }

        public void bindChannel(Channel channel) {
            ImageLoader.loadImage(context, channel.getLogoURL(100, 100), channelImage);
            titleText.setText(channel.getName());
            Date date = new Date();
            // The program is looked up once, at the moment of binding.
            Program program = LiveEPGDataManager.getInstance().getProgramAt(channel.getChannelId(), date);
            // channel must be set before bindProgram, which rejects programs when channel is null
            // or the channel ids differ.
            this.channel = channel;
            bindProgram(program);
        }

        public void bindProgram(Program program) {
            // A missing program leaves the channel name as title and an empty description and
            // image.
            if (program == null || channel == null || channel.getChannelId() != program.getChannelId()) {
                return;
            }

            // Binding the same program again only refreshes the progress, skipping the text and
            // image reload.
            if (program.equals(this.program)) {
                setProgress(program);
                return;
            }
            this.program = program;
            titleText.setText(program.getName());

            setProgress(this.program);

            programText.setText(this.program.getDescription());

            // Picks a "poster" or "widescreen" image from preferred sizes derived from the screen
            // density; no match falls back to the placeholder.
            EpgMetadataImage image = program.chooseMetadataImage(AppUtility.determinePreferredCoverSizes(1,
                    context.getResources().getDisplayMetrics().density), "poster", "widescreen");
            if (image != null) {
                ImageLoader.loadImage(context, image.url, mainImage, R.drawable.placeholder_grid, null);
            } else {
                mainImage.setImageResource(R.drawable.placeholder_grid);
            }
            mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        public void setProgress(Program program) {
            // Both spans are in milliseconds; the bar is updated only when the program has
            // started, has not ended and has positive length, e.g. a 60-minute program 15 minutes
            // in gives max 3600000 and progress 900000. Otherwise the bar keeps its previous
            // value, which is 0 after unBind.
            long totalTime = program.getEndTime().getTime() - program.getStartTime().getTime();
            long currentTime = new Date().getTime() - program.getStartTime().getTime();
            if (totalTime > 0 && currentTime > 0 && totalTime >= currentTime) {
                progressBar.setMax((int) totalTime);
                progressBar.setProgress((int) currentTime);
            }
        }

        public void unBind() {
            program = null;
            channel = null;
            titleText.setText(null);
            progressBar.setProgress(0);
            programText.setText(null);
            mainImage.setImageDrawable(null);
            channelImage.setImageDrawable(null);
        }
    }
}
