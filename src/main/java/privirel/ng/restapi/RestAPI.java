/*
 * Wraps the Retrofit interfaces for the main REST service, usage statistics and partner endpoints
 * behind one object whose public methods return RxJava Single or Completable values. The
 * constructor builds one OkHttp client with a platform interceptor and an optional authorization
 * interceptor, plus a Gson with app-specific adapters. It then creates three service proxies from
 * a single Retrofit builder that differ only in base URL. Each public method adapts caller
 * arguments before delegating: empty strings become null, enum sets become comma lists and dates
 * become Helsinki local time strings. Most calls compose the shared request or command transformer
 * labelled with the operation name. Recording reads pass their results through a
 * RecordingInterceptor, and successful adds and deletes clear the application's view definition
 * manager.
 */
package privirel.ng.restapi;

import static privirel.ng.restapi.ApiUtils.command;
import static privirel.ng.restapi.ApiUtils.request;

import android.content.Context;
import android.text.TextUtils;

import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.program.TimerManager;
import com.welvofen.privirel.player.PlayerUtility;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import privirel.model.CredentialManager;
import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.data.AccountInformation;
import privirel.ng.data.Folder;
import privirel.ng.data.Playable;
import privirel.ng.data.PopularProgram;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;
import privirel.ng.data.ShowType;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ng.data.usagestats.NPSFeedback;
import privirel.ng.data.usagestats.PlayerUsageStats;
import privirel.ng.mediamorph.data.UsageStats;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class RestAPI {

    private final String appVersionString;
    private final CredentialManager credentialManager;
    // Computed once per instance and handed to PlatformInterceptor together with appVersionString.
    private final String platformString = Utility.getPlatformString();

    // Read through a context wrapped with AppUtility's current locale, not the raw context passed
    // in.
    private final String playUrlString;

    // Built from the same Retrofit builder, so these share the client, converters and call adapter
    // and differ only in base URL.
    private final PrivirelAPI rest;
    private final UsageStatsAPI usageStats;
    private final PartnerAPI partner;

    // Static, yet created in the constructor, so toFinnishLocalTimeString can format only after a
    // RestAPI exists; each new instance replaces it.
    private static SimpleDateFormat ft;

    // Post-processes decoded recordings inside doOnSuccess. Depending on the request's state
    // filter, it hands each recording to TimerManager for an availability check.
    private class RecordingInterceptor<T> {
        private final GetRecordingsParameters params;

        RecordingInterceptor(GetRecordingsParameters params) {
            this.params = params;
        }
        /**
         * Accepts either a list or a single Recording; any other response passes through
         * untouched. List elements are cast to Recording without a check.
         */
        public void onResponse (T response) {
            TimerManager timerManager = TimerManager.getInstance();
            if (response instanceof List<?>) {
                for (Recording r : (List<Recording>) response)
                    setRecordingState(r, timerManager);
            } else if (response instanceof Recording) {
                Recording r = (Recording) response;
                setRecordingState(r, timerManager);
            }
        }

        private void setRecordingState(Recording recording, TimerManager timerManager) {
            // Verification runs when no parameters were given, as for a single recording fetch, or
            // when the request targets scheduled or ongoing recordings. Finished or null states
            // skip it.
            if (params == null ||
                    params.getState() == Recording.RecordingState.scheduled ||
                    params.getState() == Recording.RecordingState.ongoing) {
                timerManager.verifyRecordingAvailability(recording);
            }
        }
    }

    // env must supply the base, usage statistics and partner URLs. authenticator may be null, and
    // then requests carry no AuthorizationInterceptor.
    public RestAPI(Context context, PrivirelEnvironment env, PrivirelAuthenticator authenticator,
            OkHttpClient httpClient) {
        appVersionString = Utility.getAppVersionString(context);
        playUrlString = AppUtility.wrapContextWithLocale(context, AppUtility.getCurrentLocale()).getString(R.string.PLAY_BANNER_LINK);
        credentialManager = CredentialManager.getInstance(context);

        // The pattern has no zone suffix, so the Helsinki zone set next decides which wall-clock
        // time a Date becomes.
        ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        ft.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));

        GsonBuilder gsonBuilder = new GsonBuilder();
        GsonUtil.addPrivirelTypeAdapters(gsonBuilder);
        GsonUtil.addHalSupport(gsonBuilder);
        Gson gson = gsonBuilder.create();

        // newBuilder copies the injected client's configuration and shares its connection pool, so
        // adding these interceptors leaves the original client unchanged.
        OkHttpClient.Builder builder = httpClient.newBuilder()
                .addInterceptor(new PlatformInterceptor(platformString, appVersionString));

        // Application interceptors run in the order added, so the platform interceptor always
        // precedes the authorization one.
        if (authenticator != null){
            builder.addInterceptor(new AuthorizationInterceptor(authenticator));
        }

        OkHttpClient client = builder.build();

        // Converter factories are tried in registration order and the first that returns a
        // converter wins. The annotation-aware factory therefore sees every type first, scalars
        // come next and Gson comes last. The call adapter subscribes each call on the io
        // scheduler.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(
                        RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(new AnnotatedJsonConverterFactory(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));

        // Each build snapshots the builder, so changing baseUrl before the next build leaves the
        // earlier proxies bound to their own URL.
        rest = retrofitBuilder.baseUrl(env.getBaseUrl()).build().create(PrivirelAPI.class);
        usageStats = retrofitBuilder.baseUrl(env.getUsageStatsUrl()).build().create(UsageStatsAPI.class);
        partner = retrofitBuilder.baseUrl(env.getPartnerApiUrl()).build().create(PartnerAPI.class);

    }

    // region API: myaccount

    public Single<AccountInformation> getAccountV2Information(EnumSet<AccountInfoCategory> infoValues) {
        // EnumSet iterates in declaration order and each constant's toString is its wire name. For
        // example, {UserInfo, Devices} becomes devices,userInfo, and an empty set gives an empty
        // path segment.
        String infoValuesString = TextUtils.join(",", infoValues.toArray(new AccountInfoCategory[infoValues.size()]));
        return rest.getAccountInformation(infoValuesString)
                .compose(request("get account v2 information"));
    }

    // endregion API: myaccount

    // region API: folders

    /**
     * Gets the list of folders.
     *
     * @return a Single, result being a Folder
     */
    public Single<Folder> getFolders() {
        return rest.getFolders()
                .compose(request("get folders"));
    }

    // endregion API: folders

    // region API: recordings

    public Single<List<Recording>> getRecordings(long folderId, String filter, int pageOffset,
            int pageSize, RecordingsSortBy sortBy, SortOrder sortOrder, boolean includeMetadata) {
        // Tagged finished, so setRecordingState never calls verifyRecordingAvailability for folder
        // listings.
        GetRecordingsParameters fin_params = new GetRecordingsParameters().state(Recording.RecordingState.finished);
        RecordingInterceptor<List<Recording>> interceptor = new RecordingInterceptor<>(fin_params);

        // Empty and null filters both become null, so Retrofit omits the filter query instead of
        // sending filter=.
        String fFilter = TextUtils.isEmpty(filter) ? null : filter;
        return rest.getRecordings(folderId, pageSize, pageOffset, sortBy, sortOrder, fFilter, includeMetadata)
                .compose(request("get recordings folder"))
                .doOnSuccess(interceptor::onResponse);
    }

    // Metadata is always requested. The wrapper takes offset before size but passes size first, to
    // match the interface order.
    public Single<List<Recording>> getExpiringRecordings(int pageOffset, int pageSize) {
        return rest.getExpiringRecordings(pageSize, pageOffset,true)
                .compose(request("get expiring recordings"));
    }

    // The filter is passed as given, so an empty string is sent rather than dropped, and no
    // interceptor runs.
    public Single<List<Recording>> getRecordingsOfType(ShowType type, String filter, int pageOffset,
                                                       int pageSize, RestAPI.RecordingsSortBy sortBy, RestAPI.SortOrder sortOrder, boolean includeMetadata) {
        return rest.getRecordingsOfType(type, pageSize, pageOffset, sortBy, sortOrder, filter, includeMetadata)
                .compose(request("get recordings for type " + type));
    }

    /**
     * Gets a list of recordings.
     *
     * @param params the parameters to use
     * @return a Single, result being a List of Recordings
     */
    public Single<List<Recording>> getRecordings(final GetRecordingsParameters params) {
        // params must not be null, since it is dereferenced for the filter right away.
        RecordingInterceptor<List<Recording>> interceptor = new RecordingInterceptor<>(params);
        String fFilter = TextUtils.isEmpty(params.getFilter()) ? null : params.getFilter();

        String state = "";

        // Calling equals on the constant rather than on params.getState() keeps a null state from
        // throwing and leaves the suffix empty.
        if (Recording.RecordingState.ongoing.equals(params.getState()))
            state = "/ongoing";
        else if (Recording.RecordingState.scheduled.equals(params.getState()))
            state = "/scheduled";

        // The argument order must follow the interface overload exactly: several String filters
        // sit side by side, so a swap would still compile. Null dates become null and are omitted.
        return rest.getRecordings(state, params.getPageSize(), params.getPageOffset(), params.getSortBy(),
                params.getSortOrder(), toFinnishLocalTimeString(params.getStartsBefore()),
                toFinnishLocalTimeString(params.getEndsAfter()), params.getWatchedStatus(), fFilter,
                params.getIncludeMetadata(), params.getShowType(), params.getGenreId())
                .compose(request("get recordings"))
                .doOnSuccess(interceptor::onResponse);
    }

    /**
     * Gets detailed information about a specific recording.
     *
     * @param programId the id of the program
     * @return a Single, containing the Recording object
     */
    public Single<Recording> getRecording(long programId) {
        // Null parameters make the interceptor always verify the availability of the fetched
        // recording.
        RecordingInterceptor<Recording> interceptor = new RecordingInterceptor<>(null);

        return rest.getRecording(programId, true)
                .compose(request("get recording"))
                .doOnSuccess(interceptor::onResponse);
    }

    // The clear runs only on completion, so a failed delete leaves the view definitions as they
    // were.
    public Completable deleteRecording(long recordingId) {
        return rest.deleteRecording(recordingId)
                .compose(command("delete recording"))
                .doOnComplete(() -> PrivirelApplication.getInstance().getViewDefinitionManager().clear());
    }

    public Single<Long> addRecording(final long programId, final long folderId) {
        // A folderId of 0 means no folder: it is boxed to null and the form field is left out. So
        // folderId 5 is sent as folderId=5, while 0 sends only programId.
        return rest.addRecording(programId, (folderId != 0 ? folderId : null))
                .compose(request("add recording"))
                .doOnSuccess(id -> PrivirelApplication.getInstance().getViewDefinitionManager().clear());
    }

    public Single<Long> addWildcardRule(String wildcard, int channel, long folder,
                                        Set<WildcardRule.Day> days) {
        // Days are joined with commas through each element's toString; an empty set sends an empty
        // days field.
        return rest.addWildcardRule(wildcard, channel, folder, TextUtils.join(",", days))
                .compose(request("add wildcard rule"))
                .doOnSuccess(id -> PrivirelApplication.getInstance().getViewDefinitionManager().clear());
    }

    // endregion API: recordings

    // region API: recordings/continue_watching

    public Single<List<Recording>> getContinueWatching(final int page, final int size) {
           // Passes page as the offset and size as the page size, with no request transformer or
           // interceptor composed.
           return rest.getContinueWatching(page, size);
    }
    // endregion API: recordings/continue_watching

    // region API: wildcards

    public Completable modifyWildcardRule(ModifyWildcardRuleParameters params) {
        // Null getters in params leave their fields out of the form, so only the fields that are
        // set are sent.
        return rest.modifyWildcardRule(params.getId(), params.getPattern(), params.getChannelId(),
                params.getFolderId(), params.getDays(), params.getActive())
                .compose(command("modify wildcard rule"));
    }

    public Completable removeWildcardRule(long ruleId) {
        return rest.removeWildcardRule(ruleId)
                .compose(command("remove wildcard rule"));
    }

    /**
     * Gets a list of existing wildcard rules.
     *
     * @return a Single, result being a List of WildcardRules
     */
    public Single<List<WildcardRule>> getWildcardRules(WildcardsSortBy sortBy, SortOrder sortOrder) {
        return rest.getWildcardRules(sortBy, sortOrder)
                .compose(request("get wildcard rules"));
    }

    // endregion API: wildcards

    // region API: search

    public Single<SearchQueryResults> search(final String query, final SearchResult.SearchResultType[] resultTypes,
            final boolean regex, final int pageOffset, final int pageSize, boolean onlyCounts,
            String sortBy, final SortOrder sortOrder, final Integer apiVersion) {
        // Result types are joined with commas through their toString to form the target query.
        String target = TextUtils.join(",", resultTypes);
        // Count mode switches the path to rest/search/count and nulls the paging values, so
        // Retrofit leaves pageSize and pageOffset out; query mode sends both.
        String searchType = onlyCounts ? "count" : "query";
        Integer pageSizeInt = onlyCounts ? null : pageSize;
        Integer pageOffsetInt = onlyCounts ? null : pageOffset;

        return rest.
                search(searchType, query, target, regex, pageSizeInt, pageOffsetInt,
                        sortBy, sortOrder, apiVersion)
                .compose(request("search"));
    }

    // Builds a usage event from the playable and credentials, then sends it when the network is up
    // or queues it offline when it is not. If no event is built, it completes without doing
    // anything.
    public Completable sendPlayerUsageStats(Context context, Playable playable, String eventType,
                                            String deviceId, String playerType,
                                            String streamingSessionId, UsageStats receivedUsageStats) {
        String contentType = null;
        String entitlementState;

        // Order matters: the ongoing-recording check runs before the general recording check, so
        // content passing both is reported as LIVE_RECORDING. Content matching none of the four
        // checks leaves contentType null.
        if (PlayerUtility.isOngoingRecordingContent(playable)) {
            contentType = "LIVE_RECORDING";
        } else if (PlayerUtility.isRecordingContent(playable)) {
            contentType = "RECORDING";
        } else if (PlayerUtility.isLiveTvContent(playable)) {
            contentType = "LIVE";
        } else if (playable.getContentType() == Playable.ContentType.CATCHUP) {
            contentType = "CATCHUP";
        }

        // Starts empty so that a missing credentials id can be detected below by comparison with
        // the empty string.
        entitlementState = "";
        if (credentialManager.getEntertainmentCredentialsId() != null) {
            entitlementState = credentialManager.getEntertainmentCredentialsId().toString();
        }

        // Whole seconds by integer division, so 12999 ms gives 12.
        String epochSeconds = Long.toString(System.currentTimeMillis() / 1000);
        PlayerUsageStats usageStats = null;

        // && binds tighter than ||. An event is built when both a content type and an entitlement
        // id are known, or whenever receivedUsageStats is present, even with a null contentType.
        if (contentType != null && !entitlementState.equals("")
                || receivedUsageStats != null) {
            usageStats = PlayerUsageStats.of(contentType, playable.getContentId(), eventType,
                            epochSeconds, streamingSessionId, playerType, entitlementState,
                            "ENTERTAINMENTCREDENTIALS",
                            Utility.getUsageStatsPlatform(), deviceId)
                            .mergeWith(receivedUsageStats);
        }

        if (usageStats != null) {
            if (Utility.isNetworkAvailable(context)) {
                return sendPlayerUsageStats(usageStats);
            } else {
                // Offline, the returned Completable is the download manager's queue operation
                // rather than a network call.
                return PrivirelApplication.getInstance().getPrivirelDownloadManager()
                        .addUsageStatsOfflineEventToQueue(usageStats);
            }
        }
        return Completable.complete();
    }

    // Sends to the usage statistics base URL, not the main REST one.
    public Completable sendPlayerUsageStats(PlayerUsageStats usageStats) {
        return this.usageStats.sendPlayerUsageStats(usageStats).compose(command("send player usage stats"));
    }

    public Completable sendNPSFeedback(int score, String feedbackText, Long inventoryServiceId,
                                       String promptVersion, boolean contact) {

        return usageStats.sendNPSFeedback(NPSFeedback.of(score, feedbackText, inventoryServiceId,
                promptVersion, contact)).compose(command("send nps feedback"));
    }

    // endregion API: search


    public enum AccountInfoCategory {
        Devices ("devices"),
        Services ("services"),
        Netpvr ("netpvr"),
        Authentication ("authentication"),
        UserInfo("userInfo");

        /**
         * toString returns this wire name, which TextUtils.join uses to build the account info
         * path.
         */
        private final String netName;
        AccountInfoCategory(String s) { netName = s; }
        public String toString() { return netName; }
    }

    // Each constant maps to the lowercase identifier that toString returns.
    public enum ProductServiceId {
        Aitio("aitio"),
        Viaplaytm("viaplaytm"),
        Viaplaygold("viaplaygold"),
        HBO("hbo"),
        KATSOMO("katsomo"),
        CMORE("cmore"),
        SOVELLUS("sovellus"),
        Sport("elisaviihdesport");

        private final String value;

        ProductServiceId(String value) {
            this.value = value;
        }

        public String toString() { return value; }
    }

    // toString gives the query value, so ServiceName, for example, is sent as channelName rather
    // than as its constant name.
    public enum RecordingsSortBy {
        Id("id"), Name("name"), StartTime("startTime"), EndTime("endTime"),
        ServiceName("channelName"), Duration("duration"), ViewCount("viewCount"), 
        Description("description"), RemovalDate("removalDate");

        private final String requestValue;

        RecordingsSortBy(String value) {
            requestValue = value;
        }

        @Override
        public String toString() {
            return requestValue;
        }
    }

    // toString supplies the sortBy value for wildcard rule listings.
    public enum WildcardsSortBy {
        StartTime("startTime"), Name("name"), Channel("channel"), Folder("folder");

        private final String requestValue;

        WildcardsSortBy(String value) {
            requestValue = value;
        }

        @Override
        public String toString() {
            return requestValue;
        }
    }

    // asc and desc are the wire values shared by all sorted endpoints.
    public enum SortOrder {
        Ascending("asc"), Descending("desc");

        private final String requestValue;

        SortOrder(String value) {
            requestValue = value;
        }

        @Override
        public String toString() {
            return requestValue;
        }
    }

    public Single<List<PopularProgram>> getPopularPrograms(String type) {
        // Defaults to a limit of 50 results.
        return getPopularPrograms(type, 50L);
    }

    public Single<List<PopularProgram>> getPopularPrograms(String type, Long limit) {
        // Always asks for metadata and for programs not yet recorded, with the interface's version
        // query fixed to 2.
        return rest.getPopularPrograms(type, true, true, limit, "2")
                .compose(request("get popular programs"));
    }

    public Single<List<Recording>> getSeriesEpisodes(long recordingId, RecordingsSortBy sortBy,
            SortOrder sortOrder) {
        return rest.getSeriesEpisodes(recordingId, sortBy, sortOrder)
                .compose(request("get series episodes"));
    }

    public Single<String> getContent(String url) {
        return rest.getContent(url)
                .compose(request("get content"));
    }

    // Returns null for a null date, so the related query is omitted; otherwise it formats with ft,
    // which only a constructed RestAPI sets.
    private static String toFinnishLocalTimeString(Date date) {
        if (date != null) {
            return ft.format(date);
        }
        return null;
    }
}
