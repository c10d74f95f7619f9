package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * A device of a subscription.
 */
public class Device implements Serializable {
}
