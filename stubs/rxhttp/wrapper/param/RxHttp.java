// Replacement for RxHttp (rxhttp.wrapper.param.RxHttp, not served): OkHttp requests answered as RxJava
// Observables parsed with Gson; relative urls resolve against setDefaultDomain.
package rxhttp.wrapper.param;

import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.RxHttpPlugins;

public class RxHttp {
    private static boolean debug;
    private static String defaultDomain = "";
    private final String url;
    private final boolean post;
    final Map<String, Object> params = new LinkedHashMap<>();

    RxHttp(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public static void init(OkHttpClient okHttpClient) {
        RxHttpPlugins.init(okHttpClient);
    }

    /**
     * segmentPrint is ignored, so each request is logged as one Log.d line; RxHttp with
     * segmentPrint splits long logs into pieces.
     */
    public static void setDebug(boolean debug, boolean segmentPrint) {
        RxHttp.debug = debug;
    }

    public static void setDefaultDomain(String url) {
        defaultDomain = url;
    }

    public static RxHttpFormParam postForm(String url) {
        return new RxHttpFormParam(url);
    }

    public static RxHttpNoBodyParam get(String url) {
        return new RxHttpNoBodyParam(url);
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.fromCallable(() -> new Gson().fromJson(execute(), type)).subscribeOn(Schedulers.io());
    }

    private String execute() throws IOException {
        String fullUrl = url.startsWith("http://") || url.startsWith("https://") ? url
                : defaultDomain.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
        Request.Builder builder = new Request.Builder().url(fullUrl);
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                form.add(e.getKey(), String.valueOf(e.getValue()));
            }
            builder.post(form.build());
        }
        try (Response response = RxHttpPlugins.getOkHttpClient().newCall(builder.build()).execute()) {
            String body = response.body().string();
            if (debug) {
                Log.d("RxHttp", fullUrl + " " + params + " -> " + response.code() + " " + body);
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + fullUrl);
            }
            RxHttpPlugins.writeCache(fullUrl, params, body);
            return body;
        } catch (IOException e) {
            String cached = RxHttpPlugins.readCache(fullUrl, params);
            if (cached == null) {
                throw e;
            }
            return cached;
        }
    }
}
