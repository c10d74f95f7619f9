package com.welvofen.privirel.ng.ui.tv.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.StripeBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvEventVerticalListBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvGridBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvMenuBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvProductMarketingBlock;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.TvWatchableSeriesDetailsBlock;
import com.welvofen.privirel.ng.ui.purchase.PurchaseCompletedEvent;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.adapters.TVNPSAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvStripeSection;
import com.welvofen.privirel.ng.ui.tv.mediamorph.TvStripeBlock;
import com.welvofen.privirel.ng.ui.tv.model.ActionHeroModel;
import com.welvofen.privirel.ng.ui.tv.model.BulletinDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.HeroViewModel;
import com.welvofen.privirel.ng.ui.tv.model.MenuBlockItemDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.SeriesPromotionDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModel;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModelBase;
import com.welvofen.privirel.ng.ui.tv.model.WatchableEventDetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.BulletinDetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.DetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.HeroViewPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.MenuViewPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.ProgramDetailsPanePresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.WatchableDetailsPanePresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.WatchableDetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.provider.BulletinsProvider;
import com.welvofen.privirel.ng.ui.tv.provider.ContinueWatchingProvider;
import com.welvofen.privirel.ng.ui.tv.provider.LiveNowProvider;
import com.welvofen.privirel.ng.ui.tv.provider.PopularRecordingsProvider;
import com.welvofen.privirel.ng.ui.tv.provider.SimpleProvider;
import com.welvofen.privirel.ng.ui.tv.ui.TvDetailsPaneView;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Playable;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.ActionHeroBlock;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.HeroViewBlockCarousel;
import privirel.ng.mediamorph.data.ItemBlockStyle;
import privirel.ng.mediamorph.data.ProductMarketingBlock;
import privirel.ng.mediamorph.data.SeriesPromotionBlock;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewCodeBlock;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.ViewDefinitionBlock;
import privirel.ng.mediamorph.data.ViewMenuBlock;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEventInformationBlock;
import privirel.ng.mediamorph.data.WatchableEventVerticalListBlock;
import privirel.ng.mediamorph.data.WatchableGridBlock;
import privirel.ng.mediamorph.data.WatchableInformationBlock;
import privirel.ng.mediamorph.data.WatchableStripeBlock;

/**
 * Acts as the GroupLinkListener for menu and stripe blocks so they can open linked views, as the
 * focus search listener that steers D-pad focus, and as the tab listener that resizes the list for
 * series layouts.
 */
public class TvBlockFragment extends Fragment implements GroupLinkListener, BrowseFrameLayout.OnFocusSearchListener, WatchableDetailsPresenter.OnTabClickListener {

