/*
 * Event form of the details model: built either from an information block or from an already known
 * event. While no watchable is loaded, loads read the block's watchable; once one is set, a forced
 * update refetches the event by id through the watchable API and a normal update reuses it. The
 * block is parcelled after all base fields and read back in the same order.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableEventInformationBlock;

public class WatchableEventDetailsModel extends WatchableDetailsModelBase {
    /**
     * Null when the model is built from an event.
     */
    private WatchableEventInformationBlock block;

    public WatchableEventDetailsModel(WatchableEventInformationBlock block) {
        this.block = block;
    }

    public WatchableEventDetailsModel(WatchableEvent watchable) {
        super(watchable);
    }

    @Override
    protected Single<Watchable> getWatchableSingle(boolean forceUpdate) {
        // The block is used only before any watchable is set; after the first load, forceUpdate
        // fetches by the watchable's id instead.
        if (watchable == null) {
            return block.getWatchable().cast(Watchable.class);
        } else {
            return forceUpdate ?
                    PrivirelApplication.getInstance().getWatchableApi().getEventTitle(watchable.getId()).cast(Watchable.class) :
                    Single.just(watchable);
        }

    }

    protected WatchableEventDetailsModel(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel appends the block after the base fields.
        block = (WatchableEventInformationBlock) in.readSerializable();
    }

    public static final Parcelable.Creator<WatchableEventDetailsModel> CREATOR = new Parcelable.Creator<WatchableEventDetailsModel>() {
        @Override
        public WatchableEventDetailsModel createFromParcel(Parcel in) {
            return new WatchableEventDetailsModel(in);
        }

        @Override
        public WatchableEventDetailsModel[] newArray(int size) {
            return new WatchableEventDetailsModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(block);
    }
}
