/*
 * Lists the episodes of one season as rows, each with a cover, title, description, duration, watch
 * progress, age and content warnings, and an optional purchase button. setSeason subscribes to the
 * season's paged episode source and fills in play positions for logged-in users. It then wraps
 * each episode in a WatchableDetailsModel that has loaded all its data and replaces the list on
 * the main thread. Binding near the end of the list asks the episode source for its next page.
 * Rows appear only after setVisibility(true), and updateEpisodeBookmark patches one row's progress
 * in place.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.tv.fragment.DescriptionDialogFragment;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModel;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.jetbrains.annotations.NotNull;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.VodContentIconHelper;
import privirel.ng.mediamorph.data.AgeRating;
import privirel.ng.mediamorph.data.Episodes;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.PlayLink;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.RunningTime;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Block is a adapter used to display a season episodes of a series.
 */
public class TvWatchableSeriesDetailsBlock extends SectionAdapter.Section
{
    private static final String TAG = TvWatchableSeriesDetailsBlock.class.getSimpleName();
    /**
     * Models in display order. Only setSeason's main-thread subscriber replaces them; binding and
     * bookmark updates read them.
     */
    private final ArrayList<WatchableDetailsModel> episodes = new ArrayList<>();
    private Container container;
    /**
     * Paging source of the current season. It is null from the start of setSeason until its
     * episodes arrive, and binding skips paging while it is null.
     */
    private Episodes episodesObject;
    private final FragmentManager fm;
    /**
     * False by default, so nothing shows until setVisibility(true), even when episodes are loaded.
     */
    private boolean visible;
    private CompositeDisposable disposables;

    public TvWatchableSeriesDetailsBlock(FragmentManager fm)
    {
        this.fm = fm;
        disposables = new CompositeDisposable();
    }

