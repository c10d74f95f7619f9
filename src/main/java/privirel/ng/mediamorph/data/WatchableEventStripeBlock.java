package privirel.ng.mediamorph.data;

/**
 * A stripe of sports events; it is shown as a watchable stripe.
 */
public class WatchableEventStripeBlock extends WatchableStripeBlock {
}
