/*
 * Receives the pay tool's result and replays it on the activity's UI thread, together with this
 * activity and order number.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import com.melvozo.editor.totd.loginAndVip.wechatpay.OnRequestListener;

final class WechatPayCallback implements OnRequestListener {
    final VipActivity vipActivity;
    final String orderNo;

    WechatPayCallback(final VipActivity vipActivity, final String orderNo) {
        this.vipActivity = vipActivity;
        this.orderNo = orderNo;
    }

    @Override
    public final void onCallback(int code, String msg) {
        vipActivity.runOnUiThread(new PayResultRunnable(this, code, msg));
    }
}
