/*
 * Single permission entry with category, type, level and time; from copies category and type from
 * a template and attaches the given level.
 */
package privirel.ng.data.consents;

import java.util.Date;

public class Permission {
    private String category;
    private String type;
    private String permissionLevel;
    private Date time;

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Returns null for a null template, and ConsentTemplateGrant.from filters that out; time is
     * not set here and stays null.
     */
    public static Permission from(PermissionTemplate permissionTemplate, String permissionLevel) {
        Permission permission = null;
        if (permissionTemplate != null) {
            permission = new Permission();

            permission.category = permissionTemplate.getCategory();
            permission.type = permissionTemplate.getType();
            permission.permissionLevel = permissionLevel;
        }

        return permission;
    }
}
