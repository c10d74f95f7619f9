package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * The running time of a watchable, in milliseconds and as the text shown (such as "1 h 32 min").
 */
public class RunningTime implements Serializable {
    private long totalMs;
    private String formatted;

    public long getTotalMs() {
        return totalMs;
    }

    public String getFormatted() {
        return formatted;
    }

    public long getMinutes() {
        return totalMs / 60_000;
    }
}
