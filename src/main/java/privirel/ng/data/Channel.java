/*
 * Represents a TV channel whose identity is its integer id: equality, hashing, the Identifiable
 * string id and list lookups all use only that id. Besides its flags and logos, it picks the logo
 * whose size best fits a requested width and height. It moves between Android components as a
 * Parcelable, and its parcel constructor reads fields in the same order that writeToParcel writes
 * them. The liveTvAccess field is a nullable Boolean, so a channel can tell an absent value apart
 * from false.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.model.Identifiable;

import java.util.List;

public class Channel implements Parcelable, Identifiable {
    private int id;
    private String name;
    private boolean recordable;
    private boolean recordableForAuthorized;
    private boolean scrambled;
    private MediaType mediaType;
    private ChannelLogo[] logos;
    private boolean hiddenByUser = false;

    /**
     * Null means no value was set. hasLiveTv reports whether a value is present, and
     * hasLiveTvAccess treats null as false.
     */
    private Boolean liveTvAccess;

    public enum MediaType
    {
        sd,
        hd
    }

    public Channel()
    {

    }

    /**
     * Copies every field, but the logos array is shared with the source, so changing an element in
     * one channel also shows in the other.
     */
    public Channel(Channel src)
    {
        id = src.id;
        name = src.name;
        recordable = src.recordable;
        recordableForAuthorized = src.recordableForAuthorized;
        scrambled = src.scrambled;
        mediaType = src.mediaType;
        logos = src.logos;
        hiddenByUser = src.hiddenByUser;
        liveTvAccess= src.liveTvAccess;
    }

    public int getChannelId() {
        return this.id;
    }

    public void setChannelId(int id) {
        this.id = id;
    }

    /**
     * Gives the numeric id as a decimal string; for example, id 42 becomes "42".
     */
    @Override
    public String getId() {
        return Integer.toString(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRecordable() {
        return recordable;
    }
    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
    }
    public boolean isRecordableForAuthorized() {
        return recordableForAuthorized;
    }
    public void setRecordableForAuthorized(boolean recordableForAuthorized) {
        this.recordableForAuthorized = recordableForAuthorized;
    }

    public boolean isScrambled() {
        return scrambled;
    }
    public void setScrambled(boolean scrambled) {
        this.scrambled = scrambled;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
    public void setMediaType(MediaType value)
    {
        mediaType = value;
    }
    public ChannelLogo[] getLogos() {
        return logos;
    }
    public boolean isHiddenByUser() { return hiddenByUser; }
    public void setHiddenByUser(boolean value) { hiddenByUser = value; }

    public boolean hasLiveTv() { return liveTvAccess != null; }
    public boolean hasLiveTvAccess() { return liveTvAccess != null ? liveTvAccess.booleanValue() : false; }

    /**
     * Scores each logo by how far its area and aspect ratio are from the requested ones, adds a
     * penalty to logos smaller than requested, and returns the URL of the lowest score, or null
     * when there are no logos. Example for 100x50 (area 5000, aspect 2.0): an 80x40 logo scores
     * 1800 + 0 + 500 = 2300, and a 120x40 logo scores 200 + 1.0*5000 = 5200, so the 80x40 URL is
     * returned.
     */
    public String getLogoURL(int preferredWidth, int preferredHeight)
    {
        String result = null;
        if (logos != null && logos.length > 0) {
            double preferredAspect = preferredWidth / (float) preferredHeight;
            int targetArea = preferredWidth * preferredHeight;

            double bestScore = Double.MAX_VALUE;

            ChannelLogo bestLogo = null;
            for (ChannelLogo logo : logos) {
                int w = logo.getWidth();
                int h = logo.getHeight();
                int area = w * h;
                float aspect = w / (float) h;

                double score = Math.abs(targetArea - area);   //  Difference of sizes.
                // The aspect gap is multiplied by the target area so that it weighs on the same
                // scale as the area difference.
                score += Math.abs(aspect - preferredAspect) * targetArea;    //  Add difference of aspects

                if (targetArea > area)
                    score += targetArea / 10.0F;  //  Add penalty for being smaller than wanted.
                // The strict comparison keeps the earlier logo when two scores are equal.
                if (score < bestScore) {
                    bestScore = score;
                    bestLogo = logo;
                }
            }
            if (bestLogo != null)
                result = bestLogo.getUrl();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // Requires the exact Channel class, so an instance of a subclass never equals a Channel,
        // even with the same id.
        if (obj == null || obj.getClass() != Channel.class)
            return false;
        Channel other = (Channel)obj;
        return id == other.id;
}
    @Override
    public int hashCode()
    {
        return id;
    }
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Channel[");
        builder.append("id=");
        builder.append(id);
        builder.append(",name=");
        builder.append(name);
        builder.append(",recordable=");
        builder.append(recordable);
        builder.append(",scrambled=");
        builder.append(scrambled);
        builder.append(",mediaType=");
        builder.append(mediaType);
        builder.append(",hiddenByUser=");
        builder.append(hiddenByUser);
        builder.append(",liveTvAccess=");
        builder.append(liveTvAccess);
        builder.append("]");
        return builder.toString();
    }

    public int getListIndex(List<Channel> channelList)
    {
        final int channelId = id;
        return getListIndex(channelId, channelList);
    }

    /**
     * Scans the list in order and returns the index of the first channel with the given id, or -1
     * when none matches or the list is null.
     */
    public static int getListIndex(int channelId, List<Channel> channelList) {
        int index = -1;
        if (channelList != null) {
            int n = channelList.size();
            for (int i = 0; i < n; ++i)
                if (channelList.get(i).getChannelId() == channelId) {
                    index = i;
                    break;
                }
        }

        return index;
    }

    /**
     * Reads fields in exactly the order that writeToParcel writes them, so adding or reordering a
     * field means changing both methods together.
     */
    protected Channel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        recordable = in.readByte() != 0;
        scrambled = in.readByte() != 0;
        int tmpMediaType = in.readInt();
        // A value of -1 marks a null media type, and any other value is an enum ordinal, so
        // reordering MediaType would change what already-written parcels mean.
        mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        logos = in.createTypedArray(ChannelLogo.CREATOR);
        hiddenByUser = in.readByte() != 0;
        recordableForAuthorized = in.readByte() != 0;
        // readValue restores null as well as true or false, which keeps all three states of
        // liveTvAccess.
        liveTvAccess = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (recordable ? 1 : 0));
        dest.writeByte((byte) (scrambled ? 1 : 0));
        dest.writeInt(mediaType == null ? -1 : mediaType.ordinal());
        dest.writeTypedArray(logos, flags);
        dest.writeByte((byte) (hiddenByUser ? 1 : 0));
        dest.writeByte((byte) (recordableForAuthorized ? 1 : 0));
        dest.writeValue(liveTvAccess);
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
