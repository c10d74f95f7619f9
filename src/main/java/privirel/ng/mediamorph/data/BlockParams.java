package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.ng.data.kirja.AudioBook;

/**
 * Parameters of a code block: the audiobooks it lists.
 */
public class BlockParams implements Serializable {
    private List<AudioBook> watchables;

    public List<AudioBook> getWatchables() {
        return watchables;
    }
}
