/*
 * Sets up the RxHttp client for the app. Cookies are persisted to a file in external cache,
 * timeouts are 10 seconds, and responses are cached in external cache.
 */
package com.melvozo.editor.totd.util;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.cahce.CacheMode;
import rxhttp.wrapper.cookie.CookieStore;
import rxhttp.wrapper.param.RxHttp;

public class HttpInitializer {

    static {
        new OkHttpClient.Builder().build();
    }

    public static void init(Application app) {
        //Cookie 存放控制
        File cookieFile = new File(app.getExternalCacheDir(), "RxHttpCookie");
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieStore(cookieFile))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        RxHttp.init(okHttpClient);
        RxHttp.setDebug(true, true);

        File httpCacheFile = new File(app.getExternalCacheDir(), "RxHttpCache");
        // The cache holds up to 100,000 bytes. Requests go to the network and read the cached copy
        // only when that fails.
        RxHttpPlugins.setCache(httpCacheFile, 100 * 1000L, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE);
        // Leaving the time parameter out of cache keys lets requests that differ only in it share
        // one entry.
        RxHttpPlugins.setExcludeCacheKeys("time");
    }
}
