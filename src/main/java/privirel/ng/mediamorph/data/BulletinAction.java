/*
 * One action attached to a bulletin. Its ActionType says whether it opens a channel or an
 * application, and it carries an id, title id and title URL. name has no getter.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class BulletinAction implements Serializable {
    /**
     * Lower-case constant names here must match the incoming type values exactly.
     */
    public enum ActionType {
        goToChannel, goToApplication
    }

    /**
     * Lower-case service keys, compared as plain strings against values such as getId.
     */
    public static final String EVV = "evv";
    public static final String HBO = "hbo";
    public static final String AREENA = "areena";
    public static final String CMORE = "cmore";
    public static final String AITIO = "aitio";
    public static final String RENTALS = "rentals";

    private String name;
    private String id;
    private String titleId;
    private String titleUrl;
    private ActionType type;

    public ActionType getActionType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getTitleId() {
        return titleId;
    }

    public String getTitleUrl() {
        return titleUrl;
    }
}
