/*
 * Builds two Retrofit clients for the Katsomo backend. Both share one OkHttp client, one Gson
 * setup and one RxJava adapter. The environment picks the beta or production host. The service
 * picks the avod or svod path segment. One client targets the static endpoint tree and the other
 * targets the dynamic one.
 */
package privirel.ng.katsomo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import privirel.ng.restapi.AnnotatedJsonConverterFactory;

public class KatsomoAPI {

    public enum Environment {
        Production,
        Testing
    }

    public enum Service {
        Katsomo,
        Cmore
    }

    private final Api api;
    private final DynamicApi dynamicApi;


    public KatsomoAPI(OkHttpClient okHttpClient, Service service, Environment environment) {
        // Katsomo maps to avod and any other service to svod. For example, Cmore in Testing gives
        // the beta host with the svod segment.
        String katsomoBaseUrlTemplate = environment == Environment.Testing ? "https://beta.katsomo.fi/mb/v3/static/%s/elisa/" : "https://www.katsomo.fi/mb/v3/static/%s/elisa/";
        String katsomoBaseUrl = String.format(katsomoBaseUrlTemplate, service == Service.Katsomo ? "avod" : "svod");
        String katsomoDynamicBaseUrlTemplate = environment == Environment.Testing ? "https://beta.katsomo.fi/mb/v3/%s/elisa/" : "https://www.katsomo.fi/mb/v3/%s/elisa/";
        String katsomoDynamicBaseUrl = String.format(katsomoDynamicBaseUrlTemplate, service == Service.Katsomo ? "avod" : "svod");

        // Dates in responses and request bodies are parsed and written with a numeric zone offset.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // Retrofit tries converter factories in the order they are added, so the annotated
        // converter gets the first chance at each type before plain Gson. Calls are subscribed on
        // the io scheduler.
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(new AnnotatedJsonConverterFactory(gson))
                .addConverterFactory(GsonConverterFactory.create(gson));

        api = builder
                .baseUrl(katsomoBaseUrl)
                .build().create(Api.class);

        // The same builder is reused; setting baseUrl again replaces the static URL before the
        // second build.
        dynamicApi = builder
                .baseUrl(katsomoDynamicBaseUrl)
                .build().create(DynamicApi.class);
    }

    private interface Api {

    }

    private interface DynamicApi {

    }

}
