/*
 * Carries a UI theme as a name, a set of color strings keyed by the Color enum, and background and
 * logo images, and passes it between components as a Parcelable or Serializable. Readers get
 * colors through getColor, which maps each enum constant to one field. Two factories build themes
 * directly: one reads the app's color resources and formats them as hex strings, the other fills
 * fixed dark-theme strings. writeToParcel and the Parcel constructor must keep the same field
 * order, because Parcel values are read back by position.
 */
package privirel.ng.mediamorph.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.tv.R;

import java.io.Serializable;

import privirel.ng.hal.Link;

public class ThemeDefinition implements Parcelable, Serializable {

    /**
     * Each constant selects one color field in getColor; a new constant needs a matching case
     * there, or getColor returns null for it.
     */
    public enum Color {
        NEUTRAL,
        NEUTRAL_100,
        NEUTRAL_200,
        NEUTRAL_300,
        NEUTRAL_400,
        NEUTRAL_500,
        NEUTRAL_600,
        NEUTRAL_700,
        NEUTRAL_800,
        BUTTON,
        LINK
    }
    private String name;
    /**
     * Colors are kept as strings such as "#FF336699". Nothing here parses or checks them, and a
     * color that is never set reads back as null.
     */
    private String neutralColor;
    private String neutral100Color;
    private String neutral200Color;
    private String neutral300Color;
    private String neutral400Color;
    private String neutral500Color;
    private String neutral600Color;
    private String neutral700Color;
    private String neutral800Color;
    private String buttonColor;
    private String linkColor;

    private Logo backgroundImage;
    private Logo logo;

    public String getName() {
        return name;
    }

    /**
     * Maps the enum constant to its field. The final return is reached only by a constant with no
     * case. The argument must not be null, since a switch on a null enum throws
     * NullPointerException.
     */
    public String getColor(Color color) {
        switch (color) {
            case NEUTRAL: return neutralColor;
            case NEUTRAL_100: return neutral100Color;
            case NEUTRAL_200: return neutral200Color;
            case NEUTRAL_300: return neutral300Color;
            case NEUTRAL_400: return neutral400Color;
            case NEUTRAL_500: return neutral500Color;
            case NEUTRAL_600: return neutral600Color;
            case NEUTRAL_700: return neutral700Color;
            case NEUTRAL_800: return neutral800Color;
            case BUTTON: return buttonColor;
            case LINK: return linkColor;
        }
        return null;
    }

    public Logo getLogo() {
        return logo;
    }

    public Logo getBackgroundImage() {
        return backgroundImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the twelve strings (name, then the colors) in declaration order, then the background
     * image and the logo. The Parcel constructor reads them in exactly this order, so a change
     * must be made in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.neutralColor);
        dest.writeString(this.neutral100Color);
        dest.writeString(this.neutral200Color);
        dest.writeString(this.neutral300Color);
        dest.writeString(this.neutral400Color);
        dest.writeString(this.neutral500Color);
        dest.writeString(this.neutral600Color);
        dest.writeString(this.neutral700Color);
        dest.writeString(this.neutral800Color);
        dest.writeString(this.buttonColor);
        dest.writeString(this.linkColor);
        dest.writeParcelable(this.backgroundImage, flags);
        dest.writeParcelable(this.logo, flags);
    }

    public ThemeDefinition() {
    }

    /**
     * Mirror of writeToParcel: each readString takes the next string in sequence, so a reordered
     * line would put values into the wrong colors.
     */
    protected ThemeDefinition(Parcel in) {
        this.name = in.readString();
        this.neutralColor = in.readString();
        this.neutral100Color = in.readString();
        this.neutral200Color = in.readString();
        this.neutral300Color = in.readString();
        this.neutral400Color = in.readString();
        this.neutral500Color = in.readString();
        this.neutral600Color = in.readString();
        this.neutral700Color = in.readString();
        this.neutral800Color = in.readString();
        this.buttonColor = in.readString();
        this.linkColor = in.readString();
        this.backgroundImage = in.readParcelable(Link.class.getClassLoader());
        this.logo = in.readParcelable(Logo.class.getClassLoader());
    }

    public static final Parcelable.Creator<ThemeDefinition> CREATOR = new Parcelable.Creator<ThemeDefinition>() {
        @Override
        public ThemeDefinition createFromParcel(Parcel source) {
            return new ThemeDefinition(source);
        }

        @Override
        public ThemeDefinition[] newArray(int size) {
            return new ThemeDefinition[size];
        }
    };

    /**
     * Builds a theme from the app's color resources, each converted by toHexString. A null context
     * yields null instead of a theme. Color fields not assigned here stay null, so getColor
     * returns null for them.
     */
    public static ThemeDefinition createAppThemeBasedThemeDefinition(Context context) {
        if (context == null) {
            return null;
        }
        Resources res = context.getResources();
        ThemeDefinition theme = new ThemeDefinition();
        theme.name = "app-theme-based-theme-definition";
        theme.neutralColor =  toHexString(res.getColor(R.color.neutral));
        theme.neutral100Color =  toHexString(res.getColor(R.color.neutral_100));
        theme.neutral200Color =  toHexString(res.getColor(R.color.neutral_200));
        theme.neutral300Color =  toHexString(res.getColor(R.color.neutral_300));
        theme.neutral400Color =  toHexString(res.getColor(R.color.neutral_400));
        theme.neutral500Color =  toHexString(res.getColor(R.color.neutral_500));
        theme.neutral600Color =  toHexString(res.getColor(R.color.neutral_600));
        theme.neutral700Color =  toHexString(res.getColor(R.color.neutral_700));
        theme.buttonColor = toHexString(res.getColor(R.color.primary_button_background));
        theme.linkColor = toHexString(res.getColor(R.color.link_color));
        return theme;
    }

    /**
     * Builds a theme from fixed strings, so no Context is needed. These strings use six hex
     * digits, while the resource-based factory produces eight. Colors not set here read back as
     * null.
     */
    public static ThemeDefinition createDarkThemeDefinition() {
        ThemeDefinition theme = new ThemeDefinition();
        theme.name = "app-theme-based-theme-definition";
        theme.neutralColor =  "#101221";
        theme.neutral100Color =  "#17182C";
        theme.neutral200Color =  "#1B1D37";
        theme.neutral300Color =  "#262D43";
        theme.neutral400Color =  "#384056";
        theme.neutral500Color =  "#7B859E";
        theme.neutral600Color =  "#C9D3E5";
        theme.neutral700Color =  "#F2F5FB";
        theme.buttonColor = "#006AED";
        theme.linkColor = "#96C5FF";
        return theme;
    }

    /**
     * Formats a packed ARGB int as '#' plus eight uppercase hex digits, alpha first. %X prints a
     * negative int as its unsigned bit pattern, so 0xFF336699 becomes "#FF336699".
     */
    private static String toHexString(int color) {
        return String.format("#%08X", color);
    }
}
