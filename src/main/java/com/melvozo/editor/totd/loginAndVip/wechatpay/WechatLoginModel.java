/*
 * Plain data holder with public string fields for ids, tokens, scope and an error code and
 * message, plus an int expires_in; all start null or 0.
 */
package com.melvozo.editor.totd.loginAndVip.wechatpay;

public class WechatLoginModel {
    /**
     * 用户唯一凭证
     */
    public String openid;
    /**
     * 用户统一
     */
    public String unionid;
    /**
     * 用户刷新token
     */
    public String refresh_token;
    /**
     * 获取的权限
     */
    public String scope;

    public int expires_in;

    public String errcode;

    public String errmsg;

    public String access_token;

    public WechatLoginModel() {
    }
}
