/*
 * Declares the Retrofit service interface for the main REST backend: each method maps one HTTP
 * call to a relative path, usually with a fixed version query, and Retrofit builds the
 * implementation at runtime. Calls return RxJava Single values, or Completable where no response
 * body is used, and nothing is sent until a caller subscribes. TimeFormat and UnwrapJson are
 * runtime method annotations that Retrofit hands to the converter factories that RestAPI
 * registers, together with the declared return type. Null query and field arguments are left out
 * of the request, which is how optional filters and paging are expressed.
 */
package privirel.ng.restapi;

import static privirel.ng.restapi.TimeFormat.Style.MILLISECONDS;
import static privirel.ng.restapi.TimeFormat.Style.SECONDS;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import privirel.ng.data.AccountInformation;
import privirel.ng.data.Folder;
import privirel.ng.data.PopularProgram;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.ShowType;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;

/**
 * Package-private, so code outside this package reaches these endpoints only through RestAPI,
 * which adds the shared transformers and argument handling.
 */
interface PrivirelAPI {
    /**
     * The categories segment takes a comma-joined list such as devices,userInfo, and the v query
     * is fixed in the template.
     */
    @GET("rest/myaccount/{categories}?v=2")
    Single<AccountInformation> getAccountInformation(@Path("categories") String categories);

    @GET
    Single<String> getContent(@Url String url);

    // region folders
    @GET("rest/npvr/folders?v=2.1")
    Single<Folder> getFolders();
    // endregion folders

