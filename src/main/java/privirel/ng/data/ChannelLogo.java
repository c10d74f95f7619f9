/*
 * A channel logo of one size, parcelled with the same width, height and URL layout as Thumbnail;
 * its own CREATOR makes unparcelled objects ChannelLogo again.
 */
package privirel.ng.data;

import android.os.Parcel;

/**
 * A channel logo in one size.
 */
public class ChannelLogo extends Thumbnail {

    protected ChannelLogo(Parcel in) {
        super(in);
    }

    public static final Creator<ChannelLogo> CREATOR = new Creator<ChannelLogo>() {
        @Override
        public ChannelLogo createFromParcel(Parcel source) {
            return new ChannelLogo(source);
        }

        @Override
        public ChannelLogo[] newArray(int size) {
            return new ChannelLogo[size];
        }
    };
}
