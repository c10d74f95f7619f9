/*
 * Read-only consent record with actor, channel, language, template uid, timestamp and permission
 * list; no shown code assigns the fields, so each getter returns null until something else fills
 * them.
 */
package privirel.ng.data.consents;

import java.util.Date;
import java.util.List;

public class Consent {
    private String actor;
    private String channel;
    private String lang;
    private String templateUid;
    private Date time;
    private List<Permission> permissions;

    public String getActor() {
        return actor;
    }

    public String getChannel() {
        return channel;
    }

    public String getLang() {
        return lang;
    }

    public String getTemplateUid() {
        return templateUid;
    }

    public Date getTime() {
        return time;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
