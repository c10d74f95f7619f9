/*
 * A credit entry that can be passed as a Parcel; it holds no fields, so writeToParcel writes
 * nothing and the parcel constructor reads nothing, keeping the two in step.
 */
package privirel.ng.data.metadata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person in the credits of an EPG programme.
 */
public class Person implements Parcelable {

    public Person() {
    }

    protected Person(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
