/*
 * Builds a Retrofit client for watchables, events and play URLs against the watchable API base
 * URL. Gson gets HAL support through GsonUtil, which returns the async factory, plus the shared
 * watchable adapters. The copied OkHttp client gets language and optional authorization
 * interceptors, and the async factory gets the proxy after it is built. Each public method
 * forwards to MediaMorphApi and composes ApiUtils.request with a label.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.VideoPlayUrl;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.restapi.AnnotatedJsonConverterFactory;
import privirel.ng.restapi.ApiUtils;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

public class WatchableAPI {
    private PrivirelEnvironment environment;
    private final MediaMorphApi api;
    private final String platform;

    public WatchableAPI(PrivirelEnvironment environment, PrivirelAuthenticator authenticator, OkHttpClient client) {
        this.environment = environment;

        GsonBuilder builder = new GsonBuilder();
        // addHalSupport registers the HAL adapters on the builder and returns the async factory,
        // which needs the api later through setApi.
        AsyncResourceTypeAdapterFactory asyncFactory = GsonUtil.addHalSupport(builder);
        GsonUtil.addWatchableTypeAdapters(builder);
        final Gson gson = builder.create();

        // Copies the caller's client so the interceptors below do not change it; the language is
        // read once at construction.
        OkHttpClient.Builder b = client.newBuilder();
        b.addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));

        if (authenticator != null) {
            b.addInterceptor(new AuthorizationInterceptor(authenticator));
        }

        OkHttpClient httpClient = b.build();

        api = new Retrofit
            .Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(httpClient)
            .baseUrl(environment.getWatchableApiUrl())
            .addConverterFactory(new AnnotatedJsonConverterFactory(new GsonBuilder().create()))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(MediaMorphApi.class);

        // Lets HAL async resources load through this same proxy.
        asyncFactory.setApi(api);

        // Cached for getTitle and getEventTitle; the two play-url builders read
        // Utility.getPlatform() again on each call.
        platform = Utility.getPlatform();
    }

    /**
     * The request body is sent to the given url.
     */
    public Single<VideoPlayUrl> buildVideoPlayUrl(String url, PlayLinkRequest playLinkRequest) {
        return api.buildVideoPlayUrl(url, playLinkRequest).compose(ApiUtils.request("build video play url"));
    }

    public Single<VideoPlayUrl> buildRecordingPlayUrl(String id, PlayLinkRequest playLinkRequest) {
        return api.buildRecordingPlayUrl(id, Utility.getPlatform(), playLinkRequest).compose(ApiUtils.request("build video play url"));
    }

    public Single<VideoPlayUrl> buildCatchupPlayUrl(String id, PlayLinkRequest playLinkRequest) {
        return api.buildCatchupPlayUrl(id, Utility.getPlatform(), playLinkRequest).compose(ApiUtils.request("build video play url"));
    }

    /**
     * Same as getTitle with a null uiContext.
     */
    public Single<Watchable> getTitle(String id) {
        return getTitle(id, null);
    }

    public Single<Watchable> getTitle(String id, String uiContext) {
        return api.getTitle(id, platform, uiContext).compose(ApiUtils.request("get watchable title"));
    }

    public Single<WatchableEvent> getEventTitle(String id) {
        return api.getEvent(id, platform).compose(ApiUtils.request("get event title"));
    }

    /**
     * Fetches a watchable directly by url, with no platform argument.
     */
    public Single<Watchable> getWatchable(String url) {
        return api.getWatchable(url).compose(ApiUtils.request("get watchable"));
    }
}
