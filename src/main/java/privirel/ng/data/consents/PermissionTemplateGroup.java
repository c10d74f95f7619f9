/*
 * Groups permission templates under a title and description and carries them as a Parcelable. The
 * nested list is written with writeTypedList and rebuilt with PermissionTemplate.CREATOR.
 */
package privirel.ng.data.consents;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PermissionTemplateGroup implements Parcelable {
    private String title;
    private String description;
    private List<PermissionTemplate> permissionTemplates;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<PermissionTemplate> getPermissionTemplates() {
        return permissionTemplates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        // Written last, so it must be read last in the Parcel constructor; a null list comes back
        // as null.
        dest.writeTypedList(this.permissionTemplates);
    }

    public PermissionTemplateGroup() {
    }

    /**
     * Reached through CREATOR; the field order mirrors writeToParcel.
     */
    protected PermissionTemplateGroup(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.permissionTemplates = in.createTypedArrayList(PermissionTemplate.CREATOR);
    }

    public static final Parcelable.Creator<PermissionTemplateGroup> CREATOR = new Parcelable.Creator<PermissionTemplateGroup>() {
        @Override
        public PermissionTemplateGroup createFromParcel(Parcel source) {
            return new PermissionTemplateGroup(source);
        }

        @Override
        public PermissionTemplateGroup[] newArray(int size) {
            return new PermissionTemplateGroup[size];
        }
    };
}
