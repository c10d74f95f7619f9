/*
 * Builds the TV details header for a watchable item: title area from the base pane, action
 * buttons, favorites, a trailer button, and tabs that switch between a seasons list and a metadata
 * section. The presenter creates the two lower sections in createSections and hands them to each
 * ViewHolder it creates, so createSections has to run before createViewHolder for the tabs to
 * control them. bindViewHolder forwards the model to ViewHolder.update. Event items get a button
 * row and team favorites; all other items get a call-to-action button, a favorite toggle, tabs and
 * seasons. Tab and season clicks flow through the two small adapters into the shared sections.
 */
package com.welvofen.privirel.ng.ui.tv.presenters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvWatchableSeriesDetailsBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableDetailsButtonAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableEventDetailsFavoriteButtonAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvWatchableInformationStripesSection;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModelBase;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.EventTeam;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.UpcomingOfferReleaseDates;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableTrailer;
import privirel.ng.mediamorph.data.WatchableTvProgram;

public class WatchableDetailsPresenter extends WatchableDetailsPanePresenter {
    private final FragmentManager fm;
    private final boolean showCoverImage;
    private final OnTabClickListener tabClickListener;
    /**
     * Set to true in the constructor and never changed in this class, so every bind is allowed to
     * move focus onto the first usable control.
     */
    private boolean allowStealFocus;
    /**
     * Both sections stay null until createSections runs; view holders created before that get
     * nulls and skip every section update.
     */
    private TvWatchableSeriesDetailsBlock episodeSection;
    private TvWatchableInformationStripesSection informationSection;

    /**
     * Value passed to OnTabClickListener.onTabClick when the metadata tab becomes selected, either
     * by a click or when TabsAdapter.update selects it by default.
     */
    public static final Integer DETAILS_TAB = 1;

    public WatchableDetailsPresenter(FragmentManager fm, boolean showCoverImage, OnTabClickListener tabClickListener) {
        this.fm = fm;
        this.showCoverImage = showCoverImage;
        allowStealFocus = true;
        this.tabClickListener = tabClickListener;
    }

