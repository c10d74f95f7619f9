/*
 * Accumulates pages of a paged HAL collection into one list and publishes it through a
 * BehaviorSubject as pairs of all items and the items just added. The first fetchAndObserveData
 * call loads this resource's own data. loadNextPage and loadPreviousPage then request neighbouring
 * pages through startLoad and route the result to the same onSuccess, so the list can grow at
 * either end. A single loading flag allows one request at a time, and the first and last loaded
 * pages mark the range already held.
 */
package privirel.ng.hal;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import privirel.ng.mediamorph.MediaMorphApi;

@HalResource
public abstract class PagingResource<T extends PagingResource<T, E>, E>
        implements SingleObserver<kotlin.Pair<? extends PagingResource<T, E>, List<E>>> {

    private final transient List<E> allFetchedData = new ArrayList<>();
    /* pair <all items, new items> */
    private final transient Subject<kotlin.Pair<List<E>, List<E>>> subject = BehaviorSubject.createDefault(
            new kotlin.Pair<>(
                    new ArrayList<>(),
                    new ArrayList<>()));
    private Link self;
    private Page page;
    private transient boolean hasLoadedInitialData = false;
    private transient boolean loading = false;
    private transient Page firstLoadedPage = null;
    private transient Page lastLoadedPage = null;

    public Link getSelf() {
        return self;
    }

    public void setSelf(Link self) {
        this.self = self;
    }

    public Page getPage() {
        return page;
    }

    public boolean hasAnyData() {

        // A missing page and a total of zero elements both count as having no data.
        return this.page != null && this.page.getTotalElements() > 0;
    }

    public Observable<kotlin.Pair<List<E>, List<E>>> fetchAndObserveData() {
        var singleEmbedded = this.getData();
        // Later calls only return the subject, so several callers share one initial load. A null
        // getData never loads.
        if (!this.hasLoadedInitialData && !this.loading && singleEmbedded != null) {
            this.loading = true;
            // This resource is paired with its items so that onSuccess reads the page metadata the
            // same way it does for loaded neighbours.
            singleEmbedded.map((Function<List<E>, kotlin.Pair<? extends PagingResource<T, E>, List<E>>>) es -> new kotlin.Pair<>(this, es)).subscribe(this);
        }
        return this.subject;
    }

    public final void loadNextPage() {
        if (!this.loading && this.self != null) {
            // Example: with page 2 of 5 loaded last, page 3 is requested. At page 4 the test 4 + 1
            // < 5 fails and nothing loads.
            if (this.lastLoadedPage != null && this.lastLoadedPage.getNumber() + 1 < this.lastLoadedPage.getTotalPages()) {
                this.loading = true;
                // The api comes from this resource's getData, so getData must be non-null here.
                // The page size reuses this resource's page.
                startLoad(getData().api, this.self.getHref(), this.page.getSize(), this.lastLoadedPage.getNumber() + 1)
                        .flatMap(d -> {
                            Single<List<E>> embedded = d.getData();
                            // A page without data still completes with an empty list, so the
                            // loading flag gets cleared.
                            if (embedded == null) embedded = Single.just(new ArrayList<>());
                            return Single.zip(Single.just(d), embedded, kotlin.Pair::new);
                        })
                        .subscribe(this);
            }
        }
    }

    public final void loadPreviousPage() {
        if (!this.loading && this.self != null) {
            // Loading backwards stops at page zero. If no page has been loaded yet, neither
            // direction loads.
            if (this.firstLoadedPage != null && this.firstLoadedPage.getNumber() > 0) {
                this.loading = true;
                startLoad(getData().api, this.self.getHref(), this.page.getSize(), this.firstLoadedPage.getNumber() - 1)
                        .flatMap(d -> {
                            Single<List<E>> embedded = d.getData();
                            if (embedded == null) embedded = Single.just(new ArrayList<>());
                            return Single.zip(Single.just(d), embedded, kotlin.Pair::new);
                        })
                        .subscribe(this);
            }
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Only the first match is replaced, and with no match nothing is emitted. The second element
     * of the emitted pair holds only the replacement.
     */
    public void replaceItem(E item, java.util.function.Function<E, Boolean> matchFunction) {
        boolean found = false;
        for (var i = 0; i < allFetchedData.size(); i++) {
            if (matchFunction.apply(allFetchedData.get(i))) {
                allFetchedData.set(i, item);
                found = true;
                break;
            }
        }

        if (found) {
            // The same list object is emitted every time, so observers see later changes through
            // it.
            this.subject.onNext(new kotlin.Pair(allFetchedData, Collections.singletonList(item)));
        }
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(kotlin.Pair<? extends PagingResource<T, E>, List<E>> es) {
        this.loading = false;
        this.hasLoadedInitialData = true;

        PagingResource<T, E> resource = es.getFirst();
        var newData = es.getSecond();

        // The first result sets both bounds. After that, a page below the first is prepended and a
        // page above the last is appended. A page number already inside the range adds nothing to
        // the list, but its items are still emitted as the new items.
        if (this.firstLoadedPage == null) {
            this.lastLoadedPage = this.firstLoadedPage = resource.page;
            allFetchedData.addAll(newData);
        } else {
            if (resource.page.getNumber() < this.firstLoadedPage.getNumber()) {
                this.firstLoadedPage = resource.page;
                allFetchedData.addAll(0, newData);
            } else if (resource.page.getNumber() > this.lastLoadedPage.getNumber()) {
                this.lastLoadedPage = resource.page;
                allFetchedData.addAll(newData);
            }
        }
        this.subject.onNext(new kotlin.Pair(allFetchedData, newData));
    }

    @Override
    public void onError(Throwable e) {
        // onError terminates the subject, so observers receive no further emissions after any
        // failed load.
        this.loading = false;
        this.subject.onError(e);
    }

    /**
     * Supplies this page's items as an AsyncResource; null means the page has no data.
     */
    protected abstract AsyncResource<List<E>> getData();

    /**
     * Fetches the given page number at the given page size from the base link.
     */
    protected abstract Single<T> startLoad(MediaMorphApi api, String self, int size, int pageNumber);
}