    private static final String TAG = TvBlockFragment.class.getSimpleName();
    /**
     * The section list. setLayoutAlignments sets its height as a fraction of the root, and grid
     * blocks change its column count and padding.
     */
    private VerticalGridView recyclerView;
    private TvDetailsPaneView details;
    private View fakeHero;
    private SectionAdapter sectionAdapter;
    /**
     * determinePresenter tries these pane presenters in a fixed order, and the program presenter
     * is the fallback.
     */
    private final DetailsPresenter watchableDetailsPresenter = new WatchableDetailsPanePresenter();
    private final DetailsPresenter programDetailsPresenter = new ProgramDetailsPanePresenter();
    private final DetailsPresenter bulletinDetailsPresenter = new BulletinDetailsPresenter();
    private final HeroViewPresenter heroBannerPresenter = new HeroViewPresenter();
    private final DetailsPresenter menuPresenter = new MenuViewPresenter();
    /**
     * Built in onCreate and handed to every stripe section created here, so clicks on cards end up
     * in the same handler.
     */
    private TvPresenterAdapter.OnItemClickedListener clickedListener;
    /**
     * Row last reported to analytics. A value of -1 means no row has been reported yet, so the
     * next selection counts as a change.
     */
    private int lastSelectedPosition = -1;
    /**
     * Set once the definition has loaded and null before that. onResume and isLinkToNewView read
     * it.
     */
    private ViewDefinition viewDefinition;
    /**
     * True for series and film info layouts. It turns on the up and down focus handling in
     * onFocusSearch that remembers upFocus.
     */
    private boolean isWatchableDetailsMode;
    private ConstraintLayout root;
    /**
     * The pane model captured in onStop. onViewCreated hands it back to a recreated pane.
     */
    private DetailsModel model;
    /**
     * Non-null only after a hero or action hero block was processed. It is what showHero displays
     * and what menu item models are linked to.
     */
    private DetailsModel heroViewModel;
    private ThemeDefinition theme;
    private ImageView logo;
    private Container container;
    /**
     * True once createView(Bundle) has run since the last pause. onResume rebuilds the view only
     * while it is false.
     */
    private boolean createDone;
    /**
     * A bundle of per-section bundles keyed by section id, plus "list-pos" for the selected row
     * and "hero-selected" for whether the hero was shown.
     */
    private Bundle savedSectionStates;
    /**
     * The pane view that last sent focus down into the list in details mode. Moving up from the
     * list returns focus to it.
     */
    private View upFocus;
    private ImageView backgroundCover;
    private View background;
    /**
     * The last fraction passed to setLayoutAlignments. The season animations in onFocusSearch
     * interpolate from it.
     */
    private float currentHeightPercentage;
    /**
     * Section titles already reported as content-browsing views. Each title is sent at most once
     * until onResume clears the set.
     */
    private final Set<String> sectionsSeen = new HashSet<>();
    /**
     * Not final because onStop disposes it and installs a fresh one. A disposed
     * CompositeDisposable would dispose anything added to it afterwards.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Runs when an item in a stripe or menu gains focus. It builds a model for the item, swaps in
     * the presenter that supports it and shows it in the pane. It then reports the list row to
     * analytics, but only when the selected row differs from the last reported one.
     */
    private final TvStripeBlock.ItemFocusListener focusListener = (Object item) -> {
        final DetailsModel model = DetailsModel.create(item);
        // Clears the pane before the presenter is swapped, so the new presenter only ever receives
        // the new model.
        details.setModel(null);
        // Menu item models are given the current hero, but only when a HeroViewModel has been set
        // up.
        if (model instanceof MenuBlockItemDetailsModel && heroViewModel instanceof HeroViewModel) {
            ((MenuBlockItemDetailsModel) model).setHeroViewModel((HeroViewModel) heroViewModel);
        }
        details.setPresenter(determinePresenter(model));
        details.setModel(model);
        if (heroViewModel != null) {
            fakeHero.setFocusable(true);
        }
        if (recyclerView.getSelectedPosition() != lastSelectedPosition) {
            lastSelectedPosition = recyclerView.getSelectedPosition();
            // The selected position can lie outside the adapter's range, and this check keeps
            // getSectionAt in bounds.
            if (recyclerView.getSelectedPosition() < sectionAdapter.getItemCount()) {
                sendBlockSelectedAnalytics(recyclerView.getSelectedPosition(), sectionAdapter.getSectionAt(recyclerView.getSelectedPosition()));
            }
        }
    };
    /**
     * Sections keyed by block id, or by "blockId-key" for sections that a watchable presenter
     * creates. A repeated id replaces the map entry while both sections stay in the adapter, so
     * only the later one has its state saved.
     */
    private final Map<String, SectionAdapter.Section> sections = new HashMap<>();
    private boolean isSeries = false;


    /**
     * The view href stored under "view" is what onViewCreated loads. The watchable must carry a
     * view definition with a link, because both are dereferenced here.
     */
    public static Fragment newInstance(Watchable watchable) {
        Fragment fragment = new TvBlockFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("watchable", watchable);
        bundle.putString("view", watchable.getViewDefinition().getLink().getHref());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns the first presenter whose supports() accepts the model, checking the watchable,
     * hero, menu and bulletin presenters in that order. Anything none of them accepts goes to the
     * program details presenter.
     */
    private DetailsPresenter determinePresenter(final DetailsModel model) {
        if (watchableDetailsPresenter.supports(model)) {
            return watchableDetailsPresenter;
        } else if (heroBannerPresenter.supports(model)) {
            return heroBannerPresenter;
        } else if (menuPresenter.supports(model)) {
            return menuPresenter;
        } else if (bulletinDetailsPresenter.supports(model)) {
            return bulletinDetailsPresenter;
        }
        return programDetailsPresenter;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Channels open the live player directly. For other items the pane's current model is
        // preferred, because it was built for the focused item, and a fresh model is made only
        // when the pane is empty. Bulletins open in a dialog, and everything else goes to the
        // activity, which must implement TvActivityInterface.
        clickedListener = item -> {
            if (item instanceof Channel) {
                PlayerHelper.openLiveStreamPlayer(requireContext(), (Channel) item);
            } else {
                final TvActivityInterface tai = (TvActivityInterface) requireActivity();
                DetailsModel detailsModel = details.getModel();
                if (detailsModel == null) detailsModel = DetailsModel.create(item);
                if (detailsModel instanceof BulletinDetailsModel) {
                    BulletinDialogFragment.newInstance((BulletinDetailsModel) detailsModel).show(getParentFragmentManager(), "bulletin_fragment_tag");
                } else {
                    tai.showDetails(detailsModel);
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout root must be a ConstraintLayout, since onViewCreated casts the view to one
        // and setLayoutAlignments edits its constraints.
        return inflater.inflate(R.layout.tv_block_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = (ConstraintLayout) view;
        recyclerView = view.findViewById(R.id.recycler_view);
        details = view.findViewById(R.id.details);
        fakeHero = view.findViewById(R.id.fake_hero);
        logo = view.findViewById(R.id.logo);
        backgroundCover = view.findViewById(R.id.background_cover);
        background = view.findViewById(R.id.background);
        // After the view is recreated, for example on return from the back stack, the pane shows
        // the model captured in onStop again.
        if (model != null) {
            details.setPresenter(determinePresenter(model));
            details.setModel(model);
        }

        // Limits how many child view states the grid keeps when it saves its own state.
        recyclerView.setSaveChildrenPolicy(BaseGridView.SAVE_LIMITED_CHILD);

        recyclerView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                Utility.Log.d(TAG, "child view holder selected");

            }
        });

        // Section states saved by onSaveInstanceState are kept here until createBlocks and
        // addSection apply them.
        if (savedInstanceState != null && savedInstanceState.containsKey("section-states")) {
            savedSectionStates = savedInstanceState.getBundle("section-states");
        }
        Bundle args = getArguments();
        if (args != null) {
            // The analytics container, when given, is passed on to watchable info and grid blocks.
            if (args.containsKey("container_key")) {
                this.container = (Container) args.getSerializable("container_key");
            }
            // Only the fixed set of static views in useDetailsPane gets the 55% list height and
            // the watchable presenter before the blocks load.
            if (useDetailsPane(args.getString("view"))) {
                setLayoutAlignments();
                details.setPresenter(watchableDetailsPresenter);
            }
            createView(args);
        }

        fakeHero.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if (hasFocus) {
                showHero(true);
                lastSelectedPosition = -1;
            }
        });
        // Registration is undone in onDestroyView, so events are only received while the view
        // exists.
        EventBus.getDefault().register(this);
    }

