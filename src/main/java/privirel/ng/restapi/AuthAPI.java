/*
 * Retrofit endpoints of the OAuth service, each returning a Single that emits one parsed reply or
 * an error. The three getAccessToken overloads post to the same path with form fields. They differ
 * only in which credentials they send, and grant_type names the flow.
 */
package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import privirel.ng.data.authentication.AccessCodeRequest;
import privirel.ng.data.authentication.CredentialsRequest;
import privirel.ng.data.authentication.PrivirelCredentials;
import privirel.ng.data.rapi.Authentication;

/**
 * The OAuth service: access tokens by an external token, a refresh token or an authorization code,
 * the authorization code itself, the user's entertainment credentials and token revocation.
 */
interface AuthAPI {

    /**
     * Exchanges an external token, together with an entertainment credentials id, for an access
     * token.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Single<Authentication> getAccessToken(@Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("entertainment_credentials_id") String entertainmentCredentialsId,
            @Field("token") String token,
            @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("oauth/token")
    Single<Authentication> getAccessToken(@Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("refresh_token") String refreshToken,
            @Field("grant_type") String grantType);

    /**
     * Sends username, password and code in one form. Retrofit leaves out any field whose value is
     * null.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Single<Authentication> getAccessToken(@Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("username") String username,
            @Field("password") String password,
            @Field("code") String code,
            @Field("grant_type") String grantType);

    /**
     * The request is sent as a JSON body through Retrofit's converter, not as form fields.
     */
    @POST("oauth/authorize")
    Single<AccessCode> getAccessCode(@Body AccessCodeRequest request);

    @POST("oauth/credentials")
    Single<PrivirelCredentials> getCredentials(@Body CredentialsRequest request);

    /**
     * Completable carries no reply body; it only completes or fails.
     */
    @FormUrlEncoded
    @POST("oauth/revoke")
    Completable invalidateAccessToken(@Field("client_id") String clientId, @Field("token") String accessToken);

    /**
     * The authorization code that getAccessCode returns.
     */
    class AccessCode {
        /**
         * Filled by the converter from the reply's "code" member.
         */
        private String code;

        String getCode() {
            return code;
        }
    }
}
