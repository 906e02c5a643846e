package com.melvozo.editor.totd.loginAndVip.wechatpay;

public interface OnRequestListener {
    /**
     * code is the payment result (0 when paid), and message the text to show for it.
     */
    void onCallback(int code, String message);
}
