/*
 * Adapts a catch-up PlayProgram to the program details model. startUpdate() resolves immediately
 * with the item itself and no recording, so no EPG request is made. Recording, timer and delete
 * actions do nothing, and the flags report the item as playable but not recordable, deletable,
 * wildcard or scheduled. Parcelling writes the parent's state first and then the item, and reading
 * follows the same order.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.content.Context;
import android.os.Parcel;
import android.util.Pair;

import com.welvofen.privirel.ng.ui.play.PlayUtils;
import com.welvofen.privirel.player.PlayerHelper;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Date;

import privirel.ng.data.Program;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.EpgApiImpl;

public class PlayProgramDetailsModel extends ProgramDetailsModel {

    private Subject<DetailsModel> subject = BehaviorSubject.createDefault(this);
    private final PlayProgram item;

    @Override
    protected Single<Pair<Program,Recording>> startUpdate(EpgApiImpl restApi) {
        // Completes at once with the PlayProgram as the programme and a null recording; restApi is
        // not used.
        return Single.just(Pair.create(item, null));
    }

    @Override
    public void delete() {
    }

    public static final Creator<PlayProgramDetailsModel> CREATOR = new Creator<PlayProgramDetailsModel>() {
        @Override
        public PlayProgramDetailsModel createFromParcel(Parcel source) {
            return new PlayProgramDetailsModel(source);
        }

        @Override
        public PlayProgramDetailsModel[] newArray(int size) {
            return new PlayProgramDetailsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    protected PlayProgramDetailsModel(Parcel in) {
        // Parent state comes first and the item second, matching the write order in writeToParcel.
        super(in);
        item = in.readParcelable(PlayProgram.class.getClassLoader());
    }

    public PlayProgramDetailsModel(PlayProgram item) {
        super(item);
        this.item = item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(item, flags);
    }

    @Override
    public void record(boolean wildcard) {

    }

    @Override
    public void removeTimer() {

    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public boolean isWildcard() {
        return false;
    }

    @Override
    public boolean isScheduled() {
        return false;
    }

    public Object getCoverImage() {
        return PlayUtils.chooseImage(item);
    }

    @Override
    public int getSeason() {
        // A missing season number maps to 0, so null gives 0 and 3 gives 3; getEpisode follows the
        // same rule.
        return item.getSeasonNumber() != null ? item.getSeasonNumber() : 0;
    }

    @Override
    public int getEpisode() {
        return item.getEpisodeNumber() != null ? item.getEpisodeNumber() : 0;
    }

    @Override
    public Long getFolderId() {
        return null;
    }

    @Override
    public Date getValidTo() {
        // Reads the end of the catch-up window; getCatchup() must return non-null here.
        return item.getCatchup().getValidTo();
    }

    @Override
    public void play(Context context) {
        // Starts playback in the catch-up player rather than live, using this item.
        PlayerHelper.openCatchupPlayer(context, item);
    }

    public PlayItem getItem() {
        return item;
    }
}
