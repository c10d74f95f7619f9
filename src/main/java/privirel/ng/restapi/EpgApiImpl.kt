/*
 * Wraps a Retrofit EpgApi and exposes calls for channels, live stream URLs, program details,
 * channel schedules and Play catalog data. The init block replaces the injected OkHttpClient with
 * one carrying a PlatformInterceptor and, when an authenticator exists, an
 * AuthorizationInterceptor, then builds epgApi on it. Each public method builds a Single from
 * epgApi, sometimes reshapes the response, and passes it through ApiUtils.request with a label.
 * Schedule time ranges are formatted by one shared SimpleDateFormat pinned to Helsinki time.
 */
package privirel.ng.restapi

import android.content.Context
import android.text.TextUtils

import com.welvofen.privirel.ng.model.AppUtility
import com.welvofen.privirel.player.model.VideoModel
import com.welvofen.privirel.tv.R
import com.google.gson.GsonBuilder

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.stream.Collectors

import okhttp3.OkHttpClient

import org.apache.commons.lang3.ArrayUtils

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import privirel.model.GsonUtil
import privirel.model.Utility
import privirel.ng.data.Channel
import privirel.ng.data.Program
import privirel.ng.data.TimeRange
import privirel.ng.data.play.PlayBanner
import privirel.ng.data.play.PlayCategory
import privirel.ng.data.play.PlayProgram
import privirel.ng.data.play.PlaySeries
import privirel.ng.data.rapi.LiveTvUrl
import privirel.ng.mediamorph.EpgApi

/**
 * The client parameter is a var because init replaces it with the intercepted copy before epgApi
 * is built, so every request goes through that copy.
 */
