package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.mediamorph.data.SeriesPromotionBlock;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Details model for a title promoted in a series promotion block. It gets its Watchable from the
 * block until the base class holds one, then either reuses it or reloads it by id. The block is
 * parcelled after the base state, and it supplies the trimmed description.
 */
public class SeriesPromotionDetailsModel extends WatchableDetailsModelBase {

    public static final Parcelable.Creator<SeriesPromotionDetailsModel> CREATOR = new Parcelable.Creator<SeriesPromotionDetailsModel>() {
        @Override
        public SeriesPromotionDetailsModel createFromParcel(Parcel in) {
            return new SeriesPromotionDetailsModel(in);
        }

        @Override
        public SeriesPromotionDetailsModel[] newArray(int size) {
            return new SeriesPromotionDetailsModel[size];
        }
    };

    private SeriesPromotionBlock block;

    public SeriesPromotionDetailsModel(SeriesPromotionBlock block) {
        super();
        this.block = block;
    }

    @Override
    protected Single<Watchable> getWatchableSingle(boolean update) {
        // Once a watchable is known, update=true reloads it from the watchable API by id and
        // update=false reuses it; before that, the block supplies it.
        if(watchable != null) {
            return update ? PrivirelApplication.getInstance().getWatchableApi().getTitle(watchable.getId()) : Single.just(watchable);
        } else {
            return block.getWatchable();
        }
    }

    protected SeriesPromotionDetailsModel(Parcel in) {
        // The base state must be read first, matching the order in writeToParcel.
        super(in);
        block = (SeriesPromotionBlock)in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(block);
    }

    @Override
    public String getTrimmedDescription() {
        // Takes the plot from the block, not from the loaded watchable.
        return block.getPlot();
    }

}
