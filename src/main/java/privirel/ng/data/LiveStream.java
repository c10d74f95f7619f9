/*
 * Represents one live TV channel as an item that can be played and passed between Android
 * components. It carries a name, an optional stream URL, a pay-TV flag and a channel id, and
 * answers most Playable queries with fixed values: no description, image, duration, season or
 * episode. The channel id drives the content id and the two analytics lookups. Those lookups ask
 * LiveEPGDataManager for the program airing at the moment of the call, so their results change
 * over time and are null when no program is found. writeToParcel and the Parcel constructor must
 * keep the same field order: name, url, pay-TV flag as an int, then channel id.
 */
package privirel.ng.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;

import java.util.Date;

public class LiveStream implements Parcelable, Playable {
	/**
	 * Android uses this to rebuild instances through the Parcel constructor and to allocate typed
	 * arrays when unparceling.
	 */
	public static final Parcelable.Creator<LiveStream> CREATOR = new Parcelable.Creator<LiveStream>() {
		public LiveStream createFromParcel(Parcel source){
			return new LiveStream(source);
		}
	
		public LiveStream[] newArray(int size){
			return new LiveStream[size];
		}
	};

	private String name;
	/**
	 * Only the Parcel constructor and setContentUrl assign this, so a stream built from a name or
	 * a Channel has a null URL until setContentUrl is called.
	 */
	private String url = null;
	private boolean payTv;
	private int channelId;
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, and any nonzero int is taken as
	 * pay-TV.
	 */
	public LiveStream(Parcel source) {
		this.name = source.readString();
		this.url = source.readString();
		this.payTv = source.readInt() != 0;
		this.channelId = source.readInt();
	}

	public LiveStream(String name, boolean payTv, int channelId){
		this.name = name;
		this.payTv = payTv;
		this.channelId = channelId;
	}
	
	/**
	 * Copies the name and id from the channel and uses its scrambled flag as the pay-TV flag. The
	 * assert only runs when assertions are enabled; otherwise a null channel fails at the first
	 * getter with a NullPointerException.
	 */
	public LiveStream(Channel channel){
		assert(channel != null);
		this.name = channel.getName();
		this.payTv = channel.isScrambled();
		this.channelId = channel.getChannelId();
	}

	public int getChannelId(){
		return channelId;
	}
	
	@Override
	public boolean canBePlayed() {
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getContentId() {
		return Integer.toString(this.channelId);
	}

	@Override
	public String getContentName() {
		return this.name;
	}

	@Override
	public String getContentDescription() {
		return "";
	}

	@Override
	public Long getSvodCategoryId() {
		return null;
	}

	@Override
	public void setSvodCategoryId(Long categoryId) {
		// A live stream has no SVOD category, so only null passes the assert and nothing is stored
		// either way.
		assert categoryId == null;
	}

	@Override
	public Integer getSeasonNumber() {
		return null;
	}
	
	@Override
	public Integer getEpisodeNumber() {
		return null;
	}

	@Override
	public String getContentUrl() {
		return url;
	}
	
    public void setContentUrl(String url){
        this.url = url;
    }

	@Override
	public String getImageUrl(int width, int height) {
		return null;
	}

	@Override
	public String getSourceType() {
		return "privirel-live";
	}

	@Override
	public int getDurationInSeconds() {
		return 0;
	}

	@Override
	public ContentType getContentType(){
		// The pay-TV flag alone decides the type; for example, a stream built from a scrambled
		// Channel reports LIVE_PAYTV.
		return payTv ? ContentType.LIVE_PAYTV : ContentType.LIVE_FTA;
	}

	@Override
	public String getPinProtectedImageUrl(int width, int height) {
		return getImageUrl(width, height);
	}

	@Override
	public boolean hasNextEpisode() {
		return false;
	}

	@Override
	public String getPlayerAnalyticsContentId() {
		// Looks up the program on this channel at the current time and returns its program id as a
		// decimal string, or null if the EPG has nothing at that moment.
		RestProgram currentLiveProgram = LiveEPGDataManager.getInstance().getProgramAt(channelId, new Date());
		return currentLiveProgram != null ? Long.toString(currentLiveProgram.getProgramId()) : null;
	}

	@Override
	public String getPlayerAnalyticsContentName() {
		RestProgram currentLiveProgram = LiveEPGDataManager.getInstance().getProgramAt(channelId, new Date());
		// Combines the current program's name with its formatted start time in parentheses, for
		// example "News (" + formatted start + ")", or returns null when no program is airing.
		return currentLiveProgram != null ? currentLiveProgram.getName() + " (" + DateFormatter.formatPlayerAnalyticsTime(currentLiveProgram.getStartTime()) + ")" : null;
	}

	@Override
	public String getPlayerAnalyticsStreamType() {
		return "livetv";
	}

	@Override
	public String getPlayerAnalyticsSubPropertyId() {
		// For example, a stream named "Sport" with channel id 7 gives "Sport (7)".
		return getContentName() + " (" + getChannelId() + ")";
	}

	@Override
	public String getPlayerAnalyticsVideoVariantId() {
		return null;
	}

	@Override
	public String getPlayerAnalyticsVideoVariantName() {
		return null;
	}

	@Override
	public String getPlayerAnalyticsSeriesInfo() {
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order and encoding must stay in step with the Parcel constructor; the boolean is
		// written as 1 or 0.
		dest.writeString(this.name);
		dest.writeString(this.url);
		dest.writeInt(this.payTv ? 1 : 0);
		dest.writeInt(this.channelId);
	}
	
	@Override
	public String toString(){
		return "LiveStream[channelId=" + channelId + ",name=" + name + ",url=" + url + ",paytv=" + payTv + "]";
	}
}
