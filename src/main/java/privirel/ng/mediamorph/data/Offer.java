package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * An offer in a cart.
 */
public class Offer implements Serializable {
}
