/*
 * Holds an event's status, subtype, times, metadata and tags as a HAL-mapped watchable and derives
 * display values from them. getState compares the start and end times with the current clock, and
 * getDescription joins the plot with hashtag-style tags. getEventName prefers the metadata name,
 * then the first two team short names, then the inherited name. Reminders are ordered by start
 * time, with unset start times placed last. Derived getters read the fields on every call, so
 * their results follow the clock and any later setter call.
 */
package privirel.ng.mediamorph.data;

import android.text.TextUtils;

import com.welvofen.privirel.ng.model.Remindable;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableEvent extends Watchable implements Remindable {
    private String status;
    private String subType;
    private Date startTime;
    private Date endTime;
    private Date kickoffTime;

    private EventMetadata metadata;

    private List<String> tags;

    /**
     * Exposed only through getViewDefinition; no setter in this class touches it.
     */
    private ViewDefinitionAsyncResource event;

    public enum State {
        LIVE, UPCOMING, PAST, UNDEFINED
    }

    @Override
    public Playable.ContentType getContentType() {
        return Playable.ContentType.WATCHABLE_EVENT;
    }

    public EventMetadata getEventMetadata() {
        return metadata;
    }

    public void setEventMetadata(EventMetadata eventMetadata) {
        this.metadata = eventMetadata;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getKickoffTime() {
        return kickoffTime;
    }

    public void setKickoffTime(Date kickoffTime) {
        this.kickoffTime = kickoffTime;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public AsyncResource<ViewDefinition> getViewDefinition() {
        return event;
    }

    /**
     * Missing either time gives UNDEFINED. LIVE needs now strictly between start and end. A now
     * exactly equal to start or to end matches neither LIVE nor UPCOMING and falls through to
     * PAST.
     */
    public State getState() {
        if (startTime == null || endTime == null) {
            return State.UNDEFINED;
        }

        Instant now = Instant.now();
        Instant start = Instant.ofEpochMilli(startTime.getTime());
        Instant end = Instant.ofEpochMilli(endTime.getTime());

        if (now.isAfter(start) && now.isBefore(end)) {
            return State.LIVE;
        }

        if (now.isBefore(start)) {
            return State.UPCOMING;
        }

        return State.PAST;
    }

    @Override
    public String getDescription() {
        // Example: plot "Final" with tags [a, b] gives "Final #a #b". No plot gives "#a #b". Null
        // or empty tags leave the plot text, or null when there is no plot.
        String description = null;
        if (metadata != null && metadata.getPlot() != null) {
            description = metadata.getPlot().getString();
        }

        if (!Utility.isEmpty(tags)) {
            // The leading "#" plus the " #" separator prefixes every tag, e.g. [x] gives "#x" and
            // [x, y] gives "#x #y".
            String tagString = "#" + TextUtils.join(" #", tags);

            if (description == null) {
                description = tagString;
            } else {
                description += " " + tagString;
            }
        }

        return description;
    }

    @Override
    public String getName() {
        return getEventName();
    }

    @Override
    public int getDurationInSeconds() {
        if (startTime == null || endTime == null) {
            return 0;
        }
        // Integer division truncates the milliseconds, e.g. 90,999 ms gives 90. An end before the
        // start yields a negative value.
        return (int) ((endTime.getTime() - startTime.getTime()) / 1000);
    }

    /**
     * Returns the raw inherited name, unlike getName, which may substitute the metadata name or
     * team names.
     */
    public String getNameForLink() {
        return name;
    }

    /**
     * When metadata is present, a non-null name object wins even if its string is null. Otherwise
     * up to two teams give e.g. "AAA - BBB", one team gives just its short name, and no teams fall
     * back to name.
     */
    public String getEventName() {
        if (metadata != null) {
            EventDescription eventName = metadata.getName();
            if (eventName != null) {
                return eventName.getString();
            } else {
                final List<EventTeam> teams = metadata.getTeams();
                if (!Utility.isEmpty(teams)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < 2 && i < teams.size(); i++) {
                        if (i > 0) {
                            stringBuilder.append(" - ");
                        }
                        stringBuilder.append(teams.get(i).getShortName());
                    }

                    return stringBuilder.toString();
                }
            }
        }
        return name;
    }

    /**
     * Uses the same two-team join but with full team names. Returns null, not the inherited name,
     * when there is no metadata or no teams.
     */
    public String getLongTitleBasedOnTeams() {
        if (metadata != null) {
            final List<EventTeam> teams = metadata.getTeams();
            if (!Utility.isEmpty(teams)) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < 2 && i < teams.size(); i++) {
                    if (i > 0) {
                        stringBuilder.append(" - ");
                    }
                    stringBuilder.append(teams.get(i).getName());
                }

                return stringBuilder.toString();
            }
        }
        return null;
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        return name;
    }

    @Override
    public int compareTo(Remindable other) {
        if (startTime == null) {
            // Events without a start time sort after the others.
            return 1;
        }
        // Reached only when this start time is set, so the other event sorts after this one.
        if (other.getStartTime() == null) {
            return -1;
        }
        return startTime.compareTo(other.getStartTime());
    }

    /**
     * Fixed analytics labels, the same for every event regardless of subType or status.
     */
    @Override
    public String getPlayerAnalyticsStreamType() {
        return "event";
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        return "sport";
    }
}
