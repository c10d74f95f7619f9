/*
 * Describes one consent template: its uid and type, grouped and ungrouped permission templates,
 * and header, footer, heading and label texts. It is Parcelable so it can travel between Android
 * components. writeToParcel and the Parcel constructor must keep the same field order, and each
 * typed list is rebuilt through the CREATOR of its element type. ConsentTemplateGrant.from turns
 * the template's flat permission list into a grant.
 */
package privirel.ng.data.consents;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ConsentTemplate implements Parcelable {
    /**
     * Known type strings; nothing shown here checks the type field against them.
     */
    public static final String CONSENT_TEMPLATE_TYPE_MANDATORY = "mandatoryBundle";
    public static final String CONSENT_TEMPLATE_TYPE_OPTIONAL = "optionalBundle";
    private String uid;
    private String type;
    private List<PermissionTemplateGroup> permissionGroups;
    private List<PermissionTemplate> permissions;
    private String header;
    private String footer;
    private String heading;
    private String label;

    public String getUid() {
        return uid;
    }

    public String getType() {
        return type;
    }

    public List<PermissionTemplateGroup> getPermissionGroups() {
        return permissionGroups;
    }

    public List<PermissionTemplate> getPermissions() {
        return permissions;
    }

    public String getHeader() {
        return header;
    }

    public String getFooter() {
        return footer;
    }

    public String getHeading() {
        return heading;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.type);
        // writeTypedList writes a null list as a marker that createTypedArrayList turns back into
        // null, so a missing list comes back as null.
        dest.writeTypedList(this.permissionGroups);
        dest.writeTypedList(this.permissions);
        dest.writeString(this.header);
        dest.writeString(this.footer);
        dest.writeString(this.heading);
        dest.writeString(this.label);
    }

    public ConsentTemplate() {
    }

    protected ConsentTemplate(Parcel in) {
        this.uid = in.readString();
        this.type = in.readString();
        // These reads must mirror writeToParcel exactly, because swapping any two lines shifts
        // every later field.
        this.permissionGroups = in.createTypedArrayList(PermissionTemplateGroup.CREATOR);
        this.permissions = in.createTypedArrayList(PermissionTemplate.CREATOR);
        this.header = in.readString();
        this.footer = in.readString();
        this.heading = in.readString();
        this.label = in.readString();
    }

    public static final Parcelable.Creator<ConsentTemplate> CREATOR = new Parcelable.Creator<ConsentTemplate>() {
        @Override
        public ConsentTemplate createFromParcel(Parcel source) {
            return new ConsentTemplate(source);
        }

        @Override
        public ConsentTemplate[] newArray(int size) {
            return new ConsentTemplate[size];
        }
    };
}
