/*
 * Wraps a bulletin item as a details model that is complete from the start. update() only returns
 * a subject seeded with the model itself, and parcelling writes the item as a Serializable and
 * reads it back.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;

import com.welvofen.privirel.ng.model.BulletinManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class BulletinDetailsModel extends DetailsModel {

    /**
     * Seeded with this model so a subscriber receives it immediately; nothing emits on it
     * afterwards.
     */
    private Subject<DetailsModel> onUpdateSubject = BehaviorSubject.createDefault(this);
    private BulletinManager.BulletinItem item;

    public BulletinDetailsModel(BulletinManager.BulletinItem block) {
        this.item = block;
    }

    @Override
    public void stop() {
        // Nothing really here
    }

    @Override
    public Observable<DetailsModel> update() {
        return onUpdateSubject;
    }

    public static final Creator<BulletinDetailsModel> CREATOR = new Creator<BulletinDetailsModel>() {
        @Override
        public BulletinDetailsModel createFromParcel(Parcel source) {
            return new BulletinDetailsModel(source);
        }

        @Override
        public BulletinDetailsModel[] newArray(int size) {
            return new BulletinDetailsModel[size];
        }
    };

    @Override
    public boolean getHasAllData() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BulletinDetailsModel(Parcel source) {
        // Must read exactly what writeToParcel writes, a single Serializable cast back to
        // BulletinItem.
        this.item = (BulletinManager.BulletinItem) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(item);
    }

    public BulletinManager.BulletinItem getBulletin() {
        return item;
    }
}
