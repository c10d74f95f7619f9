/*
 * Wraps a menu block item as a details model that is complete from the start. Its title combines
 * the item's category and title. Its background image is taken from a HeroViewModel that the
 * caller attaches with setHeroViewModel, so it is empty until one is set and has loaded.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.ui.mediamorph.blocks.MenuBlockItem;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import privirel.ng.hal.Link;

public class MenuBlockItemDetailsModel extends DetailsModel {

    /**
     * Seeded with this model and never emitted on again, since the item needs no loading.
     */
    private Subject<DetailsModel> onUpdateSubject = BehaviorSubject.createDefault(this);
    private MenuBlockItem item;
    private HeroViewModel heroViewModel;

    public MenuBlockItemDetailsModel(MenuBlockItem block) {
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

    public static final Parcelable.Creator<MenuBlockItemDetailsModel> CREATOR = new Parcelable.Creator<MenuBlockItemDetailsModel>() {
        @Override
        public MenuBlockItemDetailsModel createFromParcel(Parcel source) {
            return new MenuBlockItemDetailsModel(source);
        }

        @Override
        public MenuBlockItemDetailsModel[] newArray(int size) {
            return new MenuBlockItemDetailsModel[size];
        }
    };

    @Override
    public boolean getHasAllData() {
        return true;
    }


    public MenuBlockItemDetailsModel(Parcel source) {
        // Only the item is parcelled; the attached hero model is not, so a restored instance has
        // no background until setHeroViewModel is called again.
        this.item = (MenuBlockItem) source.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(item);
    }

    public String getTitle() {
        // For category "Movies" and title "Action" this yields "Movies: Action"; a null part is
        // rendered as the text "null" by string concatenation.
        return item.getCategory() + ": " + item.getTitle();
    }

    public void setHeroViewModel(HeroViewModel heroViewModel) {
        this.heroViewModel = heroViewModel;
    }

    public Link getBackgroundImage() {
        // Returns null until a hero model is attached, and also while that model's own block is
        // not yet loaded.
        return heroViewModel == null ? null : heroViewModel.getBackgroundImage();
    }
}
