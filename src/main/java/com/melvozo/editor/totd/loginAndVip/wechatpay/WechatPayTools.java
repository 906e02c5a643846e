package com.melvozo.editor.totd.loginAndVip.wechatpay;

import android.app.Activity;

import com.melvozo.editor.totd.common.Md5Util;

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
 * Places a WeChat Pay unified order and tells the listener, on the main thread, code 0 when the
 * service reports the order paid, otherwise -1 and the service's message.
 */
public class WechatPayTools {
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL);

    public static void wechatPayUnifyOrder(final Activity activity, String appId, String mchId, String apiKey,
                                           WechatModel model, final OnRequestListener listener) {
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("appid", appId);
        fields.put("mch_id", mchId);
        fields.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        fields.put("body", model.body);
        fields.put("attach", model.attach);
        fields.put("out_trade_no", model.out_trade_no);
        fields.put("total_fee", model.total_fee);
        fields.put("spbill_create_ip", "127.0.0.1");
        fields.put("notify_url", model.notify_url);
        fields.put("trade_type", "APP");
        StringBuilder sign = new StringBuilder();
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            sign.append(e.getKey()).append('=').append(e.getValue()).append('&');
            xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
        }
        xml.append("<sign>").append(Md5Util.md5(sign.append("key=").append(apiKey).toString())).append("</sign></xml>");
        Request request = new Request.Builder().url("https://api.mch.weixin.qq.com/pay/unifiedorder")
                .post(RequestBody.create(xml.toString(), MediaType.get("text/xml; charset=utf-8"))).build();
        RxHttpPlugins.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(-1, "支付失败，请检查网络");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Map<String, String> result = new TreeMap<>();
                try (Response r = response) {
                    Matcher m = FIELD.matcher(r.body().string());
                    while (m.find()) result.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if ("SUCCESS".equals(result.get("return_code")) && "SUCCESS".equals(result.get("result_code"))
                        && "SUCCESS".equals(result.get("trade_state"))) {
                    answer(0, "支付成功");
                } else if (result.get("err_code_des") != null) {
                    answer(-1, result.get("err_code_des"));
                } else {
                    answer(-1, "SUCCESS".equals(result.get("return_code")) ? "订单未支付" : String.valueOf(result.get("return_msg")));
                }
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
}
