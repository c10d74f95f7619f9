/*
 * Lists the server sets the app can target, each constant binding the same fourteen positional
 * values: service URLs plus an ElisaId client id. Every URL getter passes its stored value through
 * url(), so one system property sends all services to a single host at once. The client id is
 * returned as stored. Choosing a constant selects the whole set.
 */
package privirel.ng.restapi;

public enum PrivirelEnvironment {
    Production(
            "https://rest-api.tv.example/",
            "https://partner.tv.example/",
            "https://auth.tv.example/",
            "https://analytics.isp.example/",
            "https://id.telco.example/",
            "YOUR_CLIENT_ID",
            "https://content.tv.example/",
            "https://view-api-prod.cloud.telco.example/V5/",
            "https://user-account-api-prod.cloud.telco.example/",
            "https://user-prefs-api-prod.cloud.telco.example/",
            "https://watchable-api-prod.cloud.telco.example/V5/",
            "https://epg-api-prod.cloud.telco.example/",
            "https://books.telco.example/",
            "https://android-integrity-api-prod.cloud.telco.example/"),
    RC(
            "https://rc-rest-api.tv.example/",
            "https://partner-rc.tv.example/",
            "https://rc-auth.tv.example/",
            "https://analytics.isp.example/",
            "https://id-test.telco.example/",
            "YOUR_TEST_CLIENT_ID",
            "https://content.tv.example/",
            "https://view-api-rc.cloud.telco.example/V5/",
            "https://user-account-api-rc.cloud.telco.example/",
            "https://user-prefs-api-rc.cloud.telco.example/",
            "https://watchable-api-rc.cloud.telco.example/V5/",
            "https://epg-api-rc.cloud.telco.example/",
            "https://books.telco.example/",
            "https://android-integrity-api-rc.cloud.telco.example/"),
    /**
     * DEV, DEV2 and DEV3 differ only in the first (base) URL; in all three the auth and usage
     * stats URLs use plain http.
     */
    DEV(
            "https://dev-rest-api1.tv.example/",
            "https://partner-dev.tv.example/",
            "http://dev-auth.tv.example/",
            "http://analytics-dev.tv.example/",
            "https://id-test.telco.example/",
            "YOUR_TEST_CLIENT_ID",
            "https://content.tv.example/",
            "https://view-api-develop.cloud.telco.example/V5/",
            "https://user-account-api-develop.cloud.telco.example/",
            "https://user-prefs-api-develop.cloud.telco.example/",
            "https://watchable-api-develop.cloud.telco.example/V5/",
            "https://epg-api-develop.cloud.telco.example/",
            "https://qabooks.telco.example/",
            "https://android-integrity-api-dev.cloud.telco.example/"),
    DEV2(
            "https://dev-rest-api2.tv.example/",
            "https://partner-dev.tv.example/",
            "http://dev-auth.tv.example/",
            "http://analytics-dev.tv.example/",
            "https://id-test.telco.example/",
            "YOUR_TEST_CLIENT_ID",
            "https://content.tv.example/",
            "https://view-api-develop.cloud.telco.example/V5/",
            "https://user-account-api-develop.cloud.telco.example/",
            "https://user-prefs-api-develop.cloud.telco.example/",
            "https://watchable-api-develop.cloud.telco.example/V5/",
            "https://epg-api-develop.cloud.telco.example/",
            "https://qabooks.telco.example/",
            "https://android-integrity-api-dev.cloud.telco.example/"),
    DEV3(
            "https://dev-rest-api3.tv.example/",
            "https://partner-dev.tv.example/",
            "http://dev-auth.tv.example/",
            "http://analytics-dev.tv.example/",
            "https://id-test.telco.example/",
            "YOUR_TEST_CLIENT_ID",
            "https://content.tv.example/",
            "https://view-api-develop.cloud.telco.example/V5/",
            "https://user-account-api-develop.cloud.telco.example/",
            "https://user-prefs-api-develop.cloud.telco.example/",
            "https://watchable-api-develop.cloud.telco.example/V5/",
            "https://epg-api-develop.cloud.telco.example/",
            "https://qabooks.telco.example/",
            "https://android-integrity-api-dev.cloud.telco.example/"),
    /**
     * Mixes tiers: a lab base URL over http, the production auth and ElisaId URLs and client id,
     * and the develop-tier service APIs.
     */
    HIRVI(
            "http://test01.vendor.example/lab/",
            "https://partner-dev.tv.example/",
            "https://auth.tv.example/",
            "http://analytics-dev.tv.example/",
            "https://id.telco.example/",
            "YOUR_CLIENT_ID",
            "https://content.tv.example/",
            "https://view-api-develop.cloud.telco.example/V5/",
            "https://user-account-api-develop.cloud.telco.example/",
            "https://user-prefs-api-develop.cloud.telco.example/",
            "https://watchable-api-develop.cloud.telco.example/V5/",
            "https://epg-api-develop.cloud.telco.example/",
            "https://qabooks.telco.example/",
            "https://android-integrity-api-dev.cloud.telco.example/");

