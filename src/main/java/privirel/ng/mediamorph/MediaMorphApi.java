/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. Each method describes one
 * request, and a Retrofit instance turns it into a Single or a Completable. Methods with a fixed
 * path resolve that path against the instance's base URL. @Url methods take a link instead;
 * Retrofit uses it as is when it is absolute and resolves it against the base URL when it is
 * relative. UserAccountAPI and UserPrefsAPI each build their own implementation of this same
 * interface with a different base URL, and each calls only a subset of its methods.
 */
package privirel.ng.mediamorph;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import privirel.ng.data.Coupon;
import privirel.ng.data.authentication.SmartLoginCode;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Bulletin;
import privirel.ng.mediamorph.data.Cart;
import privirel.ng.mediamorph.data.CartCreationRequest;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse;
import privirel.ng.mediamorph.data.Episodes;
import privirel.ng.mediamorph.data.HeroViewBlock;
import privirel.ng.mediamorph.data.InvoicePayment;
import privirel.ng.mediamorph.data.Metadata;
import privirel.ng.mediamorph.data.Person;
import privirel.ng.mediamorph.data.PlayLinkRequest;
import privirel.ng.mediamorph.data.PlayPosition;
import privirel.ng.mediamorph.data.PlayPositions;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.RedeemCampaignRequest;
import privirel.ng.mediamorph.data.Redirect;
import privirel.ng.mediamorph.data.RedirectPayment;
import privirel.ng.mediamorph.data.Seasons;
import privirel.ng.mediamorph.data.VideoPlayUrl;
import privirel.ng.mediamorph.data.ViewDefinition;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableEventTeamInfo;
import privirel.ng.restapi.TimeFormat;
import privirel.ng.restapi.UnwrapJson;

/**
 * A Single endpoint emits one decoded body or an error. A Completable endpoint ignores the body:
 * it completes on a 2xx status and otherwise fails with Retrofit's HttpException.
 */
public interface MediaMorphApi {
    /**
     * @param pageUrl name of the page
     * @param platform platform string
     * @return view definition of the page
     */
    @GET("views/{page}/{platform}") Single<ViewDefinition> getPage(@Path("page") final String pageUrl, @Path("platform") final String platform);

    /**
     * Uses the same path as the two-argument overload, and also sends a No-Auth request header
     * whose value is the boolean's text, true or false.
     */
    @GET("views/{page}/{platform}") Single<ViewDefinition> getPage(@Path("page") final String pageUrl,
                                                                   @Path("platform") final String platform,
                                                                   @Header("No-Auth") final boolean noAuth);



    /**
     * @param url link to a view resource
     * @return view definition
     */
    @GET Single<ViewDefinition> getView(@Url final String url);

    /**
     * @param url link to a watchable
     * @return watchable
     */
    @GET Single<Watchable> getWatchable(@Url final String url);


    /**
     * size and page are added as query parameters to whatever link is passed, after any query that
     * link already carries. Both are primitives, so they are always sent.
     */
    @GET Single<Episodes> getEpisodes(@Url final String url,
                                      @Query("size") final int size,
                                      @Query("page") final int page);

    @GET Single<Seasons> getSeasons(@Url final String url,
                                    @Query("size") final int size,
                                    @Query("page") final int page);

    @GET Single<Content>                  getContent(@Url final String url, @Query("size") final int size, @Query("page") final int page, @Query("sort") final String sort, @Query("dir") final String dir, @Query("startTime") final String startTime, @Query("endTime") final String endTime);

    @GET Single<Content>      getContent(@Url final String url,
                                                 @Query("size") final int size,
                                                 @Query("page") final int page);

    @GET Single<List<Block>> getBlockList(@Url final String url);

    @GET Single<List<HeroViewBlock>> getHeroViewBlocks(@Url final String url);


    /**
     * @param eventId unique identifier of an event
     * @return event data
     */
    @GET("events/{eventId}/{platform}") Single<WatchableEvent>        getEvent(@Path("eventId") final String eventId, @Path("platform") final String platform);

    /**
     * @param url link to a watchable event
     * @return event data
     */
    @GET Single<WatchableEvent>        getWatchableEvent(@Url final String url);

    @GET Single<List<Bulletin>> getBulletinCollection(@Url final String url);

    /**
     * @param collectionId unique identifier of a collection
     * @return bulletins of the collection
     */
    @GET("/news/{collectionId}/{platform}") Single<List<Bulletin>> getBulletinCollection(@Path("collectionId") final String collectionId,
                                                          @Path("platform") final String platform);

    /**
     * The leading slash makes this path, like the collection overload above it, replace the base
     * URL's path instead of being appended to it. Only the base URL's scheme and host are kept.
     */
    @GET("/news/{platform}") Single<List<Bulletin>> getAllBulletins(@Path("platform") final String platform);

    /**
     * @param titleId unique identifier of a title
     * @param platform platform string
     * @param uiContext uiContext string
     * @return title data
     */
    @GET("titles/{titleId}/{platform}") Single<Watchable>      getTitle(@Path("titleId") final String titleId, @Path("platform") final String platform, @Query("uiContext") final String uiContext);

