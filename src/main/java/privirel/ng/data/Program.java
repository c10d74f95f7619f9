/*
 * Holds one EPG program on top of RestProgram. It is filled either by Gson field mapping (the JSON
 * key image into the cover map, the JSON key images into the metadata image map) or by the manual
 * readProgram, and toJsonString writes a subset back in the shape readProgram reads. Start and end
 * times are kept as UTC milliseconds in their own fields: the time getters return them,
 * getDuration derives from them, and setStartTime/setEndTime keep them in step with the
 * superclass. Image selection walks an ordered list of size keys, skips placeholders, then falls
 * back to the first non-placeholder image of any size. Parceling writes fields in a fixed order
 * that the Parcel constructor reads back, with the two image maps packed into one Bundle.
 */
package privirel.ng.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;

public class Program extends RestProgram {
    // Keys to use in custom Parcel converter to export images
    private static final String KEY_COVERS = "key_covers";
    /**
     * Both keys name entries in the Bundle that writeToParcel builds, and the Parcel constructor
     * must use the same strings to read them back.
     */
    private static final String KEY_METADATA_IMAGES = "key_metadata_images";

    /**
     * Defaults to 0 and changes only through setMatchCount or the Parcel constructor.
     */
    private int recordingMatchCount = 0;
    /**
     * UTC milliseconds since the epoch, set by Gson, readProgram, the Parcel constructor or the
     * time setters.
     */
    private long startTimeUTC;
    private long endTimeUTC;
    /**
     * Stored, exported and parceled, but getDuration does not use it; duration comes from the two
     * timestamps.
     */
    private int lengthMinutes;
    private boolean isPopular;
    private String thumbnailUrl;
    /**
     * When present, getChannelId prefers this channel's id over the inherited channelId field.
     */
    private Channel channel;
    private boolean recordable;

    @SerializedName("image")
    private HashMap<String, Cover> images;

    @SerializedName("images")
    private HashMap<String, List<EpgMetadataImage>> metadataImages;

    private ArrayList<Thumbnail> thumbnails;

    protected Program(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : ProgramStatus.values()[tmpStatus];
        this.startTimeUTC = in.readLong();
        this.endTimeUTC = in.readLong();
        this.lengthMinutes = in.readInt();
        this.isPopular = in.readByte() != 0;
        this.description = in.readString();
        this.channelId = in.readInt();
        this.recordingMatchCount = in.readInt();
        this.thumbnailUrl = in.readString();
        this.recording = (Recording) in.readParcelable(Recording.class.getClassLoader());
        this.thumbnails = in.createTypedArrayList(Thumbnail.CREATOR);
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.genres = in.createTypedArrayList(Genre.CREATOR);
        // This class's loader is passed so the Bundle can resolve the serialized map contents. The
        // Bundle entries are then cast back to the same map types writeToParcel stored, and a map
        // written as null reads back as null.
        Bundle images = in.readBundle(getClass().getClassLoader());
        this.images = (HashMap<String, Cover>) images.getSerializable(KEY_COVERS);
        this.metadataImages = (HashMap<String, List<EpgMetadataImage>>) images.getSerializable(KEY_METADATA_IMAGES);
        this.series = in.readParcelable(Series.class.getClassLoader());
        this.channel = in.readParcelable(Channel.class.getClassLoader());
        this.starRating = (Float)in.readValue(null);
        this.imdbRating = (Float)in.readValue(null);
        this.contentRating = in.createStringArrayList();
        this.ageLimit = in.readString();
    }

    public Program() {

    }

    @Override
    public int getChannelId(){
        // For example, with a channel whose id is 12 and an inherited channelId of 5, this returns
        // 12.
        if (channel != null) {
            return channel.getChannelId();
        }
        return super.getChannelId();
    }

    @Override
    public long getDuration(){
        // Derived from the timestamps, not from lengthMinutes; for example, start 1000 and end
        // 361000 give 360000 ms.
        return getEndTimeMillis() - getStartTimeMillis();
    }

