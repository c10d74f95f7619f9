/*
 * Tracks connectivity for the whole process and supplies a retry policy that waits for a
 * connection and backs off exponentially. While the app is in the foreground, a
 * ConnectivityManager callback feeds CONNECTED and DISCONNECTED into a behavior subject that
 * starts as UNKNOWN. Going to the background unregisters the callback and resets the value to
 * UNKNOWN. The retry policy reads that subject to decide whether to wait, and errors it gives up
 * on are published on a second subject for app-wide handling.
 */
package com.welvofen.privirel.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import privirel.model.Utility;

public class NetworkObserver {

    public enum NetworkState {
        CONNECTED,
        DISCONNECTED,
        UNKNOWN,
    }
    private static NetworkObserver instance;

    private final ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * Replays its latest value to new subscribers, which lets retry read the current state with
     * getValue.
     */
    private final BehaviorSubject<NetworkState> networkStateSubject = BehaviorSubject.createDefault(NetworkState.UNKNOWN);
    /**
     * A publish subject, so subscribers get only errors reported after they subscribe.
     */
    private final Subject<Throwable> networkErrorSubject = PublishSubject.create();
    private Disposable disposable;

    @SuppressLint("CheckResult")
    private NetworkObserver(Context context, Observable<ApplicationVisibility> foregroundObserver) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The 500 ms debounce means a background and foreground pair arriving within that window
        // yields only the last value, so the callback is not torn down and registered again.
        foregroundObserver
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe(visibility -> {
                    if (visibility == ApplicationVisibility.FOREGROUND)
                        start();
                    else if (visibility == ApplicationVisibility.BACKGROUND)
                        stop();
                });
        start();
    }

    public static NetworkObserver getInstance() {
        if (instance == null) {
            final PrivirelApplication application = PrivirelApplication.getInstance();
            final Observable<ApplicationVisibility> foregroundObservable = application.foregroundObserver();
            instance = new NetworkObserver(application, foregroundObservable);
        }
        return instance;
    }

    /**
     * Does nothing while a registration is active, so repeated FOREGROUND events never register a
     * second callback.
     */
    private void start() {
        if (disposable == null || disposable.isDisposed()) {
            // Emit DISCONNECTED before registering since the subject may still hold
            // an old value that no longer matches the current connectivity.
            if (!Utility.isNetworkAvailable(PrivirelApplication.getInstance()))
                networkStateSubject.onNext(NetworkState.DISCONNECTED);
            // Subscribing runs createCallback, which registers the callback; disposing the
            // subscription unregisters the callback held in the field.
            disposable = Observable.create(this::createCallback)
                    .doOnDispose(() -> manager.unregisterNetworkCallback(callback))
                    .subscribe(networkStateSubject::onNext);
        }
    }

    /**
     * Publishing UNKNOWN makes retries started while in the background wait until the app returns
     * and a connected network is reported.
     */
    private void stop() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
        networkStateSubject.onNext(NetworkState.UNKNOWN);
    }
    private void createCallback(ObservableEmitter<NetworkState> emitter) {
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                if (!emitter.isDisposed())
                    emitter.onNext(NetworkState.CONNECTED);
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Losing one network may leave another active, so DISCONNECTED is sent only when
                // no active network is connected or connecting.
                final NetworkInfo info = manager.getActiveNetworkInfo();
                if (!emitter.isDisposed() && (info == null || !info.isConnectedOrConnecting()))
                    emitter.onNext(NetworkState.DISCONNECTED);
            }

            @Override
            public void onUnavailable() {
                if (!emitter.isDisposed())
                    emitter.onNext(NetworkState.DISCONNECTED);
            }
        };

        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // From API 23 only networks the system has validated as reaching the internet count as
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Request callback each time network connectivity changes
        manager.registerNetworkCallback(builder.build(), callback);
    }

    /**
     * Default retry policy: retry 5 times with exponential backoff
     */
    public Publisher<Object> retry(Flowable<Throwable> errors) {
        // An IOException that keeps recurring waits five times and fails on its sixth occurrence.
        return retry(errors, 5);
    }

    /**
     * Retry policy: retry defined amount of times with exponential backoff
     */
    public Publisher<Object> retry(Flowable<Throwable> errors, int retries) {
        // Each error is paired with the next number from 1 to retries + 1. An IOException keeps
        // its number while that number is below retries + 1; any other error, or the last slot,
        // gets -100. With retries 5, repeated IOExceptions wait 2, 4, 8, 16 and 32 seconds, and
        // the sixth fails.
        return errors
                .zipWith(Observable.range(1, retries + 1).blockingIterable(),
                        // Do not retry if exception is not IOException (such as JsonSyntaxException).
                        (throwable, retryCount) -> Pair.create(throwable, (throwable instanceof IOException) && (retryCount < retries + 1) ?
                                retryCount : -100))
                .flatMap(retryCount -> {
                    // While the state is not CONNECTED, any error, even one marked -100, waits for
                    // the next CONNECTED value and emits once, asking for another attempt; its
                    // numbered slot is still used up.
                    if (networkStateSubject.getValue() != NetworkState.CONNECTED)
                        return networkStateSubject.filter(state -> state == NetworkState.CONNECTED).take(1).toFlowable(BackpressureStrategy.LATEST);
                    int cnt = (retryCount.second != null) ? retryCount.second : -100;

                    if (cnt == -100) {
                        // Report the final failure to the global network error handler.
                        networkErrorSubject.onNext(retryCount.first);
                        return Flowable.error(retryCount.first);
                    }
                    // Waits 2 to the power of the count in seconds, so count 3 waits 8 seconds.
                    return Flowable.timer((long) Math.pow(2, cnt), TimeUnit.SECONDS);
                });
    }

    // Errors that exhausted their retries, delivered on the main thread.
    public Observable<Throwable> networkError() {
        return networkErrorSubject.observeOn(AndroidSchedulers.mainThread());
    }
}
