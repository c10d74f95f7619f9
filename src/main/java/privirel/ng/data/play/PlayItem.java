package privirel.ng.data.play;

import android.os.Parcelable;

import java.util.List;

import privirel.ng.data.Genre;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.RoviImage;

/**
 * An item of the catch-up ("Play") library: a series or a programme.
 */
public interface PlayItem extends Parcelable {
    long getPlayItemId();

    String getTitle();

    String getDescription();

    List<Genre> getGenres();

    RoviImage getBackgroundImage();

    RoviImage getCoverImage();

    RestProgram.Type getType();
}
