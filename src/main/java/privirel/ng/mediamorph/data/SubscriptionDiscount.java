package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * A discount on a subscription.
 */
public class SubscriptionDiscount implements Serializable {
}
