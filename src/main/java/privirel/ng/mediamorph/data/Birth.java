package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Birth details of a person.
 */
public class Birth implements Serializable {
}
