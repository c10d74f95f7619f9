/*
 * Holds a program id and the UTC validity window of a catchup, mapped from the JSON keys
 * validFromUTC and validToUTC by Gson's SerializedName, and passed between Android components as a
 * Parcelable. Each date is parcelled as epoch milliseconds, with null encoded as a -1 sentinel so
 * it can be restored.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Catchup implements Parcelable {

    @SerializedName("validFromUTC")
    private Date validFrom;

    @SerializedName("validToUTC")
    private Date validTo;

    private long programId;

    public long getProgramId() {
        return programId;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.programId);
        // A null date is written as -1, and the Parcel constructor turns -1 back into null, so
        // both ends must keep the same sentinel.
        dest.writeLong(this.validFrom != null ? this.validFrom.getTime() : -1);
        dest.writeLong(this.validTo != null ? this.validTo.getTime() : -1);
    }

    public Catchup() {
    }

    /**
     * Reads programId, validFrom and validTo in exactly the order writeToParcel writes them;
     * changing one order without the other misreads every later value.
     */
    protected Catchup(Parcel in) {
        this.programId = in.readLong();
        long tmpValidFrom = in.readLong();
        this.validFrom = tmpValidFrom == -1 ? null : new Date(tmpValidFrom);
        long tmpValidTo = in.readLong();
        this.validTo = tmpValidTo == -1 ? null : new Date(tmpValidTo);
    }

    public static final Parcelable.Creator<Catchup> CREATOR = new Parcelable.Creator<Catchup>() {
        @Override
        public Catchup createFromParcel(Parcel source) {
            return new Catchup(source);
        }

        @Override
        public Catchup[] newArray(int size) {
            return new Catchup[size];
        }
    };
}
