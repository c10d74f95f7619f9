package com.welvofen.privirel.ng.model.program;

/**
 * Posted on the EventBus when timers may have changed for several programmes at once, such as
 * after a series rule changed or the timers were refreshed.
 */
public class TimersChangedEvent {
}
