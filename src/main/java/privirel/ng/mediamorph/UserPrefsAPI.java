/*
 * Wraps the play-position and favorite endpoints of MediaMorphApi in a client bound to the
 * user-preferences base URL. The constructor builds a Gson configured by GsonUtil.addHalSupport
 * and derives an OkHttp client with the same language and optional authorization interceptors as
 * UserAccountAPI. It then creates the Retrofit implementation and hands it back to the adapter
 * factory that addHalSupport returned. Single calls are composed with ApiUtils.request and
 * Completable calls with ApiUtils.command. getPlaypositions instead splits its ids into several
 * list requests, runs them together and merges their positions into one Observable.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ui.NetworkObserver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.model.GsonUtil;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.PlayPositions;
import privirel.ng.restapi.ApiUtils;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

public class UserPrefsAPI {

    private final MediaMorphApi api;

    public UserPrefsAPI(PrivirelEnvironment privirelEnvironment, PrivirelAuthenticator authenticator, OkHttpClient okHttpClient) {

        GsonBuilder gsonBuilder = new GsonBuilder();

        // The returned factory is kept so that it can receive api once Retrofit has been built.
        AsyncResourceTypeAdapterFactory async = GsonUtil.addHalSupport(gsonBuilder);

        Gson gson = gsonBuilder.create();

        // As in UserAccountAPI, the language is read from the locale only once, when this object
        // is built.
        OkHttpClient.Builder OkHttpClientBuilder = okHttpClient.newBuilder().addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));

        if(authenticator != null) {
            OkHttpClientBuilder.addInterceptor(new AuthorizationInterceptor(authenticator));
        }

        OkHttpClient httpClient = OkHttpClientBuilder.build();

        api = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .baseUrl(privirelEnvironment.getUserPrefsApiUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(MediaMorphApi.class);

        // The factory is part of gson, and gson is needed to build api, so api can only be handed
        // to the factory after it has been created.
        async.setApi(api);
    }

    public Single<PlayPosition> createPlayPosition(String id, String type, Integer position, Integer total) {
        // The request body is a new PlayPosition built from the four arguments as given.
        return api.createPlayPosition(new PlayPosition(id, type, position, total)).compose(ApiUtils.request("create play position"));
    }

    public Single<PlayPosition> getPlayPositionById(String id, String type) {
        return api.getPlayPositionById(id, type).compose(ApiUtils.request("get play position by id"));
    }

    public Completable getFavoriteStatus(String id, String type) {
        // The arguments are passed in the type, id order the interface declares. The status
        // reaches the caller only as completion or an error.
        return api.getFavoriteStatus(type, id).compose(ApiUtils.command("get favorite status"));
    }

    public Completable setFavorite(String id, String type) {
        // The map becomes a JSON body holding exactly the keys id and type.
        Map<String, String> favorite = new HashMap<>();
        favorite.put("id", id);
        favorite.put("type", type);
        return api.setFavorite(favorite).compose(ApiUtils.command("set favorite"));
    }

    public Completable removeFavorite(String id, String type) {
        return api.removeFavorite(type, id).compose(ApiUtils.command("remove favorite"));
    }

    /**
     * Returns every position found for the given ids, each id prefixed with the type. Chunks keep
     * their order, and a chunk that fails contributes nothing instead of failing the stream.
     */
    public Observable<PlayPosition> getPlaypositions(List<String> playpositions, String type) {
        // Split the ids into requests of roughly 1900 characters each
        int length = 0;
        List<Observable<PlayPosition>> playpositionSingles = new ArrayList<>();
        List<String> playpositionsPiece = new ArrayList<>();
        // The size check runs before an id is added, so a chunk can end up one id over 1900. For
        // example, with type movie and ten-character ids each entry is 16 characters long. After
        // 119 ids the length is 1904, so the 120th id starts a new chunk. The count covers only
        // the ids, not the id= names and & separators that Retrofit adds.
        for(String id : playpositions) {
            if(length > 1900) {
                playpositionSingles.add(createPlayPositionRequest(playpositionsPiece));
                length = 0;
                playpositionsPiece = new ArrayList<>();
            }
            // Each id is sent as type-id, and that prefixed form is what gets counted.
            id = type + "-" + id;
            playpositionsPiece.add(id);
            length += id.length();
        }
        // Flushes the last partial chunk. For an empty input the loop adds nothing, and this still
        // sends one request with no id parameters.
        playpositionSingles.add(createPlayPositionRequest(playpositionsPiece));
        // Enable requests to happen in parallel using concatEager
        return Observable.concatEager(playpositionSingles);
    }

    private Observable<PlayPosition> createPlayPositionRequest(List<String> playpositionsPiece) {
        // Decoding after observeOn runs on the main thread. Errors go to NetworkObserver's retry,
        // which decides through retryWhen whether to resubscribe. An error that remains becomes an
        // empty list, so one failed chunk does not end the merged stream.
        return api.getPlaypositions(playpositionsPiece)
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(NetworkObserver.getInstance()::retry)
                .flatMap(PlayPositions::getPlaypositions)
                .onErrorReturnItem(Collections.emptyList())
                .flattenAsObservable(list -> list);
    }
}
