/*
 * Sends a WXAPI sign-in request and routes the result to the caller's AuthCallback. getInstance
 * returns null until init has run. login stores the callback and a fresh random state. onResponse,
 * given the SDK response, then answers that callback with the authorization code, a cancel or an
 * error.
 */
package com.melvozo.editor.totd.common;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

public class WeChatAuth {
    private static WeChatAuth instance;
    private final IWXAPI api;

    private AuthCallback callback;
    private String state;

    public WeChatAuth(Context context, String wechatAppId) {
        api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(wechatAppId);
    }

    public static WeChatAuth getInstance() {
        return instance;
    }

    public static void init(Context context, String wechatAppId) {
        // Later calls are ignored, even with a different app id.
        if (instance == null) {
            instance = new WeChatAuth(context, wechatAppId);
        }
    }

    public void onResponse(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                final SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                // A code that does not carry the state of the latest login was not asked for.
                if (state == null || !state.equals(resp.state)) {
                    return;
                }
                String code = resp.code;
                callback.onSuccess(code);
                return;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                callback.onCancel();
                return;
            }
        }
        // Every error code other than OK and user cancel ends here.
        callback.onError();
    }

    public void login(AuthCallback callback) {
        this.callback = callback;
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A new UUID per login means a response to an earlier login no longer matches.
        state = UUID.randomUUID().toString();
        req.state = state;
        api.sendReq(req);
    }

    public interface AuthCallback {
        void onSuccess(String code);

        void onCancel();

        void onError();
    }
}
