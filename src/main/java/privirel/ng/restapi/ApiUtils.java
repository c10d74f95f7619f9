/*
 * Supplies RxJava transformers that API calls compose onto their streams. request and command move
 * results onto the Android main thread, hand errors to the shared network observer's retry
 * handler, and log the failure under the given name. addPlayPositionsToWatchables fetches play
 * positions once per source type and writes them into the matching items of the list it received.
 */
package privirel.ng.restapi;

import com.welvofen.privirel.ui.NetworkObserver;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.Watchable;

public class ApiUtils {
    private static final String TAG = "ApiUtils";

    /**
     * Because doOnError sits after retryWhen, an error is logged only once the retry handler stops
     * resubscribing, so one failed request produces at most one log line.
     */
    public static <T> SingleTransformer<T, T> request(String name) {
        return o -> o.observeOn(AndroidSchedulers.mainThread())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .doOnError(error -> Utility.Log.e(TAG, name + " error", error));
    }

    /**
     * Same pipeline as request, for calls that complete without a result.
     */
    public static CompletableTransformer command(String name) {
        return o -> o.observeOn(AndroidSchedulers.mainThread())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .doOnError(error -> Utility.Log.e(TAG, name + " error", error));
    }

    /**
     * Observable transformer adding the PlayPosition information to the list of watchables.
     */
    public static ObservableTransformer<List<Watchable>, List<Watchable>> addPlayPositionsToWatchables() {
        // The inner Single ends in onErrorReturnItem, so a failed lookup never terminates the
        // outer stream of lists.
        return watchablesObservable -> watchablesObservable.flatMapSingle(w -> {
            // group by source type, leaving out evv items
            final Map<String, List<Watchable>> groupsByType = w.stream()
                    .filter(item -> !Watchable.SOURCE_TYPE_EVV.equals(item.getSourceType()))
                    .collect(Collectors.groupingBy(Watchable::getSourceType));

            // Without stored credentials, or when every item has the excluded source type, the
            // list is emitted unchanged and no request is made.
            if (!CredentialManager.getInstance(PrivirelApplication.getInstance()).hasCredentials() || groupsByType.isEmpty()) {
                // nothing to fetch without credentials or items; just return the input as-is
                return Single.just(w);
            }

            // One request per source type: for example, three items of one type and two of another
            // produce two calls, each carrying only its own ids.
            final List<Observable<PlayPosition>> requests = new ArrayList<>();
            for (Map.Entry<String, List<Watchable>> e : groupsByType.entrySet()) {
                final List<String> ids = e.getValue().stream().map(Watchable::getId).collect(Collectors.toList());
                requests.add(PrivirelApplication.getInstance().getUserPrefsApi().getPlaypositions(ids, e.getKey()));
            }

            // Positions are written only after every request has succeeded, because toList waits
            // for the whole merge. If any request fails, the original list comes back with no
            // positions set.
            return Observable.merge(requests).toList().map(list -> {
                // Each position goes to the first item whose id and source type both match;
                // further items sharing that pair keep their old position.
                for (PlayPosition position : list) {
                    w.stream()
                            .filter(item -> item.getId().equals(position.getId())
                                    && item.getSourceType().equals(position.getType()))
                            .findFirst()
                            .ifPresent(item -> item.setPlayPosition(position));
                }
                // The same list instance is returned, with its items changed in place.
                return w;
            }).onErrorReturnItem(w);
        });
    }

}
