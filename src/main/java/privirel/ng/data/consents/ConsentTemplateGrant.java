/*
 * Pairs a template uid and a permission level with the permissions granted at that level; from
 * derives one from a ConsentTemplate.
 */
package privirel.ng.data.consents;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;

public class ConsentTemplateGrant {
    private String templateUid;
    private String permissionLevel;
    private List<Permission> permissions;

    public String getTemplateUid() {
        return templateUid;
    }

    public void setTemplateUid(String templateUid) {
        this.templateUid = templateUid;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(String permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    /**
     * Uses only the template's flat permission list, not its groups, and gives every resulting
     * Permission the same level. Null templates are skipped, and if the list is empty, permissions
     * stays null. Example: three templates, one of them null, give a two-element list.
     */
    public static ConsentTemplateGrant from(ConsentTemplate consentTemplate, String permissionLevel) {
        ConsentTemplateGrant consentTemplateGrant = new ConsentTemplateGrant();
        consentTemplateGrant.templateUid = consentTemplate.getUid();

        List<PermissionTemplate> permissions = consentTemplate.getPermissions();

        if (!Utility.isEmpty(permissions)) {
            List<Permission> p = new ArrayList<>();
            for (PermissionTemplate permissionTemplate : permissions) {
                Permission permission = Permission.from(permissionTemplate, permissionLevel);
                if (permission != null) {
                    p.add(permission);
                }
            }

            consentTemplateGrant.permissions = p;
        }

        return consentTemplateGrant;
    }
}
