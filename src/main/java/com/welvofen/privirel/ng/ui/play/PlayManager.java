/*
 * Keeps one shared set of play pagers and the play banner, reloaded by refresh. Both are published
 * through BehaviorSubjects, so each new subscriber gets the latest value on the Android main
 * thread. refresh loads the banner and the category list and turns every genre of every category,
 * plus a leading recent genre, into a PlayPager. It orders them by findCategoryPosition and emits
 * them together once all have arrived. getRelatedContent picks series episodes or similar movies
 * for one item, each as a pager whose paging function leaves that item out.
 */
package com.welvofen.privirel.ng.ui.play;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.data.Genre;
import privirel.ng.data.RestProgram;
import privirel.ng.data.Series;
import privirel.ng.data.play.PlayBanner;
import privirel.ng.data.play.PlayCategory;
import privirel.ng.data.play.PlayGenre;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.play.PlaySeries;
import privirel.ng.restapi.EpgApiImpl;

public class PlayManager {
    private static final String TAG = PlayManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and shared by all callers after that.
     */
    private static PlayManager instance;

    private PlayBanner banner;
    private List<PlayCategory> categories = Collections.emptyList();
    private Map<String, PlayPager> pagers = new LinkedHashMap<>();

    /**
     * Both subjects start with an empty value, so subscribers receive something before the first
     * refresh completes.
     */
    private Subject<Collection<PlayPager>> pagerSubject = BehaviorSubject.createDefault(Collections.emptyList());
    private Subject<PlayBanner> bannerSubject = BehaviorSubject.createDefault(new PlayBanner());

    private PlayManager() {
    }

    public static PlayManager getInstance() {
        if (instance == null) {
            instance = new PlayManager();
        }
        return instance;
    }

    public void refresh() {
        // On an empty banner list b.get(0) throws, and the empty error handler receives it, so the
        // previous banner stays in place. API errors are dropped the same way.
        api().getPlayBanner()
            .map(b -> b.get(0))
            .subscribe(banner -> {
                this.banner = banner;
                bannerSubject.onNext(banner);
            }, err -> {});

        // Order matters here. pagers is cleared when the request starts, and categories is set
        // before any genre flows on, so the comparator sees the new categories. sorted holds back
        // every pager until all have loaded, so they enter the LinkedHashMap in sorted order and
        // values() keeps that order. A later pager with the same id replaces the earlier one in
        // its slot. If the category request fails, nothing is emitted and the subject keeps its
        // previous list.
        api().getPlayCategories()
            .doOnSubscribe(d -> pagers.clear())
            .doOnSuccess(categories -> this.categories = categories)
            .flatMapObservable(Observable::fromIterable)
            .flatMapIterable(PlayCategory::getGenres)
            .startWithItem(PlayGenre.recent())
            .flatMapSingle(PlayPager::create)
            .sorted((p1, p2) -> findCategoryPosition(p1.getGenre()) - findCategoryPosition(p2.getGenre()))
            .subscribe(pager -> pagers.put(pager.getId(), pager), err -> {}, () -> {
                pagerSubject.onNext(new ArrayList<>(pagers.values()));
                Utility.Log.d(TAG, "refresh complete");
            });
    }

    /**
     * Returns a genre's place in the flattened category list: 0 for recent, then counting from 1
     * across each category's genres in order. For categories [movie: A, B, C] and [series: D, E],
     * series genre E skips movie (1+3=4), passes D (5) and returns 5. A genre that isn't found
     * gets Integer.MAX_VALUE and sorts last. Every result is non-negative, so the subtraction in
     * the comparator cannot overflow.
     */
    private int findCategoryPosition(PlayGenre genre) {
        if (genre.getId() == -1 && genre.getType().equals("all")) {
            return 0; // recent
        }

        int position = 1;

        for (PlayCategory category : categories) {
            // Genre ids are compared only inside a category of the same type; any other category
            // just adds its genre count.
            if (category.getType().equals(genre.getType())) {
                for (PlayGenre playGenre : category.getGenres()) {
                    if (playGenre.getId() == genre.getId()) {
                        return position;
                    } else {
                        position++;
                    }
                }
            } else {
                position += category.getGenres().size();
            }
        }

        return Integer.MAX_VALUE;
    }

