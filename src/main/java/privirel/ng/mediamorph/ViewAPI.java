/*
 * Builds a Retrofit client for view definitions and bulletins and wraps each endpoint as an RxJava
 * Single. The constructor configures Gson with HAL and async-resource adapters, a polymorphic
 * Block adapter keyed by a type label, a Bulletin deserializer and the shared watchable adapters.
 * It then copies the given OkHttp client with language and optional authorization interceptors and
 * builds the MediaMorphApi proxy. Each page getter asks for a fixed page name together with the
 * platform string read once at construction, and composes ApiUtils.request with a label for that
 * call. The async factory is built first but gets the api only after the proxy exists, because the
 * proxy is built from the Gson that holds that factory.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.bind.JsonAdapterAnnotationTypeAdapterFactory;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Url;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.hal.AsyncResourceTypeAdapterFactory;
import privirel.ng.hal.HalTypeAdapterFactory;
import privirel.ng.mediamorph.data.ActionHeroBlock;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.BulletinCollectionBlock;
import privirel.ng.mediamorph.data.CollapsibleTextBlock;
import privirel.ng.mediamorph.data.FilmInformationBlock;
import privirel.ng.mediamorph.data.HeroViewBlock;
import privirel.ng.mediamorph.data.HeroViewBlockCarousel;
import privirel.ng.mediamorph.data.MarketingViewBlock;
import privirel.ng.mediamorph.data.OnboardingBlock;
import privirel.ng.mediamorph.data.OnboardingCollectionBlock;
import privirel.ng.mediamorph.data.PartnerActivationBanner;
import privirel.ng.mediamorph.data.ProductMarketingBlock;
import privirel.ng.mediamorph.data.SeriesInformationBlock;
import privirel.ng.mediamorph.data.SeriesPromotionBlock;
import privirel.ng.mediamorph.data.UnknownBlock;
import privirel.ng.mediamorph.data.ViewCodeBlock;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.ViewMenuBlock;
import privirel.ng.mediamorph.data.WatchableEventInformationBlock;
import privirel.ng.mediamorph.data.WatchableEventStripeBlock;
import privirel.ng.mediamorph.data.WatchableEventVerticalListBlock;
import privirel.ng.mediamorph.data.WatchableGridBlock;
import privirel.ng.mediamorph.data.WatchableStripeBlock;
import privirel.ng.mediamorph.data.WatchableTeamInformationBlock;
import privirel.ng.restapi.ApiUtils;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

public class ViewAPI {
    /**
     * Retrofit proxy built once in the constructor; every getter and getApi go through it.
     */
    private final MediaMorphApi api;
    /**
     * Platform string read once from Utility at construction and sent with every page and bulletin
     * request.
     */
    private final String platform;
    /**
     * Page name for getFrontPage, chosen once by device type.
     */
    private final String frontpage;
    // Not used currently
    private final PrivirelEnvironment environment;

    public ViewAPI(PrivirelEnvironment environment, PrivirelAuthenticator authenticator, OkHttpClient client) {
        this.environment = environment;

        // An empty map means no custom instance creators; the same instance is shared by the
        // JSON-adapter, async and HAL factories so they all create objects the same way.
        final ConstructorConstructor constructorConstructor = new ConstructorConstructor(new HashMap<>());
        final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory = new JsonAdapterAnnotationTypeAdapterFactory(constructorConstructor);

        // Kept in a local rather than inlined because it must receive the api later through
        // setApi.
        AsyncResourceTypeAdapterFactory asyncFactory = new AsyncResourceTypeAdapterFactory(constructorConstructor, FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, jsonAdapterFactory);
        // Blocks are decoded by their type label into the subtype registered for it, with
        // UnknownBlock registered as the default type for labels not listed. The labels do not
        // always match the class names: "heroBlock" yields ActionHeroBlock while "heroViewBlock"
        // yields HeroViewBlock, and "viewHeroBlockCarousel" yields HeroViewBlockCarousel. Adding a
        // block type needs both a class and a new registerSubtype line with its label.
        final GsonBuilder builder = new GsonBuilder()
            .registerTypeAdapter(Bulletin.class, new GsonUtil.BulletinDeserializer())
            .registerTypeAdapterFactory(asyncFactory)
            .
            registerTypeAdapterFactory(new HalTypeAdapterFactory(constructorConstructor,
                FieldNamingPolicy.IDENTITY, Excluder.DEFAULT, jsonAdapterFactory))
            .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(Block.class)
                .registerDefaultType(UnknownBlock.class)
                .registerSubtype(CollapsibleTextBlock.class, "collapsibleTextBlock")
                .registerSubtype(ActionHeroBlock.class, "heroBlock")
                .registerSubtype(HeroViewBlock.class, "heroViewBlock")
                .registerSubtype(WatchableStripeBlock.class, "watchableStripeBlock")
                .registerSubtype(WatchableGridBlock.class, "watchableGridBlock")
                .registerSubtype(MarketingViewBlock.class, "marketingViewBlock")
                .registerSubtype(ViewMenuBlock.class, "viewMenuBlock")
                .registerSubtype(FilmInformationBlock.class, "filmInformationBlock")
                .registerSubtype(SeriesInformationBlock.class, "seriesInformationBlock")
                .registerSubtype(HeroViewBlockCarousel.class, "viewHeroBlockCarousel")
                .registerSubtype(SeriesPromotionBlock.class, "seriesPromotionBlock")
                .registerSubtype(ViewCodeBlock.class, "viewCodeBlock")
                .registerSubtype(WatchableEventStripeBlock.class, "watchableEventStripeBlock")
                .registerSubtype(WatchableEventVerticalListBlock.class, "watchableEventVerticalListBlock")
                .registerSubtype(WatchableEventInformationBlock.class, "watchableEventInformationBlock")
                .registerSubtype(WatchableTeamInformationBlock.class, "watchableTeamInformationBlock")
                .registerSubtype(ProductMarketingBlock.class, "productMarketingBlock")
                .registerSubtype(OnboardingCollectionBlock.class, "viewOnboardingBlockCollection")
                .registerSubtype(OnboardingBlock.class, "viewOnboardingBlock")
                .registerSubtype(BulletinCollectionBlock.class, "bulletinCollection")
                .registerSubtype(PartnerActivationBanner.class, "partnerActivationBanner"));

        // Adds the watchable adapters from GsonUtil to the same builder, so views and watchable
        // APIs decode watchables the same way.
        GsonUtil.addWatchableTypeAdapters(builder);

        // The builder must be complete here; adapters added after create are not seen by this
        // Gson.
        final Gson gson = builder.create();

        // newBuilder copies the caller's client settings and shares its pool and dispatcher, so
        // the interceptors below apply only to this copy and not to the caller's client.
        OkHttpClient.Builder b = client.newBuilder();
        // The language is read once, so a later locale change is not sent until a new ViewAPI is
        // built.
        b.addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));

        // With a null authenticator no authorization interceptor is added and requests go out
        // without it.
        if (authenticator != null) {
            b.addInterceptor(new AuthorizationInterceptor(authenticator));
        }

        OkHttpClient httpClient = b.build();

        // createWithScheduler(Schedulers.io()) makes every returned Single run its HTTP call on
        // the io scheduler, so callers need not add subscribeOn.
        api = new Retrofit
            .Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(httpClient)
            .baseUrl(environment.getViewApiUrl())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(MediaMorphApi.class);

        // Completes the cycle: the async factory can now issue requests through the same proxy and
        // Gson that use it.
        asyncFactory.setApi(api);

        platform = Utility.getPlatform();
        // For example, on a TV device getFrontPage requests "privirelSmarttvlandingpage"; on any
        // other device it requests "mobilefrontpage".
        frontpage = Utility.isDeviceTV() ? "privirelSmarttvlandingpage" : "mobilefrontpage";
    }

    public Single<ViewDefinition> getRentalPage() {
        return api.getPage("rentalpage", platform).compose(ApiUtils.request("get rental page"));
    }

    /**
     * Uses the page name picked at construction rather than a fixed string, so one call serves
     * both device types.
     */
    public Single<ViewDefinition> getFrontPage() {
        return api.getPage(frontpage, platform).compose(ApiUtils.request("get front page"));
    }

    public Single<ViewDefinition> getSportPage() {
        return api.getPage("sport", platform).compose(ApiUtils.request("get sport page"));
    }

    public Single<ViewDefinition> getSovellusMarketingPage() {
        return api.getPage("sovellusmarketing", platform).compose(ApiUtils.request("get sovellus marketing page"));
    }

    public Single<ViewDefinition> getSovellusElisaIDPromoPage() {
        return api.getPage("sovelluselisaidpromo", platform).compose(ApiUtils.request("get sovellus elisaid promo page"));
    }

    public Single<ViewDefinition> getSportMarketingPage() {
        return api.getPage("sportpromo", platform).compose(ApiUtils.request("get sport marketing page"));
    }

    public Single<ViewDefinition> getHBOMarketingPage() {
        return api.getPage("hbopromo", platform).compose(ApiUtils.request("get hbo marketing page"));
    }

    /**
     * Fetches a view by the given url instead of a page name and platform; the url is also put
     * into the request label.
     */
    public Single<ViewDefinition> getView(@Url String url) {
        return api.getView(url).compose(ApiUtils.request("get view: " + url));
    }

    /**
     * Exposes the configured proxy, which carries this class's Gson, interceptors and io
     * scheduler.
     */
    public MediaMorphApi getApi() {
        return api;
    }

    public Single<ViewDefinition> getHboPage() {
        return api.getPage("landinghbo", platform).compose(ApiUtils.request("get hbo page"));
    }

    public Single<ViewDefinition> getTvRecommendedPage() {
        return api.getPage("atvrecommend", platform).compose(ApiUtils.request("get tv recommend page"));
    }

    /**
     * Unlike the other pages, uses the getPage overload with a third argument, passed as true.
     */
    public Single<ViewDefinition> getTvSmartLoginPage() {
        return api.getPage("smart-login-tv", platform, true).compose(ApiUtils.request("get smart login page"));
    }

    public Single<ViewDefinition> getEvvMarketingPage() {
        return api.getPage("smart-tv-evv-marketing", platform).compose(ApiUtils.request("get evv marketing page"));
    }
    public Single<ViewDefinition> getEVVLandingPage() {
        return api.getPage("elisa-privirel-viaplay-landing", platform).compose(ApiUtils.request("get evv landing page"));
    }

    public Single<ViewDefinition> getOnboardingPage() {
        return api.getPage("onboarding-view", platform).compose(ApiUtils.request("get onboarding page"));
    }

    public Single<ViewDefinition> getTestPage() {
        return api.getPage("mobileTestPage", platform).compose(ApiUtils.request("get test page"));
    }

    public Single<ViewDefinition> getRecordingsPage() {
        return api.getPage("RecordingsCollection", platform).compose(ApiUtils.request("get recordings page"));
    }

    /**
     * Each list element is decoded by the BulletinDeserializer registered in the constructor.
     */
    public Single<List<Bulletin>> getAllBulletins() {
        return api.getAllBulletins(platform).compose(ApiUtils.request("get all bulletins"));
    }

    /**
     * The collection id is sent with the platform and appended to the request label.
     */
    public Single<List<Bulletin>> getBulletinCollection(String id) {
        return api.getBulletinCollection(id, platform).compose(ApiUtils.request("get bulletin for collection: " + id));
    }
}
