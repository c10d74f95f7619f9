package privirel.ng.restapi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the user interface language (such as "fi") with every request, as the Accept-Language
 * header.
 */
public class LanguageInterceptor implements Interceptor {
    private final String languageCode;

    public LanguageInterceptor(String languageCode) {
        this.languageCode = languageCode;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Accept-Language", languageCode).build());
    }
}
