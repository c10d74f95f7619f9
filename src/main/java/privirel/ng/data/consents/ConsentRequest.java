/*
 * Mutable request that pairs a language with a list of template grants; setTemplateGrants stores
 * the caller's list reference, so later edits to that list show through the getter.
 */
package privirel.ng.data.consents;

import java.util.List;

public class ConsentRequest {
    private String lang;
    private List<ConsentTemplateGrant> templateGrants;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<ConsentTemplateGrant> getTemplateGrants() {
        return templateGrants;
    }

    public void setTemplateGrants(List<ConsentTemplateGrant> templateGrants) {
        this.templateGrants = templateGrants;
    }
}
