/*
 * Read-only serializable record of a team: numeric id, names, abbreviation, color string, images
 * and whether it is the home or the away side. The class has no setters and no constructor
 * arguments, so the shown code never assigns these fields.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class EventTeam implements Serializable {

    private long id;
    private String name;
    private String shortName;
    private String abbr;
    private Type type;
    private String teamColor;
    private List<Image> images;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getAbbr() {
        return abbr;
    }

    public Type getType() {
        return type;
    }

    public String getTeamColor() {
        return teamColor;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * Tells the two sides of an event apart; getType returns null when the field was never set.
     */
    public enum Type {
        HOME_TEAM,
        AWAY_TEAM
    }
}
