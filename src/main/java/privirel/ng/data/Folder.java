/*
 * Represents a recordings folder that forms a tree through its subfolder array, which Gson fills
 * from the "folders" JSON key. A folder is either regular or one of the predefined kinds, whose
 * type codes are negative and double as their ids, so a negative id passed to the constructor also
 * sets the type. Counts are kept per folder, and the recursive methods sum them or search the
 * subtree. The folder also travels as a Parcelable, copies itself shallowly or deeply, and
 * compares by value including its subfolders.
 */
package privirel.ng.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.tv.R;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

import privirel.model.Utility;

public class Folder implements Parcelable {
    /**
     * Id of the root folder; DataTools.isRootFolder also requires the type to be REGULAR_FOLDER.
     */
    public static final long ROOT_ID = 0l;
    private long id;
    private String name;
    /**
     * Gson reads this flag from the JSON key "locked".
     */
    @SerializedName("locked")
    private boolean pinProtected;

    private int recordingsCount;
    private int ongoingRecordingsCount;
    
    private int newRecordingsCount;
    @SerializedName("folders")
    private Folder[] subFolders;

    /// Predefined folder types.
    public static final int REGULAR_FOLDER=0; ///< Regular folder
    public static final int TIMER_FOLDER=-1; ///< Recording timers
    public static final int NEWEST_FOLDER=-2; ///< Newest recordings
    public static final int SEARCH_FOLDER=-3; ///< Search words
    public static final int WILDCARD_FOLDER=-4; ///< Search wildcards
    public static final int EXPIRING_FOLDER=-5; ///< Expiring recordings
    public static final int CONTINUE_FOLDER=-6; ///< Continue watching recordings
    public static final int RECYCLE_BIN_FOLDER=-7; ///< Recycle bin folder.
    public static final int MOVIES_FOLDER=-8; ///< Movies category folder.
    public static final int SERIES_FOLDER=-9; ///< Series category folder.
    public static final int DUPLICATES_FOLDER=-10; ///< Duplicate category folder.

    /**
     * Stays REGULAR_FOLDER unless set by createPredefinedFolder, a negative id in the constructor,
     * the copy constructor or a parcel.
     */
    private int folderType = REGULAR_FOLDER;

    /**
     * Builds an empty folder whose id is the type code, with no name, zero counts and no
     * subfolders; for example, NEWEST_FOLDER gives id -2.
     */
    public static Folder createPredefinedFolder(int folderType)
    {
        Folder result=new Folder();
        result.folderType=folderType;
        result.setId((long)folderType);
        result.setRecordingCount(0);
        result.setPinProtected(false);
        result.setName(null);
        result.setNewRecordingCount(0);
        result.setSubFolders(null);
        return result;
    }

    /**
     * A negative id is taken as a predefined type code, so new Folder(-5) is an expiring folder,
     * while zero or positive ids stay regular.
     */
    public Folder(long id) {
        this.id = id;
        if (id < 0)
            folderType = (int) id;
    }

    public Folder() {
        this(ROOT_ID);
    }

    public long getId() {
        return id;
    }
    /**
     * Returns the localized root folder name for the root folder when a context is given;
     * otherwise it returns the stored name, which may be null.
     */
    public String getName(Context context) {
        String result = name;
        if(DataTools.isRootFolder(this) && context!=null) result = context.getString(R.string.root_folder_name);
        return result;
    }
    public boolean isPinProtected() {
        return pinProtected;
    }
    /**
     * Sum of finished and ongoing recordings in this folder only, not in its subfolders.
     */
    public int getRecordingCountIncludingOngoing() { return recordingsCount + ongoingRecordingsCount; }
    public int getRecordingCount() {
        return recordingsCount;
    }
    public int getOngoingRecordingsCount() {
        return ongoingRecordingsCount;
    }
    public void setOngoingRecordingsCount(int ongoingCount) {ongoingRecordingsCount = ongoingCount; }

    public Folder[] getSubFolders() { return subFolders; }
    public int getNewRecordingCount() {return  newRecordingsCount; }
    public void setNewRecordingCount(int newValue) { newRecordingsCount = newValue; }
    public boolean hasUnseenRecordings() { return newRecordingsCount > 0; }

    public int getSubFolderCount()
    {
        int result=0;
        if(subFolders!=null) result=subFolders.length;
        return result;
    }

    public void setId(long value) { id = value; }
    public void setName(String value) { name = value; }
    public void setPinProtected(boolean value) { pinProtected = value; }
    public void setRecordingCount(int value) { recordingsCount = value; }
    public void setSubFolders(Folder[] value) { subFolders = value; }


    public int getFolderType() { return folderType; }
    public boolean isTimersFolder() { return folderType == TIMER_FOLDER; }
    public boolean isNewestFolder() { return folderType == NEWEST_FOLDER; }
    public boolean isWildcardFolder() { return folderType == WILDCARD_FOLDER; }
    public boolean isSearchFolder() { return folderType == SEARCH_FOLDER; }
    public boolean isExpiringFolder() { return folderType == EXPIRING_FOLDER; }
    public boolean isContinueFolder() { return folderType == CONTINUE_FOLDER; }
    public boolean isDuplicatesFolder() { return folderType == DUPLICATES_FOLDER; }
    public boolean isMoviesFolder() { return folderType == MOVIES_FOLDER; }
    public boolean isSeriesFolder() { return folderType == SERIES_FOLDER; }
    public boolean isRecycleBin() { return folderType == RECYCLE_BIN_FOLDER; }

