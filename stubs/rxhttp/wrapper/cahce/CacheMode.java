// Replacement for RxHttp's CacheMode (not served; the package name is the library's own spelling).
package rxhttp.wrapper.cahce;

/**
 * RxHttp has further cache modes; this stub defines only this one.
 */
public enum CacheMode {
    REQUEST_NETWORK_FAILED_READ_CACHE
}
