package privirel.ng.data.kirja;

import java.io.Serializable;

/**
 * An audiobook listed by a code block of a page.
 */
public class AudioBook implements Serializable {
}
