/*
 * Shows EPG programs as Leanback cards, for example in search results. Each card carries a title,
 * a description, a relative start-time text, a cover image, a recording-state icon and a channel
 * logo. `onCreateViewHolder` inflates a card into an `EpgViewHolder` that caches its views, and
 * `onBindViewHolder` fills every one of them from a `Program` on each bind. The
 * `ChannelListListener` passed to the constructor is held for the presenter's lifetime and handed
 * to the channel-logo loader on every bind.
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
import com.welvofen.privirel.tv.R;

import privirel.ng.data.Program;
import privirel.ng.data.metadata.EpgMetadataImage;

public class EpgSearchResultPresenter extends Presenter {

    /**
     * Passed unchanged to `AppUtility.loadChannelLogo` on every bind.
     */
    private ChannelManager.ChannelListListener listener;

    public EpgSearchResultPresenter(ChannelManager.ChannelListListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new EpgViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_popular_card, parent, false));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Items in rows using this presenter must be `Program` instances; other types fail this
        // cast.
        Program program = (Program) item;
        EpgViewHolder holder = (EpgViewHolder) viewHolder;

        Context context = holder.view.getContext();
        holder.titleText.setText(program.getName());
        holder.descText.setText(program.getDescription());

        // The start time is turned into display text by `AppUtility.getWhenText` with this card's
        // context.
        CharSequence timeText = AppUtility.getWhenText(context, program.getStartTime());
        holder.timeText.setText(timeText);

        // Asks the program for a metadata image of kind "poster" or "widescreen", using the cover
        // sizes that `determinePreferredCoverSizes` returns for a count of 1 and the screen
        // density.
        EpgMetadataImage selectedCover = program.chooseMetadataImage(
                AppUtility.determinePreferredCoverSizes(1, context.getResources().getDisplayMetrics().density),
                "poster", "widescreen");
        // When no image matches, the placeholder is set directly so a recycled card does not keep
        // the previous program's cover.
        if (selectedCover != null) {
            ImageLoader.loadImage(context, selectedCover.url, holder.imageView, R.drawable.placeholder_grid, null);
        } else {
            holder.imageView.setImageResource(R.drawable.placeholder_grid);
        }

        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // update icon
        TimerManager manager = TimerManager.getInstance();

        TimerManager.RecordingState recordingState = manager.determineProgramRecordingState(program.getProgramId());

        // Both icons are hidden first so a recycled card never keeps an icon from the last
        // program; at most one is then shown.
        holder.wildcardImage.setVisibility(View.GONE);
        holder.scheduledImage.setVisibility(View.GONE);

        // Any state other than `SCHEDULED` or `WILDCARD` leaves both icons hidden.
        if (recordingState == TimerManager.RecordingState.SCHEDULED) {
            holder.scheduledImage.setVisibility(View.VISIBLE);
        } else if (recordingState == TimerManager.RecordingState.WILDCARD) {
            holder.wildcardImage.setVisibility(View.VISIBLE);
        }

        // The listener from the constructor is handed on here, together with the logo view's own
        // context.
        AppUtility.loadChannelLogo(program.getChannelId(), holder.channelImage, listener, holder.channelImage.getContext(), null);
    }

    /**
     * Holds the card's child views, looked up once when the card is created.
     */
    private static class EpgViewHolder extends Presenter.ViewHolder {
        private TextView titleText;
        private TextView descText;
        private TextView timeText;
        private ImageView imageView;
        private View scheduledImage;
        private View wildcardImage;
        private ImageView channelImage;

        EpgViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.title_text);
            imageView = itemView.findViewById(R.id.main_image);
            scheduledImage = itemView.findViewById(R.id.scheduled_image);
            wildcardImage = itemView.findViewById(R.id.wildcard_image);
            timeText = itemView.findViewById(R.id.time_text);
            descText = itemView.findViewById(R.id.desc_text);
            channelImage = itemView.findViewById(R.id.channel_image);
        }
    }
}
