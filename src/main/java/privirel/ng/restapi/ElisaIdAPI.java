/*
 * Declares the single sign-on login call: it posts the login body with a client id query value and
 * emits the resulting identity.
 */
package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

import privirel.ng.data.authentication.ElisaId;
import privirel.ng.data.authentication.ElisaIdLoginRequest;

interface ElisaIdAPI {

    @POST("sso/login")
    Single<ElisaId> login(@Query("client_id") String elisaBubbleID, @Body ElisaIdLoginRequest request);

}