    public void updateEpisodeBookmark(PlayPosition bookmark, Watchable watchable)
    {
        // Watchables without series data are ignored. The first row with a matching id gets the
        // new play position and is rebound, which redraws its progress bar; with no match the list
        // is unchanged.
        if (watchable == null || watchable.getSeriesData() == null) return;

        for (int i = 0; i < this.episodes.size(); i++)
        {
            WatchableDetailsModel pair = this.episodes.get(i);
            if (watchable.getId().equals(pair.getWatchable().getId()))
            {
                pair.getWatchable().setPlayPosition(bookmark);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void stop()
    {
        // clear, not dispose: a later setSeason loads again.
        disposables.clear();
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType)
    {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final EpisodeViewHolder holder = new EpisodeViewHolder(inflater.inflate(R.layout.tv_watchable_details_episode, parent, false));
        // The description's tag holds its full text, so the dialog shows the same text as the row.
        holder.description.setOnClickListener(v -> DescriptionDialogFragment.newInstance((String) v.getTag()).show(fm, "description_fragment_tag"));
        // One listener serves each holder and reads the model from the button's tag at click time,
        // so a reused holder acts on the episode currently bound to it.
        holder.ctaButton.setOnClickListener(purchaseClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NotNull final RecyclerView.ViewHolder holder, int position)
    {
        WatchableDetailsModel viewModel = this.episodes.get(position);
        Watchable model = viewModel.getWatchable();
        EpisodeViewHolder viewHolder = (EpisodeViewHolder) holder;
        Context context = viewHolder.title.getContext();
        // A string resource formats the title from the season number, episode number and name.
        viewHolder.title.setText(context.getString(R.string.play_season_episode_title, model.getSeasonNumber(), model.getEpisodeNumber(), model.getContentName()));
        viewHolder.description.setText(model.getDescription());
        viewHolder.description.setTag(model.getDescription());

        // A missing runtime or missing formatted text shows an empty duration.
        String duration = model.getRuntime() != null && model.getRuntime().getFormatted() != null ? model.getRuntime().getFormatted() : "";
        viewHolder.duration.setText(duration);

        // Only the first play link decides playability. Without one, the play icon is hidden and
        // the cover's click listener is removed, which also clears a listener left by an earlier
        // bind.
        PlayLink playable = model.getVideo() != null && !Utility.isEmpty(model.getVideo().getPlayLinks()) ? model.getVideo().getPlayLinks().get(0) : null;
        viewHolder.playIcon.setVisibility(playable != null ? View.VISIBLE : View.GONE);
        viewHolder.cover.setOnClickListener(playable != null ? this.videoClickListener : null);
        viewHolder.cover.setTag(viewModel);

        updateProgressBar(viewHolder, model.getPlayPosition(), model.getRuntime());

        // Cancelling any pending load and clearing the drawable keeps a reused holder from briefly
        // showing another episode's cover.
        Picasso.get().cancelRequest(viewHolder.cover);
        viewHolder.cover.setImageDrawable(null);
        if (model.getMetadata() != null && model.getMetadata().isEmbedded())
        {
            Metadata metadata = model.getMetadata().getEmbedded();

            final Image coverUrl = WatchableDetailsBase.getCoverImage(model, metadata);
            if (coverUrl != null)
            {
                // The requested image size is 108dp tall at 16:9. At density 2.0, 108dp is 216px,
                // so the width is 384px.
                int targetHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, viewHolder.cover.getResources().getDisplayMetrics());
                int targetWidthPx = (int) (targetHeightPx * 16d / 9d);
                String url = coverUrl.getScalerImage(targetWidthPx, targetHeightPx);
                if (url != null)
                {
                    // The image is then resized to the screen width with height 0, which keeps the
                    // aspect ratio, and onlyScaleDown never enlarges a smaller image; a
                    // non-positive width falls back to 1920.
                    int width = UiUtility.getScreenWidth(UiUtility.getActivityFromContext(viewHolder.cover.getContext()));
                    width = width > 0 ? width : 1920;
                    RequestCreator creator = Picasso.get().load(url).resize(width, 0).onlyScaleDown();
                    creator.into(viewHolder.cover);
                }
            }
        }

        //Set content age icons
        viewHolder.warningLayout.removeAllViews(); // In case there might be a recycler view reused viewholders.
        if (model.getAgeRatings() != null && model.getAgeRatings().getVideo() != null)
        {
            AgeRating age = model.getAgeRatings().getVideo();
            VodContentIconHelper helper = new VodContentIconHelper(age.getValue(), age.getReasons());
            // Each content rating icon is inserted at index 0, so they appear in reverse order.
            // The age icon, added last at index 0, comes first and has its left margin zeroed.
            for(ImageView view : helper.getContentRatingIcons(context, R.dimen.tv_content_rating_icon_size, 0))
            {
                UiUtility.convertPaddingToMargin(view);
                viewHolder.warningLayout.addView(view, 0);
            }

            ImageView ageIcon = helper.getAgeRatingIcon(context, R.dimen.tv_content_rating_icon_size, 0);
            if(ageIcon != null)
            {
                UiUtility.convertPaddingToMargin(ageIcon);
                ((ViewGroup.MarginLayoutParams) ageIcon.getLayoutParams()).leftMargin = 0;
                viewHolder.warningLayout.addView(ageIcon, 0);
            }
        }

        //Configure CTA for item if there are any purchasables
        if(!Utility.isEmpty(viewModel.getPurchasables()))
        {
            // A free option supplies its own action title. The tag set below lets
            // purchaseClickListener start a purchase on this row's model.
            if (viewModel.getFreePurchasable() != null)
            {
                viewHolder.ctaButton.setText(viewModel.getFreePurchasable().getActionTitle());
            }

            else
            {
                //Fallback label if no free purchasable exists.
                viewHolder.ctaButton.setText(R.string.purchase_button);
            }
            viewHolder.ctaButton.setVisibility(View.VISIBLE);
            viewHolder.ctaButton.setTag(viewModel);
        }
        //If no purchasables, disable CTA button.
        else
        {
            viewHolder.ctaButton.setVisibility(View.GONE);
        }

        if(episodesObject != null)
        {
            // Prefetch threshold: with 20 episodes loaded, binding position 10 or later asks for
            // the next page, and every such bind calls loadNextPage again.
            if (position + 10 >= episodes.size())
            {
                this.episodesObject.loadNextPage();
            }
        }
    }

    private void updateProgressBar(@NotNull EpisodeViewHolder holder, PlayPosition bookmark, RunningTime totalTime)
    {
        if (bookmark != null && bookmark.getPositionMs() != null)
        {
            float total;

            // Total time prefers the runtime, then the bookmark's own total, then 1, so the
            // division never divides by zero.
            if (totalTime != null)
            {
                total = totalTime.getTotalMs();
            }

            else if (bookmark.getTotalMs() != null)
            {
                total = bookmark.getTotalMs().intValue();
            }

            else
            {
                total = 1f;
            }

            // Example: 600000 ms watched of 1800000 ms gives 33.3, shown as 33 out of 100.
            float progress = bookmark.getPositionMs().intValue() / total * 100f;
            holder.progress.setProgress((int) progress);
            holder.progress.setMax(100);
            holder.progress.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the row's layout the same with and without
            // progress.
            holder.progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        return this.visible ? this.episodes.size() : 0;
    }

    public void setVisibility(boolean show)
    {
        this.visible = show;
        // The row count switches between 0 and the full list, so every row is notified.
        notifyDataSetChanged();
    }

    public void setContainer(Container container)
    {
        // Models built in setSeason keep the container set at that moment, while the play click
        // reads this field at click time.
        this.container = container;
    }


    private final View.OnClickListener videoClickListener = v ->
    {
        WatchableDetailsModel model = (WatchableDetailsModel) v.getTag();
        // The tag set on the cover in onBindViewHolder supplies the episode, and "episode-list" is
        // passed as the source label.
        PlayerHelper.openWatchablePlayer(v.getContext(), model.getWatchable(), this.container, "episode-list");
    };

    private final View.OnClickListener purchaseClickListener = v ->
    {
        WatchableDetailsModel model = (WatchableDetailsModel) v.getTag();
        model.startPurchase(v.getContext());
    };

    /**
     * clear (not dispose) drops the previous season's load but keeps the container usable.
     * episodesObject is reset so paging from a bind does not reach the previous season. For each
     * emitted page, play positions are fetched for the paging list, then every watchable waits for
     * its first update with all data. concatEager keeps the input order. If any model finishes
     * without all data, firstOrError fails the whole page and the error is only logged. Pages are
     * taken in order, and a newer page drops one whose models are still loading, so every
     * successful page replaces the whole list with a longer one.
     */
    public void setSeason(Watchable season)
    {
        disposables.clear();
        episodesObject = null;
        disposables.add(
            season.getEpisodes()
                .flatMapObservable(episodes ->
                {
                    // Stored as soon as the episodes object arrives, before any data, so later
                    // binds can page this season.
                    this.episodesObject = episodes;
                    System.out.println("Fetching episodes!");
                    return episodes.fetchAndObserveData();
                })
                .concatMap(page ->
                {
                    // getFirst is the list that will be shown; getSecond is the list whose play
                    // positions are fetched before it is shown.
                    List<Watchable> result = page.getFirst();
                    List<Watchable> pagingList = page.getSecond();

                    System.out.println("Fetching play positions");
                    // The returned list is discarded and only delays result until the fetch
                    // succeeds; a failed fetch ends the stream through the error handler.
                    return fetchPlayPositionsForWatchables(pagingList).flatMapObservable(x ->
                        Observable.just(result)
                    );
                })
                .switchMap(watchables ->
                    Observable.concatEager(watchables.stream().map(watchable ->
                    new WatchableDetailsModel(watchable, container)
                        .update()
                        .filter(DetailsModel::getHasAllData)
                        .cast(WatchableDetailsModel.class)
                        .firstOrError()
                        .toObservable()
                    ).collect(Collectors.toList()))
                    .toList()
                    .toObservable()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(models ->
                {
                    System.out.println("Setting result");
                    // Runs on the main thread, so the list contents and the adapter notification
                    // change together.
                    episodes.clear();
                    episodes.addAll(models);
                    notifyDataSetChanged();
                },
                error -> Utility.Log.d(TAG, "failed to load data", error))
        );
    }

    private Single<List<Watchable>> fetchPlayPositionsForWatchables(List<Watchable> watchables)
    {
        // Play positions belong to a user, so guests and empty lists skip the requests and get the
        // input back unchanged.
        boolean isLoggedIn = CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials();
        if(watchables.isEmpty() || !isLoggedIn)
        {
            return Single.just(watchables);
        }
        else
        {
            //Create play position queries based on source type
            Map<String, List<Watchable>> sourceMapping = new HashMap<>();
            for(Watchable watchable : watchables)
            {
                // Grouping by source type sends one request per type; for example, three episodes
                // of types a, a and b give two requests.
                List<Watchable> list = sourceMapping.getOrDefault(watchable.getSourceType(), new ArrayList<>());
                list.add(watchable);
                sourceMapping.put(watchable.getSourceType(), list);
            }

            //Fetch results one by one and parse them into a map of play position based on id
            List<Observable<PlayPosition>> queries = new ArrayList<>();
            for(Map.Entry<String, List<Watchable>> entry : sourceMapping.entrySet())
            {
                queries.add(
                    PrivirelApplication.getInstance().getUserPrefsApi().getPlaypositions(
                        entry.getValue().stream().map(Watchable::getId).collect(Collectors.toList()),
                        entry.getKey()));
            }

            // concat runs the requests one after another and toList waits for all of them, so one
            // failing request fails the whole Single.
            return Observable.concat(queries)
                .toList()
                .map(positions ->
                {
                    Map<String, PlayPosition> playpositionMapping = new HashMap<>();
                    for(PlayPosition position : positions)
                    {
                        // A later position with the same id overwrites an earlier one.
                        playpositionMapping.put(position.getId(), position);
                    }
                    return playpositionMapping;
                })
                //Parse data back to original structure.
                .map(positions ->
                {
                    for(Watchable watchable : watchables)
                    {
                        // The watchables are changed in place. One without a returned position
                        // gets null, which clears any earlier value, and the same list object is
                        // returned.
                        watchable.setPlayPosition(positions.get(watchable.getId()));
                    }

                    return watchables;
                });
        }
    }

    private static class EpisodeViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView title;
        private final ImageView cover;
        private final TextView description;
        private final TextView duration;
        private final ProgressBar progress;
        private final View playIcon;
        private final ViewGroup warningLayout;
        private final TextView ctaButton;

        private EpisodeViewHolder(View itemView)
        {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.cover = itemView.findViewById(R.id.cover);
            this.description = itemView.findViewById(R.id.description);
            this.duration = itemView.findViewById(R.id.duration);
            this.playIcon = itemView.findViewById(R.id.play_button);
            this.progress = itemView.findViewById(R.id.progress);
            this.warningLayout = itemView.findViewById(R.id.warning_layout);
            this.ctaButton = itemView.findViewById(R.id.cta_button);
        }
    }
}