    @Override
    public long getStartTimeMillis() {
        return startTimeUTC;
    }

    @Override
    public long getEndTimeMillis() {
        return endTimeUTC;
    }

    @Override
    public void setStartTime(Date startTime) {
        // The superclass is updated first, then the UTC field is mirrored so getStartTimeMillis
        // sees the new value. startTime must not be null because getTime is called on it.
        super.setStartTime(startTime);
        startTimeUTC = startTime.getTime();
    }

    @Override
    public void setEndTime(Date endTime) {
        // Same mirroring as setStartTime, for the end time; endTime must not be null.
        super.setEndTime(endTime);
        endTimeUTC = endTime.getTime();
    }

    public String getThumbnailUrl(){
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String url){
        thumbnailUrl = url;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public String getThumbnailUrl(int width, int height) {
        // Only an exact width and height match counts; for example, a request for 320x180 returns
        // nothing when only 640x360 exists, and no nearest size is chosen.
        if (!Utility.isEmpty(this.thumbnails)) {
            for (Thumbnail thumbnail : this.thumbnails) {
                if (thumbnail.getWidth() == width && thumbnail.getHeight() == height) {
                    return thumbnail.getUrl();
                }
            }
        }

        return null;
    }

    public void setMatchCount(int matchCount){
        recordingMatchCount = matchCount;
    }

    public int getMatchCount(){
        return recordingMatchCount;
    }

    public List<Genre> getGenres(){
        // Returns an immutable empty list instead of null, so callers can iterate without a null
        // check but cannot add to it.
        return genres == null ? Collections.<Genre>emptyList() : genres;
    }

    public Channel getChannel(){
        return channel;
    }

    public Map<String, Cover> getImages() {
        return this.images;
    }

    public HashMap<String, List<EpgMetadataImage>> getMetadataImages() {
        return metadataImages;
    }

    public void setMetadataImages(HashMap<String, List<EpgMetadataImage>> images) {
        metadataImages = images;
    }

    @Override
    public String toString(){
        return "Program[id=" + id + ",name=" + name + ",status=" + status + ",startTimeDate=" + startTimeDate + ",endTimeDate=" + endTimeDate + ",lengthMinutes=" + lengthMinutes + ",isPopular="+isPopular+",shortDescription="+description+",channelId="+channelId+",recording="+recording+"]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String toJsonString(){
        // Exports only the fields listed here. Thumbnails, series, ratings, images and the full
        // channel are left out, so a round trip through readProgram loses them.
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("name", name);
        if (status != null) {
            object.addProperty("status", status.name());
        }
        object.addProperty("lengthMinutes", lengthMinutes);
        object.addProperty("isPopular", isPopular);
        object.addProperty("shortDescription", description);
        object.addProperty("startTimeUTC", startTimeUTC);
        object.addProperty("endTimeUTC", endTimeUTC);
        JsonObject channelObject = new JsonObject();
        // Uses getChannelId, so an attached Channel's id wins. It is nested as channel.id because
        // readProgram reads it from there.
        channelObject.addProperty("id", getChannelId());
        object.add("channel", channelObject);
        if (type != null) {
            object.addProperty("type", type.name());
        }
        if (genres != null) {
            JsonArray genresArray = new JsonArray();
            for (Genre genre : genres) {
                JsonObject genreObject = new JsonObject();
                genreObject.addProperty("id", genre.getId());
                genreObject.addProperty("name", genre.getName());
                genresArray.add(genreObject);
            }
            object.add("genres", genresArray);
        }
        return object.toString();
    }

    /**
     * Returns null for a null object. Absent keys fall back to the defaults passed to GsonUtil,
     * such as 0 for ids and false for isPopular.
     */
    public static Program readProgram(JsonObject object){
        Program p = null;
        if (object != null){
            p = new Program();
            p.id = GsonUtil.readLong(object, "id", 0L);
            p.name = GsonUtil.readString(object, "name");
            p.status = GsonUtil.readEnum(object, ProgramStatus.class, "status", null);
            // The same JSON keys feed both the inherited Date fields and the millisecond fields
            // below, so both views of the times agree.
            p.startTimeDate = GsonUtil.readMillisSinceDate(object, "startTimeUTC");
            p.endTimeDate = GsonUtil.readMillisSinceDate(object, "endTimeUTC");
            p.lengthMinutes = GsonUtil.readInt(object, "lengthMinutes", 0);
            p.isPopular = GsonUtil.readBoolean(object, "isPopular", false);
            p.description = GsonUtil.readString(object, "shortDescription");
            p.startTimeUTC = GsonUtil.readLong(object, "startTimeUTC", 0L);
            p.endTimeUTC = GsonUtil.readLong(object, "endTimeUTC", 0L);
            p.type = GsonUtil.readEnum(object, Type.class, "type", null);
            // The rating is read as a string and parsed. A value Float.parseFloat rejects is
            // logged, and starRating is left unset instead of failing the whole read.
            String star = GsonUtil.readString(object, "starRating");
            if(star != null) {
                try {
                    p.starRating = Float.parseFloat(star);
                } catch (NumberFormatException e) {
                    Utility.Log.e("Program", "readProgram: ", e);
                }
            }

            JsonObject channelObject = object.getAsJsonObject("channel");
            // Without a channel object, channelId keeps its default and no Channel is attached, so
            // getChannelId falls back to the field.
            if(channelObject != null){

                p.channelId = GsonUtil.readInt(channelObject, "id", 0);
            }
            p.thumbnailUrl = GsonUtil.readString(object, "thumbnailUrl");
            JsonArray thumbnailsArray = object.getAsJsonArray("thumbnails");
            if (thumbnailsArray != null) {
                p.thumbnails = new ArrayList<>(thumbnailsArray.size());
                for (int i = 0 ; i < thumbnailsArray.size(); i++) {
                    Thumbnail thumb = new Thumbnail();
                    // Each array element must be a JSON object, since getAsJsonObject is called on
                    // it; width and height default to 0 when absent.
                    JsonObject thumbObject = thumbnailsArray.get(i).getAsJsonObject();
                    thumb.setWidth(GsonUtil.getInt(thumbObject, "width", 0));
                    thumb.setHeight(GsonUtil.getInt(thumbObject, "height", 0));
                    thumb.setUrl(GsonUtil.readString(thumbObject, "url"));
                    p.thumbnails.add(thumb);
                }
            }
            JsonArray genresArray = object.getAsJsonArray("genres");
            if (genresArray != null) {
                p.genres = new ArrayList<Genre>(genresArray.size());
                for (int i = 0; i < genresArray.size(); i++) {
                    // Genres are rebuilt from id and name only, matching what toJsonString writes
                    // for each genre.
                    JsonObject genreObject = genresArray.get(i).getAsJsonObject();
                    long genreId = GsonUtil.readLong(genreObject, "id", 0L);
                    String genreName = GsonUtil.readString(genreObject, "name");
                    Genre g = new Genre(genreId, genreName);
                    p.genres.add(g);
                }
            }

            Gson gson = new Gson();
            // For a missing key object.get returns null, and Gson then yields null, so series and
            // contentRating stay null. contentRating uses the raw ArrayList type, so Gson chooses
            // the element types.
            p.series = gson.fromJson(object.get("series"), Series.class);
            p.contentRating = gson.fromJson(object.get("contentRating"), ArrayList.class);
            p.ageLimit = GsonUtil.readString(object, "ageLimit");
            // Metadata images go through the project's own deserializer with no deserialization
            // context.
            p.metadataImages = new GsonUtil.EpgMetadataImagesDeserializer().deserialize(object.get("images"), Map.class, null);
        }
        return p;
    }

    @Override
    public String chooseImage(List<String> orderedSizeOptions) {
        // Returns null when there is no cover map at all; an empty map reaches the fallback and
        // also returns null.
        if (this.images == null) {
            return null;
        } else {
            Cover cover = null;
            for (String sizeOption : orderedSizeOptions) {
                // The first preferred key whose cover is not a placeholder wins; for example, with
                // options [large, medium] and a placeholder at large, medium is chosen.
                if ((this.images.containsKey(sizeOption)) && (!this.images.get(sizeOption).isPlaceholder())) {
                    cover = this.images.get(sizeOption);
                    break;
                }
            }

            // If no preferred size gave a real cover, any non-placeholder cover is used regardless
            // of size.
            return cover != null ? cover.getUrl() : this.chooseAnyImage(this.images);
        }
    }

    @Override
    public EpgMetadataImage chooseMetadataImage(List<String> orderedSizeOptions, String type, String aspectRatio) {
        return chooseMetadataImage(metadataImages, orderedSizeOptions, type, aspectRatio);
    }

    /**
     * Static so callers holding their own image map can reuse the same selection. A null type or
     * aspectRatio matches every image.
     */
    public static EpgMetadataImage chooseMetadataImage(HashMap<String, List<EpgMetadataImage>> images, List<String> orderedSizeOptions, String type, String aspectRatio) {
        if (images == null) {
            return null;
        } else {
            for (String sizeOption : orderedSizeOptions) {
                if (images.containsKey(sizeOption)) {
                    List<EpgMetadataImage> typeImages = images.get(sizeOption);
                    if (typeImages != null && typeImages.size() > 0) {
                        for (EpgMetadataImage image : typeImages) {
                            boolean typeValid = type == null || type.equals(image.type);
                            boolean arValid = aspectRatio == null || aspectRatio.equals(image.aspectRatio);

                            // An image must pass both filters and not be a placeholder; the first
                            // match in preferred-size order is returned.
                            if (typeValid && arValid && !image.placeholder) {
                                return image;
                            }
                        }
                    }
                }
            }

            // No valid image found
            return chooseAnyMetadataImage(images);
        }
    }

    /**
     * Walks the covers in the map's iteration order and ignores size preference.
     */
    private String chooseAnyImage(Map<String, Cover> covers) {
        for (Cover cover : covers.values()) {
            // Return first valid cover
            if (!cover.isPlaceholder()) {
                return cover.getUrl();
            }
        }

        // Fail
        return null;
    }

    private static EpgMetadataImage chooseAnyMetadataImage(Map<String, List<EpgMetadataImage>> images) {
        // The fallback ignores the type and aspect ratio filters, so the returned image may not
        // match what the caller asked for.
        for (String size : images.keySet()) {
            List<EpgMetadataImage> list = images.get(size);
            if (list != null && list.size() > 0) {
                for (EpgMetadataImage image : list) {
                    if (!image.placeholder) {
                        return image;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly; enums go out as an
        // ordinal, or -1 for null.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeLong(this.startTimeUTC);
        dest.writeLong(this.endTimeUTC);
        dest.writeInt(this.lengthMinutes);
        dest.writeByte(this.isPopular ? (byte) 1 : (byte) 0);
        dest.writeString(this.description);
        dest.writeInt(this.channelId);
        dest.writeInt(this.recordingMatchCount);
        dest.writeString(this.thumbnailUrl);
        dest.writeParcelable(this.recording, 0);
        dest.writeTypedList(this.thumbnails);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeTypedList(this.genres);

        // Both image maps go into one Bundle as Serializable values under the two keys above, and
        // the Parcel constructor reads them back by the same keys.
        Bundle images = new Bundle();
        images.putSerializable(KEY_COVERS, this.images);
        images.putSerializable(KEY_METADATA_IMAGES, this.metadataImages);

        dest.writeBundle(images);
        dest.writeParcelable(this.series, 0);
        dest.writeParcelable(this.channel, 0);
        dest.writeValue(this.starRating);
        dest.writeValue(this.imdbRating);
        dest.writeStringList(this.contentRating);
        dest.writeString(this.ageLimit);
    }

    /**
     * Android uses this to rebuild instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel source) {
            return new Program(source);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };
}
