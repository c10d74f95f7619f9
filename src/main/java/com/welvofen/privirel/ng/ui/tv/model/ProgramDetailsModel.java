/*
 * Holds the details of one broadcast program and any recording of it for a TV details screen, and
 * loads whatever is missing. The model may start with only a program id, a RestProgram, a Program
 * or a Recording; update() then fetches the full program and, unless the user is a basic user, its
 * recording, and pushes the model itself through a BehaviorSubject. record, removeTimer and delete
 * go through TimerManager or AppUtility, and each completion listener refreshes the recording and
 * re-emits the model. The getters read from program and recording and return null, 0 or empty
 * values when either is missing.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.ng.ui.tv.presenters.ProgramDetailsPresenter;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.ng.data.Folder;
import privirel.ng.data.Genre;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.metadata.EpgMetadataImage;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.EpgApiImpl;

public class ProgramDetailsModel extends ProgramDetailsPresenter.ExtendedProgramDetailsModelBase {

    /**
     * Rebuilds instances from a Parcel through the Parcel constructor, so the field order must
     * match writeToParcel.
     */
    public static final Parcelable.Creator<ProgramDetailsModel> CREATOR = new Parcelable.Creator<ProgramDetailsModel>() {
        @Override
        public ProgramDetailsModel createFromParcel(Parcel source) {
            return new ProgramDetailsModel(source);
        }

        @Override
        public ProgramDetailsModel[] newArray(int size) {
            return new ProgramDetailsModel[size];
        }
    };

    /**
     * Key used for every fetch, timer and delete call; when it is null, update() never loads
     * anything.
     */
    final private Long programId;

    private Recording recording = null;
    private Program program = null;
    /**
     * Set once a fetch has succeeded, and cleared by delete() so that the next update() fetches
     * again.
     */
    private boolean hasAllData = false;
    /**
     * Guards against starting a second fetch while one is still running.
     */
    private boolean loading = false;

    private Disposable disposable = null;
    /**
     * Field initializers run for every constructor, the Parcel one included, so each instance has
     * a subject that first replays the model itself and then each later emission.
     */
    private Subject<DetailsModel> onUpdateSubject = BehaviorSubject.createDefault(this);

    /**
     * Empty model: hasAllData is true and programId is null, so update() only returns the subject
     * and never fetches.
     */
    public ProgramDetailsModel() {
        this.programId = null;
        this.hasAllData = true;
    }

    /**
     * Reads in the same order writeToParcel writes: id, recording, program, then the hasAllData
     * byte. The loading state, the subscription and the subject are not restored.
     */
    protected ProgramDetailsModel(Parcel in) {
        programId = (Long) in.readValue(Long.class.getClassLoader());
        recording = in.readParcelable(Recording.class.getClassLoader());
        program = in.readParcelable(Program.class.getClassLoader());
        hasAllData = in.readByte() != 0;
    }

    public ProgramDetailsModel(RestProgram item) {
        this.programId = item.getProgramId();
        // Only a full Program supplies program data and its recording; any other RestProgram gives
        // just the id, and the rest arrives through update().
        if (item instanceof Program) {
            this.recording = (this.program = (Program) item).getRecording();
        }
    }

    public ProgramDetailsModel(Recording recording) {
        this.recording = recording;
        this.programId = recording.getProgramId();
    }

    @Override
    public void stop() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
            loading = false;
        }
    }

    @Override
    public Observable<DetailsModel> update() {
        // A fetch starts only if none is running, data is incomplete and an id exists; in every
        // case the caller gets the same subject, which already holds the current model.
        if(!loading && !hasAllData && programId != null) {
            disposable = startUpdate(PrivirelApplication.getInstance().getEpgImpl())
                    .doOnSubscribe(disposable -> loading = true)
                    .doAfterTerminate(() -> loading = false)
                    .doAfterSuccess(pair -> hasAllData = true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pair -> {
                        // Runs on the main thread because of observeOn, so the fields are replaced
                        // and subscribers are notified there. A failed fetch leaves both fields
                        // unchanged and emits nothing.
                        this.program = pair.first;
                        this.recording = pair.second;
                        onUpdateSubject.onNext(this);
                    }, e -> {});

            return onUpdateSubject;
        }
        return onUpdateSubject;
    }

    /**
     * Pairs the program details with a recording. Basic users skip the recording request and keep
     * the current recording. Other users fetch it and fall back to the current one if that request
     * fails, so only a failure of the program fetch fails the whole Single. The Boolean in the
     * inner pair is dropped by the combiner.
     */
    protected Single<Pair<Program, Recording>> startUpdate(EpgApiImpl epg) {
        return Single.zip(
                epg.getProgramDetails(programId),
                CredentialManager.getInstance(PrivirelApplication.getInstance()).isBasicUser() ? Single.just(Pair.create(false, recording)) :
                        PrivirelApplication.getInstance().getRestAPI().getRecording(programId)
                                .map(r -> Pair.create(true, r))
                                .onErrorReturnItem(Pair.create(false, recording)),
                (p, r) -> Pair.create(p, r.second));
    }

    @Override
    public boolean getHasAllData() {
        return hasAllData;
    }

    public Program getProgram() {
        return program;
    }

    @Override
    public List<Genre> getGenres() {
        return program != null && program.getGenres() != null ? program.getGenres() : Collections.emptyList();
    }

    @Override
    public String getName() {
        return program != null ? program.getName() : null;
    }

    @Override
    public Date getStartTime() { return program != null ? program.getStartTime() : null; }

    @Override
    public String getChannel() {
        return program != null && program.getChannel() != null ? program.getChannel().getName() : null;
    }

    @Override
    public long getDuration() {
        return program != null ? program.getDuration() : 0;
    }

    @Override
    public String getDescription() {
        return program != null ? program.getDescription() : null;
    }

    @Override
    public String getAgeLimit() { return program != null ? program.getAgeLimit() : null; }

    @Override
    public List<String> getContentRating() {
        // When a program exists, its content-rating list is returned as is, even if that list is
        // null.
        return program != null ? program.getContentRating() : Collections.emptyList();
    }

    @Override
    public Object getCoverImage() {
        // Returns either a String image or an EpgMetadataImage, hence Object. The program's plain
        // image is tried first, then its poster or widescreen metadata image, then the same choice
        // among the recording's metadata images. It is null when none match.
        if(program == null) {
            return null;
        }

        String image = program.chooseImage(TvAppUtility.getCoverSizeOptions());
        if(image != null) {
            return image;
        }

        EpgMetadataImage metadataImage = program.chooseMetadataImage(TvAppUtility.getCoverSizeOptions(), "poster", "widescreen");
        if (metadataImage == null && recording != null) {
            metadataImage = Program.chooseMetadataImage(recording.getMetadataImages(), TvAppUtility.getCoverSizeOptions(), "poster", "widescreen");
        }

        return metadataImage;
    }

    @Override
    public Date getValidTo() {
        return recording != null ? recording.getValidTo() : null;
    }

    @Override
    public Float getImdbRating() {
        return program != null ? program.getImdbRating() : null;
    }

    @Override
    public int getSeason() {
        return program != null && program.getSeries() != null ? program.getSeries().getSeason() : 0;
    }

    @Override
    public int getEpisode() {
        return program != null && program.getSeries() != null ? program.getSeries().getEpisode() : 0;
    }

    @Override
    public boolean isPlayable() {
        // Only recordings that are ongoing or finished can be played; scheduled ones cannot.
        return recording != null && (recording.getState() == Recording.RecordingState.ongoing || recording.getState() == Recording.RecordingState.finished);
    }

    @Override
    public boolean isDeletable() {
        return recording != null;
    }

    @Override
    public boolean isWildcard() { return recording != null && recording.isWildcard(); }

    @Override
    public boolean isScheduled() { return recording != null && recording.getState() == Recording.RecordingState.scheduled; }

    @Override
    public boolean isOngoing() { return recording != null && recording.getState() == Recording.RecordingState.ongoing; }

    @Override
    public void record(boolean isSeries) {
        // A series recording becomes a wildcard rule built from the program name, on the program's
        // channel and in a Folder with id 0. A single recording becomes a timer for the program.
        // In both cases the listener reloads the recording by programId and re-emits the model.
        String ruleStr = isSeries ? TvAppUtility.generateRule(getName()) : "";

        TimerManager.OnOperationCompletedListener listener = op -> {
            recording = TimerManager.getInstance().getTimer(programId);
            onUpdateSubject.onNext(this);
        };

        if (!isSeries) {
            TimerManager.getInstance().addTimer(program, 0L, listener);
        } else {
            TimerManager.getInstance().addWildcard(ruleStr, program.getChannelId(), new Folder(0L), listener);
        }
    }

    public Long getFolderId() {
        if(program == null) {
            return null;
        }

        // Gives null without a program, and 0 when there is no recording or the recording has no
        // folder. For example, a program recorded in folder 7 gives 7.
        return (recording != null  && recording.getFolderId() != null ) ? recording.getFolderId() : 0L;
    }

    @Override
    public void removeTimer() {
        TimerManager.OnOperationCompletedListener listener = op -> {
            recording = TimerManager.getInstance().getTimer(programId);
            onUpdateSubject.onNext(this);
        };

        // Wildcard recordings are removed through their rule; anything else, including a null
        // recording, is removed by program id.
        if (recording != null && recording.isWildcard()) {
            TimerManager.getInstance().removeWildcard(recording, listener);
        } else {
            TimerManager.getInstance().removeTimer(programId, listener);
        }
    }

    @Override
    public boolean isRecordable() {
        return (program.getChannel().isRecordable() && !program.isEnded());
    }

    @Override
    public boolean displayRecordingButtons() {
        // Basic users also see the buttons for a channel that is not scrambled, as long as the
        // program has not ended, even if the channel is not recordable.
        return isRecordable() || (CredentialManager.getInstance(PrivirelApplication.getInstance()).isBasicUser() && !program.getChannel().isScrambled() && !program.isEnded());
    }

    @Override
    public void play(Context context) {
        if(recording != null) {
            PlayerHelper.openRecordingPlayer(context, recording);
        }
    }

    @Override
    public void delete() {
        Analytics.event("content-engagement", "delete-recording")
                .label("individual")
                .send();
        // On success, clears the recording and hasAllData, stops any running fetch and calls
        // update() to reload. That new state reaches existing subscribers through the subject; the
        // Observable returned here is not used. Errors are ignored.
        AppUtility.deleteRecording(programId, () -> {
                hasAllData = false;
                recording = null;
                stop();
                update();
        }, (e) -> {});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay in step with the Parcel constructor.
        dest.writeValue(programId);
        dest.writeParcelable(recording, flags);
        dest.writeParcelable(program, flags);
        dest.writeByte(hasAllData ? (byte) 1 : (byte) 0);
    }

}
