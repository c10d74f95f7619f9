/*
 * Holds the saved playback point of one item: its id and type, position and total length in
 * milliseconds, a completed flag and a completion threshold. Only the two constructors assign
 * fields, and the class has no setters. No code here assigns updated, so it stays null unless
 * filled from outside. toString derives a percentage from position and total.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Handles playposition data.
 */
@SuppressWarnings({"unused", "NullableProblems"})
public class PlayPosition implements Serializable {
    private String id;
    private String type;
    private Integer positionMs;
    private Integer totalMs;
    private Boolean completed;
    private Integer completionThresholdMs;
    private Date updated;

    public PlayPosition(String id, String type, Integer position, Integer totalTime, Boolean completed, Integer completionThresholdMs){
        this.id = id;
        this.type = type;
        this.positionMs = position;
        this.totalMs = totalTime;
        this.completed = completed;
        this.completionThresholdMs = completionThresholdMs;
    }

    // Shorter form that leaves completed and completionThresholdMs null.
    public PlayPosition(String id, String type, Integer position, Integer totalTime){
        this.id = id;
        this.type = type;
        this.positionMs = position;
        this.totalMs = totalTime;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Integer getPositionMs() {
        return positionMs;
    }

    public Integer getTotalMs() {
        return totalMs;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public Integer getCompletionThresholdMs() {
        return completionThresholdMs;
    }

    public Date getUpdated() {
        return updated;
    }

    @Override
    public String toString() {
        // Float division, so 30000 of 120000 gives 25.0. A null position or total throws
        // NullPointerException. A total of 0 gives Infinity or NaN rather than an exception.
        float percentage = (positionMs.floatValue() /totalMs.floatValue())*100;
        return  "id: " + id +
                ", type: " + type +
                ", position: " + positionMs.toString() +
                ", totalMs: " + totalMs.toString() +
                ", percent: " + percentage + "%" +
                ", updated: " + updated;
    }
}