class EpgApiImpl(
    private val environment: PrivirelEnvironment,
    private val authenticator: PrivirelAuthenticator?,
    private var client: OkHttpClient,
    private val context: Context
) {
    /**
     * toString returns the text form of each order, so Ascending becomes "asc" and Descending
     * becomes "desc" wherever the value is turned into a string.
     */
    enum class SortOrder {
        Ascending,
        Descending;

        override fun toString(): String {
            return when (this) {
                Ascending -> "asc"
                Descending -> "desc"
            }
        }
    }

    /**
     * Resolved once at construction through a locale-wrapped context, so a later locale change
     * does not alter the banner link used by getPlayBanner.
     */
    private val playUrlString = AppUtility.wrapContextWithLocale(
        context,
        AppUtility.getCurrentLocale()
    ).getString(R.string.PLAY_BANNER_LINK)!!

    private val platformString = Utility.getPlatformString()

    private val appVersionString = Utility.getAppVersionString(context)

    /**
     * The pattern has no zone offset, so the server receives Helsinki wall-clock time. For
     * example, 10:00 UTC in winter (UTC+2) formats as 12:00:00.
     */
    private val ft =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("Europe/Helsinki") }

    private val epgApi: EpgApi

    /**
     * OkHttp runs application interceptors in the order they are added, so the platform
     * interceptor runs before the authorization one.
     */
    init {
        this.client = this.client.newBuilder()
            .addInterceptor(PlatformInterceptor(platformString, appVersionString)).build()
        val gson = GsonBuilder().create()

        this.client = if (authenticator != null) {

            this.client.newBuilder()
                .addInterceptor(AuthorizationInterceptor(authenticator)).build()
        } else {
            // Without an authenticator the client is only rebuilt unchanged and keeps just the
            // platform interceptor.
            this.client.newBuilder().build()
        }


        // Retrofit asks converter factories in the order they are added, and the first one that
        // returns a converter for a type handles it.
        epgApi = Retrofit.Builder()
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(this.client)
            .baseUrl(environment.epgApiUrl)
            .addConverterFactory(AnnotatedJsonConverterFactory(gson))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(EpgApi::class.java)
    }

    /**
     * When live is true the request goes to getLiveChannels, otherwise to the full channel list.
     */
    fun getChannels(live: Boolean): Single<List<Channel>>? {
        var request: Single<List<Channel>>? = null
        if (live) {
            epgApi?.let {
                request = epgApi.getLiveChannels()
            }
        } else {
            epgApi?.let {
                request = epgApi.getChannels()
            }
        }
        return request?.compose(ApiUtils.request("get channels"))
    }

    fun getChannels(channelIds: IntArray): Single<List<Channel>>? {
        var request: Single<List<Channel>>? = null

        epgApi?.let {
            // The IntArray is boxed to Integer[] so TextUtils.join can build a comma list, so [3,
            // 7] becomes "3,7".
            request = epgApi.getChannels(TextUtils.join(",", ArrayUtils.toObject((channelIds))))
        }

        return request?.compose(ApiUtils.request("get channels by id"))
    }

    fun getLiveChannelUrl(
        channelId: Int,
        sessionResourceId: String?,
        streamType: VideoModel.VideoStreamType,
        supportedDrmSchemes: List<String>,
        quality: String?,
        eventId: String?
    ): Single<LiveTvUrl>? {

        // The "clear" entry is dropped, and the first remaining scheme becomes the required DRM.
        // For example, ["clear","pr"] gives "pr", while ["clear"] or an empty list gives "wv".
        val drmSchemes =
            supportedDrmSchemes.stream().filter { drm: String -> "clear" != drm }
                .collect(Collectors.toList<String>())

        val requiredDrm = if (drmSchemes.isEmpty()) "wv" else drmSchemes[0]

        // Widevine without an explicit quality falls back to SD
        val requiredQuality = if ("wv" == requiredDrm && quality == null) "sd" else "hd"
        var request: Single<LiveTvUrl>? = null
        epgApi?.let {
            // The fixed "v_only_progressive s_ttml" string is always sent. The caller's quality is
            // passed unchanged next to the derived one, so a non-wv scheme with a null quality
            // still asks for "hd".
            request = epgApi.getLiveChannelUrl(
                channelId,
                sessionResourceId,
                streamType.protocol,
                requiredDrm,
                requiredQuality,
                "v_only_progressive s_ttml",
                quality,
                eventId
            )
        }
        return request?.compose(ApiUtils.request("get live channel url"))
    }

    fun getProgramDetails(programId: Long): Single<Program>? {

        var request: Single<Program>? = null
        epgApi?.let {
            // The endpoint returns a list, and only its first element is kept. An empty list makes
            // it[0] throw IndexOutOfBoundsException, which fails the Single.
            request = epgApi.getProgramDetails(
                programId,
                "id,name,startTimeUTC,endTimeUTC,genres,showtype,shortDescription,isPopular,channel,contentRating,starRating,series,actors,directors,images,status,ageLimit,thumbnailUrl,thumbnails,imdbRating"
            )?.map {
                it[0]
            }
        }
        return request?.compose(ApiUtils.request("get program details"))
    }

    /**
     * Uses a shorter field list than getProgramDetails, without thumbnailUrl, thumbnails or
     * imdbRating. Ids are joined with commas, so [5, 9] becomes "5,9".
     */
    fun getProgramsDetails(programIds: List<Long>): Single<List<Program>>? {
        var request: Single<List<Program>>? = null
        epgApi?.let {
            request = epgApi.getProgramsDetails(
                TextUtils.join(",", programIds),
                "id,name,startTimeUTC,endTimeUTC,genres,showtype,shortDescription,isPopular,channel,contentRating,starRating,series,actors,directors,images,status,ageLimit"
            )
        }
        return request?.compose(ApiUtils.request("get program details"))
    }

    fun getScheduleForChannels(
        channelIds: IntArray,
        range: TimeRange?,
        live: Boolean,
        fields: String?
    ): Single<List<Program>>? {
        // A null fields argument falls back to the minimal set the schedule grid needs.
        val neededFields = fields
            ?: "id,name,startTimeUTC,endTimeUTC,genres,showtype"


        // Stays null when no range is given. Otherwise it holds "begin,end" in Helsinki local
        // time.
        var dateInterval: String? = null
        range?.let {
            dateInterval =
                toFinnishLocalTimeString(range.begin) + "," + toFinnishLocalTimeString(range.end)
        }

        var request: Single<List<Program>>? = null

        epgApi?.let {
            request =
                epgApi.getSchedule(
                    TextUtils.join(
                        ",",
                        ArrayUtils.toObject(channelIds)
                    ),
                    neededFields,
                    dateInterval,
                    live
                )
                    ?.map {
                        // The response is an array of channel objects, each with a "programs"
                        // array and a "channel" object. Every parsed program gets that channel's
                        // id, or 0 if the id is missing. Programs that Program.readProgram returns
                        // as null are skipped, and a null body gives an empty list.
                        val result = mutableListOf<Program>()
                        if (it != null) {
                            for (elem in it) {
                                val channel = elem.asJsonObject
                                val programs = channel.getAsJsonArray("programs")
                                val channelId =
                                    GsonUtil.getInt(channel.getAsJsonObject("channel"), "id", 0)
                                for (e in programs) {
                                    val program = Program.readProgram(e.asJsonObject)
                                    if (program != null) {
                                        program.channelId = channelId
                                        result.add(program)
                                    }
                                }
                            }
                        }
                        result
                    }
        }
        return request?.compose(ApiUtils.request("get schedule for channels"))
    }

    /**
     * A negative seriesId is sent as null, the same as no series filter, so -1 does not restrict
     * the results.
     */
    fun getPlayPrograms(
        searchString: String?,
        seriesId: Long?,
        category: String?,
        sortOrder: SortOrder,
        first: Int?,
        count: Int?
    ): Single<List<PlayProgram>>? {
        var request: Single<List<PlayProgram>>? = null

        epgApi?.let {
            request = epgApi.getPlayPrograms(
                searchString,
                category,
                sortOrder,
                "name,title,status,startTimeUTC,endTimeUTC,lengthMinutes,shortDescription,channel,genres,starRating,contentRating,ageLimit,credits,series,coverImage,backgroundImage",
                if (seriesId != null && seriesId >= 0) seriesId else null,
                first,
                count
            )
        }


        return request?.compose(ApiUtils.request("get play programs"))
    }

    fun getPlayPrograms(
        programIds: List<Long>
    ): Single<List<PlayProgram>>? {
        val neededFields =
            "name,title,status,startTimeUTC,endTimeUTC,lengthMinutes,shortDescription,channel,genres,starRating,contentRating,ageLimit,credits,series,coverImage,backgroundImage"

        var request: Single<List<PlayProgram>>? = null

        // Ids are joined with commas and sent with the same Play field list as the search variant.
        epgApi?.let {
            request = epgApi.getPlayPrograms(
                TextUtils.join(",", programIds), neededFields
            )
        }
        return request?.compose(ApiUtils.request("get programs by id"))
    }

    fun getPlaySeriesPrograms(
        seriesId: Long,
        category: String?,
        sortOrder: SortOrder,
        first: Int?,
        count: Int?
    ): Single<List<PlayProgram>>? {
        val neededFields =
            "name,title,status,startTimeUTC,endTimeUTC,lengthMinutes,shortDescription,channel,genres,starRating,contentRating,ageLimit,credits,series,coverImage,backgroundImage"

        // Unlike the methods above, this returns the epgApi chain directly instead of going
        // through a request var.
        return epgApi?.getPlaySeriesPrograms(
            seriesId,
            category,
            sortOrder,
            neededFields,
            first,
            count
        )?.compose(ApiUtils.request("get play series programs"))
    }

    fun getPlaySeries(
        seriesId: Long?,
        searchString: String?,
        sortOrder: SortOrder,
        first: Int?,
        count: Int?
    ): Single<List<PlaySeries>>? {
        // All filters go straight to epgApi, and null seriesId or searchString values are passed
        // as they are.
        return epgApi?.getPlaySeries(seriesId, searchString, sortOrder, first, count)
            ?.compose(ApiUtils.request("get play series"))
    }

    fun getPlayBanner(): Single<List<PlayBanner>>? {
        // Sends the localized banner link resolved at construction.
        return epgApi?.getPlayBanner(playUrlString)
            ?.compose(ApiUtils.request("play banner"))
    }

    fun getPlayCategories(): Single<List<PlayCategory>>? {
        // Only the language part of the current locale is sent, for example "fi" rather than
        // "fi_FI".
        val locale = AppUtility.getCurrentLocale().language
        return epgApi?.getPlayCategories(locale)?.compose(ApiUtils.request("get play categories"))
    }


    /**
     * Returns null for a null date.
     */
    private fun toFinnishLocalTimeString(date: Date?): String? {
        return date?.let { ft?.format(it) }
    }
}
