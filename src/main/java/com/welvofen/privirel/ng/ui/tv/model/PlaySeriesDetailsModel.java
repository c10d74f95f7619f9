/*
 * Adapts a PlaySeries to the details pane presenter's base model. The data is complete from the
 * start: update() returns a subject already holding the model, and stop() has nothing to cancel.
 * Series-level text such as the title, description and genres comes from the item, while
 * episode-level fields are empty, as null or 0.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ng.ui.play.PlayUtils;
import com.welvofen.privirel.ng.ui.tv.presenters.ProgramDetailsPanePresenter;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Date;
import java.util.List;

import privirel.ng.data.Genre;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlaySeries;

public class PlaySeriesDetailsModel extends ProgramDetailsPanePresenter.ProgramDetailsModelBase {

    /**
     * Seeded with this model and never emitted on again.
     */
    private Subject<DetailsModel> subject = BehaviorSubject.createDefault(this);
    private final PlaySeries item;

    @Override
    public Observable<DetailsModel> update() {
        return subject;
    }

    @Override
    public boolean getHasAllData() {
        return true;
    }

    @Override
    public void stop() {

    }

    public static final Parcelable.Creator<PlaySeriesDetailsModel> CREATOR = new Parcelable.Creator<PlaySeriesDetailsModel>() {
        @Override
        public PlaySeriesDetailsModel createFromParcel(Parcel source) {
            return new PlaySeriesDetailsModel(source);
        }

        @Override
        public PlaySeriesDetailsModel[] newArray(int size) {
            return new PlaySeriesDetailsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    protected PlaySeriesDetailsModel(Parcel in) {
        // Only the item is stored, so this must mirror writeToParcel's single parcelable.
        item = in.readParcelable(PlaySeries.class.getClassLoader());
    }

    public PlaySeriesDetailsModel(PlaySeries item) {
        this.item = item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(item, flags);
    }

    @Override
    public List<Genre> getGenres() {
        return item.getGenres();
    }

    @Override
    public String getChannel() {
        // A series has no channel; callers get null here and also for the age limit, start time,
        // content rating, rating and valid-to date.
        return null;
    }

    @Override
    public String getName() {
        return item.getTitle();
    }

    @Override
    public String getDescription() {
        return item.getDescription();
    }

    @Override
    public String getAgeLimit() {
        return null;
    }

    @Override
    public Date getStartTime() {
        return null;
    }

    @Override
    public long getDuration() {
        // Duration is 0 because a series has no single airing.
        return 0;
    }

    @Override
    public List<String> getContentRating() {
        return null;
    }

    @Override
    public Float getImdbRating() {
        return null;
    }

    @Override
    public int getSeason() {
        // Season and episode use 0 as the unset value, the same value PlayProgramDetailsModel
        // returns for missing numbers.
        return 0;
    }

    @Override
    public int getEpisode() {
        return 0;
    }

    @Override
    public Date getValidTo() {
        return null;
    }

    public Object getCoverImage() {
        // Uses the same PlayUtils.chooseImage helper as program items, so series and programmes
        // pick their covers the same way.
        return PlayUtils.chooseImage(item);
    }

    public PlayItem getItem() {
        // Exposes the series through the common PlayItem type.
        return item;
    }
}
