package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

/**
 * Metadata of a sports event: its name and plot, the teams, and the series (league) it belongs to.
 */
public class EventMetadata implements Serializable {
    private EventDescription name;
    private EventDescription plot;
    private List<EventTeam> teams;
    private EventInfo series;

    public EventDescription getName() {
        return name;
    }

    public EventDescription getPlot() {
        return plot;
    }

    public List<EventTeam> getTeams() {
        return teams;
    }

    public EventInfo getSeries() {
        return series;
    }
}