    @Override
    public DetailsPresenter.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // With attachToRoot set to true, inflate returns the parent rather than the inflated
        // layout, so the ViewHolder looks up all of its child views starting from the parent.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.watchable_details_layout_top, parent, true), fm, informationSection, episodeSection, tabClickListener);
    }

    @Override
    public void bindViewHolder(DetailsPresenter.ViewHolder viewHolder, DetailsModel model) {
        // Models of any other DetailsModel type are ignored, which leaves the holder showing
        // whatever it last displayed.
        if (model instanceof WatchableDetailsModelBase) {
            ViewHolder vh = (ViewHolder) viewHolder;
            vh.update((WatchableDetailsModelBase) model, allowStealFocus);
        }
    }

    @Override
    public boolean isValid(DetailsPresenter.ViewHolder viewHolder) {
        // Accepts only holders built by this presenter, because bindViewHolder casts to this
        // ViewHolder type without checking.
        return (viewHolder instanceof WatchableDetailsPresenter.ViewHolder);
    }

    @Override
    public TvCoverImageSource getCoverImageSource(DetailsModel model, int targetWidth) {
        // When covers are disabled, the source is built with null in place of an image reference
        // instead of delegating to the parent presenter.
        if (showCoverImage) {
            return super.getCoverImageSource(model, targetWidth);
        } else {
            return new TvCoverImageSource(null);
        }
    }

    /**
     * Creates fresh section instances on every call and keeps the latest pair in fields, so only
     * holders created afterwards see the new instances. The keys "information" and "episodes"
     * label the sections in the returned list, in that order.
     */
    public List<Pair<String, SectionAdapter.Section>> createSections(Context context) {
        informationSection = new TvWatchableInformationStripesSection(context, null);
        episodeSection = new TvWatchableSeriesDetailsBlock(fm);
        return Arrays.asList(
                new Pair<>("information", (SectionAdapter.Section) informationSection),
                new Pair<>("episodes", (SectionAdapter.Section) episodeSection)
        );
    }

    /**
     * Wraps the base pane holder and adds the controls specific to watchables. Click listeners
     * read their data from view tags that update sets, so a click before the first update finds no
     * tag.
     */
    static class ViewHolder implements DetailsPresenter.ViewHolder {
        private final WatchableDetailsPanePresenter.ViewHolder base;
        private final TextView remainingPlaybackTime;
        private final RecyclerView buttons;
        private final WatchableDetailsButtonAdapter buttonAdapter;
        private final RecyclerView favoriteButtons;
        private final WatchableEventDetailsFavoriteButtonAdapter favoriteButtonAdapter;
        private final View watchableButtons;
        private final Button ctaButton;
        private final ImageView favoriteImage;
        private final View favoriteButton;
        private final View trailerButton;
        private final View seasonGroup;
        private final View tabGroup;
        private final RecyclerView tabs;
        private final TabsAdapter tabsAdapter;
        private final RecyclerView seasons;
        private final SeasonsAdapter seasonsAdapter;
        private final TextView upcomingField;
        private final TvWatchableSeriesDetailsBlock episodeSection;
        private final FragmentManager fm;
        private final TvWatchableInformationStripesSection informationSection;

        public ViewHolder(View view, FragmentManager fm, TvWatchableInformationStripesSection informationSection, TvWatchableSeriesDetailsBlock section, OnTabClickListener tabClickListener) {
            this.informationSection = informationSection;
            episodeSection = section;
            base = new WatchableDetailsPanePresenter.ViewHolder(view);
            this.fm = fm;
            remainingPlaybackTime = view.findViewById(R.id.remaining_time);
            buttons = view.findViewById(R.id.button_layout);
            buttonAdapter = new WatchableDetailsButtonAdapter();
            buttons.setAdapter(buttonAdapter);
            // Adds the default button padding to the right of every item, spacing out the buttons
            // in the row.
            buttons.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    outRect.right = view.getResources().getDimensionPixelSize(R.dimen.default_button_horizontal_padding);
                }
            });
            favoriteButtons = view.findViewById(R.id.favorite_button_layout);
            favoriteButtonAdapter = new WatchableEventDetailsFavoriteButtonAdapter(new ThemeEvaluator(null, null, view.getContext()));
            favoriteButtons.setAdapter(favoriteButtonAdapter);
            favoriteButtons.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    outRect.right = view.getResources().getDimensionPixelSize(R.dimen.default_button_horizontal_padding);
                }
            });
            watchableButtons = view.findViewById(R.id.watchable_buttons);
            ctaButton = view.findViewById(R.id.cta_button);
            favoriteImage = view.findViewById(R.id.favorite_image);
            favoriteButton = view.findViewById(R.id.favorite);
            trailerButton = view.findViewById(R.id.trailer);
            // The tag is set only when update shows the trailer button with a playable link, so a
            // null tag means there is nothing to play.
            trailerButton.setOnClickListener(view1 -> {
                WatchableTrailer trailer = (WatchableTrailer)view1.getTag();
                if(trailer != null) {
                    PlayerHelper.openPlayablePlayer(trailer, null, "main-details", view1.getContext());
                }
            });
            seasonGroup = view.findViewById(R.id.season_group);
            tabGroup = view.findViewById(R.id.tab_group);
            tabs = view.findViewById(R.id.tabs);
            // Called with the selected tab's string resource id. Each section is shown only for
            // its own tab, and the season row goes with the seasons tab. Only the metadata tab is
            // reported to the outer listener.
            tabsAdapter = new TabsAdapter(selected -> {
                if(informationSection != null) {
                    informationSection.setVisibility(TabsAdapter.TAB_METADATA.equals(selected));
                }
                if(episodeSection != null) {
                    episodeSection.setVisibility(TabsAdapter.TAB_SEASONS.equals(selected));
                }
                seasonGroup.setVisibility(TabsAdapter.TAB_SEASONS.equals(selected)? View.VISIBLE : View.GONE);
                if(TabsAdapter.TAB_METADATA.equals(selected)) {
                    tabClickListener.onTabClick(DETAILS_TAB);
                }
            });
            tabs.setAdapter(tabsAdapter);
            tabs.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    // Converts 32 dp to pixels for the current screen; at a density of 2.0 this
                    // gives a right offset of 64 px between tabs.
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, parent.getResources().getDisplayMetrics());
                }
            });
            seasons = view.findViewById(R.id.seasons);
            // Season clicks, and the default pick made by SeasonsAdapter.update, are passed on to
            // the episode list.
            seasonsAdapter = new SeasonsAdapter(watchable -> {
                if(episodeSection != null) {
                    episodeSection.setSeason(watchable);
                }
            });
            seasons.setAdapter(seasonsAdapter);
            seasons.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, parent.getResources().getDisplayMetrics());
                }
            });
            // The tag is the model set by update when the button is shown. Clicking only flips the
            // favorite flag on the model; the icon is redrawn from isFavorite on the next update.
            favoriteButton.setOnClickListener(view12 -> {
                WatchableDetailsModelBase model = (WatchableDetailsModel) view12.getTag();
                model.setFavoriteTo(!model.isFavorite());
            });
            upcomingField = view.findViewById(R.id.upcoming_offer);
        }

        @Override
        public void removeViews(ViewGroup viewGroup) {
            base.removeViews(viewGroup);
            viewGroup.removeView(remainingPlaybackTime);
            viewGroup.removeView(buttons);
            viewGroup.removeView(favoriteButtons);
            viewGroup.removeView(watchableButtons);
            viewGroup.removeView(tabs);
            viewGroup.removeView(seasons);
        }

        /**
         * Refreshes every control for a new model. Event items and all other items fill different
         * controls, and each branch picks its own focus target when allowStealFocus is true.
         */
        public void update(WatchableDetailsModelBase model, boolean allowStealFocus) {
            base.update(model);
            Watchable watchable = model.getWatchable();
            Context context = buttons.getContext();
            base.setDescriptionFocusable(model, fm );

            // Shared playback action: the event button adapter gets it as its playback listener,
            // and the call-to-action button uses it when it plays the video directly.
            View.OnClickListener listener = view1 -> PlayerHelper.openWatchablePlayer(
                    view1.getContext(),
                    watchable,
                    model.getContainer(),
                    "main-details");

            // Event branch: the button row is driven by the adapter, which receives a synthetic
            // purchase entry, the optional video and the trailer.
            if(watchable instanceof WatchableEvent) {
                buttons.setVisibility(View.VISIBLE);
                buttonAdapter.setContainer(model.getContainer());
                buttonAdapter.setWatchable(watchable);
                buttonAdapter.setPlaybackListener(listener);
                buttonAdapter.setPurchasables(getPurchasables(context, model));
                // The video is handed to the adapter only for users with credentials and a video
                // that has at least one play link, so others get no play button.
                if (CredentialManager.getInstance(context).hasCredentials()
                        && watchable.getVideo() != null
                        && !Utility.isEmpty(watchable.getVideo().getPlayLinks())) {
                    final Video video = watchable.getVideo();
                    if (buttons != null) {
                        buttonAdapter.setVideo(video);
                    }
                }
                buttonAdapter.setTrailer(watchable.getPreferredTrailer());
                EventMetadata eventMetadata = ((WatchableEvent)watchable).getEventMetadata();
                if(eventMetadata != null) {
                    List<EventTeam> eventTeams = eventMetadata.getTeams();
                    // Team favorites appear only when the event lists teams and the user has
                    // credentials; the model then fills in each team's current favorite state.
                    if(!Utility.isEmpty(eventTeams) && CredentialManager.getInstance(context).hasCredentials()) {
                        favoriteButtons.setVisibility(View.VISIBLE);
                        favoriteButtonAdapter.setTeams(eventTeams);
                        model.updateFavoriteStatus(favoriteButtonAdapter, eventTeams);
                    }
                }
                // If the button adapter ends up with no items, the empty row is hidden and focus
                // moves to the favorites row when it is showing. Otherwise the button row takes
                // focus.
                if(allowStealFocus) {
                    if(buttonAdapter.getItemCount() > 0) {
                        buttons.requestFocus();
                    } else {
                        buttons.setVisibility(View.GONE);
                        if(favoriteButtons.getVisibility() == View.VISIBLE) {
                            favoriteButtons.requestFocus();
                        }
                    }
                }
            } else {
                // Non-event branch: the tabs, seasons, call-to-action, favorite and trailer
                // controls take the place of the event button row.
                buttons.setVisibility(View.GONE);
                tabGroup.setVisibility(View.VISIBLE);
                tabsAdapter.update(model);
                seasonsAdapter.update(model.getSeasons());

                // TV programs never show the favorite toggle, and neither do users without
                // credentials.
                if (CredentialManager.getInstance(context).hasCredentials() && !(watchable instanceof WatchableTvProgram)) {
                    favoriteButton.setVisibility(View.VISIBLE);
                    favoriteButton.setTag(model);
                } else {
                    favoriteButton.setVisibility(View.GONE);
                }
                if(model.isFavorite()) {
                    favoriteImage.setImageResource(R.drawable.ic_favorite_on_gray_bg);
                    favoriteButton.setContentDescription("favorite_on");
                } else {
                    favoriteImage.setImageResource(R.drawable.ic_favorite_off_gray_bg);
                    favoriteButton.setContentDescription("favorite_off");
                }

                // The call-to-action button starts a purchase when the model has purchasables. It
                // plays the video when there are none but a video with play links exists, and it
                // is hidden otherwise.
                if(!Utility.isEmpty(model.getPurchasables())) {
                    if(model.getFreePurchasable() != null) {
                        ctaButton.setText(model.getFreePurchasable().getActionTitle());
                    } else {
                        ctaButton.setText(R.string.purchase_button);
                    }
                    ctaButton.setText(R.string.purchase_button);
                    ctaButton.setOnClickListener((view) -> {
                        model.startPurchase(view.getContext());
                    });
                    ctaButton.setTag(model);
                    ctaButton.setVisibility(View.VISIBLE);
                } else if(watchable.getVideo()  != null && !Utility.isEmpty(watchable.getVideo().getPlayLinks())) {
                    ctaButton.setVisibility(View.VISIBLE);
                    ctaButton.setTag(null);
                    ctaButton.setText(watchable.getVideo().getTitle());
                    ctaButton.setOnClickListener(listener);
                } else {
                    ctaButton.setVisibility(View.GONE);
                }
                UpcomingOfferReleaseDates upcomingOfferReleaseDates = watchable.getUpcomingOfferReleaseDates();
                // The TVOD release date is shown only while the item has no video, so it
                // disappears once a video is attached.
                if (upcomingOfferReleaseDates != null
                        && upcomingOfferReleaseDates.getTvodReleaseDate() != null
                        && watchable.getVideo() == null) {
                    upcomingField.setVisibility(View.VISIBLE);
                    upcomingField.setText(upcomingOfferReleaseDates.getTvodReleaseDate());
                } else {
                    upcomingField.setVisibility(View.GONE);
                }
                // The trailer stored as the tag is what the click listener set in the constructor
                // plays.
                if (watchable.getPreferredTrailer() != null && watchable.getPreferredTrailer().getPreferredPlayLink() != null) {
                    trailerButton.setVisibility(View.VISIBLE);
                    trailerButton.setTag(watchable.getPreferredTrailer());
                } else {
                    trailerButton.setVisibility(View.GONE);
                }
                // Focus goes to the first visible control in this order: call-to-action, favorite,
                // trailer. If none is visible, it falls back to the description text.
                if(allowStealFocus) {
                    if(ctaButton.getVisibility() == View.VISIBLE) {
                        ctaButton.requestFocus();
                    } else if(favoriteButton.getVisibility() == View.VISIBLE) {
                        favoriteButton.requestFocus();
                    } else if(trailerButton.getVisibility() == View.VISIBLE) {
                        trailerButton.requestFocus();
                    } else {
                        base.description.requestFocus();
                    }
                }
                // These updates run after the tab adapter's update, which may already have toggled
                // section visibility through the listener.
                if(episodeSection != null) {
                    episodeSection.setContainer(model.getContainer());
                }
                if(informationSection != null) {
                    informationSection.setData(model.getPeople(), model.getLanguages(), model.getSubtitles());
                }
            }
        }
    }

    /**
     * Collapses every offer into a single placeholder purchasable with the localized purchase
     * title and an empty subtitle. Returns null, not an empty list, when both the item and service
     * purchasable lists are empty. For example, two item offers and no service offers still give a
     * one-entry list.
     */
    public static Collection<Purchasable> getPurchasables(Context context, WatchableDetailsModelBase model) {
        Purchasable purchasable = null;
        if(!Utility.isEmpty(model.getPurchasables()) || !Utility.isEmpty(model.getServicePurchasables())) {
            purchasable = new Purchasable();
            purchasable.setActionTitle(context.getString(R.string.purchase_button));
            purchasable.setActionSubTitle("");
        }
        return purchasable != null?
                Collections.singletonList(purchasable)
                :null;
    }

    /**
     * Shared by the tab and season adapters, which inflate the same item layout and only set its
     * label.
     */
    public static class TabViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;

        public TabViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }

    /**
     * Each tab is identified by its label's string resource id, which is stored as the item tag
     * and compared against selected.
     */
    public static class TabsAdapter extends RecyclerView.Adapter<TabViewHolder> {

        private final List<Integer> tabs;
        private Consumer<Integer> modeChangeListener;
        public static final Integer TAB_METADATA = R.string.activity_vod_details;
        public static final Integer TAB_SEASONS = R.string.seasons;

        /**
         * Selection changes only on clicks of bound items with a tag; the listener is told before
         * the list is redrawn with the new bold and selected state.
         */
        private View.OnClickListener clickListener = view -> {
            final Integer type = (Integer) view.getTag();

            if(type != null) {
                this.selected = type;
                if(modeChangeListener != null) {
                    modeChangeListener.accept(this.selected);
                }
                notifyDataSetChanged();
            }
        };

        /**
         * Zero means no tab has been chosen yet, because resource ids are non-zero.
         */
        private int selected;

        public TabsAdapter(Consumer<Integer> modeChangeListener) {
            tabs = new ArrayList<>();
            selected = 0;
            this.modeChangeListener = modeChangeListener;
        }

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TabViewHolder holder = new TabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.watchable_details_tab, parent, false));
            holder.itemView.setOnClickListener(clickListener);
            // Pressing up from any tab moves focus to the call-to-action button.
            holder.itemView.setNextFocusUpId(R.id.cta_button);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
            int type = tabs.get(position);
            holder.name.setText(type);
            holder.itemView.setSelected(type == selected);
            holder.itemView.setTag(type);
            holder.name.setTypeface(null, type == selected? Typeface.BOLD : Typeface.NORMAL);
            // Down focus follows the selected tab: from metadata it goes to the view with id
            // recycler_view, and from seasons it goes to the season row.
            if(selected == TAB_METADATA) {
                holder.itemView.setNextFocusDownId(R.id.recycler_view);
            } else {
                holder.itemView.setNextFocusDownId(R.id.seasons);
            }
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        /**
         * Rebuilds the tab list from the model, with seasons first and then metadata. Metadata is
         * added when the model has metadata and at least one of subtitles, audio tracks or people
         * is present.
         */
        public void update(WatchableDetailsModelBase model) {
            tabs.clear();
            if(!Utility.isEmpty(model.getSeasons())) {
                tabs.add(TAB_SEASONS);
            }
            if(model.getMetadata() != null && (
                    !Utility.isEmpty(model.getMetadata().getSubtitleLanguages()) ||
                            !Utility.isEmpty(model.getMetadata().getAudioTracks()) ||
                            !Utility.isEmpty(model.getPeople()))) {
                tabs.add(TAB_METADATA);
            }
            // A kept selection is not announced again. For example, if the previous selection was
            // metadata and the new model has only seasons, selected becomes the seasons id and the
            // listener fires with it. With no tabs at all, the old selection is kept.
            if(!tabs.isEmpty() && (selected == 0 || !tabs.contains(selected))) {
                selected = tabs.get(0);
                if(modeChangeListener != null) {
                    modeChangeListener.accept(selected);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Lists seasons as selectable labels; the selected season is tracked by instance, but rows are
     * matched by id so the highlight survives list refreshes.
     */
    public static class SeasonsAdapter extends RecyclerView.Adapter<TabViewHolder> {

        private final List<Watchable> seasons;
        private Consumer<Watchable> seasonChangeListener;
        private Watchable selectedSeason;

        /**
         * Stores the clicked season, notifies the listener, then redraws so only the matching row
         * is bold.
         */
        private View.OnClickListener clickListener = view -> {
            final Watchable type = (Watchable) view.getTag();

            if(type != null) {
                selectedSeason = type;
                if(seasonChangeListener != null) {
                    seasonChangeListener.accept(selectedSeason);
                }
                notifyDataSetChanged();
            }
        };

        public SeasonsAdapter(Consumer<Watchable> seasonChangeListener) {
            seasons = new ArrayList<>();
            this.seasonChangeListener = seasonChangeListener;
        }

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TabViewHolder holder = new TabViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.watchable_details_tab, parent, false));
            holder.itemView.setOnClickListener(clickListener);
            // Pressing down from a season moves focus to the view with id recycler_view.
            holder.itemView.setNextFocusDownId(R.id.recycler_view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
            Watchable watchable = seasons.get(position);
            Context context = holder.itemView.getContext();
            // Seasons without series data get an empty label; the rest are formatted with their
            // season number.
            String title = watchable.getSeriesData() != null? context.getString(R.string.watchable_season, watchable.getSeriesData().getSeasonNumber()) : "";
            holder.name.setText(title);


            // Compares ids rather than instances, because the list may hold new objects for the
            // same season after an update.
            boolean isSelected = selectedSeason != null && watchable.getId().equals(selectedSeason.getId());
            holder.itemView.setSelected(isSelected);
            holder.itemView.setTag(watchable);
            holder.name.setTypeface(null, isSelected? Typeface.BOLD : Typeface.NORMAL);
        }

        @Override
        public int getItemCount() {
            return seasons.size();
        }

        /**
         * The adapter keeps its own copy of the list. A previous selection is swapped for the
         * instance with the same id in the new list; with no selection, or no season with that id,
         * the first season is taken.
         */
        public void update(List<Watchable> seasons) {
            this.seasons.clear();
            this.seasons.addAll(seasons);
            if(!this.seasons.isEmpty()) {
                Watchable match = null;
                for(Watchable w : this.seasons) {
                    if(selectedSeason != null && w.getId().equals(selectedSeason.getId())) {
                        match = w;
                        break;
                    }
                }
                selectedSeason = match != null ? match : this.seasons.get(0);
            }
            // The listener fires on every update that has a selection, even when it is unchanged.
            // If the new list is empty, the previous selection is kept and still passed on.
            if(selectedSeason != null && seasonChangeListener != null) {
                seasonChangeListener.accept(selectedSeason);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Receives DETAILS_TAB when the metadata tab is selected.
     */
    public interface OnTabClickListener {
        void onTabClick(int type);
    }
}
