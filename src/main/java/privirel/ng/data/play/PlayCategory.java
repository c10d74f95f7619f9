/*
 * Read-only category with an id, a type, its genre list and program and series counts; the fields
 * have no setters, so they keep null or zero defaults unless populated externally.
 */
package privirel.ng.data.play;

import java.util.List;

public class PlayCategory {

    private String id;

    private List<PlayGenre> genres;

    private int programCount;

    private int seriesCount;

    private String type;

    public String getId() {
        return id;
    }

    public List<PlayGenre> getGenres() {
        return genres;
    }

    public int getProgramCount() {
        return programCount;
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    public String getType() {
        return type;
    }
}
