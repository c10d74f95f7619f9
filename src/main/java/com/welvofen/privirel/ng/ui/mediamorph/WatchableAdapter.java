/*
 * Feeds a RecyclerView with Watchable items loaded page by page from a PagingResource, plus up to
 * two extra trailing rows: a loading spinner while a page is in flight and a "show all" details
 * tile. setContent subscribes to the resource and hands each page list to setData, which diffs it
 * against the current list on the main thread. Binding a row near the end posts loadMore, which
 * asks the resource for the next page and re-adds the spinner. The loading flag, the details
 * definition and the data list together decide getItemCount and getItemViewType, so each must
 * change together with its matching notify call. Image sizes and cover orientation are worked out
 * per item style and device type, and an orientation, once chosen, is kept for every later row.
 */
package com.welvofen.privirel.ng.ui.mediamorph;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.IdentifiableListDiffUtilCallback;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.animation.FocusHighlightHandler;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;
import com.welvofen.privirel.ng.ui.vod.VodUtil;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.tv.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.PagingResource;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.ItemBlockStyle;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableTvProgram;
import privirel.ng.restapi.ApiUtils;

public class WatchableAdapter<T extends PagingResource<T, Watchable>>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = WatchableAdapter.class.getSimpleName();
    /**
     * Current page items; this same list instance is cleared and refilled by setData, so the diff
     * must run against the old contents first.
     */
    private List<Watchable> data = new ArrayList<>();
    private PagingResource<T, Watchable> pagingResource;
    /**
     * Starts true so a spinner row shows before the first page arrives; while true, one extra row
     * sits at index data.size() and loadMore does nothing.
     */
    private boolean loading = true;
    /**
     * When non-null, a trailing "show all" row is added and paging stops, since both the bind-time
     * trigger and loadMore require it to be null.
     */
    private AsyncResource<ViewDefinition> detailsViewDefinition;
    private final View.OnClickListener clickAction;
    private View.OnClickListener detailsViewClickListener = null;
    private View.OnClickListener playClickListener = null;
    /**
     * Subscription to the current paging resource; replaced on each setContent and disposed by
     * stop.
     */
    private Disposable dataObserver;
    private Container container;
    private CompositeDisposable disposables = new CompositeDisposable();
    private final ThemeEvaluator theme;
    /**
     * Zero means no width was given, which sends setImageViewDimensions to its per-device fixed
     * sizes.
     */
    private int availableItemWidth;
    private ItemBlockStyle itemStyle;
    private boolean isDirectPlay;
    private final DateFormatter dateFormatter;
    /**
     * Set by the constructor for LANDSCAPE style, otherwise chosen by the first
     * setImageViewDimensions call and then reused for every row and for picking each item's image
     * in bindImage.
     */
    private CoverOrientation coverOrientation;
    private FocusHighlightHandler focusHighlight;

    public WatchableAdapter(Context context, Container container, ItemBlockStyle itemStyle, ThemeEvaluator theme, ActivityResultLauncher<Intent> detailsActivityLauncher) {
        this.theme = theme;
        this.container = container;
        // Reads the Watchable and row index that onBindViewHolder stored as tags on the item view,
        // sends a selection event with the index as its value, then opens the details screen.
        clickAction = v -> {
            Watchable clicked = (Watchable) v.getTag();
            AnalyticsHelpers.addDimensions(Analytics.event("content-browsing", "select"), clicked, container)
                    .value((int) v.getTag(R.id.item_position))
                    .send();
            WatchableUtil.openWatchableDetails(clicked, container, v.getContext(), theme.getParent(), detailsActivityLauncher);
        };
        // Attached to the image area only in direct-play mode; the Watchable comes from that
        // area's tag, and a missing tag does nothing.
        playClickListener = v -> {
            Watchable watchable = (Watchable) v.getTag();
            if (watchable != null) {
                PlayerHelper.openPlayablePlayer(watchable, container, "stripe", v.getContext());
            }
        };
        this.itemStyle = itemStyle;
        this.dateFormatter = new DateFormatter(context);

        // Other styles leave the orientation null so it can be derived from the first image.
        if (itemStyle == ItemBlockStyle.LANDSCAPE) {
            this.coverOrientation = CoverOrientation.Landscape;
        }
    }

    /**
     * The previous subscription is disposed in both branches, so pages from an older resource
     * never reach setData.
     */
    public void setContent(PagingResource<T, Watchable> pagingResource, boolean isDirectPlay) {
        this.pagingResource = pagingResource;
        this.isDirectPlay = isDirectPlay;
        if (pagingResource == null) {
            // Show empty list
            this.loading = false;
            if (this.dataObserver != null) {
                this.dataObserver.dispose();
            }
            this.notifyDataSetChanged();
            return;
        }

        if (this.dataObserver != null) {
            this.dataObserver.dispose();
        }

        // Each emission is a pair: the second part goes through the play-position transform, and
        // once that emits, the first part is passed on as the page list, switched to the main
        // thread because setData changes the adapter.
        this.dataObserver = pagingResource.fetchAndObserveData()
                .flatMap(p -> Observable.just(p.getSecond())
                        .compose(ApiUtils.addPlayPositionsToWatchables())
                        .map(items -> p.getFirst()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        pageData -> setData(pageData),
                        e -> {
                            // On failure the spinner row is dropped and the rows already shown
                            // stay.
                            Utility.Log.e(TAG, "Error when loading paged content", e);
                            this.loading = false;
                            this.notifyDataSetChanged();
                        }
                );
    }

    /**
     * After this the adapter gets no more pages until setContent is called again.
     */
    public void stop() {
        if (this.dataObserver != null) {
            this.dataObserver.dispose();
        }
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // created for reuse.
        this.disposables.dispose();
        this.disposables = new CompositeDisposable();
    }

    public void setAvailableItemWidth(int newWidth) {
        this.availableItemWidth = newWidth;
    }

    /**
     * The spinner removal is notified before the diff so the diff positions refer to a list
     * without it. Example: with 20 rows shown and a new list keeping those 20 and adding 20 more,
     * row 20 is removed, then the diff reports 20 inserts at the end.
     */
    private void setData(List<Watchable> pageData) {
        if (this.loading) {
            this.loading = false;
            this.notifyItemRemoved(this.data.size());
        }
        // Must stay before clear(), because the callback is given this.data itself.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new IdentifiableListDiffUtilCallback(this.data, pageData));
        this.data.clear();
        this.data.addAll(pageData);
        diff.dispatchUpdatesTo(WatchableAdapter.this);
    }

    /**
     * Stores the click listener even when the definition is unchanged, and notifies an insert only
     * when the last row is not already the details row. Example: 12 items, no spinner, no tile:
     * oldPosition is 12, row 11 is type 0, so row 12 is inserted.
     */
    public void addDetailsItem(AsyncResource<ViewDefinition> viewDefinition, View.OnClickListener clickListener) {
        this.detailsViewClickListener = clickListener;
        if (viewDefinition != this.detailsViewDefinition) {
            int oldPosition = getItemCount();
            // With an empty list oldPosition is 0 and position -1 reports type 0, so an insert at
            // 0 follows.
            int oldType = getItemViewType(oldPosition - 1);

            this.detailsViewDefinition = viewDefinition;
            // The trailing details row already exists, so no insertion is notified.
            if (oldType == 2) {
                // Details element was previously there.
                return;
            }
            this.notifyItemInserted(oldPosition);
        }
    }

    public void setFocusHighlight(FocusHighlightHandler focusHighlight) {
        this.focusHighlight = focusHighlight;
    }

    @Override
    public long getItemId(int position) {
        // Spinner and details rows share Long.MAX_VALUE; real rows use the id's int hash widened
        // to long.
        return position < this.data.size() ? this.data.get(position).getId().hashCode() : Long.MAX_VALUE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the layout according to the view type
        ViewHolder viewHolder;
        // The spinner is a square as tall as one cover, so it matches the row height of the items.
        if (viewType == 1) { // loading
            RelativeLayout loadingView = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_progress_bar, parent, false);
            int height = this.getItemHeight(loadingView.getContext());
            loadingView.getLayoutParams().height = height;
            loadingView.getLayoutParams().width = height;
            return new GenericViewHolder(loadingView);
        } else if (viewType == 2) { // Details element
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemStyle(), parent, false);
            viewHolder = new WatchableViewHolder(view, theme);

            // A null image gives the default cover size; it also fixes the adapter's orientation
            // to Portrait when a width is known and none was chosen yet.
            setImageViewDimensions(viewHolder, null);
            viewHolder.image.setImageResource(R.drawable.showall);
            viewHolder.image.setClipToOutline(Utility.isDeviceTV());

            // Show the "show all" text and size it to fit inside the image once it is measured
            TextView showAll = view.findViewById(R.id.text);
            showAll.setVisibility(View.VISIBLE);
            ViewHolder showAllHolder = viewHolder;
            // Sizes are read in the first pre-draw pass, after measuring; the listener removes
            // itself first so it runs once per holder, and returning true lets drawing go on.
            viewHolder.image.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        showAllHolder.image.getViewTreeObserver().removeOnPreDrawListener(this);
                        ViewGroup.LayoutParams textparams = showAll.getLayoutParams();
                        // 32 pixels smaller in each direction keeps the text inside the image; a
                        // 200x300 image gives a 168x268 text box.
                        textparams.width = showAllHolder.image.getMeasuredWidth() - 32;
                        textparams.height = showAllHolder.image.getMeasuredHeight() - 32;
                        showAll.setLayoutParams(textparams);
                        int[] mTextSizes = showAll.getResources().getIntArray(R.array.tv_show_all_text_sizes);
                        // The text size is picked from the preset list to fit that box, in dip
                        // units.
                        TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(showAll, mTextSizes, TypedValue.COMPLEX_UNIT_DIP);
                        return true;
                    }
                });

            // The tag is taken at creation; binding only refreshes the click listener.
            viewHolder.itemView.setTag(detailsViewDefinition);
        } else { // Default view type
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemStyle(), parent, false);
            viewHolder = new WatchableViewHolder(view, theme);
        }

        // Wraps any focus listener the layout already set, calling the highlight first and the
        // earlier listener after it.
        if (focusHighlight != null) {
            View.OnFocusChangeListener prev = viewHolder.itemView.getOnFocusChangeListener();
            viewHolder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                focusHighlight.onItemFocused(v, hasFocus);
                if (prev != null) {
                    prev.onFocusChange(v, hasFocus);
                }
            });
            focusHighlight.onInitializeView(viewHolder.itemView);
        }
        return viewHolder;
    }

    /**
     * Event style always uses its own layout; other styles choose by device type.
     */
    private int getItemStyle() {
        if (ItemBlockStyle.EVENT.equals(this.itemStyle)) {
            return R.layout.watchable_item_event;
        }
        return Utility.isDeviceTV() ? R.layout.watchable_item : R.layout.stripe_item;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The spinner row needs no binding, and the details row only gets the current click
        // listener.
        if (getItemViewType(position) == 0) {
            // Default view element
            Watchable watchable = this.data.get(position);
            WatchableViewHolder viewHolder =  (WatchableViewHolder)holder;
            Context context = viewHolder.itemView.getContext();

            bindImage(watchable, viewHolder);
            bindChannelIcon(watchable, viewHolder);

            // The click listener reads the two tags below, so both are refreshed on every bind
            // because holders are recycled across positions.
            viewHolder.itemView.setOnClickListener(this.clickAction);
            viewHolder.itemView.setTag(watchable);
            viewHolder.itemView.setTag(R.id.item_position, Integer.valueOf(position));

            this.updateProgressBar(viewHolder, watchable.getPlayPosition(), watchable.getRuntime());

            // Episodes show the series name rather than the episode name; bindEventDetails
            // replaces this title again for events.
            viewHolder.title.setText(Watchable.TYPE_EPISODE.equals(watchable.getType()) ? watchable.getSeriesData().getSeriesName() : watchable.getName());

            if (watchable instanceof WatchableEvent) {
                bindEventDetails(context, (WatchableEvent) watchable, viewHolder);
            } else if (!Utility.isDeviceTV()) {
                bindWatchableDetails(context, watchable, viewHolder);
            }

            // Start loading more if not already in progress and content is getting close to end of list
            if (this.data.size() < position + 10 && this.detailsViewDefinition == null) {
                // Loading starts once a row within the last ten is bound: with 30 items, binding
                // row 21 gives 30 < 31. The call is posted so the spinner insert happens after the
                // current layout pass, since RecyclerView rejects adapter changes made during
                // binding; repeated posts add nothing because loadMore checks loading.
                holder.itemView.post(this::loadMore);
            }
        } else if (getItemViewType(position) == 2) {
            // Details element
            if (this.detailsViewClickListener != null) {
                // Attach the current details click listener
                holder.itemView.setOnClickListener(this.detailsViewClickListener);
            }
        }
    }

    /**
     * Layouts without a channel icon view skip this; a missing logo URL hides the icon so a
     * recycled view does not keep an old logo.
     */
    private void bindChannelIcon(Watchable watchable, WatchableViewHolder viewHolder) {
        String channelLogoUrl = watchable.getChannelLogoUrl();
        if (viewHolder.channelIcon != null) {
            if (channelLogoUrl != null) {
                viewHolder.channelIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(viewHolder.itemView.getContext(), channelLogoUrl, viewHolder.channelIcon);
                // Only TV programs supply a channel name for the content description.
                if (watchable instanceof WatchableTvProgram) {
                    WatchableTvProgram program = (WatchableTvProgram) watchable;
                    viewHolder.channelIcon.setContentDescription(program.getChannelName());
                }
            } else {
                viewHolder.channelIcon.setVisibility(View.GONE);
            }
        }
    }

    private void bindImage(Watchable watchable, WatchableViewHolder viewHolder) {
        // The image is picked using the adapter-wide orientation, which may still be null for the
        // first item.
        Image image = watchable.getImage(this.coverOrientation);
        if (image != null) {
            android.util.Pair<Integer, Integer> dimensions = setImageViewDimensions(viewHolder, image);
            // The scaled URL is requested for exactly the box size applied to the view.
            String imageUrl = image.getScalerImage(dimensions.first, dimensions.second);
            if (imageUrl != null) {
                RequestCreator imageLoader = Picasso.get().load(imageUrl);
                // Resize and center-crop only when the source size is known; otherwise the image
                // loads at its own size.
                if (image.getOrigWidthPx() > 0 && image.getOrigHeightPx() > 0 ) {
                    imageLoader.resize(dimensions.first, dimensions.second).centerCrop();
                }
                imageLoader.into(viewHolder.image);
            } else {
                // Clearing keeps a recycled row from showing its old cover.
                viewHolder.image.setImageDrawable(null);
            }
        } else {
            setImageViewDimensions(viewHolder, null);
            viewHolder.image.setImageDrawable(null);
        }
        viewHolder.image.setClipToOutline(Utility.isDeviceTV());
        viewHolder.image.setContentDescription(watchable.getName());
    }

    /**
     * Replaces the title set by onBindViewHolder with the event name, and fills the state label
     * and the series line.
     */
    private void bindEventDetails(Context context, WatchableEvent watchableEvent, WatchableViewHolder viewHolder) {
        EventMetadata metadata = watchableEvent.getEventMetadata();
        viewHolder.title.setText(watchableEvent.getEventName());

        String seriesName;
        EventInfo series;
        // The series name stays null when either the metadata or its series is missing, which
        // hides the details line below.
        if (metadata != null && (series = metadata.getSeries()) != null) {
            seriesName = series.getName();
        } else {
            seriesName = null;
        }
        String extraInfo;
        int extraInfoTextColor;
        int extraInfoBackgroundColor;

        // State label and colors, followed by the start time when known
        WatchableEvent.State state = watchableEvent.getState();
        Resources resources = viewHolder.title.getContext().getResources();
        // LIVE and PAST use white text; UPCOMING and any other state use black on the upcoming
        // background, with an empty label for the other states.
        if (state == WatchableEvent.State.LIVE) {
            extraInfo = resources.getString(R.string.event_state_live);
            extraInfoTextColor = ContextCompat.getColor(context, R.color.white);
            extraInfoBackgroundColor = ContextCompat.getColor(context, R.color.sport_live_background_color);
        } else if (state == WatchableEvent.State.PAST) {
            extraInfo = resources.getString(R.string.event_state_past);
            extraInfoTextColor = ContextCompat.getColor(context, R.color.white);
            extraInfoBackgroundColor = ContextCompat.getColor(context, R.color.sport_recording_background_color);
        } else if (state == WatchableEvent.State.UPCOMING) {
            extraInfo = resources.getString(R.string.event_state_upcoming);
            extraInfoTextColor = ContextCompat.getColor(context, R.color.black);
            extraInfoBackgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
        } else {
            extraInfo = "";
            extraInfoTextColor = ContextCompat.getColor(context, R.color.black);
            extraInfoBackgroundColor = ContextCompat.getColor(context, R.color.sport_upcoming_background_color);
        }

        Date startTime = watchableEvent.getStartTime();
        if (startTime != null) {
            // Example: an upcoming event with a start time yields the upcoming label, a space,
            // then the formatted date and time; with an unlisted state the text starts with that
            // space.
            extraInfo += " " + this.dateFormatter.formatToDateAndTime(startTime);
        }

        // Apply details
        if (viewHolder.extraInfo != null) {
            // Layouts without the label view skip these four calls.
            viewHolder.extraInfo.setVisibility(extraInfo != null ? View.VISIBLE : View.GONE);
            viewHolder.extraInfo.setText(extraInfo);
            viewHolder.extraInfo.setTextColor(extraInfoTextColor);
            viewHolder.extraInfo.setBackgroundColor(extraInfoBackgroundColor);
        }
        viewHolder.details.setVisibility(null == seriesName ? View.GONE : View.VISIBLE);
        viewHolder.details.setText(seriesName);
    }

    /**
     * Used only on non-TV devices for non-event items; direct-play and regular stripes differ in
     * background, clicks, margins and text.
     */
    private void bindWatchableDetails(Context context, Watchable watchable, WatchableViewHolder viewHolder) {
        // Background
        if (this.isDirectPlay) {
            // A theme without NEUTRAL_200 gives a transparent card, the same as regular mode.
            if (this.theme.hasColor(ThemeDefinition.Color.NEUTRAL_200)) {
                viewHolder.cardView.setCardBackgroundColor(this.theme.getColor(ThemeDefinition.Color.NEUTRAL_200));
            } else {
                viewHolder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            viewHolder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
        }

        // Apply text color
        if (this.theme.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
            this.theme.apply(ThemeDefinition.Color.NEUTRAL_700, viewHolder.title, viewHolder.details);
        }

        // Apply details
        if (this.isDirectPlay) {
            // In direct play the image area starts playback while the rest of the card keeps
            // clickAction, which opens details.
            viewHolder.imageArea.setTag(watchable);
            viewHolder.imageArea.setOnClickListener(playClickListener);

            // The play button and info icon show only when the item has a video.
            viewHolder.playButton.setVisibility(watchable.getVideo() != null ? View.VISIBLE : View.GONE);
            viewHolder.infoIcon.setVisibility(watchable.getVideo() != null ? View.VISIBLE : View.GONE);
        } else {
            // The item should react to clicks on the whole area
            viewHolder.imageArea.setTag(null);
            // Removing the listener and clickability lets clicks on the image reach the item
            // view's clickAction.
            viewHolder.imageArea.setOnClickListener(null);
            viewHolder.imageArea.setClickable(false);

            viewHolder.playButton.setVisibility(View.GONE);
            viewHolder.infoIcon.setVisibility(View.GONE);
        }

        int horizontalMarginSize;
        int bottomMarginSize;
        if (isDirectPlay) {
            horizontalMarginSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.stripe_direct_play_details_margin_horizontal);
            bottomMarginSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.stripe_direct_play_details_margin_bottom);
        } else {
            horizontalMarginSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.stripe_regular_details_margin_horizontal);
            bottomMarginSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.stripe_regular_details_margin_bottom);
        }
        // Both guidelines use the same inset, so the text is indented equally on each side.
        viewHolder.leftMargin.setGuidelineBegin(horizontalMarginSize);
        viewHolder.rightMargin.setGuidelineEnd(horizontalMarginSize);
        viewHolder.bottomSpacing.getLayoutParams().height = bottomMarginSize;

        // Outside direct play the details text is not set here.
        if (!this.isDirectPlay) {
            return;
        }

        // Text
        String text = null;
        if (Watchable.TYPE_EPISODE.equals(watchable.getType())) {
            // A missing number counts as 0, which falls back to the plain name.
            int seasonNumber = watchable.getSeasonNumber() != null ? watchable.getSeasonNumber() : 0;
            int episodeNumber = watchable.getEpisodeNumber() != null ? watchable.getEpisodeNumber() : 0;
            if (seasonNumber > 0 && episodeNumber > 0) {
                // Example: season 2, episode 5 passes both numbers and the name to the
                // season_episode_name string.
                text = context.getString(R.string.season_episode_name,
                        seasonNumber,
                        watchable.getEpisodeNumber(),
                        watchable.getName());
            } else if (watchable.getName() != null) {
                text = watchable.getName();
            }
        } else {
            // Non-episodes show time left when the bookmark has both position and total, else the
            // full runtime with position 0.
            if (watchable.getPlayPosition() != null
                    && watchable.getPlayPosition().getPositionMs() != null
                    && watchable.getPlayPosition().getTotalMs() != null) {
                text = getRemainingRunTimeTextLocalized(context, watchable.getPlayPosition().getTotalMs(), watchable.getPlayPosition().getPositionMs());
            } else if (watchable.getRuntime() != null) {
                // The runtime total is cast to int to fit this method's parameters.
                text = getRemainingRunTimeTextLocalized(context, (int)watchable.getRuntime().getTotalMs(), 0);
            }
        }

        viewHolder.details.setText(text);
        viewHolder.details.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Subtracts in int, then splits into whole hours and leftover minutes, dropping seconds.
     * Example: total 5,400,000 and position 1,800,000 leave 3,600,000 ms, so 1 hour 0 minutes;
     * 2,700,000 ms gives 0 hours and 45 minutes and uses the string without hours.
     */
    private String getRemainingRunTimeTextLocalized(Context context, int totalTime, int position) {
        long millis = totalTime - position;
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        String text;
        if (hours < 1) {
            text = context.getResources().getString(R.string.remaining_run_time_without_hour, minutes);
        } else {
            text = context.getResources().getString(R.string.remaining_run_time, hours, minutes);
        }
        return text;
    }

    /**
     * The total prefers the runtime over the bookmark total, falling back to 1. Example: position
     * 30,000 of 120,000 ms gives progress 25.
     */
    private void updateProgressBar(ViewHolder holder,
                                   PlayPosition playPosition, RunningTime runningTime) {
        if (playPosition != null && playPosition.getPositionMs() != null) {
            final float totalMs = runningTime != null ? runningTime.getTotalMs() :
                    playPosition.getTotalMs() != null ? playPosition.getTotalMs() : 1f  /* Prevent to divide by zero */;
            final float progress = ((playPosition.getPositionMs() / totalMs) * 100);
            holder.progressBar.setProgress((int)progress);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets image view dimensions on runtime.
     *
     * @param holder view holder whose image view is resized
     * @param image image to size for, or null when not known
     * @return the width and height that were applied
     */
    private android.util.Pair<Integer, Integer> setImageViewDimensions(ViewHolder holder, @Nullable Image image){
        // Three cases set the box: a known available width, TV, or mobile; the result is both
        // applied to the view and returned for the image request.
        int width;
        int height;
        // With a known width every cover gets that width and a height from the shared orientation.
        if (this.availableItemWidth > 0) {
            if (this.coverOrientation == null) {
                if (image != null) {
                    // Square or taller originals choose Portrait; the choice is stored and reused
                    // for all later rows.
                    this.coverOrientation = image.getOrigHeightPx() >= image.getOrigWidthPx() ?
                            CoverOrientation.Portrait : CoverOrientation.Landscape;
                } else {
                    this.coverOrientation = CoverOrientation.Portrait;
                }
            }
            width = this.availableItemWidth;
            height = VodUtil.getHeightFromWidth(this.coverOrientation, width);
        } else {
            // TV rows keep one height from getItemHeight and vary the width by aspect ratio;
            // height 300 with the default 0.69 gives width 207.
            if (Utility.isDeviceTV()) {
                // TV: height is fixed and uniform for all covers
                height = getItemHeight(holder.image.getContext());
                // TV: width is relative to height, so it varies per cover
                width = (int)(height * (image != null ? image.getOriginalAspectRatio() : 0.69f)); // Use a default aspect ratio if one is not known

            } else {
                // Mobile: width is fixed and uniform for all covers
                if (coverOrientation == CoverOrientation.Landscape || ItemBlockStyle.EVENT.equals(this.itemStyle)) {
                    // Landscape and event covers derive height as width divided by the aspect
                    // ratio; width 276 at the default 0.69 gives 400.
                    width = this.isDirectPlay ? UiUtility.getPreferredDirectPlayLandscapeStripeItemWidth(holder.itemView.getContext()) :
                            UiUtility.getPreferredLandscapeStripeItemWidth(holder.itemView.getContext());
                    height = (int)(width / (image != null ? image.getOriginalAspectRatio() : 0.69f)); // Use a default aspect ratio if one is not known
                } else {
                    width = this.isDirectPlay ? UiUtility.getPreferredDirectPlayPortraitStripeItemWidth(holder.itemView.getContext()) :
                            UiUtility.getPreferredPortraitStripeItemWidth(holder.itemView.getContext());
                    // Portrait covers use a 2:3 box, so width 200 gives height 300.
                    height = (int)(width * 3.0f / 2.0f);
                }
            }
        }
        holder.image.getLayoutParams().width = width;
        holder.image.getLayoutParams().height = height;
        // The layout params were changed in place, so a new layout pass is requested for them to
        // take effect.
        holder.image.requestLayout();
        return new android.util.Pair<>(width, height);
    }

    @Override
    public int getItemCount() {
        // Example: 20 items while a page loads and with a details tile gives 22.
        return this.data.size() + (this.loading ? 1 : 0) + (this.detailsViewDefinition != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int ret;
        // The spinner type takes precedence over the details type for positions past the data.
        if(position >= this.data.size() && this.loading){
            //Progress bar
            ret = 1;
        } else if(position >= this.data.size() && this.detailsViewDefinition != null) {
            // Details element
            ret = 2;
        } else {
            // Normal element
            ret = 0;
        }
        return ret;
    }

    private void loadMore() {
        // Skips when there is no resource, a page is already loading, or a details tile ends the
        // row.
        if (this.pagingResource != null && !this.loading && this.detailsViewDefinition == null) {
            this.pagingResource.loadNextPage();
            // The spinner is added only if the resource reports a load in progress, so a
            // loadNextPage call that starts nothing leaves the list unchanged.
            if (this.pagingResource.isLoading()) {
                this.loading = true;
                this.notifyItemInserted(this.data.size());
            }
        }
    }

    /**
     * Looks up each part by id; views absent from a layout stay null, and the bind code checks for
     * null only on extraInfo and channelIcon.
     */
    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected ImageView image;
        protected ProgressBar progressBar;
        protected View playButton;
        protected TextView extraInfo;
        protected TextView details;
        protected ImageView infoIcon;
        protected Guideline leftMargin;
        protected Guideline rightMargin;
        protected Space bottomSpacing;
        protected View imageArea;
        protected ImageView channelIcon;
        protected CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);
            progressBar = itemView.findViewById(R.id.progress_bar);
            playButton = itemView.findViewById(R.id.play_button);
            extraInfo = itemView.findViewById(R.id.watchable_extra_info);
            details = itemView.findViewById(R.id.additional_details);
            infoIcon = itemView.findViewById(R.id.info_icon);
            leftMargin = itemView.findViewById(R.id.left_margin);
            rightMargin = itemView.findViewById(R.id.right_margin);
            bottomSpacing = itemView.findViewById(R.id.bottom_space);
            imageArea = itemView.findViewById(R.id.image_area);
            channelIcon = itemView.findViewById(R.id.channel_icon);
            // The inflated root must be a CardView, or this cast throws.
            cardView = (CardView) itemView;
        }
    }

    /**
     * Maps the item style to a cover height dimension; styles other than GIANT, EVENT and
     * LANDSCAPE use the default height.
     */
    public int getItemHeight(final Context context){
        int heightId;
        if (ItemBlockStyle.GIANT.equals(this.itemStyle)) {
            heightId = R.dimen.vod_cover_height_giant;
        } else if (ItemBlockStyle.EVENT.equals(this.itemStyle)) {
            heightId = R.dimen.vod_cover_height_event;
        } else if (ItemBlockStyle.LANDSCAPE.equals(this.itemStyle)) {
            heightId = R.dimen.vod_cover_height_landscape;
        } else {
            heightId = R.dimen.vod_cover_height;
        }

        return context.getResources().getDimensionPixelSize(heightId);
    }

    /**
     * Updates only the first item whose content id equals the bookmark id and redraws that row; no
     * match changes nothing.
     */
    public void updateBookmark(final PlayPosition playPosition) {
        if (this.data != null && this.data.size() > 0) {
            for (int i = 0; i < this.data.size(); ++i) {
                Watchable watchable = this.data.get(i);

                if (playPosition.getId().equals(watchable.getContentId())) {
                    watchable.setPlayPosition(playPosition);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * For event stripes, returns the index of the first upcoming event, so PAST, LIVE, UPCOMING
     * gives 2; other styles, an empty list or no upcoming event give 0.
     */
    public int getRelevantEventPosition() {
        int position = 0;
        if (!Utility.isEmpty(this.data) && ItemBlockStyle.EVENT.equals(this.itemStyle)) {
            for (int i = 0; i < this.data.size(); ++i) {
                Watchable item = this.data.get(i);
                if (item instanceof WatchableEvent
                        && ((WatchableEvent) item).getState() == WatchableEvent.State.UPCOMING) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

}
