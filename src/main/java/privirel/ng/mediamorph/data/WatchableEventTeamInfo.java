/*
 * Serializable holder for a team, a list of series entries and one sport entry. It has getters
 * only, and allSeries is exposed as getSeries.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class WatchableEventTeamInfo implements Serializable {
    private EventTeam team;
    private List<EventInfo> allSeries;
    private EventInfo sport;

    public EventTeam getTeam() {
        return team;
    }

    public List<EventInfo> getSeries() {
        return allSeries;
    }

    public EventInfo getSport() {
        return sport;
    }
}
