package com.melvozo.editor.totd.loginAndVip.wechatpay;

public interface OnRequestListener {
    /**
     * requestCode identifies the request, and responseCode holds its result as a string.
     */
    void onCallback(int requestCode, String responseCode);
}
