/*
 * Posted one second after an update request fails with an error, it sends the same order number to
 * the server again.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

final class RetryUpdateVipErrorRunnable implements Runnable {
    final UpdateVipErrorCallback callback;

    RetryUpdateVipErrorRunnable(UpdateVipErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        VipActivity.submitVipUpdate(this.callback.vipActivity, this.callback.orderNo);
    }
}
