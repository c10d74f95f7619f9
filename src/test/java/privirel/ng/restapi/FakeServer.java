/*
 * Stands in for the HTTP server inside the test process: client() builds an OkHttp client with
 * this interceptor, and intercept answers every call itself without calling chain.proceed, so no
 * request leaves the process. Each URL is recorded in requests in arrival order, and the reply is
 * a 200 with the JSON registered through answer() for a matching path ending, or an empty 404.
 */
package privirel.ng.restapi;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.TestObserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.robolectric.shadows.ShadowLooper;

/**
 * Answers the clients' requests in the test itself: each path (as it ends) gets its JSON, anything
 * else a 404. The URLs asked for are kept.
 */
public class FakeServer implements Interceptor {
    public final List<String> requests = new ArrayList<>();
    /**
     * Kept in insertion order: intercept checks every entry and the last matching ending wins, so
     * "query" registered after "search/query" answers /rest/search/query.
     */
    private final Map<String, String> bodies = new LinkedHashMap<>();

    public FakeServer answer(String pathEnd, String json) {
        bodies.put(pathEnd, json);
        return this;
    }

    /**
     * Waits for a result that the client delivers on the main thread.
     */
    public static <T> T await(Single<T> single) throws InterruptedException {
        TestObserver<T> observer = single.test();
        // Each pass idles the main looper and waits 10 ms, for up to 500 passes (about 5 s),
        // stopping at a value or a terminal event; if there is still no value by then, get(0)
        // below throws.
        for (int i = 0; i < 500 && observer.values().isEmpty() && !observer.await(10, java.util.concurrent.TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    public OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(this).build();
    }

    @Override
    public Response intercept(Chain chain) {
        String url = chain.request().url().toString();
        requests.add(url);
        String path = chain.request().url().encodedPath();
        String body = null;
        for (Map.Entry<String, String> e : bodies.entrySet()) {
            if (path.endsWith(e.getKey())) {
                body = e.getValue();
            }
        }
        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(body != null ? 200 : 404).message(body != null ? "OK" : "Not Found")
                .body(ResponseBody.create(body != null ? body : "", MediaType.get("application/json")))
                .build();
    }
}
