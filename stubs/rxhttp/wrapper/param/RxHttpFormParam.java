// Replacement for RxHttp's RxHttpFormParam (not served): a form POST.
package rxhttp.wrapper.param;

public class RxHttpFormParam extends RxHttp {
    RxHttpFormParam(String url) {
        super(url, true);
    }

    public RxHttpFormParam add(String key, Object value) {
        params.put(key, value);
        return this;
    }
}