    /**
     * Searches depth-first through all descendants, checking each child before its own subtree,
     * and returns the first folder with the given id, or null. This folder itself is not compared.
     */
    public Folder getSubFolder(long folderId)
    {
        Folder result=null;
        if(subFolders==null)
        {
            //  Do nothing.
        }
        else
        {
            for(int i=0;i<subFolders.length;++i)
            {
                if(Utility.equals(subFolders[i].getId(), folderId))
                {
                    result=subFolders[i];
                    break;
                }
                else
                {
                    Folder subFolder=subFolders[i].getSubFolder(folderId);
                    if(subFolder!=null)
                    {
                        result=subFolder;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds this folder's count, including ongoing recordings, to the totals of every descendant.
     * For example, a folder with 3 recordings plus 1 ongoing and one child with 2 gives 6.
     */
    public int getTotalRecordingCount() {
        int count = getRecordingCountIncludingOngoing();
        if(subFolders!=null)
        {
            for(int i=0;i<subFolders.length;++i)
            {
                count+=subFolders[i].getTotalRecordingCount();
            }
        }
        return count;
    }

    @Override
    public String toString()
    {
        StringBuilder builder=new StringBuilder();
        builder.append("Folder[");
        builder.append("id=");
        builder.append(id);
        builder.append(", name=");
        builder.append(name);
        builder.append(", pinLocked=");
        builder.append(isPinProtected());
        builder.append(", recordingsCount=");
        builder.append(recordingsCount);
        builder.append(", ongoingRecordingsCount=");
        builder.append(ongoingRecordingsCount);
        builder.append(", newRecordingsCount=");
        builder.append(newRecordingsCount);
        builder.append(", subFolders=");
        builder.append(Arrays.toString(subFolders));
        builder.append("]");
        return builder.toString();
    }

    /**
     * Copies id, type, name, flags and counts. Without deepCopy, the subfolder array is left null
     * rather than shared; with deepCopy, every descendant is copied recursively.
     */
    public Folder(Folder src, boolean deepCopy)
    {
        setId(src.getId());
        folderType = src.folderType;
        setName(src.name);
        setNewRecordingCount(src.getNewRecordingCount());
        setPinProtected(src.isPinProtected());
        setRecordingCount(src.getRecordingCount());
        setOngoingRecordingsCount(src.getOngoingRecordingsCount());
        if(deepCopy)
        {
            Folder[] srcSubFolders = src.getSubFolders();
            if(srcSubFolders!=null)
            {
                subFolders= new Folder[srcSubFolders.length];
                for(int i=0;i<subFolders.length;++i)
                    subFolders[i]=new Folder(srcSubFolders[i], true);
            }
        }
    }


    /**
     * Compares id, name, PIN flag, recording count and new count, then compares subfolders through
     * Arrays.equals, which calls equals on each child so the whole subtree is compared. The
     * ongoing count and folder type are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (obj == null)
            return false;

        if ((obj.getClass() != Folder.class))
            return false;
        Folder other = (Folder) obj;
        if(!Utility.equals(other.id, id)) return false;
        if(!Utility.equals(other.name, name)) return false;
        if(!pinProtected==other.pinProtected) return false;
        if(recordingsCount != other.recordingsCount) return false;
        if(newRecordingsCount != other.newRecordingsCount) return false;
        // A null subfolder array and an empty one count as equal. The other fields were already
        // checked, so returning true here settles the result.
        if(!Arrays.equals(other.subFolders, this.subFolders))
        {
            if(other.subFolders == null && (this.subFolders !=null && this.subFolders.length==0)) return true;
            if(this.subFolders == null && (other.subFolders !=null && other.subFolders.length==0)) return true;
            return false;
        }
        return true;
    }

    /**
     * Hashes only the id, which stays consistent with equals because equal folders share an id.
     */
    @Override
    public int hashCode()
    {
        return Long.hashCode(id);
    }

    /**
     * Reads fields in the same order that writeToParcel writes them, and restores subfolders
     * recursively through CREATOR, so both methods must change together.
     */
    protected Folder(Parcel in) {
        id = in.readLong();
        name = in.readString();
        pinProtected = in.readByte() != 0;
        recordingsCount = in.readInt();
        newRecordingsCount = in.readInt();
        ongoingRecordingsCount = in.readInt();
        subFolders = in.createTypedArray(Folder.CREATOR);
        folderType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeByte((byte) (pinProtected ? 1 : 0));
        dest.writeInt(recordingsCount);
        dest.writeInt(newRecordingsCount);
        dest.writeInt(ongoingRecordingsCount);
        // Each subfolder is written by its own writeToParcel, so the whole tree goes into the
        // parcel.
        dest.writeTypedArray(subFolders, flags);
        dest.writeInt(folderType);
    }

    public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel source) {
            return new Folder(source);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