    // region recordings
    @GET("rest/npvr/recordings/folder/{id}?v=2.1")
    @TimeFormat(MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getRecordings(@Path("id") long folderId,
                                                 @Query("pageSize") Integer pageSize,
                                                 @Query("pageOffset") Integer pageOffset,
                                                 @Query("sortBy") RestAPI.RecordingsSortBy sortBy,
                                                 @Query("sortOrder") RestAPI.SortOrder sortOrder,
                                                 @Query("filter") String filter,
                                                 @Query("includeMetadata") Boolean includeMetadata);

    /**
     * This overload is selected by a path fragment. Because encoded is true, the slash in values
     * such as /ongoing is not escaped, and an empty string yields plain rest/npvr/recordings.
     * startsBefore and endsAfter arrive already formatted as local time strings.
     */
    @GET("rest/npvr/recordings{type}?v=2.1")
    @TimeFormat(MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getRecordings(@Path(value = "type", encoded = true) String state,
                                                 @Query("pageSize") Integer pageSize,
                                                 @Query("pageOffset") Integer pageOffset,
                                                 @Query("sortBy") RestAPI.RecordingsSortBy sortBy,
                                                 @Query("sortOrder") RestAPI.SortOrder sortOrder,
                                                 @Query("startsBefore") String startsBefore,
                                                 @Query("endsAfter") String endsAfter,
                                                 @Query("watchedStatus") String watchedStatus,
                                                 @Query("filter") String filter,
                                                 @Query("includeMetadata") Boolean includeMetadata,
                                                 @Query("showType") String showType,
                                                 @Query("genreId") Long genreId);

    /**
     * Looked up by program id. includeMetadata is boxed, so a null leaves it out of the query.
     */
    @GET("rest/npvr/recordings/info/{id}?v=2.1")
    @TimeFormat(MILLISECONDS)
    Single<Recording> getRecording(@Path("id") long programId,
                                          @Query("includeMetadata") Boolean meta);
    
    /**
     * The no-cache request header keeps OkHttp from answering the delete from its HTTP cache.
     * Completable ignores any response body.
     */
    @DELETE("rest/npvr/recordings/{id}?v=0.1")
    @Headers("Cache-Control: no-cache")
    Completable deleteRecording(@Path("id") long recordingId);

    /**
     * Form-encoded PUT. A null folderId drops that field, which RestAPI does when no folder is
     * chosen. The Long result carries recordingId as its UnwrapJson key.
     */
    @FormUrlEncoded
    @PUT("rest/npvr/recordings?v=0.1")
    @Headers("Cache-Control: no-cache")
    @UnwrapJson("recordingId")
    Single<Long> addRecording(@Field("programId") long programId, @Field("folderId") Long folderId);

    /**
     * Expiring recordings take only paging and the metadata flag; this path has no sort or filter
     * parameters.
     */
    @GET("rest/npvr/recordings/expiring?v=2.1")
    @TimeFormat(MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getExpiringRecordings(@Query("pageSize") Integer pageSize,
                                                         @Query("pageOffset") Integer pageOffset,
                                                         @Query("includeMetadata") Boolean includeMeta);

    /**
     * ShowType fills a path segment, so Retrofit rejects a null here, unlike the boxed query
     * parameters.
     */
    @GET("rest/npvr/recordings/types/{showType}?v=2.1")
    @TimeFormat(MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getRecordingsOfType(@Path("showType") ShowType showType,
                                                       @Query("pageSize") Integer pageSize,
                                                       @Query("pageOffset") Integer pageOffset,
                                                       @Query("sortBy") RestAPI.RecordingsSortBy sortBy,
                                                       @Query("sortOrder") RestAPI.SortOrder sortOrder,
                                                       @Query("filter") String filter,
                                                       @Query("includeMetadata") Boolean includeMetadata);
    // endregion recordings

    // region recordings/continue_watching

    @GET("rest/npvr/recordings/continue_watching?v=2")
    @TimeFormat(MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getContinueWatching(@Query("pageOffset") int pageOffset,
                                                @Query("pageSize") int pageSize);

    // endregion recordings/continue_watching

    // region wildcards

    @GET("rest/npvr/recordings/wildcard?v=2")
    Single<List<WildcardRule>> getWildcardRules(@Query("sortBy") RestAPI.WildcardsSortBy sortBy,
                                                       @Query("sortOrder") RestAPI.SortOrder sortOrder);

    /**
     * Partial update by rule id: every form argument is boxed or a String, so any argument left
     * null is omitted and only the given fields are sent.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST("rest/npvr/recordings/wildcard/{id}?v=2")
    Completable modifyWildcardRule(@Path("id") long wildcardId, @Field("wildcardPattern") String pattern,
                                   @Field("channelId") Integer channelId, @Field("folderId") Long folderId,
                                   @Field("days") String days, @Field("active") Boolean active);

    /**
     * Unlike modify, channel and folder are primitives here, so both are always sent; days is a
     * comma-joined string.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @PUT("rest/npvr/recordings/wildcard?v=2")
    @UnwrapJson("recordingId")
    Single<Long> addWildcardRule(@Field("wildcardPattern") String wildcard,
                                        @Field("channelId") int channel,
                                        @Field("folderId") long folder,
                                        @Field("days") String days);

    /**
     * Removal goes through the recordings/id path with the rule id, not the wildcard path used by
     * the other rule calls.
     */
    @DELETE("rest/npvr/recordings/id/{id}?v=2")
    @Headers("Cache-Control: no-cache")
    Completable removeWildcardRule(@Path("id") long wildcardId);
    // endregion wildcards

    // region search

    @GET("rest/search/{type}")
    @TimeFormat(SECONDS)
    @UnwrapJson("results")
    Single<SearchQueryResults> search(@Path("type") String searchType, @Query("q") String query,
            @Query("target") String target, @Query("regex") Boolean regex,
            @Query("pageSize") Integer pageSize, @Query("pageOffset") Integer pageOffset,
            @Query("sortBy") String sortBy, @Query("sortOrder") RestAPI.SortOrder sortOrder,
            @Query("v") Integer apiVersion);

    // endregion search

    @GET("rest/npvr/recordings/top")
    @TimeFormat(MILLISECONDS)
    @UnwrapJson("topRecordedPrograms")
    @Headers("No-Auth: true")
    Single<List<PopularProgram>> getPopularPrograms(@Query("type") String type,
                                                           @Query("includeMetadata") boolean includeMetadata,
                                                           @Query("includeNotRecorded") boolean includeNotRecorded,
                                                           @Query("limit") Long limit,
                                                           @Query("v") String version);

    /**
     * The seriesId path value comes from the parameter named recordingId; sortBy and sortOrder are
     * omitted when null.
     */
    @GET("rest/npvr/recordings/series/{seriesId}/episodes?v=1")
    @TimeFormat(MILLISECONDS)
    @UnwrapJson("recordings")
    Single<List<Recording>> getSeriesEpisodes(@Path("seriesId") long recordingId,
                                                     @Query("sortBy") RestAPI.RecordingsSortBy sortBy,
                                                     @Query("sortOrder") RestAPI.SortOrder sortOrder);
}