    /**
     * Declared in constructor order. Every argument is a String, so a swapped value in a constant
     * compiles without error and shows up only as a wrong host.
     */
    private final String baseUrl;
    private final String partnerApiUrl;
    private final String authUrl;
    private final String usageStatsUrl;
    private final String elisaIdAuthUrl;
    /**
     * Not a URL, so its getter does not pass it through url().
     */
    private final String elisaIdClientId;
    private final String contentApiUrl;
    private final String viewApiUrl;
    private final String userAccountApiUrl;
    private final String userPrefsApiUrl;
    private final String watchableApiUrl;
    private final String epgApiUrl;
    private final String audioBookApiUrl;
    private final String androidIntegrityApiUrl;

    /**
     * Arguments are positional and must follow the field order used by every constant.
     */
    PrivirelEnvironment(String baseUrl, String partnerApiUrl, String authUrl, String usageStatsUrl, String elisaIdAuthUrl, String elisaIdClientId, String contentApiUrl, String viewApiUrl, String userAccountApiUrl, String userPrefsApiUrl, String watchableApiUrl, String epgApiUrl, String audioBookApiUrl, String androidIntegrityApiUrl) {
        this.baseUrl = baseUrl;
        this.partnerApiUrl = partnerApiUrl;
        this.authUrl = authUrl;
        this.usageStatsUrl = usageStatsUrl;
        this.elisaIdAuthUrl = elisaIdAuthUrl;
        this.elisaIdClientId = elisaIdClientId;
        this.contentApiUrl = contentApiUrl;
        this.viewApiUrl = viewApiUrl;
        this.userAccountApiUrl = userAccountApiUrl;
        this.userPrefsApiUrl = userPrefsApiUrl;
        this.watchableApiUrl = watchableApiUrl;
        this.epgApiUrl = epgApiUrl;
        this.audioBookApiUrl = audioBookApiUrl;
        this.androidIntegrityApiUrl = androidIntegrityApiUrl;
    }

    /**
     * With the system property privirel.server set (e.g. "http://127.0.0.1:8080/", the stand-in server of
     * stubs/server), "https://some.host/path/" becomes "<privirel.server>some.host/path/". Unset, the URL stays.
     */
    public static String url(String url) {
        // The property is read on every call, so changing it affects later getter calls but not
        // services that already captured a URL.
        String server = System.getProperty("privirel.server");
        return server == null ? url : server + url.substring(url.indexOf("://") + 3);
    }

    public String getBaseUrl() {
        // Each URL getter applies the override at call time rather than storing the rewritten URL.
        return url(baseUrl);
    }

    public String getPartnerApiUrl() {
        return url(partnerApiUrl);
    }

    public String getAuthUrl() {
        return url(authUrl);
    }

    public String getUsageStatsUrl() {
        return url(usageStatsUrl);
    }

    public String getElisaIdAuthUrl() {
        return url(elisaIdAuthUrl);
    }

    /**
     * Returned as stored, without the url() rewrite.
     */
    public String getElisaIdClientId() {
        return elisaIdClientId;
    }

    public String getViewApiUrl() {
        return url(viewApiUrl);
    }

    public String getUserAccountApiUrl() {
        return url(userAccountApiUrl);
    }

    public String getWatchableApiUrl() {
        return url(watchableApiUrl);
    }

    public String getUserPrefsApiUrl() {
        return url(userPrefsApiUrl);
    }

    public String getEpgApiUrl() {
        return url(epgApiUrl);
    }

    public String getAudioBookApiUrl() {
        return url(audioBookApiUrl);
    }

    public String getAndroidIntegrityApiUrl() {
        return url(androidIntegrityApiUrl);
    }
}
