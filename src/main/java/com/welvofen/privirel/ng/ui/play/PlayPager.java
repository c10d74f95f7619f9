/*
 * Holds the growing item list for one genre and loads more pages on demand through a paging
 * function of (page, pageSize) that returns a Single of items. create fetches page 0 and builds
 * the pager. loadMore appends later pages and republishes the list through a BehaviorSubject
 * observed on the Android main thread. getBookmarks is also used by PlayManager and attaches a
 * Recording, with any stored play position, to each program.
 */
package com.welvofen.privirel.ng.ui.play;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.ng.data.play.PlayGenre;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.restapi.EpgApiImpl;

public class PlayPager {
    private final PlayGenre genre;
    /**
     * The same mutable list instance is emitted on every update and returned by getItems, so
     * observers see it grow in place.
     */
    private final List<PlayItem> items = new ArrayList<>();
    private final BiFunction<Integer, Integer, Single<List<PlayItem>>> function;
    private final Subject<List<PlayItem>> itemsSubject = BehaviorSubject.createDefault(Collections.emptyList());

    /**
     * Page 0 is fetched before construction, so paging continues at page 1.
     */
    private int nextPage = 1;
    private boolean loading = false;
    private boolean hasAllData = false;
    /** A page this long is full: 50, less the items that the function filters out of the listing. */
    private final int fullPage;

    PlayPager(BiFunction<Integer, Integer, Single<List<PlayItem>>> function, PlayGenre genre,
            List<PlayItem> initialData, int excluded) {
        this.function = function;
        this.genre = genre;
        this.fullPage = 50 - excluded;

        if (initialData != null) {
            items.addAll(initialData);
            itemsSubject.onNext(items);
            // A first page shorter than a full one means the listing is complete, e.g. 30 items
            // stops any further loads.
            hasAllData = initialData.size() < fullPage;
        } else {
            // With no initial data, loading restarts at page 0. hasAllData stays false, so a
            // failed first load can be retried by loadMore.
            nextPage = 0;
        }
    }

    public PlayGenre getGenre() {
        return genre;
    }

    public List<PlayItem> getItems() {
        return items;
    }

    public void loadMore() {
        if (loading || hasAllData) {
            return;
        }

        // loading is set on subscribe and cleared after success or error, which blocks overlapping
        // requests. A failed page changes neither nextPage nor hasAllData, and a throw from apply
        // is swallowed too.
        try {
            // nextPage advances only after a page loads, so a failed page is requested again.
            function.apply(nextPage, 50)
                .doOnSubscribe(d -> loading = true)
                .doAfterTerminate(() -> loading = false)
                .subscribe(nextItems -> {
                    nextPage++;
                    items.addAll(nextItems);

                    // With fullPage 50, a page of 50 keeps paging open, while a page of 12 marks
                    // the listing complete.
                    if (nextItems.size() < fullPage) {
                        hasAllData = true;
                    }

                    itemsSubject.onNext(items);
                }, (err) -> {});
        } catch (Throwable throwable) {
        }
    }

    public Observable<List<PlayItem>> itemsObservable() {
        return itemsSubject.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A failed first request still yields a pager with no items and nextPage 0, so this Single
     * fails only when apply itself throws.
     */
    public static Single<PlayPager> create(PlayGenre genre) {
        try {
            BiFunction<Integer, Integer, Single<List<PlayItem>>> func = getData(genre);
            return func.apply(0, 50)
                    .map(items -> new PlayPager(func, genre, items, 0))
                    .onErrorReturn(throwable -> new PlayPager(func, genre, null, 0));
        } catch (Throwable throwable) {
            return Single.error(throwable);
        }
    }

    /**
     * Series genres list series newest first by startTime and cast them to PlayItem without
     * bookmarks. Every other type passes its type string to getPlayPrograms and adds bookmarks.
     */
    private static BiFunction<Integer, Integer, Single<List<PlayItem>>> getData(PlayGenre genre) {
        if ("series".equals(genre.getType())) {
            return (page, pageSize) -> api()
                    .getPlaySeries(genre.getId(), "startTime", EpgApiImpl.SortOrder.Descending, page, pageSize)
                    .flatMapObservable(Observable::fromIterable)
                    .cast(PlayItem.class)
                    .toList();
        } else {
            return (page, pageSize) -> api()
                    .getPlayPrograms(genre.getType(), genre.getId(), "startTime", EpgApiImpl.SortOrder.Descending,
                            page, pageSize)
                    .compose(PlayPager::getBookmarks);
        }
    }

    @SuppressWarnings("unchecked")
    public static <R> SingleSource<List<R>> getBookmarks(Single<List<PlayProgram>> single) {
        UserPrefsAPI userPrefsAPI = PrivirelApplication.getInstance().getUserPrefsApi();
        return single.flatMap((programs) -> Observable.fromIterable(programs)
                .doOnNext(program -> program.setRecording(new Recording(program)))
                .map(PlayProgram::getRecording)
                .map(Recording::getContentId)
                .toList()
                .flatMapObservable(pids -> userPrefsAPI.getPlaypositions(pids, "privirel-program"))
                .toList()
                .map((bookmarks) -> {
                    List<R> list = new ArrayList<>();

                    for (PlayProgram program : programs) {
                        bookmarks.stream()
                                .filter(playPosition -> playPosition.getId().equals(program.getContentId()))
                                .findFirst()
                                .ifPresent(position -> program.getRecording().setPlayPosition(position.getPositionMs()));
                        list.add((R) program);
                    }

                    return list;
                })
        );
    }

    private static EpgApiImpl api() {
        return PrivirelApplication.getInstance().getEpgImpl();
    }

    /**
     * PlayManager uses this as the map key, e.g. "movie-12", so pagers with the same type and id
     * replace each other.
     */
    public String getId() {
        return genre.getType() + "-" + genre.getId();
    }
}
