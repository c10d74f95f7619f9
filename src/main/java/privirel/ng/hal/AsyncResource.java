/*
 * Lazily resolves a HAL resource. The value may arrive already embedded; otherwise the first
 * subscriber triggers a fetch of the self link, and every subscriber waiting at that moment
 * receives the one result. The class is both the Single that callers subscribe to and the
 * SingleObserver of its own fetch. Those two roles share the embedded value, a copy-on-write array
 * of waiting subscribers, and a counter that keeps concurrent subscribers from starting a second
 * request. Subclasses supply the fetch through callApi.
 */
package privirel.ng.hal;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import privirel.ng.mediamorph.MediaMorphApi;

public abstract class AsyncResource<T> extends Single<T> implements SingleObserver<T>, Serializable {
    /**
     * A shared empty array serves as the idle state of the subscriber list and is restored
     * whenever the list drains.
     */
    static final AsyncResourceDisposable[] EMPTY = new AsyncResourceDisposable[0];
    protected transient MediaMorphApi api;
    protected T embedded;
    protected Link self;
    private transient AtomicReference<AsyncResourceDisposable<T>[]> observers;
    /**
     * Only the subscriber that moves this counter up from zero starts a request. Each completion
     * resets it to zero.
     */
    private transient AtomicInteger wip;

    public AsyncResource() {
        this.observers = new AtomicReference<>(EMPTY);
        this.wip = new AtomicInteger();
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Default deserialization leaves transient fields unset, so the api is fetched from the
        // application and the subscriber list and counter are rebuilt. Without this, subscribing
        // to a deserialized instance would hit a null list.
        this.api = PrivirelApplication.getInstance().getViewApi().getApi();
        this.observers = new AtomicReference<>(EMPTY);
        this.wip = new AtomicInteger();
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        var disposable = new AsyncResourceDisposable<>(observer, this);
        observer.onSubscribe(disposable);
        // A cached value is delivered synchronously unless the subscriber disposed itself during
        // onSubscribe.
        if (this.embedded != null) {
            if (!disposable.isDisposed()) {
                observer.onSuccess(this.embedded);
            }
        } else {
            // add always returns true, so this undoes the registration when the subscriber
            // disposed before being added, because its own dispose call found nothing to remove.
            if (this.add(disposable) && disposable.isDisposed()) {
                this.remove(disposable);
            }
            // A result may have arrived after the first check and before this subscriber was added.
            var value = this.embedded;
            if (value != null) {
                // The compareAndSet claims the subscriber, so it receives exactly one onSuccess
                // even if onSuccess is concurrently trying to deliver the same value.
                if (disposable.compareAndSet(false, true)) {
                    this.remove(disposable);
                    observer.onSuccess(value);
                }
            } else if (this.wip.getAndIncrement() == 0) {
                callApi(self.getHref()).subscribe(this);
            }
        }
    }

    /**
     * Copy-on-write append, retried until no other thread has swapped the array in between. For
     * example, a list of two is replaced by a new array of three.
     */
    boolean add(AsyncResourceDisposable<T> disposable) {
        while (true) {
            var arr = this.observers.get();
            var len = arr.length;

            @SuppressWarnings("unchecked")
            var newArr = new AsyncResourceDisposable[len + 1];
            System.arraycopy(arr, 0, newArr, 0, len);
            newArr[len] = disposable;

            if (this.observers.compareAndSet(arr, newArr)) {
                return true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    void remove(AsyncResourceDisposable<T> disposable) {
        while (true) {
            var arr = this.observers.get();
            var len = arr.length;
            if (len == 0) {
                return;
            }

            var j = -1;

            for (var i = 0; i < len; i++) {
                if (arr[i] == disposable) {
                    j = i;
                    break;
                }
            }

            if (j < 0) {
                return;
            }

            AsyncResourceDisposable[] newArr;
            if (len == 1) {
                // Removing the last entry reverts to the shared empty array instead of allocating
                // a new one.
                newArr = EMPTY;
            } else {
                newArr = new AsyncResourceDisposable[len - 1];
                System.arraycopy(arr, 0, newArr, 0, j);
                System.arraycopy(arr, j + 1, newArr, j, len - j - 1);
            }

            if (this.observers.compareAndSet(arr, newArr)) {
                return;
            }
        }
    }

    @SuppressWarnings("NewApi")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AsyncResource<?> that = (AsyncResource<?>) o;
        // Resources with a link are equal when their links are equal, whatever data they hold.
        // Embedded-only resources compare by value.
        if (this.self != null) {
            return Objects.equals(self, that.self);
        } else {
            return Objects.equals(embedded, that.embedded);
        }
    }

    @SuppressWarnings("NewApi")
    @Override
    public int hashCode() {
        if (this.self != null) {
            return Objects.hash(self);
        } else {
            return Objects.hash(embedded);
        }
    }

    /**
     * Dropping the cached value makes the next subscription fetch again. A resource without a link
     * keeps its value, since it could not refetch it.
     */
    public AsyncResource<T> forceRefresh() {
        if (this.self != null) {
            this.embedded = null;
        }
        return this;
    }

    public boolean isValid() {
        return this.embedded != null || this.self != null;
    }

    public boolean isEmbedded() {
        return this.embedded != null;
    }

    public T getEmbedded() {
        return this.embedded;
    }

    public Link getLink() {
        return this.self;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onSuccess(T t) {
        this.embedded = t;
        // getAndSet detaches all current waiters at once, so subscribers arriving afterwards find
        // the stored value instead. Each waiter is claimed by compareAndSet before delivery.
        for (var inner : this.observers.getAndSet(EMPTY)) {
            if (inner.compareAndSet(false, true)) {
                inner.observer.onSuccess(t);
            }
        }
        // The counter is reset after delivery so a later refresh can start another request.
        this.wip.set(0);
    }

    @Override
    public void onError(Throwable e) {
        // Clearing the value on failure makes the next subscription retry the fetch.
        this.embedded = null;
        for (var inner : this.observers.getAndSet(EMPTY)) {
            if (!inner.isDisposed()) {
                inner.observer.onError(e);
            }
        }
        this.wip.set(0);
    }

    protected abstract Single<T> callApi(String url);

    /**
     * A per-subscriber handle whose boolean means either disposed or already delivered. Disposing
     * it also unregisters it from the parent.
     */
    static class AsyncResourceDisposable<T> extends AtomicBoolean implements Disposable {
        final SingleObserver<? super T> observer;
        final AsyncResource<T> parent;

        AsyncResourceDisposable(SingleObserver<? super T> actual, AsyncResource<T> parent) {
            this.observer = actual;
            this.parent = parent;
        }

        @Override
        public void dispose() {
            if (this.compareAndSet(false, true)) {
                this.parent.remove(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return this.get();
        }
    }
}
