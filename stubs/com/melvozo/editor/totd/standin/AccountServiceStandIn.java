/*
 * Answers WeChat's OAuth and unified-order requests far more loosely than WeChat does: it checks
 * no app secret, no signature and no issued code, and its answers carry fewer fields.
 */
package com.melvozo.editor.totd.standin;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;

/**
 * A plain stand-in for the account service, WeChat's OAuth and WeChat Pay, for runs and tests
 * (JDK com.sun.net.httpserver on 127.0.0.1). Accounts and feedback live in memory; a new account is not VIP.
 * The products come from vip_products.json beside this file, read relative to the project root.
 * WeChat Pay's unified order answers a new prepay_id for an order that carries its fields and a
 * sign; paying it is the WeChat app's part, so nothing here answers paid. A test's
 * setUpdateVipDown(true) makes api/updateVip fail (HTTP 503).
 */
public class AccountServiceStandIn {
    private static final String PRODUCTS = "stubs/com/melvozo/editor/totd/standin/vip_products.json";
    private final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    private final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private volatile String lastPrepayId;
    private volatile boolean updateVipDown;

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the port it listens on. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The prepay_id of the last unified order answered SUCCESS. */
    public String lastPrepayId() {
        return lastPrepayId;
    }

    /** The feedback posted so far, each with its content and, when given, username. */
    public List<Map<String, String>> feedback() {
        return feedback;
    }

    public void setUpdateVipDown(boolean down) {
        this.updateVipDown = down;
    }

    /** Sends requests for WeChat's fixed https hosts to the stand-in on 127.0.0.1:port instead. */
    public static Interceptor redirectWeChat(int port) {
        return chain -> {
            HttpUrl url = chain.request().url();
            if (!url.host().equals("api.weixin.qq.com") && !url.host().equals("api.mch.weixin.qq.com")) {
                return chain.proceed(chain.request());
            }
            HttpUrl local = url.newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(local).build());
        };
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        if (!ex.getRequestMethod().equals("GET") && !body.startsWith("<")) p.putAll(params(body));
        String path = ex.getRequestURI().getPath();
        if (updateVipDown && path.equals("/api/updateVip")) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        if (path.equals("/pay/unifiedorder")) {
            for (String field : new String[]{"appid", "mch_id", "nonce_str", "body", "out_trade_no", "total_fee",
                    "spbill_create_ip", "notify_url", "trade_type", "sign"}) {
                // Only the tag's presence is tested. WeChat Pay also verifies the sign and the
                // merchant's values and answers FAIL when they are wrong, so here any values get a
                // prepay_id.
                if (!body.contains("<" + field + ">")) {
                    send(ex, "text/xml", "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[缺少参数" + field + "]]></return_msg></xml>");
                    return;
                }
            }
            lastPrepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
            // WeChat Pay's own answer also carries appid, mch_id, nonce_str and a sign; this one
            // has none of them.
            send(ex, "text/xml", "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg><result_code><![CDATA[SUCCESS]]></result_code><trade_type><![CDATA[APP]]></trade_type><prepay_id><![CDATA[" + lastPrepayId + "]]></prepay_id></xml>");
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        String openid = p.get("openid");
        if (path.equals("/sns/oauth2/access_token")) {
            // WeChat rejects a code it did not issue with 40029, but here only a missing code is
            // rejected, and appid, secret and grant_type are never read.
            if (p.get("code") == null) {
                answer.put("errcode", "40029");
                answer.put("errmsg", "invalid code");
            } else {
                openid = "openid_" + p.get("code");
                answer.put("access_token", "token_" + openid);
                answer.put("expires_in", 7200);
                answer.put("refresh_token", "refresh_" + openid);
                answer.put("openid", openid);
                answer.put("scope", "snsapi_userinfo");
                answer.put("unionid", "union_" + openid);
            }
        } else if (path.equals("/sns/userinfo")) {
            if (openid == null || !("token_" + openid).equals(p.get("access_token"))) {
                answer.put("errcode", "40001");
                answer.put("errmsg", "invalid credential");
            } else {
                // Fewer fields than WeChat's userinfo, which also has sex, province, city, country
                // and privilege.
                answer.put("openid", openid);
                answer.put("nickname", "微信用户");
                answer.put("headimgurl", "");
            }
        } else if (path.equals("/api/queryVipPriceByKey")) {
            try (Reader r = new FileReader(new File(PRODUCTS), StandardCharsets.UTF_8)) {
                result(answer, 200, "查询成功", JsonParser.parseReader(r));
            }
        } else {
            account(path, p, answer);
        }
        send(ex, "application/json; charset=utf-8", gson.toJson(answer));
    }

    private void account(String path, Map<String, String> p, Map<String, Object> answer) {
        String username = p.get("username");
        Map<String, Object> user = username == null ? null : accounts.get(username);
        if (path.equals("/api/doRegister")) {
            if (username == null || p.get("pwd") == null) {
                result(answer, 0, "参数错误", null);
            } else if (user != null) {
                result(answer, 1, "账号已存在", null);
            } else {
                user = new LinkedHashMap<>();
                user.put("appid", p.get("appid"));
                user.put("username", username);
                user.put("password", p.get("pwd"));
                user.put("nickName", p.getOrDefault("nickName", username));
                user.put("loginType", p.get("loginType"));
                user.put("isVip", 0);
                user.put("state", "1");
                user.put("createDate", LocalDateTime.now().toString());
                user.put("updateDate", user.get("createDate"));
                accounts.put(username, user);
                result(answer, 200, "注册成功", user);
            }
            return;
        }
        if (path.equals("/api/feedback")) {
            if (p.get("content") == null || p.get("content").isEmpty()) {
                result(answer, 0, "反馈内容为空", null);
            } else {
                feedback.add(p);
                result(answer, 200, "提交成功", null);
            }
            return;
        }
        String key = Map.of("/api/dologin", "pwd", "/api/updatePsw", "oldPsw", "/api/delAccount", "password",
                "/api/updateVip", "psw").get(path);
        if (key == null) {
            result(answer, 0, "接口不存在", null);
        } else if (user == null) {
            result(answer, 0, "账号不存在", null);
        } else if (!user.get("password").equals(p.get(key))) {
            result(answer, 0, path.equals("/api/updatePsw") ? "旧密码错误" : "密码错误", null);
        } else if (path.equals("/api/dologin")) {
            result(answer, 200, "登录成功", user);
        } else if (path.equals("/api/updatePsw")) {
            user.put("password", p.get("newPsw"));
            user.put("updateDate", LocalDateTime.now().toString());
            result(answer, 200, "修改成功", user);
        } else if (path.equals("/api/delAccount")) {
            accounts.remove(username);
            result(answer, 200, "注销成功", null);
        } else {
            String vipType = p.getOrDefault("vipType", "1");
            int days = vipType.equals("4") ? 365 : vipType.equals("1") ? 30 : 0;
            user.put("isVip", 1);
            user.put("vipType", vipType);
            user.put("orderNo", p.get("orderNo"));
            user.put("vipDay", days == 0 ? null : String.valueOf(days));
            user.put("vipDeadline", days == 0 ? null : LocalDate.now().plusDays(days).toString());
            user.put("updateDate", LocalDateTime.now().toString());
            result(answer, 200, "开通成功", user);
        }
    }

    private static void result(Map<String, Object> answer, int code, String msg, Object obj) {
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("obj", obj);
    }

    private static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
