/*
 * Loads the first block of a hero carousel on demand and exposes its title, subtitle, link and
 * background image. update() subscribes once to the carousel's blocks, stores the first one and
 * republishes the model on a BehaviorSubject, while the hasAllData and loading flags keep
 * overlapping calls from starting a second load. The flags and subject are package-private so
 * subclasses such as ActionHeroModel can reuse the same update flow with their own data.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;

import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.HeroViewBlock;
import privirel.ng.mediamorph.data.HeroViewBlockCarousel;

public class HeroViewModel extends DetailsModel {
    private final HeroViewBlockCarousel carousel;
    private HeroViewBlock block;
    private Disposable disposable;

    /**
     * Package-private so subclasses in this package can set them directly.
     */
    boolean hasAllData = false;
    boolean loading = false;

    Subject<DetailsModel> onUpdateSubject = BehaviorSubject.createDefault(this);

    public HeroViewModel(HeroViewBlockCarousel block) {
        this.carousel = block;
    }

    @Override
    public void stop() {
        if (disposable != null) {
            disposable.dispose();
        }
        // Resetting loading lets the next update() start a new load; hasAllData is left as is, so
        // a completed model stays complete.
        loading = false;
    }

    public Observable<DetailsModel> update() {
        if (hasAllData || loading) {
            return onUpdateSubject;
        }

        // The block list is flattened and only its first element is taken; an empty list completes
        // with no value, leaving hasAllData false so a later update() tries again. doOnSubscribe
        // sets loading before any result, so a second update() during the fetch just returns the
        // subject.
        disposable = carousel.getBlocks()
                             .doOnSubscribe(__ -> loading = true)
                             .flattenAsObservable(list -> list)
                             .firstElement()
                             .doAfterTerminate(() -> loading = false)
                             .subscribe(block -> {
                                 hasAllData = true;
                                 this.block = block;

                                 onUpdateSubject.onNext(this);
                             },
                                 throwable -> {

                                 }
                             );

        return onUpdateSubject;
    }

    public boolean hasLink() {
        // False both before the block has loaded and for link types TvAppUtility does not support.
        return TvAppUtility.isLinkSupported(getMainLink());
    }

    public GroupLink getMainLink() {
        return block != null ? block.getMainLink() : null;
    }

    public String getTitle() {
        return block != null ? block.getTitle() : null;
    }

    public String getSubTitle() {
        return block != null ? block.getSubTitle() : null;
    }

    public Link getBackgroundImage() {
        if (block == null) {
            return null;
        }

        // Prefers the mobile background image and falls back to the regular one when it is null.
        return block.getBackgroundImageMobile() != null ? block.getBackgroundImageMobile() : block.getBackgroundImage();
    }

    @Override
    public boolean getHasAllData() {
        return hasAllData;
    }

    public static final Creator<HeroViewModel> CREATOR = new Creator<HeroViewModel>() {
        @Override
        public HeroViewModel createFromParcel(Parcel source) {
            return new HeroViewModel(source);
        }

        @Override
        public HeroViewModel[] newArray(int size) {
            return new HeroViewModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the carousel is restored; the loaded block and flags are not parcelled, so a restored
     * model must run update() again.
     */
    private HeroViewModel(Parcel source) {
        carousel = (HeroViewBlockCarousel) source.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(carousel);
    }
}
