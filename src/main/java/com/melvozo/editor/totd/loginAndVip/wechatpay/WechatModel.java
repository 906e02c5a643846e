package com.melvozo.editor.totd.loginAndVip.wechatpay;

/**
 * The order fields of a WeChat Pay unified order; total_fee is in fen.
 */
public class WechatModel {
    public final String out_trade_no;
    /**
     * Fen as decimal text, so "100" is one yuan. Null or empty fields are left out of both the
     * order and its signature.
     */
    public final String total_fee;
    public final String body;
    public final String attach;
    public final String notify_url;

    public WechatModel(String out_trade_no, String total_fee, String body, String attach, String notify_url) {
        this.out_trade_no = out_trade_no;
        this.total_fee = total_fee;
        this.body = body;
        this.attach = attach;
        this.notify_url = notify_url;
    }
}
