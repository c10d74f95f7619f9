/*
 * Serializable bulletin with a title, image URL, publish date, description and follow-up actions.
 * imageUrl is the only field with a setter.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Bulletin implements Serializable {
    private String id;
    private String title;
    private String imageUrl;
    private Date published;
    private String description;
    private List<BulletinAction> actions;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Lets the image URL be replaced after the bulletin is built, while the other fields stay
     * read-only.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getPublished() {
        return published;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public List<BulletinAction> getActions() {
        return actions;
    }
}
