/*
 * Describes, as a Retrofit interface, the HTTP GET calls under the epg/ paths, plus one banner
 * fetch from an absolute URL that the caller supplies. Retrofit builds the implementation. Each
 * call returns an RxJava Single that emits one parsed result or an error, and nothing is requested
 * until that Single is subscribed. Channel, schedule, category, program and series lookups take
 * their filters as path segments or query parameters. Most methods carry an UnwrapJson annotation
 * naming a response key such as channels or programs, and the six program and series calls also
 * carry TimeFormat with MILLISECONDS.
 */
package privirel.ng.mediamorph

import com.google.gson.JsonArray
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import privirel.ng.data.Channel
import privirel.ng.data.Program
import privirel.ng.data.play.PlayBanner
import privirel.ng.data.play.PlayCategory
import privirel.ng.data.play.PlayProgram
import privirel.ng.data.play.PlaySeries
import privirel.ng.data.rapi.LiveTvUrl
import privirel.ng.restapi.EpgApiImpl
import privirel.ng.restapi.TimeFormat
import privirel.ng.restapi.UnwrapJson

interface EpgApi {

    // Full banner URL is supplied by the caller
    @GET
    fun getPlayBanner(@Url url: String): Single<List<PlayBanner>>

    // /epg/channels/{channels}
    @GET("epg/channels/{channels}")
    @UnwrapJson("channels")
    fun getChannels(@Path("channels") channels: String): Single<List<Channel>>

    // /epg/channels/live
    @GET("epg/channels/live")
    @UnwrapJson("channels")
    fun getLiveChannels(): Single<List<Channel>>

    // /epg/channels/{id}/url
    @GET("epg/channels/{id}/url")
    fun getLiveChannelUrl(
        @Path("id") id: Int,
        @Query("device_id") deviceId: String?,
        @Query("protocol") protocol: String,
        @Query("drm") drm: String,
        @Query("resolution") resolution: String,
        @Query("options") options: String,
        @Query("Platform") platform: String?,
        @Query("AppVersion") version: String?
        ): Single<LiveTvUrl>

    // /epg/channels
    @GET("epg/channels")
    @UnwrapJson("channels")
    fun getChannels(): Single<List<Channel>>

    // /epg/schedule
    @GET("epg/schedule")
    @UnwrapJson("schedule")
    fun getSchedule(
        @Query("channelId") channelId: String,
        @Query("includeField") includeField: String,
        @Query("timeRange") timeRange: String?,
        @Header("No-Auth") noAuth: Boolean): Single<JsonArray>

    // /epg/categories?service=catchup
    @GET("epg/categories?service=catchup")
    @UnwrapJson("categories")
    fun getPlayCategories(@Query("locale") locale: String): Single<List<PlayCategory>>

    // /epg/programs?service=catchup
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @GET("epg/programs?service=catchup")
    @UnwrapJson("programs")
    fun getPlayPrograms(
        @Query("type") timeRange: String?,
        @Query("sortBy") sortBy: String?,
        @Query("sortOrder") sortOrder: EpgApiImpl.SortOrder,
        @Query("includeField") includeField: String,
        @Query("genreId") genreId: Long?,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Single<List<PlayProgram>>

    // /epg/program/{ids}?service=catchup
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @GET("epg/program/{ids}?service=catchup")
    @UnwrapJson("programs")
    fun getPlayPrograms(
        @Path("ids") ids: String,
        @Query("includeField") includeField: String
    ): Single<List<PlayProgram>>

    // /epg/program/{id}
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @GET("epg/program/{id}")
    @UnwrapJson("programs")
    fun getProgramDetails(
        @Path("id") id: Long,
        @Query("includeField") includeField: String
    ): Single<List<Program>>

    // /epg/program/{id}
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @GET("epg/program/{id}")
    @UnwrapJson("programs")
    fun getProgramsDetails(
        @Path("id") id: String,
        @Query("includeField") includeField: String
    ): Single<List<Program>>

    // /epg/series?service=catchup
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @GET("epg/series?service=catchup")
    @UnwrapJson("series")
    fun getPlaySeries(
        @Query("genreId") genreId: Long?,
        @Query("sortBy") sortBy: String?,
        @Query("sortOrder") sortOrder: EpgApiImpl.SortOrder,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Single<List<PlaySeries>>

    // /epg/programs?service=catchup&seriesId
    @TimeFormat(TimeFormat.Style.MILLISECONDS)
    @GET("epg/programs?service=catchup")
    @UnwrapJson("programs")
    fun getPlaySeriesPrograms(
        @Query("seriesId") seriesId: Long,
        @Query("sortBy") sortBy: String?,
        @Query("sortOrder") sortOrder: EpgApiImpl.SortOrder,
        @Query("includeField") includeField: String,
        @Query("page") page: Int?,
        @Query("pageSize") pageSize: Int?
    ): Single<List<PlayProgram>>
}