    /**
     * Does nothing until a hero block has set heroViewModel. Each call sends a banner view event
     * with the label "0" and shows the hero in the pane.
     */
    private void showHero(boolean forceFocus) {
        if (heroViewModel != null) {
            Analytics.event("VOD banner", "view").label(Integer.toString(0)).send();
            heroBannerPresenter.setForceFocus(forceFocus);
            details.setPresenter(heroBannerPresenter);
            details.setModel(heroViewModel);
        }
    }

    /**
     * Reports only sections that are ViewDefinitionBlocks, and only the first time a given title
     * is seen. The index goes out as the event value, wrapped with a Container built from the
     * section's block.
     */
    private void sendBlockSelectedAnalytics(int index, SectionAdapter.Section section) {
        if (section instanceof ViewDefinitionBlock && !sectionsSeen.contains(((ViewDefinitionBlock) section).getTitle())) {
            sectionsSeen.add(((ViewDefinitionBlock) section).getTitle());
            AnalyticsHelpers.addDimensions(Analytics.event("content-browsing", "view"), new Container(((ViewDefinitionBlock) section).getBlock()))
                    .value(index)
                    .send();
        }
    }

    /**
     * Stops the previous adapter and builds a new one, then starts loading the definition named by
     * "view". The theme from the arguments is applied first; createView(ViewDefinition) later
     * replaces it with the definition's own theme. createDone is set as soon as the load starts,
     * not when it finishes. Without arguments an empty adapter is attached at once.
     */
    private void createView(Bundle args) {
        if (sectionAdapter != null) {
            sectionAdapter.stop();
        }
        sectionAdapter = new SectionAdapter();
        Single<List<Block>> blockSingle = null;

        if (args != null) {
            final ThemeDefinition themeDefinition = args.getParcelable("themeDefinition");
            applyTheme(themeDefinition);
            blockSingle = createView(args.getString("view"));
            createDone = true;
        }

        if (blockSingle != null) {
            disposables.add(
                    blockSingle.subscribe(
                            bundles -> {
                                // The adapter is attached only after doOnSuccess has run
                                // createBlocks, so the list first appears with all sections. On
                                // error the adapter stays unattached. A rebuild stops the old list's
                                // scroll first (building the details pane moves the focus into that
                                // list), which would go on over the new, still empty adapter.
                                recyclerView.stopScroll();
                                recyclerView.setAdapter(sectionAdapter);
                            },
                            throwable -> {
                            }
                    )
            );
        } else {
            recyclerView.setAdapter(sectionAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds only when nothing was created since the last pause, the definition is known and
        // the definition manager reports that it no longer has that view. Otherwise the screen
        // view is sent again and the seen titles are cleared, so block analytics fire once more
        // per visit.
        if (!createDone && viewDefinition != null && viewDefinition.getSelf() != null && !PrivirelApplication.getInstance().getViewDefinitionManager().hasView(viewDefinition.getSelf().getHref())) {
            createView(getArguments());
        } else if (viewDefinition != null) {
            Analytics.screenView(viewDefinition.getId()).send();
            sectionsSeen.clear();
        }
        // Every StripeBlock refreshes its data with updateData(false) on each resume.
        if (sectionAdapter != null) {
            for (int i = 0; i < sectionAdapter.getItemCount(); i++) {
                SectionAdapter.Section section = sectionAdapter.getSectionAt(i);
                if (section instanceof StripeBlock) {
                    ((StripeBlock) section).updateData(false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the next onResume decide again whether the view must be rebuilt.
        createDone = false;
    }

    /**
     * Copies the root's constraints, makes the pane visible and limits the list to the given
     * fraction of the root height. For example, 0.55 leaves the list 55% of the height. Fixed zero
     * offsets with the percent values set to -1, which leanback treats as disabled, keep the
     * selected row at the top of the list. WINDOW_ALIGN_NO_EDGE applies that alignment even at the
     * first and last rows.
     */
    private void setLayoutAlignments(float percentage) {
        currentHeightPercentage = percentage;
        final ConstraintSet set = new ConstraintSet();
        set.clone(root);
        set.setVisibility(R.id.details, ConstraintSet.VISIBLE);
        set.constrainPercentHeight(R.id.recycler_view, percentage);
        set.applyTo(root);
        recyclerView.setItemAlignmentOffset(0);
        recyclerView.setItemAlignmentOffsetPercent(-1f);
        recyclerView.setWindowAlignmentOffset(0);
        recyclerView.setWindowAlignmentOffsetPercent(-1f);
        recyclerView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
    }

    private void setLayoutAlignments() {
        setLayoutAlignments(0.55f);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending definition loads, bookmark requests, purchase refreshes and cover
        // subscriptions while the fragment is not visible.
        disposables.dispose();
        disposables = new CompositeDisposable();
        // State and pane model are captured here so that createBlocks and onViewCreated can
        // restore them once the fragment comes back.
        savedSectionStates = saveSectionStates();
        model = details.getModel();
    }

    /**
     * Each section writes its state into its own bundle under its id. The bundle also records the
     * selected row and whether the pane currently shows the hero presenter.
     */
    private Bundle saveSectionStates() {
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, SectionAdapter.Section> entry : sections.entrySet()) {
            final Bundle sectionState = new Bundle();
            entry.getValue().saveState(sectionState);
            bundle.putBundle(entry.getKey(), sectionState);
        }
        if (recyclerView != null) {
            bundle.putInt("list-pos", recyclerView.getSelectedPosition());
        }
        if (details != null) {
            bundle.putBoolean("hero-selected", details.getContent() instanceof HeroViewPresenter);
        }
        return bundle;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("section-states", saveSectionStates());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the adapter's sections. The adapter itself is created by onViewCreated through
        // createView.
        sectionAdapter.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With root cleared, onFocusSearch returns null after the view is gone.
        root = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * A missing definition Single becomes an error Single, which the subscriber in
     * createView(Bundle) ignores.
     */
    private Single<List<Block>> createView(String view) {
        final Single<ViewDefinition> def = PrivirelApplication.getInstance().getViewDefinitionManager().getView(view);
        if (def != null) {
            return def
                    .flatMap(this::createView);
        }
        return Single.error(new NullPointerException());
    }

    /**
     * Stores the definition, sends its screen view and applies its theme, then maps the block
     * list. If any ActionHeroBlock is present, every HeroViewBlockCarousel is removed from the
     * list in place. For example, [carousel, action hero, stripe] becomes [action hero, stripe].
     * createBlocks then runs on the main thread, because it touches views.
     */
    private Single<List<Block>> createView(ViewDefinition viewDef) {
        if (viewDef != null && viewDef.getBlocks() != null) {
            viewDefinition = viewDef;
            Analytics.screenView(viewDef.getId()).send();
            applyTheme(viewDef.getTheme());
            return viewDef.getBlocks()
                    .map(blocks -> {
                        // an action hero replaces any hero carousel
                        boolean actionHero = false;
                        for (Block b : blocks) {
                            if (b instanceof ActionHeroBlock) {
                                actionHero = true;
                                break;
                            }
                        }
                        if (actionHero) {
                            Iterator<Block> blockIterator = blocks.iterator();
                            while (blockIterator.hasNext()) {
                                if (blockIterator.next() instanceof HeroViewBlockCarousel)
                                    blockIterator.remove();
                            }
                        }
                        return blocks;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(this::createBlocks);
        }
        // A null definition or block list gives an error Single, so no adapter is attached.
        Utility.Log.e(TAG, "createView: null viewDefinition");
        return Single.error(new NullPointerException());
    }

    /**
     * Keeps the theme for grid padding and for opening linked views, and lets ThemeEvaluator set
     * the logo image.
     */
    private void applyTheme(ThemeDefinition themeDefinition) {
        theme = themeDefinition;
        new ThemeEvaluator(themeDefinition, null, getContext()).applyLogo(logo);
    }

    /**
     * Turns blocks into sections in list order, so the adapter shows them in block order. Hero
     * blocks set up the pane instead of adding a section, and block types not listed here are
     * skipped.
     */
    private void createBlocks(List<Block> blocks) {
        Utility.Log.v(TAG, "createBlocks: count: %d", blocks.size());

        fakeHero.setFocusable(false);
        fakeHero.setFocusableInTouchMode(false);

        for (Block b : blocks) {
            if (b instanceof WatchableStripeBlock) {
                process((WatchableStripeBlock) b);
            } else if (b instanceof WatchableGridBlock) {
                process((WatchableGridBlock) b);
            } else if (b instanceof WatchableInformationBlock) {
                process((WatchableInformationBlock) b);
            } else if (b instanceof HeroViewBlockCarousel) {
                process((HeroViewBlockCarousel) b);
            } else if (b instanceof BulletinCollectionBlock) {
                process((BulletinCollectionBlock) b);
            } else if (b instanceof ViewCodeBlock) {
                process((ViewCodeBlock) b);
            } else if (b instanceof ViewMenuBlock) {
                process((ViewMenuBlock) b);
            } else if (b instanceof ProductMarketingBlock) {
                process((ProductMarketingBlock) b, blocks);
            } else if (b instanceof WatchableEventInformationBlock) {
                process((WatchableEventInformationBlock) b);
            } else if (b instanceof WatchableEventVerticalListBlock) {
                process((WatchableEventVerticalListBlock) b);
            } else if (b instanceof ActionHeroBlock) {
                process((ActionHeroBlock) b);
            } else if (b instanceof SeriesPromotionBlock) {
                process((SeriesPromotionBlock) b);
            }
        }
        if (savedSectionStates != null) {
            // Saved state that says the hero was not selected moves focus to the list. The default
            // of true leaves a fresh screen with focus on the hero.
            if (!savedSectionStates.getBoolean("hero-selected", true)) {
                recyclerView.requestFocus();
            }
            if (savedSectionStates.containsKey("list-pos")) {
                final int lastSelected = savedSectionStates.getInt("list-pos");
                // Posted because the subscriber in createView(Bundle) attaches the adapter to the
                // list only after this method returns.
                recyclerView.post(() -> recyclerView.setSelectedPosition(lastSelected));
            }
        }
        sectionAdapter.notifyDataSetChanged();
    }

    private void process(final ViewMenuBlock block) {
        // A null item from the menu shows the hero without forcing focus. Any other item goes
        // through the same focus listener as the stripes.
        final TvMenuBlock menu = new TvMenuBlock(block, (item) -> {
            if (item == null) {
                showHero(false);
            } else
                focusListener.onViewDefinitionFocused(item);
        }, this);
        addSection(block.getId(), menu);
    }

    /**
     * Builds a stripe of bulletin cards at the default card width, filled by a BulletinsProvider.
     * The observer passes inner changes to the outer list only when the stripe goes from empty to
     * filled, becomes empty or changes as a whole. For example, 10 items inserted into an empty
     * stripe give 10 == 10 and a refresh, while 5 more added to those 10 give 5 != 15 and no
     * refresh.
     */
    private void process(final BulletinCollectionBlock block) {
        final int width = getResources().getDimensionPixelSize(R.dimen.tv_default_card_width);
        final TvStripeSection stripe = new TvStripeSection(block.getTitle(), width, clickedListener);
        final RecyclerView.Adapter adapter = stripe.getAdapter();
        final BulletinsProvider provider = new BulletinsProvider(adapter, block);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (itemCount == adapter.getItemCount()) {
                    stripe.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (itemCount > 0 && adapter.getItemCount() == 0) {
                    stripe.notifyDataSetChanged();
                }
            }

            @Override
            public void onChanged() {
                stripe.notifyDataSetChanged();
            }
        });
        stripe.setProvider(provider);
        stripe.setFocusListener(focusListener);
        addSection(block.getId(), stripe);
    }

    private void process(ViewCodeBlock block) {
        String codeIdentifier = block.getCodeIdentifier();
        // The "nps" identifier gets its own TVNPSAdapter section. Any other identifier is treated
        // as a content origin for createProvider, and an unknown origin adds no section.
        if (codeIdentifier.equals("nps")) {
            final TVNPSAdapter adapter = new TVNPSAdapter();
            addSection(block.getId(), adapter);
        } else {
            final SectionAdapter.Section section = createTvStripeSection(block.getName(), codeIdentifier);
            if (section != null) {
                addSection(block.getId(), section);
            }
        }
    }

    private void process(final HeroViewBlockCarousel block) {
        final HeroViewModel model = new HeroViewModel(block);
        setupHeroView(model);
    }

    private void process(final ActionHeroBlock block) {
        final ActionHeroModel model = new ActionHeroModel(block);
        setupHeroView(model);
    }

    private void setupHeroView(HeroViewModel model) {
        heroViewModel = model;
        heroViewModel.update();
        fakeHero.setVisibility(View.VISIBLE);
        fakeHero.setFocusable(true);
        fakeHero.setFocusableInTouchMode(true);
        if (savedSectionStates == null || savedSectionStates.getBoolean("hero-selected", true)) {
            fakeHero.requestFocus();
        }
    }

    private void process(final SeriesPromotionBlock block) {
        final SeriesPromotionDetailsModel model = new SeriesPromotionDetailsModel(block);
        // Series promotion blocks always use the series info layout, whatever their own type.
        createWatchableInfoViews(model, block.getId(), false, Block.BLOCK_SERIES_INFO);
    }

    private void process(final WatchableInformationBlock block) {
        final WatchableDetailsModel model = new WatchableDetailsModel(block, container);
        createWatchableInfoViews(model, block.getId(), false, block.getType());
    }

    /**
     * Only a WatchableDetailsModel gets the extra sections that the presenter creates, stored
     * under "blockId-key". The block type then picks the layout: series gives a list at 0.3 of the
     * height, film 0.42 and anything else 0.47, each with its own top pane. In series or film mode
     * the first model update with a cover image loads that image at screen width behind the
     * content.
     */
    private void createWatchableInfoViews(final WatchableDetailsModelBase model, String id, boolean overrideMiniView, @Nullable String watchableType) {
        final WatchableDetailsPresenter presenter = new WatchableDetailsPresenter(getParentFragmentManager(), overrideMiniView, this);
        if (model instanceof WatchableDetailsModel) {
            List<Pair<String, SectionAdapter.Section>> sectionCreated = presenter.createSections(requireContext());
            for (Pair<String, SectionAdapter.Section> section : sectionCreated) {
                addSection(id + "-" + section.first, section.second);
            }
        }
        if (Block.BLOCK_SERIES_INFO.equals(watchableType)) {
            isWatchableDetailsMode = true;
            isSeries = true;
            setLayoutAlignments(0.3f);
            details.resetLayout(R.layout.tv_details_top_pane_series);
        } else if (Block.BLOCK_FILM_INFO.equals(watchableType)) {
            isWatchableDetailsMode = true;
            isSeries = false;
            setLayoutAlignments(0.42f);
            details.resetLayout(R.layout.tv_details_top_pane_film);
        } else {
            isWatchableDetailsMode = false;
            isSeries = false;
            setLayoutAlignments(0.47f);
            details.resetLayout(R.layout.tv_details_top_pane);
        }

        details.setPresenter(presenter, true);
        details.setModel(model);
        if (isWatchableDetailsMode) {
            disposables.add(
                    model.modelObservable()
                            .cast(WatchableDetailsModel.class)
                            .filter(watchableDetailsModel -> watchableDetailsModel.getCoverImageUrl(100) != null)
                            .firstElement()
                            .subscribe(watchableDetailsModel -> {
                                int width = UiUtility.getScreenWidth(requireActivity());
                                background.setVisibility(View.VISIBLE);
                                Picasso.get().load(watchableDetailsModel.getCoverImageUrl(width)).into(backgroundCover);
                            }, throwable -> Utility.Log.e(TAG, "failed to load background", throwable))
            );
        }
    }

    private void process(final WatchableGridBlock block) {
        // With density 2.0 the padding is 96 px and the spacing 8 px. On a 1920 px wide screen a
        // landscape grid then gets (1920 - 192) / 5 - 16 = 329 px items, and any other style gets
        // (1728 / 8) - 16 = 200 px.
        int padding = (int) (48 * getResources().getDisplayMetrics().density);

        // use correct item-count depending on layout
        int amount;
        if (ItemBlockStyle.LANDSCAPE.equals(block.getItemBlockStyle())) {
            amount = 5;
        } else {
            amount = 8;
        }

        int spacing = (int) (4 * getResources().getDisplayMetrics().density);
        int itemWidth = ((UiUtility.getScreenWidth(getActivity()) - padding * 2) / amount) - (spacing * 2);
        final TvGridBlock grid = new TvGridBlock(requireContext(), block, container, itemWidth);
        // The grid is reported right away, using the number of sections added so far as its index.
        sendBlockSelectedAnalytics(sections.size(), grid);
        addSection(block.getId(), grid);
        // Grid alignment replaces the no-edge alignment that setLayoutAlignments set.
        recyclerView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        recyclerView.setNumColumns(amount);
        // once the logo is laid out, pad the grid so that it starts below the logo
        logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so the padding is set only once.
                // With a logo of bottom 120 px and 96 px padding the top padding becomes 168 px;
                // without a logo it is just the padding.
                logo.getViewTreeObserver().removeOnPreDrawListener(this);
                final ThemeEvaluator evaluator = new ThemeEvaluator(theme, null, getContext());
                int topp = padding;
                if (evaluator.hasLogo()) {
                    topp = logo.getBottom() + padding / 2;
                }
                recyclerView.setPadding(padding, topp, padding, padding);
                return true;
            }
        });
        // Rows scroll through the padded area instead of being clipped at it.
        recyclerView.setClipToPadding(false);
    }

    private void process(final WatchableStripeBlock block) {
        // Lately watched content goes to LatelyWatchedManager, and the stripe for it is built from
        // the continue-watching provider. Every other stripe block becomes a TvStripeBlock that
        // reports focus to the pane.
        if (Block.CONTENT_ORIGIN_LATELYWATCHED.equals(block.getContentOrigin())) {
            LatelyWatchedManager.getInstance().setLatelyWatchedContent(block.getContent());
            addSection(block.getId(), createTvStripeSection(block.getTitle(), block.getContentOrigin()));
        } else {
            final TvStripeBlock stripe = new TvStripeBlock(getContext(), block, this);
            stripe.setFocusListener(focusListener);
            addSection(block.getId(), stripe);
        }
    }

    private void process(final ProductMarketingBlock block, List<Block> allBlocks) {
        // The flag is true when any block in the same view is a ViewCodeBlock with this code
        // identifier.
        boolean viaPlayExternalAPM = allBlocks
                .stream()
                .anyMatch(b -> b instanceof ViewCodeBlock && ((ViewCodeBlock) b).getCodeIdentifier().equals("viaplayexternalview"));
        final TvProductMarketingBlock product = new TvProductMarketingBlock(block, viaPlayExternalAPM);
        addSection(block.getId(), product);
    }

    private void process(final WatchableEventInformationBlock block) {
        final WatchableEventDetailsModel model = new WatchableEventDetailsModel(block);
        // Event info blocks pass true for overrideMiniView, while watchable and series info blocks
        // pass false.
        createWatchableInfoViews(model, block.getId(), true, block.getType());
    }

    private void process(final WatchableEventVerticalListBlock block) {
        final TvEventVerticalListBlock list = new TvEventVerticalListBlock(getActivity(), block);
        addSection(block.getId(), list);
    }

    /**
     * Null sections are ignored. Saved state is restored before the section is added to the
     * adapter, so the section is first bound with its restored state.
     */
    private void addSection(final String id, final SectionAdapter.Section section) {
        if (section != null) {
            sections.put(id, section);
            if (savedSectionStates != null && savedSectionStates.containsKey(id)) {
                section.restoreState(savedSectionStates.getBundle(id));
            }
            sectionAdapter.addSection(section);
        }
    }

    /**
     * Returns null when createProvider knows no provider for the origin. Otherwise it returns a
     * stripe whose observer passes only the empty and non-empty switches and whole-list changes to
     * the outer list, as for bulletins.
     */
    private SectionAdapter.Section createTvStripeSection(final String name, final String contentOrigin) {
        final int width = getResources().getDimensionPixelSize(R.dimen.tv_default_card_width);
        final TvStripeSection stripe = new TvStripeSection(name, width, clickedListener);
        final RecyclerView.Adapter adapter = stripe.getAdapter();
        final TvPresenterAdapter.Provider provider = createProvider(contentOrigin, adapter);
        if (provider != null) {

            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    if (itemCount == adapter.getItemCount()) {
                        stripe.notifyDataSetChanged();
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    if (itemCount > 0 && adapter.getItemCount() == 0) {
                        stripe.notifyDataSetChanged();
                    }
                }

                @Override
                public void onChanged() {
                    stripe.notifyDataSetChanged();
                }
            });
            stripe.setProvider(provider);
            stripe.setFocusListener(focusListener);
            return stripe;
        }
        return null;
    }

    private TvPresenterAdapter.Provider createProvider(final String contentOrigin, RecyclerView.Adapter adapter) {
        // Maps a content origin string to a provider. Three origins share LiveNowProvider and
        // differ only in the integer passed to it. Any origin not listed returns null.
        switch (contentOrigin) {
            case "news":
                return new BulletinsProvider(adapter, null);
            case Block.CONTENT_ORIGIN_LATELYWATCHED:
                return new ContinueWatchingProvider(adapter, null, Playable.ContentType.RECORDING, Playable.ContentType.WATCHABLE, Playable.ContentType.WATCHABLE_EVENT);
            case "newestRecordings":
                return new SimpleProvider(PrivirelApplication.getInstance().getNewestRecordingsManager(), adapter, null);
            case "liveNow":
                return new LiveNowProvider(adapter, 23);
            case "popularRecordings":
                return new PopularRecordingsProvider(adapter);
            case "payTvNow":
                return new LiveNowProvider(adapter, 87);
            case "recordNow":
                return new LiveNowProvider(adapter, 2);
            default:
                return null;
        }
    }

    /**
     * Only these static view hrefs get the details pane layout before their blocks load.
     */
    private boolean useDetailsPane(String view) {
        return "static://frontpage".equals(view)
                || "static://evv".equals(view)
                || "static://rentalpage".equals(view)
                || "static://hbo".equals(view)
                || "static://sport".equals(view);
    }

    @Override
    public void linkSelected(final GroupLink link, final Container container) {
        // Opens the linked view only if it differs from this one and the fragment still has a
        // view.
        if (isLinkToNewView(link) && getView() != null) {
            WatchableUtil.openWatchableDetails(link.getHref(), container, requireContext(), theme);
        }
    }

    @Override
    public boolean isLinkToNewView(final GroupLink link) {
        // True only for a non-null, inactive link whose href differs from this definition's own
        // href. The definition must already be loaded, since it is read without a null check.
        final Link self = viewDefinition.getSelf();
        return link != null && !link.isActive() && self != null && !TextUtils.equals(link.getHref(), self.getHref());
    }

    @Subscribe
    public void onPlayableBookmarkUpdated(final PlayableBookmarkUpdated updated) {
        // Bookmark updates matter only when a series details block or a stripe block is present.
        // Otherwise no request is made.
        boolean seriesExists = false;
        for (int i = 0; i < sectionAdapter.getItemCount(); i++) {
            if (sectionAdapter.getSectionAt(i) instanceof TvWatchableSeriesDetailsBlock || sectionAdapter.getSectionAt(i) instanceof TvStripeBlock) {
                seriesExists = true;
                break;
            }
        }
        // no series or stripe block, nothing to update
        if (!seriesExists) {
            return;
        }

        // Fetches the play position for the updated content and applies it on the main thread. A
        // series details block updates the episode, and a stripe block updates its cards.
        // delaySubscription with a time runs on RxJava's computation scheduler by default, so the
        // request is subscribed off the calling thread. Errors are dropped.
        disposables.add(PrivirelApplication
                .getInstance().getUserPrefsApi()
                .getPlaypositions(Collections.singletonList(updated.playable.getContentId()), updated.playable.getSourceType())
                .delaySubscription(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> {
                    if (sectionAdapter != null && sectionAdapter.getItemCount() > 0) {
                        Utility.Log.v(TAG, "onPlayableBookmarkUpdated: %s", position);
                        for (int i = 0; i < sectionAdapter.getItemCount(); i++) {
                            final SectionAdapter.Section section = sectionAdapter.getSectionAt(i);
                            if (section instanceof TvWatchableSeriesDetailsBlock) {
                                ((TvWatchableSeriesDetailsBlock) section).updateEpisodeBookmark(position, (Watchable) updated.playable);
                            } else if (section instanceof TvStripeBlock) {
                                ((TvStripeBlock) section).updateBookmark(position);
                            }
                        }
                    }
                }, throwable -> {
                })
        );
    }

    @Nullable
    @Override
    public View onFocusSearch(View focused, int direction) {
        // Acts only when the focused view is the root's current focus. A null return lets the
        // framework do its normal focus search.
        if (root != null && focused == root.findFocus()) {
            if (direction == View.FOCUS_UP) {
                // In details mode, moving up from the list returns to the pane view that sent
                // focus down. For a season item the pane slides back into place and the list
                // shrinks toward 0.3. Because tempHeight is fixed at the start, a list at 0.8
                // halfway through the animation sits at 0.8 - 0.5 * 0.5 = 0.55.
                if (isWatchableDetailsMode && upFocus != null && root.getFocusedChild() == recyclerView) {
                    final Object tag = upFocus.getTag();
                    if (tag instanceof Watchable && (((Watchable) tag).getType()).equals(Watchable.TYPE_SEASON)) {
                        float tempHeight = currentHeightPercentage;
                        details.animate()
                                .translationY(0)
                                .setUpdateListener(animator -> setLayoutAlignments(tempHeight - (tempHeight - 0.3f) * animator.getAnimatedFraction())).start();
                    }
                    return upFocus;
                }
                if (!fakeHero.isFocusable()) {
                    return null;
                }
                if (root.getFocusedChild() == recyclerView) {
                    return fakeHero;
                }
                // No explicit up target keeps focus where it is.
                if (focused.getNextFocusUpId() == View.NO_ID) {
                    return focused;
                }
            } else if (direction == View.FOCUS_RIGHT) {
                // A view without an explicit right target keeps focus, so focus does not leave it
                // to the right.
                if (focused.getNextFocusRightId() == View.NO_ID) {
                    return focused;
                }
            } else if (direction == View.FOCUS_DOWN && focused.getNextFocusDownId() == R.id.recycler_view) {
                if (isWatchableDetailsMode) {
                    final Object tag = focused.getTag();
                    if (tag instanceof Watchable && (((Watchable) tag).getType()).equals(Watchable.TYPE_SEASON)) {
                        float tempHeight = currentHeightPercentage;
                        details.animate()
                                .translationY(-details.getMeasuredHeight() * 0.7f)
                                .setUpdateListener(animator -> setLayoutAlignments(tempHeight - (tempHeight - 0.8f) * animator.getAnimatedFraction())).start();
                    }
                    upFocus = focused;
                }
                return recyclerView;
            }
        }
        return null;
    }

    @Subscribe
    public void onPurchaseCompletedEvent(PurchaseCompletedEvent event) {
        // The pane's model must be a WatchableDetailsModel here, because it is cast without a
        // check. After the forced reload every section is redrawn, and errors are dropped.
        final WatchableDetailsModel watchableDetailsModel = (WatchableDetailsModel) details.getModel();
        disposables.add(watchableDetailsModel.forceUpdate().cast(WatchableDetailsModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    sectionAdapter.notifyDataSetChanged();
                }, throwable -> {
                }));
    }

    @Override
    public void onTabClick(int position) {
        // Only series layouts react to tab clicks: the details tab gives the list 0.36 of the
        // height, and any other tab gives 0.3.
        if (isSeries) {
            if (position == WatchableDetailsPresenter.DETAILS_TAB) {
                setLayoutAlignments(0.36f);
            } else {
                setLayoutAlignments(0.3f);
            }
        }
    }
}
