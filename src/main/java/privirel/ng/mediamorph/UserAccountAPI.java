/*
 * Wraps the account endpoints of MediaMorphApi in a client bound to the user-account base URL. The
 * constructor derives an OkHttp client from the one passed in. It adds a LanguageInterceptor built
 * from the current locale's language and, when an authenticator is given, an
 * AuthorizationInterceptor, then builds the Retrofit implementation. Each public method forwards
 * to one endpoint and composes the result with a labelled ApiUtils transformer: request for Single
 * results and command for Completable ones. The platform string read at construction is filled in
 * for the two smart login calls.
 */
package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.data.authentication.SmartLoginCode;
import privirel.ng.data.rapi.Authentication;
import privirel.ng.mediamorph.data.Cart;
import privirel.ng.mediamorph.data.CartCreationRequest;
import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse;
import privirel.ng.mediamorph.data.InvoicePayment;
import privirel.ng.mediamorph.data.RedeemCampaignRequest;
import privirel.ng.mediamorph.data.Redirect;
import privirel.ng.mediamorph.data.RedirectPayment;
import privirel.ng.restapi.AnnotatedJsonConverterFactory;
import privirel.ng.restapi.ApiUtils;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

public class UserAccountAPI {

    /**
     * This is the Retrofit implementation bound to the user-account base URL; only the account,
     * cart, coupon, payment and smart login endpoints are called through it.
     */
    private final MediaMorphApi api;
    /**
     * Read once in the constructor and used only as the oauthClientId field of the two smart login
     * calls.
     */
    private final String platform;

    public UserAccountAPI(PrivirelEnvironment privirelEnvironment, PrivirelAuthenticator authenticator, OkHttpClient okHttpClient) {

        // newBuilder leaves the passed client unchanged and shares its connection pool and
        // dispatcher. The language string is read once here, so a later locale change does not
        // reach this client until a new UserAccountAPI is built.
        OkHttpClient.Builder OkHttpClientBuilder = okHttpClient.newBuilder().addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));

        // With a null authenticator no authorization interceptor is added. Requests then carry
        // only what the passed client and the language interceptor add.
        if(authenticator != null) {
            OkHttpClientBuilder.addInterceptor(new AuthorizationInterceptor(authenticator));
        }

        OkHttpClient httpClient = OkHttpClientBuilder.build();

        // Calls are subscribed on Schedulers.io(), so callers need no subscribeOn. Retrofit uses
        // the first converter that accepts a type, so scalars come first, then the annotated
        // factory, with Gson as fallback; it stamps each token with the time it arrived.
        api = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .baseUrl(privirelEnvironment.getUserAccountApiUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(new AnnotatedJsonConverterFactory(new GsonBuilder().create()))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .registerTypeAdapter(Authentication.class, new Authentication.AuthenticationDeserializer()).create()))
                .build()
                .create(MediaMorphApi.class);

        platform = Utility.getPlatform();
    }

    public Single<Cart> getCart(String cartUrl, final CartCreationRequest.Body body) {
        // cartUrl is used as given when it is absolute and is otherwise resolved against the
        // user-account base URL.
        return api.getCart(cartUrl, body).compose(ApiUtils.request("get cart"));
    }

    public Single<Cart> addCoupon(long cartId, long couponId) {
        return api.addCoupon(cartId, couponId).compose(ApiUtils.request("add coupon"));

    }

    public Single<Cart> removeCoupon(long cartId, long couponId) {
        return api.removeCoupon(cartId, couponId).compose(ApiUtils.request("remove coupon"));
    }

    public Completable redeemCoupon(String couponCode) {
        // The code is wrapped in a RedeemCampaignRequest body, and the result only completes or
        // fails.
        return api.redeemCoupon(new RedeemCampaignRequest(couponCode)).compose(ApiUtils.command("redeem coupon"));
    }

    public Completable makePinCodePayment(long cartId, String paymentGatewayId, InvoicePayment invoicePayment) {
        return api.makePinCodePayment(cartId, paymentGatewayId, invoicePayment).compose(ApiUtils.command("make invoice payment"));
    }

    public Completable makeOneClickPayment(long cartId, String gateway) {
        return api.makeOneClickPayment(cartId, gateway).compose(ApiUtils.command("make one-click payment"));
    }

    public Single<Redirect> makeRedirectPayment(String url, RedirectPayment redirectPayment) {
        return api.makeRedirectPayment(url, redirectPayment).compose(ApiUtils.request("make redirect payment"));
    }

    public Single<Contract> getUserPrivirelContract() {
        return api.getUserPrivirelContract().compose(ApiUtils.request("get user privirel contract information"));
    }

    public Single<CrmProductServiceSubscriptionResponse> getAccountCrmProductsAndSubscriptions() {
        return api.getAccountCrmProductsAndSubscriptions().compose(ApiUtils.request("get account crm products and subscriptions"));
    }

    public Single<SmartLoginCode> createSmartLoginCode(String deviceUid) {
        return api.createSmartLoginCode(platform, deviceUid).compose(ApiUtils.request("create smart login code"));
    }

    public Single<Authentication> getSmartLoginToken(String deviceCode) {
        // The Authentication response reaches the AuthenticationDeserializer registered on the
        // Gson fallback only if no converter factory earlier in the list accepts that type.
        return api.getSmartLoginToken(platform, deviceCode).compose(ApiUtils.request("get smart login token"));
    }

    public Single<List<Coupon>> getCoupons() {
        return api.getCoupons().compose(ApiUtils.request("get coupons"));
    }
}
