/*
 * Plain data holder with public string fields openid, nickname, headimgurl, errcode and errmsg.
 */
package com.melvozo.editor.totd.loginAndVip.wechatpay;

public class WechatUserInfo {
    /**
     * 微信用户唯一凭证
     */
    public String openid;

    public String nickname;

    public String headimgurl;

    public String errcode;

    public String errmsg;
}
