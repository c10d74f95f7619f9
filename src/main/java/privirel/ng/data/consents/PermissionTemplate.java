/*
 * A consent permission reduced to two strings, category and type, that travels between Android
 * components as a Parcel.
 */
package privirel.ng.data.consents;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One permission of a consent template: its category and type.
 */
public class PermissionTemplate implements Parcelable {
    /**
     * With no equals override, two templates holding the same category and type are still
     * different objects to equals.
     */
    private String category;
    private String type;

    public PermissionTemplate() {
    }

    /**
     * Reads category before type, the order writeToParcel writes them; swapping either side would
     * silently exchange the two values.
     */
    protected PermissionTemplate(Parcel in) {
        this.category = in.readString();
        this.type = in.readString();
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.category);
        dest.writeString(this.type);
    }

    public static final Creator<PermissionTemplate> CREATOR = new Creator<PermissionTemplate>() {
        @Override
        public PermissionTemplate createFromParcel(Parcel source) {
            return new PermissionTemplate(source);
        }

        @Override
        public PermissionTemplate[] newArray(int size) {
            return new PermissionTemplate[size];
        }
    };
}
