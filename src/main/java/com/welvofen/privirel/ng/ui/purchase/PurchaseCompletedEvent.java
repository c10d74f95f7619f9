package com.welvofen.privirel.ng.ui.purchase;

/**
 * EventBus event: a purchase was completed; it names the watchable bought, if any.
 */
public class PurchaseCompletedEvent {
    public final String watchableId;

    public PurchaseCompletedEvent(String watchableId) {
        this.watchableId = watchableId;
    }
}
