/*
 * Read-only holder for a TV channel's id, name and flags for recording, scrambling and user
 * hiding. It has no setters or constructors, so its fields stay at their defaults (0, null, false)
 * unless filled from outside this class.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class TvChannel implements Serializable {
    private int id;
    private String name;
    private boolean recordable;
    private boolean recordableForAuthorized;
    private boolean scrambled;
    private boolean hiddenByUser;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isRecordable() {
        return recordable;
    }

    public boolean isRecordableForAuthorized() {
        return recordableForAuthorized;
    }

    public boolean isScrambled() {
        return scrambled;
    }

    public boolean isHiddenByUser() {
        return hiddenByUser;
    }
}
