/*
 * Holds changes for one wildcard rule, fixed by its id. Only active has a setter; pattern,
 * channel, folder and days stay null unless assigned elsewhere in this class.
 */
package privirel.ng.restapi;

import android.text.TextUtils;

import java.util.Set;

import privirel.ng.data.WildcardRule;

public class ModifyWildcardRuleParameters {
    private final long id;
    private String pattern;
    private Integer channelId;
    private Long folderId;
    private Boolean active;
    private Set<WildcardRule.Day> days;

    public ModifyWildcardRuleParameters(long id) {
        this.id = id;
    }

    public ModifyWildcardRuleParameters setActive(Boolean value) {
        this.active = value;
        return this;
    }

    public long getId() {
        return this.id;
    }

    public String getPattern() {
        return this.pattern;
    }

    public Integer getChannelId() {
        return this.channelId;
    }

    public Long getFolderId() {
        return this.folderId;
    }

    public Boolean getActive() {
        return this.active;
    }

    /**
     * Joins the days with commas in the set's iteration order, so a set of two days gives two
     * names with one comma between them. Returns null when no days are held.
     */
    public String getDays() {
        return this.days == null ? null : TextUtils.join(",", this.days);
    }
}
