/*
 * Holds a wildcard rule's channel, wildcard string, folder, active flag, start time, folder name,
 * match count and weekday set. Gson reads and writes several fields under its SerializedName keys,
 * and the class travels between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, with days sent as a count followed by enum
 * ordinals. An empty or missing day set stands for all seven days, and getDays fills them in on
 * first access.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import privirel.model.Utility;

public class WildcardRule implements Parcelable {
    /**
     * Gson reads and writes this id under the JSON key recordingId, not id.
     */
    @SerializedName("recordingId")
    private long id;
    @SerializedName("channelId")
    private int channelId;
    @SerializedName("wildcard")
    private String wildcard;
    @SerializedName("folderId")
    private long folderId;
    /**
     * Stored as an int flag: isActive treats only 1 as active, and setActive writes 1 or 0.
     */
    @SerializedName("active")
    private int active;
    @SerializedName("startTime")
    private String startTime;
    private String folderName;
    private int matches;
    /**
     * Stays null when nothing set it or the parcel carried no days; getDays then replaces it with
     * every Day.
     */
    private Set<Day> days;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getWildcard() {
        return wildcard;
    }

    public void setWildcard(String wildcard) {
        this.wildcard = wildcard;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public long getFolderId() {
        return folderId;
    }

    public boolean isActive() {
        return active == 1;
    }

    public void setActive(boolean active) {
        this.active = active ? 1 : 0;
    }

    public int getMatchCount() {
        return matches;
    }

    public void setMatchCount(int matchCount) {
        this.matches = matchCount;
    }

    public Set<Day> getDays() {
        // When Utility.isEmpty reports days empty, the field is replaced by a mutable set of all
        // seven days, and the returned set is the live field rather than a copy.
        if (Utility.isEmpty(days)) {
            days = new HashSet<>(Arrays.asList(Day.values()));
        }
        return days;
    }

    /**
     * Compares the raw days field rather than getDays(), and leaves out startTime, folderName and
     * the match count; passing null throws NullPointerException on the first field read.
     */
    public boolean isSame(WildcardRule other) {
        return id == other.id &&
                channelId == other.channelId &&
                active == other.active &&
                folderId == other.folderId &&
                Utility.equals(wildcard, other.wildcard) &&
                Utility.equals(days, other.days);
    }

    @Override
    public String toString() {
        return "WildcardRule[id=" + id +
                ", channel=" + channelId +
                ", active=" + active +
                ", folder=" + folderId +
                ", wildcard=" + wildcard + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(channelId);
        dest.writeString(wildcard);
        dest.writeLong(folderId);
        dest.writeInt(active);
        dest.writeString(startTime);
        dest.writeString(folderName);
        dest.writeInt(matches);

        // The count comes first so the reader knows whether an ordinal array follows; zero means
        // no array is written and the reader leaves days null. Example: {MONDAY, FRIDAY} writes 2,
        // then ordinals 0 and 4 in HashSet order.
        dest.writeInt(Utility.isEmpty(days) ? 0 : days.size());

        if (!Utility.isEmpty(days)) {
            int i = 0;
            int[] ordinals = new int[days.size()];
            for (Day day : days) {
                ordinals[i++] = day.ordinal();
            }
            dest.writeIntArray(ordinals);
        }
    }

    public static final Creator<WildcardRule> CREATOR = new Creator<WildcardRule>() {
        @Override
        public WildcardRule createFromParcel(Parcel source) {
            return new WildcardRule(source);
        }

        @Override
        public WildcardRule[] newArray(int size) {
            return new WildcardRule[size];
        }
    };

    public WildcardRule() {
    }

    public WildcardRule(Parcel p) {
        id = p.readLong();
        channelId = p.readInt();
        wildcard = p.readString();
        folderId = p.readLong();
        active = p.readInt();
        startTime = p.readString();
        folderName = p.readString();
        matches = p.readInt();


        int daysLength = p.readInt();
        if (daysLength > 0) {
            int[] dayOrdinals = new int[daysLength];
            p.readIntArray(dayOrdinals);

            days = new HashSet<>();
            for (int i = 0; i < daysLength; i++) {
                // Maps each ordinal back through Day.values(), so reordering the Day constants
                // would remap days read from a parcel.
                days.add(Day.values()[dayOrdinals[i]]);
            }
        }
    }

    public enum Day {
        MONDAY("mon"),
        TUESDAY("tue"),
        WEDNESDAY("wed"),
        THURSDAY("thu"),
        FRIDAY("fri"),
        SATURDAY("sat"),
        SUNDAY("sun");

        public final String shortHand;

        Day(String shortHand) {
            this.shortHand = shortHand;
        }

        /**
         * Returns the shorthand, so string concatenation and toString() give values like "mon"
         * rather than the constant name.
         */
        public String toString() {
            return shortHand;
        }
    }
}
