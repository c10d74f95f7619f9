package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * A platform that a product can be used on.
 */
public class Platform implements Serializable {
}
