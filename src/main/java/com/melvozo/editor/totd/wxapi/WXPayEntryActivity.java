package com.melvozo.editor.totd.wxapi;

import com.melvozo.editor.totd.loginAndVip.wechatpay.WechatPayTools;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat's payment callback screen: the SDK requires this name. Hands WeChat's answer to
 * WechatPayTools and closes.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    /**
     * Replaces the WeChatAuth routing entirely. onCreate and onReq are inherited.
     */
    @Override
    public void onResp(BaseResp resp) {
        WechatPayTools.onPayResponse(resp);
        finish();
    }
}
