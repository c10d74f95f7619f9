/*
 * Runs a TV search screen with a search bar, a one-column category list and a results grid.
 * Submitting a query sends one combined search over every offered category to fill the category
 * counts, then reselects the current category. Reselecting installs a paging provider for that
 * type into the shared results adapter. Each provider fetches pages of 50 results for its single
 * type and converts them through its own transform before appending them, and it loads the next
 * page when asked for an item near the end. The speech recognizer exists only between onResume and
 * onPause, and the microphone permission result starts recognition through the search bar.
 */
package com.welvofen.privirel.ng.ui.tv.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.play.PlayPager;
import com.welvofen.privirel.ng.ui.tv.TvActivityInterface;
import com.welvofen.privirel.ng.ui.tv.adapters.SearchCategoryAdapter;
import com.welvofen.privirel.ng.ui.tv.adapters.TvPresenterAdapter;
import com.welvofen.privirel.ng.ui.tv.animation.BrowseItemFocusHighlight;
import com.welvofen.privirel.ng.ui.tv.model.DetailsModel;
import com.welvofen.privirel.ng.ui.tv.presenters.EpgSearchResultPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.PlayItemCardPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.RecordingCardPresenter;
import com.welvofen.privirel.ng.ui.tv.presenters.WatchableSearchResultPresenter;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.ng.data.EventSearchResult;
import privirel.ng.data.Program;
import privirel.ng.data.ProgramSearchResult;
import privirel.ng.data.RecordingSearchResult;
import privirel.ng.data.SearchResult;
import privirel.ng.data.VodSearchResult;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.restapi.RestAPI;

import static privirel.ng.data.SearchResult.SearchResultType.epg;
import static privirel.ng.data.SearchResult.SearchResultType.events;
import static privirel.ng.data.SearchResult.SearchResultType.evv;
import static privirel.ng.data.SearchResult.SearchResultType.hbo;
import static privirel.ng.data.SearchResult.SearchResultType.play;
import static privirel.ng.data.SearchResult.SearchResultType.recording;
import static privirel.ng.data.SearchResult.SearchResultType.tvod;

public class TvSearchFragment extends Fragment
{
    private static final String TAG = TvSearchFragment.class.getSimpleName();
    /**
     * Created in onResume and destroyed in onPause, so it is null while the fragment is paused.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Created once in onCreate and shared by every provider; a category change replaces its
     * provider instead of the adapter.
     */
    private TvPresenterAdapter resultsAdapter;

    private SearchBar searchBar;
    private VerticalGridView categoriesView;
    private SearchCategoryAdapter categoriesAdapter;
    /**
     * Left inset in pixels given to every category row, which leaves room for the selection
     * indicator drawn to the left of the row.
     */
    private int categoryMarginLeft;
    private VerticalGridView resultsGrid;
    /**
     * Last submitted query, kept across view recreation; it stays null until the first submit.
     */
    private String query;
    /**
     * Categories in display order; the same list feeds the category adapter and the combined count
     * search.
     */
    private List<SearchResult.SearchResultType> types;
    /**
     * Default card width in pixels, passed to recording cards.
     */
    private int itemWidth;

