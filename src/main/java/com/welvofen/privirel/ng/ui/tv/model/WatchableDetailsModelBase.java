/*
 * Loads and holds the details shown for a watchable and publishes the model itself on
 * onUpdateSubject whenever a load or favorite change finishes. doUpdate chains the subclass's
 * watchable Single through metadata, directors and cast, seasons, favorite status and
 * purchasables, storing each result in a field as it passes. update() starts that chain only when
 * no load is running and data is incomplete, while forceUpdate() always starts it. All load,
 * team-favorite and purchase subscriptions share one CompositeDisposable that stop() clears. The
 * watchable, metadata, lists and flags are parcelled in a fixed order that the Parcel constructor
 * reads back in the same order.
 */
package com.welvofen.privirel.ng.ui.tv.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import androidx.core.util.Pair;

import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableDetailsBase;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableEventDetailsFavoriteButtonAdapter;
import com.welvofen.privirel.ng.ui.model.PurchaseUtil;
import com.welvofen.privirel.ng.ui.model.model.PurchaseDialogBackground;
import com.welvofen.privirel.ng.ui.model.model.WatchablePurchaseModelInitParams;
import com.welvofen.privirel.ng.ui.purchase.PurchaseActivity;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.data.AudioTrack;
import privirel.ng.mediamorph.data.EventTeam;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.Person;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.Quality;
import privirel.ng.mediamorph.data.Seasons;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Subclasses supply the watchable source through getWatchableSingle; everything else is loaded and
 * cached here.
 */
public abstract class WatchableDetailsModelBase extends com.welvofen.privirel.ng.ui.tv.model.DetailsModel {
    private static final String TAG = WatchableDetailsModelBase.class.getSimpleName();

    protected Watchable watchable;
    private Metadata metadata = null;
    private List<Person> directors = null;
    private List<Person> actors = null;
    private List<Person> people = null;
    private List<String> languages = null;
    private List<String> subtitles = null;
    private List<Purchasable> purchasables = null;
    private List<Purchasable> servicePurchasables = null;
    /**
     * Set true only after a full successful load, which makes update() return the cached subject
     * without reloading.
     */
    private boolean hasAllData = false;
    /**
     * True from subscription until the chain terminates or stop() runs, so a second update() does
     * not start a parallel load.
     */
    private boolean loading = false;


    /**
     * Null means unknown; doUpdate resets it to null so the favorite step can tell whether an
     * error already set it, and isFavorite() reads null as false.
     */
    private Boolean isFavorite = null;

    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A BehaviorSubject seeded with this model, so a new subscriber gets the current model at once
     * and again after each load or favorite change.
     */
    private Subject<DetailsModel> onUpdateSubject;
    private Quality quality = null;

    /**
     * Only ever switched from false to true, so once any track reports more than two channels it
     * stays true across reloads.
     */
    private boolean multiChannel = false;

    private List<Watchable> seasons;
    /**
     * The first zero-priced purchasable from the last load; a later load without a free one leaves
     * the old value.
     */
    private Purchasable freePurchasable;

