/*
 * Wraps a play banner for the details pane and tracks whether the play pager has anything to
 * browse. update() subscribes once to PlayManager's pager observable, and on each collection it
 * records whether the collection is non-empty and re-emits the model. The banner and the
 * browseable flag survive parcelling, in that order.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;

import com.welvofen.privirel.ng.ui.play.PlayManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import privirel.ng.data.play.PlayBanner;

public class PlayBannerModel extends DetailsModel {

    private final PlayBanner banner;
    private Disposable disposable;
    /**
     * Seeded with this model so subscribers get it at once, then again on every pager emission.
     */
    private Subject<DetailsModel> subject = BehaviorSubject.createDefault(this);
    private boolean browseable = false;

    @Override
    public void stop() {
        // update() must have run first, since that is the only place disposable is assigned.
        disposable.dispose();
    }

    @Override
    public Observable<DetailsModel> update() {

        // Reuses a live subscription so repeated update() calls share one; after stop() disposes
        // it, the next call subscribes again.
        if (disposable == null || disposable.isDisposed()) {
            disposable = PlayManager.getInstance()
                                    .pagerObservable()
                                    .subscribe(collection -> {
                                        // An empty collection gives false, and one with any
                                        // entries gives true.
                                        browseable = !collection.isEmpty();
                                        subject.onNext(this);
                                    });
        }

        return subject;
    }

    public String getDescription() {
        return banner.getDescription();
    }

    @Override
    public boolean getHasAllData() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected PlayBannerModel(Parcel in) {
        banner = in.readParcelable(PlayBanner.class.getClassLoader());
        // Reads back in the order writeToParcel writes: banner first, then the flag as one byte.
        browseable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(banner, flags);
        dest.writeByte((byte) (browseable ? 1 : 0));
    }

    public static final Creator<PlayBannerModel> CREATOR = new Creator<PlayBannerModel>() {
        @Override
        public PlayBannerModel createFromParcel(Parcel source) {
            return new PlayBannerModel(source);
        }

        @Override
        public PlayBannerModel[] newArray(int size) {
            return new PlayBannerModel[size];
        }
    };

    public PlayBannerModel(PlayBanner banner) {
        this.banner = banner;
    }

    public boolean isBrowseable() {
        return true;
    }
}
