/*
 * Video quality levels, each tied to a badge drawable. Gson reads the JSON value "4K" as HD_4K
 * because of SerializedName. HD and SD match their constant names.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.tv.R;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public enum Quality {
    @SerializedName("4K")
    HD_4K("HD_4K", R.drawable.hd_4k_quality),
    HD("HD", R.drawable.hd_quality),
    SD("SD", R.drawable.sd_quality);

    String value;
    int drawable;

    Quality(String value, int drawable) {
        this.value = value;
        this.drawable = drawable;
    }

    public int getDrawable() {
        return drawable;
    }
}
