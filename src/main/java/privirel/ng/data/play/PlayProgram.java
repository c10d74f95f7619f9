/*
 * Program from the play catalogue adapted to the PlayItem and Playable interfaces: it maps the
 * inherited program id, name, description and duration onto content fields, picks an image URL
 * from its background or cover image, and builds player analytics labels through the application's
 * channel manager. Episode, season and SVOD category queries return null, and the content type is
 * always catchup. Parcelling writes the superclass state first and then this class's fields, and
 * the Parcel constructor reads them back in the same order.
 */
package privirel.ng.data.play;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.model.DateFormatter;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.Playable;
import privirel.ng.data.Program;
import privirel.ng.data.metadata.Photo;
import privirel.ng.data.metadata.RoviImage;
import privirel.ng.mediamorph.data.Watchable;

public class PlayProgram extends Program implements PlayItem, Playable {

	private RoviImage backgroundImage;

	private RoviImage coverImage;

    private String contentUrl;
    private String title;

    private Catchup catchup;

    private List<PlayPerson> actors;

    private List<PlayPerson> directors;

    @Override
    public RoviImage getBackgroundImage() {
        return backgroundImage;
    }

    @Override
    public RoviImage getCoverImage() {
        return coverImage;
    }

	/**
	 * Derived from the inherited name through Utility.stripName.
	 */
	@Override
	public String getTitle() {
		return Utility.stripName(getName());
	}

	@Override
	public String getContentId() {
		// The numeric program id as decimal text, so 1234 becomes "1234"; the analytics content id
		// reuses this value.
		return String.valueOf(getProgramId());
	}

	@Override
	public long getPlayItemId() {
		return getProgramId();
	}

	@Override
	public String getContentName() {
		return getName();
	}

	@Override
	public String getContentDescription() {
		return getDescription();
	}

	@Override
	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	@Override
	public ContentType getContentType() {
		return ContentType.CATCHUP;
	}

	@Override
	public int getDurationInSeconds() {
		// The inherited duration is divided by 1000, and integer division truncates, so 90500
		// gives 90 seconds.
		return (int) (getDuration() / 1000L);
	}

	@Override
	public boolean canBePlayed() {
		return true;
	}

	@Override
	public void setSvodCategoryId(Long value) {
	}

	@Override
	public String getSourceType() {
		return Watchable.SOURCE_TYPE_PRIVIREL_PROGRAM;
	}

	@Override
	public Long getSvodCategoryId() {
		return null;
	}

	@Override
	public Integer getEpisodeNumber() {
		return null;
	}

	@Override
	public String getPinProtectedImageUrl(int maxWidth, int maxHeight) {
		return null;
	}

	@Override
	public Integer getSeasonNumber() {
		return null;
	}

	@Override
	public String getImageUrl(int maxWidth, int maxHeight) {
		// The background image takes priority; the cover image is consulted only when there is no
		// background image, and null is returned when neither exists.
		String imageUrl = null;
		if (backgroundImage != null) {
			imageUrl = chooseImage(backgroundImage, maxWidth);
		} else if (coverImage != null) {
			imageUrl = chooseImage(coverImage, maxWidth);
		}
		return imageUrl;
	}

	@Override
	public boolean hasNextEpisode() {
		return false;
	}

	/**
	 * Walks the photos once, seeding the pick with the first photo. While the pick is wider than
	 * maxWidth, a photo still wider than maxWidth but narrower than the pick replaces it;
	 * separately, any photo wider than the pick replaces it. With maxWidth 500 and widths 800,
	 * 600, 1000: 800 is taken first, 600 replaces it, then 1000 replaces 600, so the 1000 URL is
	 * returned. An empty photo list gives null.
	 */
	private static String chooseImage(RoviImage image, int maxWidth) {
		int bestSoFar = 0;
		String result = null;
		for (Photo photo : image.getPhotos()) {
			// If the seeding photo's URL is null, result stays null and the next photo seeds the
			// pick instead.
			if (result == null) {
				bestSoFar = photo.getWidth();
				result = photo.getUrl();
			}
			if (result != null) {
				if (bestSoFar > maxWidth && photo.getWidth() > maxWidth && photo.getWidth() < bestSoFar) {
					bestSoFar = photo.getWidth();
					result = photo.getUrl();
				}
				// Runs after the narrowing check, so a photo wider than the current pick replaces
				// it whatever maxWidth is.
				if (bestSoFar < photo.getWidth()) {
					bestSoFar = photo.getWidth();
					result = photo.getUrl();
				}
			}
		}
		return result;
	}

    public Catchup getCatchup() {
        return catchup;
    }

    @Override
	public String getPlayerAnalyticsStreamType() {
		return "catchup";
	}

	@Override
	public String getPlayerAnalyticsContentId() {
		return getContentId();
	}

	@Override
	public String getPlayerAnalyticsSubPropertyId() {
		String result;
		// Looks the channel up through the application singleton; an unknown channel yields null,
		// otherwise a label such as "News(42)" with no space before the bracket.
		Channel channelData = PrivirelApplication.getInstance().getChannelManager().getChannelData(getChannelId(), null);
		if (channelData != null) {
			result = channelData.getName() + "(" + channelData.getChannelId() + ")";
		} else {
			result = null;
		}
		return result;
	}

	@Override
	public String getPlayerAnalyticsContentName() {
		// Name followed by the formatted start time in parentheses, with a space before the
		// bracket, e.g. "Show (formatted time)".
		return getName() + " (" + DateFormatter.formatPlayerAnalyticsTime(getStartTime()) + ")";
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

    public List<PlayPerson> getActors() {
        // A null list is replaced by Collections.emptyList, which is immutable, so callers cannot
        // add to the result in that case.
        return actors == null ? Collections.emptyList() : actors;
    }

    public List<PlayPerson> getDirectors() {
        return directors == null ? Collections.emptyList() : directors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first because the Parcel constructor calls super(in) before reading
		// the rest; the write and read orders must match field for field.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.backgroundImage, flags);
		dest.writeParcelable(this.coverImage, flags);
        dest.writeString(this.contentUrl);
        dest.writeString(this.title);
        dest.writeParcelable(this.catchup, flags);
        // writeList accepts a null list, and the constructor always reads into a fresh ArrayList,
        // so a null actors or directors list comes back empty after a round trip.
        dest.writeList(this.actors);
        dest.writeList(this.directors);
    }

    public PlayProgram() {
    }

    protected PlayProgram(Parcel in) {
        super(in);
        // Class loaders let the Parcel recreate the nested RoviImage, Catchup and PlayPerson
        // objects.
        this.backgroundImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.coverImage = in.readParcelable(RoviImage.class.getClassLoader());
        this.contentUrl = in.readString();
        this.title = in.readString();
        this.catchup = in.readParcelable(Catchup.class.getClassLoader());
        this.actors = new ArrayList<PlayPerson>();
        in.readList(this.actors, PlayPerson.class.getClassLoader());
        this.directors = new ArrayList<PlayPerson>();
        in.readList(this.directors, PlayPerson.class.getClassLoader());
    }

    public static final Parcelable.Creator<PlayProgram> CREATOR = new Parcelable.Creator<PlayProgram>() {
        @Override
        public PlayProgram createFromParcel(Parcel source) {
            return new PlayProgram(source);
        }

        @Override
        public PlayProgram[] newArray(int size) {
            return new PlayProgram[size];
        }
    };
}
