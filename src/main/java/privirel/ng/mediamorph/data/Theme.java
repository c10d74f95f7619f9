/*
 * Theme colours: an id plus primary and secondary strings. equals and hashCode both use all three
 * fields and treat null as a value of its own, so two themes with the same nulls are equal and
 * hash alike.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Theme data.
 */
@SuppressWarnings("unused")
public class Theme implements Serializable {
    private String id;
    private String primary;
    private String secondary;

    public String getId() {
        return id;
    }

    public String getPrimary() {
        return primary;
    }

    public String getSecondary() {
        return secondary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Theme theme = (Theme) o;

        // Two nulls count as equal. Null against a non-null value counts as different.
        if (id != null ? !id.equals(theme.id) : theme.id != null) return false;
        if (primary != null ? !primary.equals(theme.primary) : theme.primary != null) return false;
        return secondary != null ? secondary.equals(theme.secondary) : theme.secondary == null;
    }

    @Override
    public int hashCode() {
        // Each null field adds 0, and the running total is multiplied by 31 before the next field
        // is added, so a theme with all fields null hashes to 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (primary != null ? primary.hashCode() : 0);
        result = 31 * result + (secondary != null ? secondary.hashCode() : 0);
        return result;
    }
}
