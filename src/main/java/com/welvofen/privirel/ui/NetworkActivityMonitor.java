/*
 * Acts as an OkHttp interceptor that counts requests in flight, raising the count before each
 * request proceeds and lowering it in a finally block so failed calls count down too. A move
 * between zero and non-zero is posted as WORKING or IDLE to the listeners in stateListeners.
 */
package com.welvofen.privirel.ui;

import android.os.Handler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Interceptor;
import okhttp3.Response;

public class NetworkActivityMonitor implements Interceptor {
    private State state = State.IDLE;
    private Set<StateListener> stateListeners = new HashSet<>();
    private AtomicLong requests = new AtomicLong(0L);

    /**
     * Bound to the looper of the thread that constructs the monitor, so listeners run there rather
     * than on OkHttp's threads.
     */
    private final Handler handler = new Handler();

    NetworkActivityMonitor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        newRequestStarting();
        try {
            return chain.proceed(chain.request());
        } finally {
            requestEnded();
        }
    }

    private void requestEnded() {
        long value = requests.decrementAndGet();
        updateState(value);
    }

    /**
     * Synchronized so concurrent finishes cannot both post one transition; the state comes from
     * the counter, so counts going 0, 1, 2, 1, 0 post WORKING once and IDLE once.
     */
    private synchronized void updateState(long value) {
        State activityState = (requests.get() > 0) ? State.WORKING : State.IDLE;
        if (this.state != activityState) {
            this.state = activityState;
            handler.post(new StateChangedNotifierTask(activityState));
        }
    }

    private void newRequestStarting() {
        updateState(requests.incrementAndGet());
    }

    public enum State { WORKING, IDLE }

    public interface StateListener {
        void onStateChanged(State newState);
    }

    private class StateChangedNotifierTask implements Runnable {
        private final State newState;

        @SuppressWarnings("SameParameterValue")
        public StateChangedNotifierTask(final State state) {
            newState = state;
        }

        @Override
        public void run() {
            for (StateListener listener : stateListeners)
                listener.onStateChanged(newState);
        }
    }
}
