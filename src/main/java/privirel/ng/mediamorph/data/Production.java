package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Production details of a title.
 */
public class Production implements Serializable {
}