    /**
     * @param url link to metadata
     * @return metadata
     */
    @GET Single<Metadata>                       getMetadata(@Url final String url);

    @GET Single<List<Person>> getCastList(@Url String url);

    @GET Single<List<Purchasable>> getPurchasableList(@Url String url);

    /**
     * A fixed path without a leading slash, such as these V2 paths, is appended to the base URL's
     * path, unlike the /news paths.
     */
    @GET("V2/account/details/contract") Single<Contract> getUserPrivirelContract();

    @GET("V2/account/products") Single<CrmProductServiceSubscriptionResponse> getAccountCrmProductsAndSubscriptions();

    @GET Single<List<Watchable>> getWatchables(@Url String url);

    @POST Single<Redirect> makeRedirectPayment(@Url String url, @Body RedirectPayment redirectPayment);

    /**
     * @param playLinkRequest play link request body
     * @return play URL
     */
    @POST Single<VideoPlayUrl> buildVideoPlayUrl(@Url String url, @Body final PlayLinkRequest playLinkRequest);

    /**
     * @param id unique identifier of a catchup item
     * @param platform platform string
     * @param playLinkRequest play link request body
     * @return play URL
     */
    @POST("catchup/play-options/{id}/{platform}") Single<VideoPlayUrl> buildCatchupPlayUrl(@Path("id") final String id, @Path("platform") final String platform, @Body final PlayLinkRequest playLinkRequest);

    /**
     * Has the same request shape as the catchup variant; only the path prefix differs.
     */
    @POST("recordings/play-options/{id}/{platform}") Single<VideoPlayUrl> buildRecordingPlayUrl(@Path("id") final String id, @Path("platform") final String platform, @Body final PlayLinkRequest playLinkRequest);

    @GET Single<List<PlayPosition>> getPlaypositions(@Url String url);

    /**
     * Retrofit repeats the id parameter once per list element, as id=a&id=b, so a long list makes
     * a long URL. UserPrefsAPI therefore sends its ids in chunks sized by character count.
     */
    @GET("playpositions/list") Single<PlayPositions> getPlaypositions(@Query("id") List<String> idlist);

    @POST("playpositions") Single<PlayPosition> createPlayPosition(@Body PlayPosition playPosition);

    /**
     * Path parameters bind by name, so the Java order (id, type) need not match the path order
     * (type, id).
     */
    @GET("playpositions/{type}/{id}") Single<PlayPosition> getPlayPositionById(@Path("id") String id, @Path("type") String type);

    /**
     * No body is decoded here, so the status reaches the caller only as completion or as an error.
     */
    @GET("favorites/{type}/{id}") Completable getFavoriteStatus(@Path("type") String type, @Path("id") String id);

    /**
     * The client's JSON converter serializes the map as a flat object of its keys.
     */
    @POST("favorites") Completable setFavorite(@Body Map<String, String> favorite);

    @DELETE("favorites/{type}/{id}") Completable removeFavorite(@Path("type") String type, @Path("id") String id);

    /**
     * cartId is a long and goes into the path as its decimal text.
     */
    @POST("payments/pin-code/{cartId}/{paymentGatewayId}") Completable makePinCodePayment(@Path("cartId") long cartId, @Path("paymentGatewayId") String paymentGatewayId, @Body InvoicePayment invoicePayment);

    @POST("payments/one-click/{cartId}/{paymentGatewayId}") Completable makeOneClickPayment(@Path("cartId") long cartId, @Path("paymentGatewayId") String paymentGatewayId);

    @Headers("Content-Type: application/json") @POST Single<Cart> getCart(@Url String url, @Body final CartCreationRequest.Body body);

    @GET                     Single<WatchableEventTeamInfo> getWatchableEventTeamInfo(@Url String url);

    @POST("V2/account/redeem-campaign")Completable redeemCoupon(@Body RedeemCampaignRequest redeemCampaignRequest);

    /**
     * PUT and DELETE on this same path add or remove a coupon, and each decodes a Cart from the
     * response.
     */
    @PUT("V2/carts/{cartId}/coupons/{couponId}")Single<Cart> addCoupon(@Path("cartId") long cartId, @Path("couponId") long couponId);

    @DELETE("V2/carts/{cartId}/coupons/{couponId}")Single<Cart> removeCoupon(@Path("cartId") long cartId, @Path("couponId") long couponId);

    /**
     * Retrofit passes method annotations such as UnwrapJson and TimeFormat to each converter
     * factory when it picks the response converter.
     */
    @GET("v1/coupons") @UnwrapJson("coupons") @TimeFormat(TimeFormat.Style.SECONDS)Single<List<Coupon>> getCoupons();

    @FormUrlEncoded @POST("v1/deviceauth") Single<SmartLoginCode> createSmartLoginCode(@Field("oauthClientId") String platform, @Field("deviceUid") String deviceUid);

    @FormUrlEncoded @POST("v1/deviceauth/token") Single<Authentication> getSmartLoginToken(@Field("oauthClientId") String platform, @Field("deviceCode") String deviceCode);
}
