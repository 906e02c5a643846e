/*
 * Runs a WeChat Pay APP payment from the client. wechatPayUnifyOrder builds and signs the order
 * XML, posts it with the shared OkHttp client and reads the answer's fields with a regex; on
 * success it signs a PayReq and sends it to the WeChat app. The listener waits in a static field
 * until onPayResponse passes on the final code once and clears it, so only one payment can wait at
 * a time, and a later payment replaces the earlier listener.
 */
package com.melvozo.editor.totd.loginAndVip.wechatpay;

import android.app.Activity;

import com.melvozo.editor.totd.common.Md5Util;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rxhttp.RxHttpPlugins;

/**
 * Places a WeChat Pay unified order and hands its prepay_id to the WeChat app for payment. The
 * listener hears, on the main thread, WeChat's answer (0 paid, -2 cancelled, else failed) through
 * WXPayEntryActivity, or -1 and a message when the order fails or WeChat can't take the request.
 */
public class WechatPayTools {
    /**
     * Matches one element written as name and value, with the value either in CDATA (group 2) or
     * as plain text (group 3); the \1 backreference makes the closing tag match the opening one.
     * The wrapping xml element does not match, because its content holds tags, so find moves on to
     * the inner fields.
     */
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL);
    private static OnRequestListener payListener;

    public static void wechatPayUnifyOrder(final Activity activity, final String appId, final String mchId, final String apiKey,
                                           WechatModel model, final OnRequestListener listener) {
        // The TreeMap keeps the keys sorted, which is the order both the XML and the signature
        // use.
        final TreeMap<String, String> fields = new TreeMap<>();
        fields.put("appid", appId);
        fields.put("mch_id", mchId);
        // The nonce is a random UUID without dashes, 32 hex characters; pay reuses it.
        fields.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        fields.put("body", model.body);
        fields.put("attach", model.attach);
        fields.put("out_trade_no", model.out_trade_no);
        fields.put("total_fee", model.total_fee);
        fields.put("spbill_create_ip", "127.0.0.1");
        fields.put("notify_url", model.notify_url);
        fields.put("trade_type", "APP");
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Null or empty values are left out of the XML, just as sign leaves them out of the
            // signature.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
        }
        xml.append("<sign>").append(sign(fields, apiKey)).append("</sign></xml>");
        Request request = new Request.Builder().url("https://api.mch.weixin.qq.com/pay/unifiedorder")
                .post(RequestBody.create(xml.toString(), MediaType.get("text/xml; charset=utf-8"))).build();
        // enqueue answers on an OkHttp thread, so every result reaches the listener on the UI
        // thread through answer or runOnUiThread.
        RxHttpPlugins.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(-1, "支付失败，请检查网络");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Map<String, String> result = new TreeMap<>();
                // try-with-resources closes the response; a read error is reported the same way as
                // a network failure.
                try (Response r = response) {
                    Matcher m = FIELD.matcher(r.body().string());
                    while (m.find()) result.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // Both codes must be SUCCESS: return_code covers the call and result_code the
                // business result. Otherwise err_code_des is preferred over return_msg as the
                // message.
                if ("SUCCESS".equals(result.get("return_code")) && "SUCCESS".equals(result.get("result_code"))) {
                    pay(result.get("prepay_id"));
                } else if (result.get("err_code_des") != null) {
                    answer(-1, result.get("err_code_des"));
                } else {
                    answer(-1, String.valueOf(result.get("return_msg")));
                }
            }

            /** WeChat Pay's APP payment: the signed request that the WeChat app pays. */
            private void pay(String prepayId) {
                final PayReq req = new PayReq();
                req.appId = appId;
                req.partnerId = mchId;
                req.prepayId = prepayId;
                req.packageValue = "Sign=WXPay";
                req.nonceStr = fields.get("nonce_str");
                req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                // The payment signature uses its own lowercase key names, sorted as appid,
                // noncestr, package, partnerid, prepayid, timestamp; the timestamp is in seconds.
                TreeMap<String, String> signed = new TreeMap<>();
                signed.put("appid", req.appId);
                signed.put("noncestr", req.nonceStr);
                signed.put("package", req.packageValue);
                signed.put("partnerid", req.partnerId);
                signed.put("prepayid", req.prepayId);
                signed.put("timestamp", req.timeStamp);
                req.sign = sign(signed, apiKey);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is stored before sendReq so that an answer arriving through
                        // onPayResponse finds it; if WeChat cannot take the request, the field is
                        // cleared and the listener hears -1 at once.
                        payListener = listener;
                        if (!WXAPIFactory.createWXAPI(activity, appId).sendReq(req)) {
                            payListener = null;
                            listener.onCallback(-1, "请先安装微信后再支付");
                        }
                    }
                });
            }

            private void answer(final int code, final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallback(code, message);
                    }
                });
            }
        });
    }

    /** WeChat's answer to the payment, from WXPayEntryActivity, for the listener kept by the order. */
    public static void onPayResponse(BaseResp resp) {
        OnRequestListener listener = payListener;
        // The listener is taken and cleared first, so a repeated answer, or one with no payment
        // waiting, reaches no one.
        payListener = null;
        if (listener != null) {
            listener.onCallback(resp.errCode, resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "支付已取消" : "支付失败");
        }
    }

    /** Uppercase MD5 over the non-empty fields in key order and the API key, as WeChat Pay signs. */
    private static String sign(Map<String, String> fields, String apiKey) {
        StringBuilder sign = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Example: {appid=a, attach=, body=b} with key K gives appid=a&body=b&key=K, and that
            // string is what Md5Util hashes.
            if (e.getValue() != null && !e.getValue().isEmpty()) sign.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return Md5Util.md5(sign.append("key=").append(apiKey).toString());
    }
}