    public WatchableDetailsModelBase() {
        onUpdateSubject = BehaviorSubject.createDefault(this);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; people, seasons, quality,
     * freePurchasable and multiChannel are not parcelled and stay at their defaults.
     */
    protected WatchableDetailsModelBase(Parcel in) {
        onUpdateSubject = BehaviorSubject.createDefault(this);
        watchable = (Watchable) in.readSerializable();
        metadata = (Metadata) in.readSerializable();

        directors = new ArrayList<>();
        in.readList(directors, Person.class.getClassLoader());
        actors = new ArrayList<>();
        in.readList(actors, Person.class.getClassLoader());
        languages = new ArrayList<>();
        in.readList(languages, Person.class.getClassLoader());
        subtitles = new ArrayList<>();
        in.readList(subtitles, Person.class.getClassLoader());
        purchasables = new ArrayList<>();
        in.readList(purchasables, Purchasable.class.getClassLoader());
        servicePurchasables = new ArrayList<>();
        in.readList(servicePurchasables, Purchasable.class.getClassLoader());

        // Never null after restoring, because writeToParcel turns an unknown status into false
        // before writing it.
        isFavorite = in.readByte() != 0;
        // hasAllData is read but not restored, so the next update() loads the unparcelled fields.
        in.readByte();

    }

    public WatchableDetailsModelBase(Watchable watchable) {
        super();
        onUpdateSubject = BehaviorSubject.createDefault(this);
        this.watchable = watchable;
    }

    @Override
    public void stop() {
        // Disposing the running chains also skips their doAfterTerminate, so loading must be reset
        // here or update() would never load again.
        disposables.clear();

        loading = false;
    }

    public Observable<DetailsModel> forceUpdate() {
        // If this forced load fails, hasAllData stays false so a later update() retries.
        hasAllData = false;
        doUpdate(getWatchableSingle(true));

        // skip(1) drops the replayed current model so the caller's first item is the result of
        // this reload, which is emitted on success and on failure.
        return onUpdateSubject.skip(1);
    }

    /**
     * forceUpdate is true when the caller wants a fresh copy rather than one already at hand.
     */
    protected abstract Single<Watchable> getWatchableSingle(boolean forceUpdate);

    @Override
    public Observable<DetailsModel> update() {
        if (loading || hasAllData) {
            // The caller still gets the current model through the replay, and a running load emits
            // again when it ends.
            return onUpdateSubject;
        }

        doUpdate(getWatchableSingle(false));

        return onUpdateSubject;
    }


    /**
     * Each step stores its result in a field before the next one runs, so a failure part-way
     * leaves the earlier fields updated and the later ones as they were.
     */
    private void doUpdate(Single<Watchable> getWatchable) {
        disposables.add(getWatchable
                .doOnSubscribe(d -> {
                    loading = true;
                    isFavorite = null;
                    // A fresh list is needed because the purchasable filter below adds to it
                    // during this load.
                    servicePurchasables = new ArrayList<>();
                })
                .flatMap(w -> {
                    watchable = w;
                    if (w.getMetadata() != null) {
                        return watchable.getMetadata();
                    } else {
                        // A watchable without metadata gets an empty Metadata so the following
                        // steps still run.
                        return Single.just(new Metadata());
                    }
                })
                .flatMap(m -> {
                    metadata = m;
                    List<String> subTitleLanguages = m.getSubtitleLanguages();

                    List<String> audioTrackLanguages = new ArrayList<>();
                    List<AudioTrack> audioTracks = m.getAudioTracks();
                    if (audioTracks == null) {
                        audioTracks = Collections.emptyList();
                    }

                    for (AudioTrack at : audioTracks) {
                        audioTrackLanguages.add(at.getLanguage());

                        try {
                            // Channels are parsed as an integer: "6" sets multichannel, "2" does
                            // not, and a missing or non-numeric value throws NumberFormatException
                            // and is skipped.
                            boolean isMultiChannel = Integer.parseInt(at.getChannels()) > 2;
                            if (!multiChannel) {
                                multiChannel = isMultiChannel;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                    List<String> originalLanguages = audioTrackLanguages;
                    // With zero or one audio track the watchable's original languages replace the
                    // track languages; tracks "fi" and "en" give languages [fi, en], while a
                    // single "fi" track gives getOriginalLanguages().
                    if (audioTracks.size() <= 1) {
                        originalLanguages = watchable.getOriginalLanguages();
                    }


                    subtitles = subTitleLanguages != null ? subTitleLanguages : Collections.emptyList();
                    languages = originalLanguages != null ? originalLanguages : Collections.emptyList();

                    // Missing director or cast sources become empty lists so the zip below always
                    // emits a pair.
                    Single<List<Person>> directorsSingle = m.getDirectors() != null ? m.getDirectors() : Single.just(new ArrayList<>());
                    Single<List<Person>> castSingle = m.getCast() != null ? m.getCast() : Single.just(new ArrayList<>());

                    Single<Pair<List<Person>, List<Person>>> zipped = Single.zip(directorsSingle, castSingle, Pair::create);

                    return zipped;
                })
                .flatMap(zipped -> {
                    directors = zipped.first;
                    actors = zipped.second;
                    // people is directors followed by cast, in that order.
                    people = new ArrayList<>();
                    if (zipped.first != null) {
                        people.addAll(zipped.first);
                    }
                    if (zipped.second != null) {
                        people.addAll(zipped.second);
                    }

                    // Without seasons the chain continues with an empty list; otherwise each
                    // Seasons object is mapped to its watchables.
                    Single<List<Watchable>> seasons = Single.just(Collections.emptyList());

                    if (watchable.getSeasons() != null) {
                        seasons = watchable.getSeasons().flatMap(Seasons::getWatchables);
                    }
                    return seasons;
                })
                .flatMapCompletable(allSeasons -> {
                    seasons = allSeasons;

                    // Favorite status is looked up only for non-event, non-EVV watchables when
                    // credentials exist; everything else is not a favorite.
                    if (!Watchable.TYPE_EVENT.equals(watchable.getType()) && !Watchable.SOURCE_TYPE_EVV.equals(watchable.getSourceType()) &&
                            CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials()) {
                        // The status Completable completes for a favorite and fails otherwise.
                        final Completable favoriteStatus = PrivirelApplication.getInstance().getUserPrefsApi().getFavoriteStatus(watchable.getId(), watchable.getSourceType());

                        // An error from the status request is swallowed and leaves isFavorite
                        // false.
                        return favoriteStatus
                                .onErrorComplete(t -> {
                                    isFavorite = false;
                                    return true;
                                })
                                .doOnComplete(() -> {
                                    // doOnComplete also runs after onErrorComplete, so an error
                                    // leaves false in place while a plain completion turns null
                                    // into true.
                                    if (isFavorite == null) {
                                        isFavorite = true;
                                    }
                                });
                    } else {
                        isFavorite = false;
                        return Completable.complete();
                    }
                })
                .andThen(Maybe.defer(() -> {
                    Single<List<Purchasable>> purchasables = watchable.getPurchasables();
                    // Deferred so the purchasables are read from the watchable set earlier in this
                    // chain; a null source gives an empty Maybe, which toList turns into an empty
                    // list.
                    return purchasables == null ? Maybe.<List<Purchasable>>empty() : purchasables.toMaybe();
                }))
                .flattenAsObservable(list -> list)
                .filter(purchasable -> {
                    // Purchasables tied to an entertainment service go to servicePurchasables and
                    // are kept out of the main list.
                    if (purchasable.getEntertainmentService() == null) {
                        return true;
                    } else {
                        servicePurchasables.add(purchasable);
                        return false;
                    }
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> loading = false)
                .subscribe(list -> {
                    // The quality filter is applied only to the stored list; the free purchasable
                    // is searched in the unfiltered list.
                    purchasables = WatchablePurchaseUtil.getPurchasablesForQuality(list, Quality.HD_4K);
                    for (Purchasable pp : list) {
                        // Takes the first zero price in list order; prices 4.99, 0, 0 pick the
                        // second item.
                        if (pp.getPriceEurWithVat().doubleValue() == 0D) {
                            freePurchasable = pp;
                            break;
                        }

                    }

                    // Get Resolution from video object
                    Video video = watchable.getVideo();
                    if (video != null && !Utility.isEmpty(video.getPlayLinks())) {
                        // Quality comes from the first play link only; without play links the
                        // previous value is kept.
                        quality = video.getPlayLinks().get(0).getResolution();
                    }

                    hasAllData = true;
                    loading = false;
                    onUpdateSubject.onNext(this);
                }, a -> {
                    // A failed load still emits the unchanged model so observers stop waiting, and
                    // hasAllData stays false so the next update() retries.
                    Utility.Log.d(TAG, "Details load failed", a);
                    onUpdateSubject.onNext(this);
                })
        );
    }

    @Override
    public boolean getHasAllData() {
        return hasAllData;
    }

    public void updateFavoriteStatus(WatchableEventDetailsFavoriteButtonAdapter adapter,
                                     List<EventTeam> teams) {
        // Nothing is requested when there are no teams or the adapter already holds statuses, so
        // repeated calls do not refetch.
        if (teams == null || adapter.hasFavoriteStatuses()) {
            return;
        }

        for (EventTeam team : teams) {
            // One request per team; completion marks the team favorite and an error marks it not
            // favorite, each on the main thread.
            disposables.add(PrivirelApplication.getInstance().getUserPrefsApi()
                    .getFavoriteStatus(String.valueOf(team.getId()), "evs-team")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> adapter.setFavoritesStatus(team, true),
                            a -> adapter.setFavoritesStatus(team, false)
                    ));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (watchable.getSeasons() != null) {
            watchable.getSeasons().forceRefresh();
        }

        // Field order here must match the Parcel constructor and any subclass appends its own
        // fields after these.
        dest.writeSerializable(watchable);
        dest.writeSerializable(metadata);

        dest.writeList(directors);
        dest.writeList(actors);
        dest.writeList(languages);
        dest.writeList(subtitles);
        dest.writeList(purchasables);
        dest.writeList(servicePurchasables);
        // An unknown status is written, and kept in the field, as false.
        isFavorite = isFavorite != null ? isFavorite : false;
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        // Written for layout only; the Parcel constructor reads and discards it.
        dest.writeByte((byte) (hasAllData ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCoverImageUrl(int screenWidthPx) {
        // Returns null when there is no cover image; a width of zero or less requests the image at
        // its original width.
        Image image = WatchableDetailsBase.getCoverImage(watchable, metadata);
        return image != null ?
                image.getScalerImageByWidth(screenWidthPx > 0 ? screenWidthPx : image.getOrigWidthPx())
                : null;
    }

    @SuppressLint("CheckResult")
    public void setFavoriteTo(boolean toFavorite) {
        // An unknown status counts as not favorite, so setFavoriteTo(false) then does nothing.
        boolean favorite = isFavorite();

        if (toFavorite == favorite) {
            return;
        }

        final Watchable watchable = getWatchable();
        final UserPrefsAPI userPrefApi = PrivirelApplication.getInstance().getUserPrefsApi();
        final Completable completable = favorite ?
                userPrefApi.removeFavorite(String.valueOf(watchable.getId()), watchable.getSourceType()) :
                userPrefApi.setFavorite(String.valueOf(watchable.getId()), watchable.getSourceType());

        // Analytics are sent before the backend call completes, so they go out whether or not the
        // change succeeds.
        AnalyticsHelpers.addDimensions(Analytics.event(
                "content-engagement", favorite ? "remove-favorite" : "add-favorite"),
                watchable, null)
                .send();
        AnalyticsHelpers.sendFavoriteAnalytics(favorite, watchable);

        // This subscription is not added to disposables, so stop() does not cancel it; on error
        // the field and subject are left untouched.
        completable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    isFavorite = toFavorite;
                    // Mark view definitions dirty -- since we're changing the favorite status on backend
                    PrivirelApplication.getInstance().getViewDefinitionManager().clear(true);
                    onUpdateSubject.onNext(this);
                }, a -> {
                });
    }

    public Observable<DetailsModel> modelObservable() {
        return onUpdateSubject;
    }

    public Watchable getWatchable() {
        return watchable;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public List<Person> getPeople() {
        // Empty until a load has run, since people is not parcelled.
        return people == null ? Collections.emptyList() : people;
    }

    public boolean isFavorite() {
        return isFavorite != null && isFavorite;
    }

    public List<Purchasable> getPurchasables() {
        // Null until the first successful load on a freshly built model; a parcelled model
        // restores it as a list.
        return purchasables;
    }

    public List<Purchasable> getServicePurchasables() {
        return servicePurchasables;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public List<String> getSubtitles() {
        return subtitles;
    }

    public Quality getQuality() {
        return quality;
    }

    public String getTrimmedDescription() {
        return watchable != null && !Utility.isEmpty(watchable.getDescription()) ?
                watchable.getDescription().trim() : "";
    }

    public boolean isMultiChannel() {
        return multiChannel;
    }

    public List<Watchable> getSeasons() {
        return seasons;
    }

    public Analytics.Event addDimensions(Analytics.Event event) {
        // Returns the event unchanged here; showPurchaseFragment sends its product-view event
        // through this method.
        return event;
    }

    public Container getContainer() {
        // Null here; the value is passed to the free purchase, the player and the purchase
        // analytics.
        return null;
    }

    public Purchasable getFreePurchasable() {
        return freePurchasable;
    }

    public void startPurchase(final Context context) {
        // Tries a free purchase, waits 250 ms, reloads the model and opens the player with the
        // watchable of the model it emits, which a failed reload leaves as it was. A failed free
        // purchase opens the purchase screen instead.
        final Disposable d =
                PurchaseUtil.INSTANCE.tryFreePurchase(getWatchable(), getContainer(), context)
                        .delay(250, TimeUnit.MILLISECONDS)
                        .andThen(Observable.defer(this::forceUpdate))
                        .firstOrError()
                        .cast(WatchableDetailsModelBase.class)
                        .map(WatchableDetailsModelBase::getWatchable)
                        .subscribe(
                                watchable -> PlayerHelper.openPlayablePlayer(watchable, getContainer(), "main-details", context),
                                a -> {
                                    // Reload failures emit the model rather than an error, so this
                                    // branch mainly follows a failed free purchase or delay.
                                    Utility.Log.d(TAG, "Free purchase failed or not available", a);
                                    showPurchaseFragment(context);
                                });


        // Kept in disposables so stop() cancels a pending purchase flow and its reload together.
        disposables.add(d);

    }

    private void showPurchaseFragment(Context context) {
        // Sends the product-view event, then starts the purchase activity with a self link, online
        // URL and cover image taken from the loaded watchable and metadata.
        addDimensions(AnalyticsHelpers.getProductViewEvent())
                .send();
        WatchablePurchaseModelInitParams params
                = new WatchablePurchaseModelInitParams(
                getWatchable().getSelf().getHref(),
                new ArrayList<>(),
                AnalyticsHelpers.createProductProperties(getWatchable()),
                AnalyticsHelpers.getDimensions(getWatchable(), getContainer()),
                getWatchable().getOnlineUrl(),
                new PurchaseDialogBackground(WatchableDetailsBase.getCoverImage(getWatchable(), getMetadata())));
        Intent purchaseActivityIntent = new Intent(context, PurchaseActivity.class);
        purchaseActivityIntent.putExtra("params", params);
        context.startActivity(purchaseActivityIntent);
    }
}
