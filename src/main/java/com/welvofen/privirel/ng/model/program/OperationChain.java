/*
 * Collects the timer operations done for one request, plus named parameters and follow-up
 * callbacks, and then finishes exactly once. A caller adds operations and parameters, then calls
 * one of the two complete methods. Both go through end, which marks the chain done, reports a
 * result to the optional listener and runs the queued callbacks in the order they were added. The
 * success path also sends an analytics event and posts change events on the default EventBus.
 */
package com.welvofen.privirel.ng.model.program;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;

class OperationChain {

    enum Operation {
        REFRESH,
        ADD_SMART_TIMER,
        REMOVE_TIMER,
        REMOVE_WILDCARD,
        ADD_TIMER,
        ADD_WILDCARD, UPDATE_WILDCARD
    }

    /**
     * Operations in the order they were added; complete only tests membership, so order and
     * duplicates do not change the outcome.
     */
    private List<Operation> chain = new ArrayList<>();
    /**
     * Keys read here are "programId" (a Long), "wildcard" (a WildcardRule) and "wildcardId" (a
     * Long).
     */
    private Map<String, Object> params = new HashMap<>();
    private List<Runnable> runQueue = new ArrayList<>();
    private TimerManager.OnOperationCompletedListener listener;
    /**
     * Set by end; once true, add and both complete methods throw IllegalStateException.
     */
    private boolean done;
    private Throwable error;

    static OperationChain newChain() {
        return new OperationChain(null);
    }

    static OperationChain newChain(TimerManager.OnOperationCompletedListener listener) {
        return new OperationChain(listener);
    }

    private OperationChain(TimerManager.OnOperationCompletedListener listener) {
        this.listener = listener;
        this.done = false;
    }

    void add(Operation operation) {
        if (done)
            throw new IllegalStateException();

        chain.add(operation);
    }

    /**
     * Picks one event by fixed priority: ADD_WILDCARD, then REMOVE_WILDCARD, UPDATE_WILDCARD,
     * REMOVE_TIMER and ADD_TIMER. A chain holding both ADD_TIMER and REMOVE_WILDCARD therefore
     * reports only the wildcard removal. When none match, event and action stay null, so the
     * listener gets a complete result with a null event and no analytics event is sent.
     */
    void complete(TimerManager timerManager) {
        if (done)
            throw new IllegalStateException();

        TimerChangedEvent event = null;
        Recording recording = null;
        String action = null; // analytics event action
        String label = null;  // analytics event label: "continuous" or "single"
        if (chain.contains(Operation.ADD_WILDCARD)) {
            event = TimerChangedEvent.wildcardAdded(makeWildcardRule(timerManager));
            label = "continuous";
            action = "set-recording";
        } else if (chain.contains(Operation.REMOVE_WILDCARD)) {
            event = TimerChangedEvent.wildcardRemoved(makeWildcardRule(timerManager));
            action = "cancel-recording";
            label = "continuous";
        } else if (chain.contains(Operation.UPDATE_WILDCARD)) {
            event = TimerChangedEvent.wildcardUpdated(makeWildcardRule(timerManager));
            // No label is set here, so the analytics event for a rule update goes out with a null
            // label.
            action = "update-recording-rule";
        } else if (chain.contains(Operation.REMOVE_TIMER)) {
            Long programId = (Long) params.get("programId");
            // The recording is looked up only to add dimensions to the analytics event.
            if (programId != null)
                recording = timerManager.getTimer(programId);
            event = TimerChangedEvent.removed(programId);
            action = "cancel-recording";
            label = "single";
        } else if (chain.contains(Operation.ADD_TIMER)) {
            Long programId = (Long) params.get("programId");
            if (programId != null)
                recording = timerManager.getTimer(programId);
            event = TimerChangedEvent.added(programId);
            action = "set-recording";
            label = "single";
        }
        // The listener and queued callbacks run before analytics and the bus posts.
        end(event);

        if (action != null) {
            AnalyticsHelpers.addDimensions(Analytics.event("content-engagement", action).label(label), recording).send();
        }

        if (event != null)
            EventBus.getDefault().post(event);

        // REFRESH is checked apart from the priority chain above, so its TimersChangedEvent
        // follows any single-change event.
        if (chain.contains(Operation.REFRESH)) {
            EventBus.getDefault().post(new TimersChangedEvent());
        }
    }

    /**
     * An explicit "wildcard" parameter wins over a lookup by "wildcardId", even if its value is
     * null.
     */
    private WildcardRule makeWildcardRule(TimerManager timerManager) {
        WildcardRule rule;
        if (params.containsKey("wildcard"))
            rule = (WildcardRule) params.get("wildcard");
        else {
            rule = timerManager.getWildcardRule((Long) params.get("wildcardId"));
        }
        return rule;
    }

    /**
     * Failure path: stores the error so that end builds an error result; no analytics or bus
     * events are sent.
     */
    void complete(Throwable error) {
        if (done)
            throw new IllegalStateException();
        this.error = error;
        end(null);
    }

    private void end(TimerChangedEvent event) {
        done = true;
        if (this.listener != null) {
            TimerOperationResult result = error == null
                    ? TimerOperationResult.complete(event)
                    : TimerOperationResult.error(error);
            listener.onCompleted(result);
        }

        // Callbacks added with doAfter after this loop are never run.
        for (Runnable runnable : runQueue) {
            runnable.run();
        }
    }

    void setParameter(String key, Object value) {
        params.put(key, value);
    }

    void doAfter(Runnable runnable) {
        runQueue.add(runnable);
    }

}
