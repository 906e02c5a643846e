/*
 * Runs on the UI thread with one pay result, and takes the activity and order number from the
 * callback that posted it.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import com.melvozo.editor.totd.ViewIds;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

final class PayResultRunnable implements Runnable {
    final WechatPayCallback callback;
    final int code;
    final String message;

    PayResultRunnable(WechatPayCallback callback, int code, String message) {
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        // Code 0 means the payment went through, so the order is reported to the server. Any other
        // code hides the loading dialog and shows the message under the top bar.
        if (this.code == 0) {
            VipActivity.submitVipUpdate(this.callback.vipActivity, this.callback.orderNo);
        } else {
            VipActivity.dismissLoadingDialog(this.callback.vipActivity);
            VipActivity activity = this.callback.vipActivity;
            QMUITopBarLayout topBar = (QMUITopBarLayout) activity.getCachedView(ViewIds.topBar);

            VipActivity.showTipOnView(activity, topBar, this.message);

        }

    }
}