    public Observable<Collection<PlayPager>> pagerObservable() {
        return pagerSubject.observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<PlayBanner> bannerObservable() {
        return bannerSubject.observeOn(AndroidSchedulers.mainThread());
    }

    private static EpgApiImpl api() {
        return PrivirelApplication.getInstance().getEpgImpl();
    }

    public Maybe<PlayPager> getRelatedContent(PlayItem item) {
        Single<PlayPager> relatedContent = null;

        // A series item is either a PlaySeries, whose own id is the series id and which excludes
        // nothing, or a PlayProgram. For a PlayProgram the series id comes from its Series and the
        // program itself is excluded from the episodes.
        if (item.getType() == RestProgram.Type.series) {
            long seriesId;
            long excludeProgramId;

            if (item instanceof PlaySeries) {
                seriesId = item.getPlayItemId();
                excludeProgramId = 0;
            } else {
                PlayProgram program = (PlayProgram) item;
                Series series = program.getSeries();
                seriesId = series != null ? series.getSeriesId() : 0;
                excludeProgramId = program.getProgramId();
            }

            // A missing series or a series id of 0 leaves relatedContent null and gives an empty
            // Maybe, the same as for items that are neither series nor movies.
            if (seriesId > 0) {
                relatedContent = getInstance().getSeriesEpisodes(seriesId, excludeProgramId);
            }
        } else if (item.getType() == RestProgram.Type.movie) {
            relatedContent = getInstance().getSimilarMovies((PlayProgram) item);
        }

        return relatedContent != null ? relatedContent.toMaybe() : Maybe.empty();
    }

    /**
     * Fetches episodes in ascending order, page by page, drops the program whose id is epgPid and
     * adds bookmark positions. Page 0 of 50 is loaded now. The pager passes 1 as excluded, so it
     * continues from page 1 and treats a page of 49 or more as full.
     */
    public Single<PlayPager> getSeriesEpisodes(long seriesId, long epgPid) {
        BiFunction<Integer, Integer, Single<List<PlayItem>>> func = (page, pageSize) -> {
            return api().getPlaySeriesPrograms(seriesId, "episode", EpgApiImpl.SortOrder.Ascending, page, pageSize)
                    .flattenAsObservable(programs -> programs)
                    .filter(program -> program.getProgramId() != epgPid)
                    .toList()
                    .compose(PlayPager::getBookmarks);
        };

        // BiFunction.apply declares Throwable, so a failure thrown while building the request is
        // returned as an error Single.
        try {
            //noinspection ConstantConditions
            return func.apply(0, 50)
                    .map(programs -> new PlayPager(func, null, programs, 1));
        } catch (Throwable e) {
            return Single.error(e);
        }
    }

    public Single<PlayPager> getSimilarMovies(PlayProgram movie) {
        // Only the movie's first genre is used. An empty genre list throws here, outside the try,
        // straight to the caller.
        Genre movieGenre = movie.getGenres().get(0);

        // Lists movies of that genre newest first by startTime, without the movie itself, and adds
        // bookmarks. The pager gets a movie-type genre built from that genre.
        BiFunction<Integer, Integer, Single<List<PlayItem>>> func = (page, pageSize) -> {
            return api().getPlayPrograms("movie", movieGenre.getId(), "startTime",
                    EpgApiImpl.SortOrder.Descending, page, pageSize)
                    .flattenAsObservable(programs -> programs)
                    .filter(program -> program.getProgramId() != movie.getProgramId())
                    .toList()
                    .compose(PlayPager::getBookmarks);
        };

        try {
            //noinspection ConstantConditions
            return func.apply(0, 50)
                    .map(programs -> new PlayPager(func,
                            new PlayGenre(movieGenre.getId(), movieGenre.getName(), "movie"), programs, 1));
        } catch (Throwable e) {
            return Single.error(e);
        }
    }
}
