package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * A download option of a video.
 */
public class DownloadLink implements Serializable {
}
