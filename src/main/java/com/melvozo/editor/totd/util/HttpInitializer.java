package com.melvozo.editor.totd.util;

import android.app.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import k.e_2;
import k.f.b.b;
import k.f.i.r;

import okhttp3.OkHttpClient;

/**
 * Configures the global HTTP client: file-backed cookies, 10-second timeouts and a disk cache.
 */
public class HttpInitializer {

    static {
        new OkHttpClient.Builder().build();
    }

    public static void init(Application app) {
        //Cookie 存放控制
        File cookieFile = new File(app.getExternalCacheDir(), "RxHttpCookie");
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new k.f.e.a(cookieFile))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        r.n(okHttpClient);
        r.q(true, true);

        File httpCacheFile = new File(app.getExternalCacheDir(), "RxHttpCache");
        // 100 * 1000L is 100,000; the cache mode reads from the cache when the network request
        // fails.
        e_2.h(httpCacheFile, 100 * 1000L, b.REQUEST_NETWORK_FAILED_READ_CACHE);
        e_2.j("time");
    }
}
