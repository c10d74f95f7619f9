package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Completable;

import retrofit2.http.Body;
import retrofit2.http.POST;

import privirel.ng.data.usagestats.NPSFeedback;
import privirel.ng.data.usagestats.PlayerUsageStats;

/**
 * The usage statistics service: player events and NPS feedback, each sent as a JSON body.
 */
interface UsageStatsAPI {

    @POST("usagestats/player")
    Completable sendPlayerUsageStats(@Body PlayerUsageStats usageStats);

    @POST("usagestats/nps")
    Completable sendNPSFeedback(@Body NPSFeedback feedback);
}
