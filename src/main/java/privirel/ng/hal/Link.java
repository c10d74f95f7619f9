/*
 * Wraps a HAL href that may contain URI template parts in braces. getHref strips those parts for
 * requests, while equality and hashing use the raw text.
 */
package privirel.ng.hal;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

public class Link implements Serializable {

    /**
     * The pattern is greedy, so everything from the first '{' to the last '}' is removed.
     * "/items{?page,size}" becomes "/items", and "/a{x}/b{y}" becomes "/a".
     */
    public static final Pattern TEMPLATE_PATTERN = Pattern.compile("\\{.*\\}");
    private String href;

    public Link() {

    }

    public Link(String href) {
        this.href = href;
    }

    public String getHrefWithTemplates() {
        return href;
    }

    public String getHref() {
        return (this.href != null) ? TEMPLATE_PATTERN.matcher(this.href).replaceAll("") : null;
    }

    public void setHref(String href) {
        this.href = href;
    }

    @SuppressWarnings("NewApi")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Link link = (Link) o;
        return Objects.equals(href, link.href);
    }

    @SuppressWarnings("NewApi")
    @Override
    public int hashCode() {
        return Objects.hash(href);
    }
}
