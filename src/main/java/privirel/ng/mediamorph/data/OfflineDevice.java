package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * A device that holds downloads.
 */
public class OfflineDevice implements Serializable {
}
