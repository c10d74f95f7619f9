package com.welvofen.privirel.ng.ui.tv;

import android.os.Parcelable;

/**
 * An activity of the TV screens that shows the details of an item.
 */
public interface TvActivityInterface {
    void showDetails(Parcelable item);
}
