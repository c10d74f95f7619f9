/*
 * Immutable event describing one change to recording timers. Static factories build it, set the
 * action and fill either a program id or a wildcard rule.
 */
package com.welvofen.privirel.ng.model.program;

import privirel.ng.data.WildcardRule;

public class TimerChangedEvent {

    public final Action action;
    /**
     * -1 for the three wildcard actions.
     */
    public final long programId;
    /**
     * Null for ADDED, REMOVED and INDIVIDUAL_UPDATED events.
     */
    public final WildcardRule rule;

    private TimerChangedEvent(Action action, long programId, WildcardRule rule) {
        this.action = action;
        this.programId = programId;
        this.rule = rule;
    }

    static TimerChangedEvent removed(long programId) {
        return new TimerChangedEvent(Action.REMOVED, programId, null);
    }

    static TimerChangedEvent added(long programId) {
        return new TimerChangedEvent(Action.ADDED, programId, null);
    }

    static TimerChangedEvent wildcardAdded(WildcardRule rule) {
        return new TimerChangedEvent(Action.WILDCARD_ADDED, -1, rule);
    }

    static TimerChangedEvent wildcardRemoved(WildcardRule rule) {
        return new TimerChangedEvent(Action.WILDCARD_REMOVED, -1, rule);
    }

    static TimerChangedEvent wildcardUpdated(WildcardRule rule) {
        return new TimerChangedEvent(Action.WILDCARD_UPDATED, -1, rule);
    }

    static TimerChangedEvent individualUpdated(long programId) {
        return new TimerChangedEvent(Action.INDIVIDUAL_UPDATED, programId, null);
    }

    /**
     * Set by the factory that built the event; it tells subscribers whether programId or rule
     * carries the changed item.
     */
    public enum Action {
        ADDED,
        WILDCARD_ADDED,
        WILDCARD_REMOVED,
        WILDCARD_UPDATED,
        REMOVED,
        INDIVIDUAL_UPDATED
    }
}