    /**
     * Runtime permissions exist only from API 23, so older devices skip the request; request code
     * 0 is what onRequestPermissionsResult matches.
     */
    private SearchBar.SearchBarPermissionListener permissionListener = () ->
    {
        if(android.os.Build.VERSION.SDK_INT >= 23)
        {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
    };


    /**
     * Called after each submit and whenever the category adapter reports a selection. Resetting
     * the selection to 0 keeps the old scroll position off the new list, and the new provider
     * starts its first request as soon as it is constructed.
     */
    private SearchCategoryAdapter.TypeSelectedListener listener = type ->
    {
        resultsGrid.setSelectedPosition(0);
        resultsAdapter.setProvider(createProvider(type, query, resultsGrid, resultsAdapter, itemWidth));
        setGridColumns(type);
        // Hack to "refresh" the category recyclerview so that the drawable indicator appears on the selected category.
        categoriesView.invalidate();
    };

    /**
     * The evv and tvod categories get six poster columns with no vertical gap, and every other
     * type gets three columns with 16 px spacing. These counts match the column numbers
     * createProvider uses to size VOD items.
     */
    private void setGridColumns(SearchResult.SearchResultType type)
    {
        if(type==evv || type==tvod)
        {
            resultsGrid.setNumColumns(6);
            resultsGrid.setVerticalSpacing(0);
        }
        else
        {
            resultsGrid.setNumColumns(3);
            resultsGrid.setVerticalSpacing(16);

        }
    }

    /**
     * Returns null for any type not matched below. The VOD branch sizes items from the grid's
     * measured width, so the grid must already be laid out.
     */
    private static TvPresenterAdapter.Provider createProvider(SearchResult.SearchResultType type, String query, VerticalGridView grid, RecyclerView.Adapter adapter, int itemWidth)
    {
        TvPresenterAdapter.Provider provider = null;
        if(type==epg)
        {
            provider = new EpgSearchResultProvider(query, adapter);
        }
        else if(type==recording)
        {
            provider = new RecordingSearchResultProvider(query, adapter, itemWidth);
        }
        else if(type==evv
                || type==tvod
                || type==hbo
                || type==events)
        {
            Resources res = grid.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();

            // Calculate the item width for VOD services.
            // Six columns per row, three for HBO and events.
            // 48dp is the margin on each side of the grid view.
            // 4dp is the spacing on each side of an item.

            int columns = 6;

            if(type==hbo || type==events)
            {
                columns = 3;
            }

            // Both margins and spacing are converted from dp so the width math is in pixels;
            // vodItemWidth briefly holds the 4dp spacing before being reused.
            int gridMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm);
            int vodItemWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
            // Example at density 2 with a grid measured at 1920 px: margin 96 and spacing 8 give
            // (1920 - 192) / 6 - 16 = 272 px for six columns, or 576 - 16 = 560 px for three.
            vodItemWidth = (grid.getMeasuredWidth() - gridMargin * 2) / columns - vodItemWidth*2;

            if(type==events)
            {
                provider = new EventSearchResultProvider(query,
                        adapter,
                        vodItemWidth,
                        grid.getContext());
            }
            else
            {
                provider = new VodSearchResultProvider(type,
                        query,
                        adapter,
                        vodItemWidth,
                        grid.getContext());

            }
        }
        else if(type==play)
        {
            provider = new PlaySearchResultProvider(query, adapter);
        }
        return provider;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Recognition restarts only when the first permission in request 0 is RECORD_AUDIO and was
        // granted; a denial leaves the bar idle.
        if (requestCode == 0 && permissions.length > 0 && permissions[0].equals(Manifest.permission.RECORD_AUDIO) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            searchBar.startRecognition();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Pixel sizes are read here once and outlive view recreation, unlike the views.
        categoryMarginLeft = getResources().getDimensionPixelSize(R.dimen.tv_recordings_folder_margin_left);
        itemWidth = getResources().getDimensionPixelSize(R.dimen.tv_default_card_width);
        // The click handler casts the host activity, so the activity must implement
        // TvActivityInterface; it opens details for whatever item the current provider returned.
        resultsAdapter = new TvPresenterAdapter(new RecordingCardPresenter(itemWidth), new BrowseItemFocusHighlight(2, false)
                , item -> ((TvActivityInterface)requireActivity()).showDetails(DetailsModel.create(item)));

        types = new ArrayList<>();
        types.add(epg);
        // Basic users get no recording category; play is added only when that library metadata is
        // enabled, and hbo is always last.
        if(!CredentialManager.getInstance(getContext()).isBasicUser())
        {
            types.add(recording);
        }
        Collections.addAll(types, tvod, evv, events);
        if(MetaFactory.productIdToProgramLibraryMetaData(9223372036854775804L).enabled)
        {
            types.add(play);
        }
        types.add(privirel.ng.data.SearchResult.SearchResultType.hbo);


        // Field initializers run before onCreate, so listener is already assigned when handed to
        // the adapter.
        categoriesAdapter = new SearchCategoryAdapter(types, listener);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tv_search, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        searchBar = view.findViewById(R.id.search_bar);
        searchBar.setPermissionListener(permissionListener);

        // Only submit does work; typing and keyboard dismissal are ignored.
        searchBar.setSearchBarListener(new SearchBar.SearchBarListener()
        {
            @Override
            public void onSearchQueryChange(String query)
            {
            }


            @Override
            public void onSearchQuerySubmit(String query)
            {
                AnalyticsHelpers.sendSearchQueryAnalytics(query);

                TvSearchFragment.this.query = query;

                RestAPI api = PrivirelApplication.getInstance().getRestAPI();
                // This request only feeds categoriesAdapter.setCounts; the visible results come
                // from the provider installed below, which makes its own paged request. On failure
                // a toast appears and the counts keep their previous values.
                api.search(query, TvSearchFragment.this.types.toArray(new SearchResult.SearchResultType[0]), false, 0,0, true,null , null, 8)
                        .subscribe(results ->
                        {
                            categoriesAdapter.setCounts(results);

                        }, throwable ->
                        {
                            Toast.makeText(view.getContext(), R.string.popup_error_error_in_server_connection, Toast.LENGTH_SHORT).show();
                        });

                // Called right after subscribing, without waiting for the counts, so the results
                // for the current category load alongside the count request.
                listener.typeSelected(categoriesAdapter.getCurrentType());
            }


            @Override
            public void onKeyboardDismiss(String query)
            {
            }
        });
        
        int accentColor = ContextCompat.getColor(requireContext(), R.color.program_library_color);
        searchBar.setSearchAffordanceColorsInListening(new SearchOrbView.Colors(accentColor, accentColor));

        // Raises the search bar in its parent's drawing order so it draws over the views that
        // follow it in the layout.
        searchBar.bringToFront();

        resultsGrid = view.findViewById(R.id.recordings_grid);
        resultsGrid.setNumColumns(3);
        resultsGrid.setAdapter(resultsAdapter);
        resultsGrid.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);

        categoriesView = view.findViewById(R.id.folders);
        // Every category row is shifted right by categoryMarginLeft; CategoryItemDecoration later
        // draws its indicator inside that gap.
        categoriesView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
            {
                outRect.left = categoryMarginLeft;
            }
        });

        categoriesView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        categoriesView.setNumColumns(1);
        categoriesView.setAdapter(categoriesAdapter);
        categoriesView.addItemDecoration(new CategoryItemDecoration(ContextCompat.getDrawable(requireContext(), R.drawable.ic_tv_rec_folder_indicator)));
        // Applies the column layout of the adapter's initial category before any query exists.
        setGridColumns(categoriesAdapter.getCurrentType());

        // When the view is rebuilt after a search, focus goes to the existing results rather than
        // the search bar.
        if(query!=null)
        {
            resultsGrid.requestFocus();
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with onPause, which detaches and destroys this instance, so a fresh recognizer is
        // made on each resume.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(requireContext());
        searchBar.setSpeechRecognizer(speechRecognizer);
        Analytics.screenView("search-view")
                .send();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Detached from the bar before destroy so the bar no longer holds a destroyed recognizer.
        searchBar.setSpeechRecognizer(null);
        speechRecognizer.destroy();
        speechRecognizer = null;
    }


    /**
     * Base paging provider: keeps the accumulated items and the loading and hasAll flags, and
     * issues single-type search requests. Subclasses supply the presenter, the item view type and
     * transform, which converts raw results into T.
     */
    private abstract static class SearchResultProvider<T> implements TvPresenterAdapter.Provider
    {
        /**
         * Grows only by appended pages; update is the only place it is cleared.
         */
        private List<T> results = new ArrayList<>();

        /**
         * Set once a page comes back shorter than 50, which stops further loads.
         */
        private boolean hasAll = false;
        /**
         * Keeps a second request from starting while one is still running.
         */
        private boolean loading = false;

        private final Class<T> clazz;
        private final SearchResult.SearchResultType type;
        private final String query;
        private final RecyclerView.Adapter adapter;
        private final Presenter presenter;
        private final String sortBy;
        private final RestAPI.SortOrder sortOrder;
        private final Integer version;

        /**
         * Holds only the most recent request, which close disposes.
         */
        private io.reactivex.rxjava3.disposables.Disposable disposable;


        SearchResultProvider(Class<T> clazz, SearchResult.SearchResultType type, String query, RecyclerView.Adapter adapter, Presenter presenter, String by, RestAPI.SortOrder sortOrder, Integer version)
        {
            this.clazz = clazz;
            this.type = type;
            this.query = query;
            this.adapter = adapter;
            this.presenter = presenter;
            this.sortBy = by;
            this.sortOrder = sortOrder;

            this.version = version;

            // Construction starts the first request, so creating a provider already hits the
            // network.
            update();
        }


        /**
         * The notify after clearing removes the old rows from the grid before the first page, at
         * offset 0, is requested.
         */
        private void update()
        {
            hasAll = false;
            results.clear();
            adapter.notifyDataSetChanged();
            loadMore();
        }

        /**
         * Reading near the end triggers the next page. With 50 loaded, asking for index 36 (36 >
         * 35) calls loadMore; while fewer than 15 are loaded, every get calls it, and the loading
         * flag absorbs the repeats.
         */
        @Override
        public Object get(int i)
        {
            //TODO: Figure out a better value than 15, depending on how many columns we'll have.
            if(i>results.size()-15)
            {
                loadMore();
            }
            return results.get(i);
        }

        /**
         * The offset is the current size with a page size of 50, so after two full pages the next
         * request starts at 100.
         */
        private void loadMore()
        {

            if(!loading && !hasAll)
            {
                RestAPI api = PrivirelApplication.getInstance().getRestAPI();
                // The loading flag is set on subscribe and cleared after success or error, so
                // after a failed page the next get retries. Errors are otherwise dropped.
                disposable = api.search(query, new SearchResult.SearchResultType[]{type}, false, size(), 50, false, sortBy, sortOrder, version)
                        .doOnSubscribe(disposable -> loading = true)
                        .map(searchQueryResults -> Arrays.asList(searchQueryResults.getSearchResultsOfType(type)))
                        .compose(this::transform)
                        .doAfterTerminate(() ->
                                {
                                    loading = false;
                                }
                        )
                        .subscribe(contents ->
                        {
                            // A page of, say, 37 items marks the end. A full page of exactly 50
                            // causes one more request, and only when that comes back short, even
                            // empty, is hasAll set.
                            if(contents.size()<50)
                            {
                                hasAll = true;
                            }

                            int oldSize = results.size();
                            results.addAll(contents);
                            // Rows are inserted after the existing ones, for example from 50 with
                            // a count of 37, so the visible rows keep their positions.
                            adapter.notifyItemRangeInserted(oldSize, contents.size());

                        }, throwable ->
                        {
                            //TODO: Handle search error
                        });
            }
        }

        /**
         * Each subclass overrides this to turn the page of raw results into its own item type.
         */
        SingleSource<List<T>> transform(Single<List<SearchResult>> s)
        {
            throw null;
        }



        @Override
        public int size()
        {
            return results.size();
        }

        @Override
        public Presenter getPresenter()
        {
            return presenter;
        }


        @Override
        public void close()
        {
            if(disposable!=null)
            {
                disposable.dispose();
            }
        }


        /**
         * Search results are left as they are when recordings are removed.
         */
        @Override
        public void removeRecordings(long[] removedRecordingsProgramIds)
        {

        }
    }


    /**
     * Recordings are sorted by startTimeUTC descending, so the newest come first. The cast
     * requires every result of this type to be a RecordingSearchResult.
     */
    private static class RecordingSearchResultProvider extends SearchResultProvider<Recording>
    {
        RecordingSearchResultProvider(String query, RecyclerView.Adapter adapter, int itemWidth)
        {
            super(Recording.class, recording, query, adapter, new RecordingCardPresenter(itemWidth), "startTimeUTC", RestAPI.SortOrder.Descending, null);
        }

        @Override
        SingleSource<List<Recording>> transform(Single<List<SearchResult>> s)
        {
            return s
                    .flattenAsObservable(results -> results)
                    .cast(RecordingSearchResult.class)

                    .map(RecordingSearchResult::convertToRecording)
                    //TODO: Should we fetch recording bookmarks here?
                    .toList();
        }

        @Override
        public int getItemViewType()
        {
            // Each provider reports a view type from 1 to 4. Event and VOD providers share 3
            // because they use the same presenter class.
            return 2;
        }
    }


    private static class EventSearchResultProvider extends SearchResultProvider<WatchableEvent>
    {
        EventSearchResultProvider(String query, RecyclerView.Adapter adapter, int itemWidth, Context ctx)
        {
            // Uses the VOD width computed in createProvider with three columns.
            super(WatchableEvent.class, events, query, adapter, new WatchableSearchResultPresenter(ctx, itemWidth), null, null, 8);
        }

        @Override
        SingleSource<List<WatchableEvent>> transform(Single<List<SearchResult>> s)
        {
            return s
                    .flattenAsObservable(results -> results)
                    .cast(EventSearchResult.class)

                    .map(EventSearchResult::getWatchableEvent)
                    .toList();
        }


        @Override
        public int getItemViewType()
        {
            return 3;
        }
    }




    private static class VodSearchResultProvider extends SearchResultProvider<Watchable>
    {
        VodSearchResultProvider(SearchResult.SearchResultType type, String query, RecyclerView.Adapter adapter, int itemWidth, Context ctx)
        {
            // The same presenter as events; the type argument chooses which VOD category is
            // queried.
            super(Watchable.class, type, query, adapter, new WatchableSearchResultPresenter(ctx, itemWidth), null, null, 8);
        }

        @Override
        SingleSource<List<Watchable>> transform(Single<List<SearchResult>> s)
        {
            return s
                    .flattenAsObservable(results -> results)
                    .cast(VodSearchResult.class)

                    .map(VodSearchResult::getWatchableItem)
                    .toList();
        }


        @Override
        public int getItemViewType()
        {
            return 3;
        }
    }


    private static class EpgSearchResultProvider extends SearchResultProvider<Program>
    {
        EpgSearchResultProvider(String query, RecyclerView.Adapter adapter)
        {
            // When the channel list becomes available, the presenter's listener redraws every row
            // so programs already shown can pick up their channel data.
            super(Program.class, epg, query, adapter, new EpgSearchResultPresenter(new ChannelManager.ChannelListListener()
            {
                @Override
                public void onChannelListAvailable()
                {
                    adapter.notifyDataSetChanged();
                }


                @Override
                public void onChannelListError()
                {
                    //TODO: Handle EPG list error
                }
            }), null, null, null);
        }

        @Override
        SingleSource<List<Program>> transform(Single<List<SearchResult>> s)
        {
            // Only the ids from the search are kept; one details call per page then yields the
            // Program objects.
            return s
                    .flattenAsObservable(results -> results)
                    .map(SearchResult::getId)
                    .toList()
                    .flatMap(PrivirelApplication.getInstance().getEpgImpl()::getProgramsDetails);
        }

        @Override
        public int getItemViewType()
        {
            return 1;
        }
    }


    private static class PlaySearchResultProvider extends SearchResultProvider<PlayProgram>
    {
        PlaySearchResultProvider(String query, RecyclerView.Adapter adapter)
        {
            super(PlayProgram.class, play, query, adapter, new PlayItemCardPresenter(null), null, null, null);
        }

        @Override
        SingleSource<List<PlayProgram>> transform(Single<List<SearchResult>> s)
        {
            // The ids are resolved to play programs, and PlayPager then attaches their bookmarks
            // before the list reaches the grid.
            return s
                    .flattenAsObservable(results -> results)
                    .cast(ProgramSearchResult.class)

                    .map(privirel.ng.data.SearchResult::getId)
                    .toList()

                    .flatMap(PrivirelApplication.getInstance().getEpgImpl()::getPlayPrograms)

                    .compose(PlayPager::getBookmarks);
        }


        @Override
        public int getItemViewType()
        {
            return 4;
        }
    }


    /**
     * Draws an indicator to the left of the selected category row, using the adapter's current
     * category position.
     */
    private static class CategoryItemDecoration extends RecyclerView.ItemDecoration
    {
        private final Drawable drawable;

        CategoryItemDecoration(Drawable drawable)
        {
            this.drawable = drawable;
            // Bounds stay at the origin; onDraw moves the canvas instead of the bounds.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }


        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
        {
            super.onDraw(c, parent, state);

            SearchCategoryAdapter categoryAdapter = (SearchCategoryAdapter)parent.getAdapter();
            // Only attached children are checked, so nothing is drawn while the selected row is
            // scrolled out of view.
            int currentSelected = categoryAdapter.getCurrentCategoryPosition();

            for(int i = 0; i < parent.getChildCount(); i++)
            {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if(position==currentSelected)
                {
                    // Centres the indicator vertically: a child from 100 to 160 with a 24 px
                    // drawable gives 100 + 30 - 12 = 118.
                    int top = child.getTop() + (child.getBottom()-child.getTop())/2 - drawable.getIntrinsicHeight()/2;
                    // Places the indicator just left of the row, inside the left offset that the
                    // margin decoration reserves.
                    int left = child.getLeft() - drawable.getIntrinsicWidth();
                    // Saving and restoring the canvas confines the translation to this one draw.
                    c.save();
                    c.translate(left, top);
                    drawable.draw(c);
                    c.restore();
                }
            }
        }
    }
}
