// Replacement for RxHttp's RxHttpNoBodyParam (not served): the GET that RxHttp.get returns.
package rxhttp.wrapper.param;

public class RxHttpNoBodyParam extends RxHttp {
    RxHttpNoBodyParam(String url) {
        super(url, false);
    }
}
