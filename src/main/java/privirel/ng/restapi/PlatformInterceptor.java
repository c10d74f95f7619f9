/*
 * Appends platform and appVersion query parameters to every request, taking values from the
 * per-request Override-Platform and Override-AppVersion headers when present and from the
 * constructor otherwise. Both override headers are stripped before the request is sent on.
 */
package privirel.ng.restapi;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class PlatformInterceptor implements Interceptor {

    private String platform;
    private String appVersion;

    PlatformInterceptor(String platform, String appVersion) {
        this.platform = platform;
        this.appVersion = appVersion;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        // The URL is built from the original request while the override headers are still
        // readable; only then are they removed.
        Request toProceed = originalRequest.newBuilder()
                .url(createUrl(originalRequest))
                .removeHeader("Override-Platform").removeHeader("Override-AppVersion")
                .build();
        return chain.proceed(toProceed);
    }

    private HttpUrl createUrl(Request originalRequest) {
        final HttpUrl.Builder builder = originalRequest.url().newBuilder();
        // addQueryParameter appends rather than replaces, so a URL that already carries platform
        // ends up with two platform parameters.
        return builder.addQueryParameter("platform", getPlatform(originalRequest))
                .addQueryParameter("appVersion", getAppVersion(originalRequest))
                .build();
    }

    private String getAppVersion(Request original) {
        String overridden = original.header("Override-AppVersion");
        if (overridden == null) {
            return this.appVersion;
        }
        return overridden;
    }

    private String getPlatform(Request original) {
        String overridden = original.header("Override-Platform");
        if (overridden == null) {
            return this.platform;
        }
        return overridden;
    }
}
