package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * A league, series or sport of sports events.
 */
public class EventInfo implements Serializable {
    private String name;

    public String getName() {
        return name;
    }
}
