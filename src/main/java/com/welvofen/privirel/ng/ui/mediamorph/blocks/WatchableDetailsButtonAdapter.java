/*
 * Builds the row of action buttons on a watchable's detail page. Rows run in this order: a watch
 * button when a video is set, one row per purchasable, one row for all service purchasables when
 * there are any, a favorite button when its status is known, and a trailer button last.
 * getItemViewType maps each position to a type code, and onBindViewHolder calls the matching
 * holder overload. setVideo, setTrailer and setPurchasables refresh the list. setWatchable,
 * setContainer and setPlaybackListener do not, so they are only picked up on the next bind. A
 * favorite click calls the user-preferences API and redraws only that row once the call succeeds.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.model.model.WatchablePurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.Collection;

import privirel.model.Utility;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTrailer;

public class WatchableDetailsButtonAdapter extends RecyclerView.Adapter<WatchableButtonViewHolder> {
    private static final String TAG = WatchableDetailsButtonAdapter.class.getSimpleName();
    private final ArrayList<Purchasable> purchasables = new ArrayList<>();
    /**
     * Every entry here is shown through a single row, which exists whenever the list is non-empty.
     */
    private final ArrayList<Purchasable> servicePurchasables = new ArrayList<>();
    private Watchable watchable = null;
    private Video video = null;
    private boolean hasDownload = false;
    private WatchableTrailer trailer = null;

    private ThemeEvaluator theme;

    private Container container = null;

    /**
     * Passed to the factory each time a holder is created.
     */
    private boolean useSmallButtons;

    public WatchableDetailsButtonAdapter(boolean useSmallButtons, ThemeEvaluator theme) {
        this.useSmallButtons = useSmallButtons;
        this.theme = theme;
    }

    public WatchableDetailsButtonAdapter() {
        this(false, null);
    }

    public void setWatchable(Watchable watchable) {
        this.watchable = watchable;
    }

    public void setPlaybackListener(View.OnClickListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void setVideo(Video video) {
        this.video = video;
        // True only for a non-null video that has a non-empty list of download links.
        this.hasDownload = video != null && !Utility.isEmpty(video.getDownloadLinks());
        notifyDataSetChanged();
    }

    public void setTrailer(WatchableTrailer trailer) {
        this.trailer = trailer;
        notifyDataSetChanged();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's collection
     * don't alter the rows; null just clears the list.
     */
    public void setPurchasables(Collection<Purchasable> purchasables) {
        this.purchasables.clear();
        if (purchasables != null) {
            this.purchasables.addAll(purchasables);
        }
        notifyDataSetChanged();
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    @Override
    public WatchableButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return WatchableDetailsButtonFactory.getViewHolder(parent, useSmallButtons, theme);
    }

    @Override
    public void onBindViewHolder(WatchableButtonViewHolder holder, int position) {
        // The watch row takes position 0 when a video is set, so purchasable rows shift by one.
        // With a video, position 2 maps to purchasables index 1.
        final int purchasablePosition = position - (video != null ? 1 : 0);
        final int type = getItemViewType(position);
        // Type codes: 1 is watch, 2 a single purchasable, 3 the service group, 0 favorite, 4
        // trailer, and 5 the download overload.
        if(type == 1) {
            holder.update(video, playbackListener);
        } else if (type == 2) {
            holder.updateVodHolder(purchasables.get(purchasablePosition), null, purchaseButtonClickListener, watchable);
        } else if (type == 3) {
            holder.updateSvodHolder(servicePurchasables, purchaseButtonClickListener);
        } else if (type == 0) {
            holder.update(favoriteStatus, favoriteClickListener);
        } else if (type == 5) {
            holder.update(watchable, downloadListener);
        } else if (type == 4) {
            holder.update(trailer, trailerClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        final int purchasablePosition = position - (video != null ? 1 : 0);

        if ((video != null) && (position == 0)) {
            return 1;
        } else if (favoriteStatus != null && position == getItemCount() - 1 - (trailer != null ? 1 : 0)) {
            return 0;
        } else if (trailer != null && position == getItemCount() - 1) {
            return 4;
        } else if (purchasablePosition < purchasables.size()) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public int getItemCount() {
        // Each optional row adds one and each purchasable adds one. A video, 2 purchasables, no
        // service purchasables, a favorite and no trailer make 4.
        return (video != null ? 1 : 0) + (purchasables.size()) + (servicePurchasables.size() >= 1 ? 1 : 0) + (favoriteStatus != null ? 1 : 0) + (trailer != null ? 1 : 0);
    }

    /**
     * Needs setWatchable to have been called with a non-null watchable, because its link, URLs and
     * analytics data go into the parameters passed to PurchaseActivity.
     */
    private final View.OnClickListener purchaseButtonClickListener = (v) -> {
        final Intent intent = new Intent(v.getContext(), PurchaseActivity.class);
        final WatchablePurchaseModelInitParams params = new WatchablePurchaseModelInitParams(watchable.getSelf().getHref(), new ArrayList<>(), AnalyticsHelpers.createProductProperties(watchable), AnalyticsHelpers.getDimensions(watchable, container), watchable.getOnlineUrl(), null);
        intent.putExtra("params", params);
        v.getContext().startActivity(intent);
    };

    private View.OnClickListener downloadListener = null;

    private View.OnClickListener playbackListener = null;

    /**
     * Null means no favorite row is shown; TRUE or FALSE picks which state the button draws.
     */
    private Boolean favoriteStatus = null;

    /**
     * The previous state is read from the view tag, which the favorite binding sets to a Boolean;
     * any other tag would fail the cast.
     */
    private final View.OnClickListener favoriteClickListener = (v) -> {
        final boolean wasFavorite = (boolean) v.getTag();

        final UserPrefsAPI userService = PrivirelApplication.getInstance().getUserPrefsApi();
        final String watchableId = String.valueOf(watchable.getId());
        final String sourceType = watchable.getSourceType();
        // The request sent depends on the state before the click, not on favoriteStatus.
        final Completable action =
                (wasFavorite ?
                        userService.removeFavorite(watchableId, sourceType) :
                        userService.setFavorite(watchableId, sourceType));

        // Remove/add to favorites
        AnalyticsHelpers.addDimensions(Analytics
                .event("content-engagement", wasFavorite ? "remove-favorite" : "add-favorite"), watchable, container).send();

        // Update dimension
        AnalyticsHelpers.sendFavoriteAnalytics(wasFavorite, watchable);

        // favoriteStatus flips only on success. Errors are logged, and a failed request leaves
        // the button as it was.
        action.observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            favoriteStatus = !wasFavorite;
            // We notify that the favorite button has probably changed in some way,
            // but we don't know the position of the element in the list so we have to do
            // this. If there's a trailer, it comes after the favorite button.
            notifyItemChanged(getItemCount() - 1 - (trailer != null ? 1 : 0));
        }, (e) -> Utility.Log.e(TAG, "Failed to update favorite for " + watchableId, e));
    };

    /**
     * The trailer is read from the view tag, which the trailer binding sets to the trailer or to
     * null; a null tag does nothing.
     */
    private View.OnClickListener trailerClickListener = (v) -> {
        final WatchableTrailer trailer = (WatchableTrailer) v.getTag();

        if (trailer != null) {
            PlayerHelper.openPlayablePlayer(trailer, container, "main-details", v.getContext());
        }
    };
}
