package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableInformationBlock;

/**
 * Details model for a watchable title, optionally tied to an information block and an analytics
 * Container. It reloads the title by id, reuses the loaded one, or gets it from the block, the
 * same way the series promotion model does. Both extra fields are serialized after the base state,
 * and the container and watchable go into the analytics dimensions.
 */
public class WatchableDetailsModel extends WatchableDetailsModelBase {

    public static final Parcelable.Creator<WatchableDetailsModel> CREATOR = new Parcelable.Creator<WatchableDetailsModel>() {
        @Override
        public WatchableDetailsModel createFromParcel(Parcel in) {
            return new WatchableDetailsModel(in);
        }

        @Override
        public WatchableDetailsModel[] newArray(int size) {
            return new WatchableDetailsModel[size];
        }
    };

    private Container container;
    private WatchableInformationBlock block;

    public WatchableDetailsModel(WatchableInformationBlock block, Container container) {
        super();
        this.block = block;
        this.container = container;
    }

    /**
     * Leaves both the container and the block null.
     */
    public WatchableDetailsModel(Watchable watchable)
    {
        super(watchable);
    }

    public WatchableDetailsModel(Watchable watchable, Container container) {
        super(watchable);
        this.container = container;
    }

    @Override
    protected Single<Watchable> getWatchableSingle(boolean update) {
        // Reaches the block only when watchable is null; the constructors that take a Watchable
        // leave the block null.
        if(watchable != null) {
            return update ? PrivirelApplication.getInstance().getWatchableApi().getTitle(watchable.getId()) : Single.just(watchable);
        } else {
            return block.getWatchable();
        }
    }

    protected WatchableDetailsModel(Parcel in) {
        // Reads the base state first, then the block and the container, in the same order
        // writeToParcel writes them.
        super(in);
        block = (WatchableInformationBlock)in.readSerializable();
        container = (Container)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(block);
        dest.writeSerializable(container);
    }

    @Override
    public Analytics.Event addDimensions(Analytics.Event event) {
        // Adds analytics dimensions from the current watchable and the container; the container is
        // null when the single-argument constructor was used.
        return AnalyticsHelpers.addDimensions(event, watchable, container);
    }

    @Override
    public Container getContainer() {
        return container;
    }
}
