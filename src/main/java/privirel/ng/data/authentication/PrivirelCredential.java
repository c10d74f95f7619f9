package privirel.ng.data.authentication;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entertainment account of the user, to log in with. Parcelable, so the account choice screen can take
 * the list in its arguments.
 */
public class PrivirelCredential implements Parcelable {
    private String id;
    private String username;

    protected PrivirelCredential(Parcel in) {
        id = in.readString();
        username = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrivirelCredential> CREATOR = new Creator<PrivirelCredential>() {
        @Override
        public PrivirelCredential createFromParcel(Parcel in) {
            return new PrivirelCredential(in);
        }

        @Override
        public PrivirelCredential[] newArray(int size) {
            return new PrivirelCredential[size];
        }
    };
}
