/*
 * Abstract base for the objects shown in the TV details pane, parcelable so they can be passed
 * between screens. The static create() factory picks a concrete subclass from the type of the
 * source object. Each subclass reports through update() an Observable that emits the model when
 * its data changes, cancels its work in stop(), and tells through getHasAllData() whether that
 * loading is finished.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.os.Parcelable;

import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.WatchedPlayable;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.MenuBlockItem;

import io.reactivex.rxjava3.core.Observable;

import java.util.Date;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.RestProgram;
import privirel.ng.data.play.PlayProgram;
import privirel.ng.data.play.PlaySeries;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.SeriesPromotionBlock;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableTvProgram;

public abstract class DetailsModel implements Parcelable {

    /**
     * Branch order matters: WatchableTvProgram and WatchableEvent are tested before Watchable, so
     * any of them that is also a Watchable reaches its own model instead of the generic one.
     */
    public static DetailsModel create(Object context) {
        if (context instanceof Channel) {
            // A channel is shown through the programme airing now; if the EPG has none, control
            // falls through to the empty fallback below.
            final Program currentProgramme = LiveEPGDataManager.getInstance()
                                                               .getProgramAt(((Channel) context).getChannelId(), new Date());
            if (currentProgramme != null) {
                return new ProgramDetailsModel(currentProgramme);
            }
        } else if (context instanceof PlayProgram) {
            return new PlayProgramDetailsModel((PlayProgram) context);
        } else if (context instanceof PlaySeries) {
            return new PlaySeriesDetailsModel((PlaySeries) context);
        } else if (context instanceof RestProgram) {
            return new ProgramDetailsModel((RestProgram) context);
        } else if (context instanceof Recording) {
            return new ProgramDetailsModel((Recording) context);
        } else if (context instanceof WatchableTvProgram) {
            return new WatchableDetailsModel((WatchableTvProgram) context);
        } else if (context instanceof WatchableEvent) {
            return new WatchableEventDetailsModel((WatchableEvent) context);
        } else if (context instanceof Watchable) {
            return new WatchableDetailsModel((Watchable) context);
        } else if (context instanceof WatchedPlayable) {
            // Unwraps the playable and runs it through the same dispatch, so a watched item gets
            // the model of its underlying content.
            return create(((WatchedPlayable) context).getPlayable());
        } else if (context instanceof MenuBlockItem) {
            return new MenuBlockItemDetailsModel((MenuBlockItem) context);
        } else if (context instanceof SeriesPromotionBlock) {
            return new SeriesPromotionDetailsModel((SeriesPromotionBlock) context);
        } else if (context instanceof BulletinManager.BulletinItem) {
            return new BulletinDetailsModel((BulletinManager.BulletinItem)context);
        }

        // Fallback for null, unknown types and channels with no current programme.
        return new ProgramDetailsModel();
    }

    public abstract void stop();

    /**
     * Callers subscribe here for changes and must call stop() when done so that pending loads are
     * cancelled.
     */
    public abstract Observable<DetailsModel> update();

    public abstract boolean getHasAllData();
}
