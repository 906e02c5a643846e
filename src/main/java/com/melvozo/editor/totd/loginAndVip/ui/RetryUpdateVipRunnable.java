/*
 * Posted one second after the server answers the update with a code other than 200, it resends the
 * same order.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

final class RetryUpdateVipRunnable implements Runnable {
    final UpdateVipSuccessCallback callback;

    RetryUpdateVipRunnable(UpdateVipSuccessCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        VipActivity.submitVipUpdate(this.callback.vipActivity, this.callback.orderNo);
    }
}
