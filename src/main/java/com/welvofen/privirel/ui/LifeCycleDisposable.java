/*
 * Collects Rx subscriptions and disposes them all when an observed lifecycle reaches ON_STOP, then
 * swaps in an empty container, since a disposed CompositeDisposable would dispose anything added
 * to it at once.
 */
package com.welvofen.privirel.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

@SuppressWarnings("unused")
public class LifeCycleDisposable implements LifecycleObserver {

    private CompositeDisposable disposable = new CompositeDisposable();

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStopListener() {
        disposable.dispose();
        // Create new disposable for next time
        disposable = new CompositeDisposable();
    }
}
