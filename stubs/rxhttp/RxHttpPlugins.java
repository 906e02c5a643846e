// Replacement for RxHttp's RxHttpPlugins (not served): the response cache. With
// REQUEST_NETWORK_FAILED_READ_CACHE the last good answer per url + params (less the excluded keys)
// is kept in the cache folder and answers a failed request.
package rxhttp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okio.ByteString;
import rxhttp.wrapper.cahce.CacheMode;

public final class RxHttpPlugins {
    private static OkHttpClient okHttpClient;
    private static File cacheDir;
    private static long maxSize;
    private static CacheMode cacheMode;
    private static List<String> excludeCacheKeys = Arrays.asList();

    private RxHttpPlugins() {
    }

    public static void init(OkHttpClient client) {
        okHttpClient = client;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public static void setCache(File directory, long maxSize, CacheMode cacheMode) {
        RxHttpPlugins.cacheDir = directory;
        RxHttpPlugins.maxSize = maxSize;
        RxHttpPlugins.cacheMode = cacheMode;
    }

    public static void setExcludeCacheKeys(String... keys) {
        excludeCacheKeys = Arrays.asList(keys);
    }

    private static File cacheFile(String url, Map<String, ?> params) {
        // Only this mode is served, as the stub's enum has no other; RxHttp's own CacheMode has
        // further modes.
        if (cacheMode != CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE || cacheDir == null) {
            return null;
        }
        StringBuilder key = new StringBuilder(url);
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (!excludeCacheKeys.contains(e.getKey())) {
                key.append('&').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return new File(cacheDir, ByteString.encodeUtf8(key.toString()).md5().hex());
    }

    public static synchronized String readCache(String url, Map<String, ?> params) {
        File file = cacheFile(url, params);
        try {
            return file != null && file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized void writeCache(String url, Map<String, ?> params, String body) {
        File file = cacheFile(url, params);
        if (file == null) {
            return;
        }
        try {
            cacheDir.mkdirs();
            Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        File[] files = cacheDir.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Files are dropped oldest first by modification time, but the newest one is never
        // deleted, so the folder can stay above maxSize.
        for (int i = 0; total > maxSize && i < files.length - 1; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
