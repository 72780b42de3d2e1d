/*
 * Turns each payment request into one blocking HTTP form post and one parsed JSON answer. The four
 * order methods share order(); order(), payWithPlatformCoin and payWithCoupon each hand post() a
 * flat list of field names and values. post() encodes these, sends them to baseUrl plus the
 * method's path, and maps the answer onto a ResultCode. The single instance is made on first use
 * and reads baseUrl once, so every later call goes to that same server. Each call holds its thread
 * until the answer arrives or an error or timeout ends it.
 */
package com.valnonor.sdk.util;

import android.content.Context;

import com.valnonor.sdk.domain.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The SDK's client of its payment server. Each call posts its arguments as form fields to a path of its own
 * under the base URL (the string resource valnonor_server_url) and reads the answer {"code", "msg", "data"}.
 * A call returns null when the server can't be reached or its answer can't be read.
 */
public class PaymentApi {

    /**
     * Made lazily by getInstance and never replaced once set.
     */
    private static PaymentApi instance;
    /**
     * Read once in the constructor, so this instance never sees later changes to the resource.
     */
    private final String baseUrl;

    private PaymentApi(Context context) {
        // The string is looked up by name at run time. If no valnonor_server_url string exists,
        // getIdentifier gives 0 and getString throws Resources.NotFoundException.
        baseUrl = context.getString(MResource.getIdByName(context, "string", "valnonor_server_url"));
    }

    /**
     * Synchronized so that two threads can't each build an instance. The first caller fixes
     * baseUrl, and only the application context is kept, so the singleton holds no Activity.
     */
    public static synchronized PaymentApi getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentApi(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Posts the same 19 fields as the other three order methods; only the path differs. The
     * arguments are positional strings and doubles, so a swapped pair still compiles and is posted
     * under the wrong names.
     */
    public ResultCode createAlipayOrder(String sessionKey, String payType, double payMoney, String cid, String username, String trumpetusername, String roleId, String serverId,
                                        double discount, double money, String gameId, String orderId, String imei, String agentId, String appId, String productName, String productDesc, String callbackUrl, String attach) {
        return order("/pay/alipay", sessionKey, payType, payMoney, cid, username, trumpetusername, roleId, serverId, discount, money, gameId, orderId, imei, agentId, appId, productName, productDesc, callbackUrl, attach);
    }

    /**
     * Variant of createAlipayOrder that posts the same fields to /pay/alipay_alt.
     */
    public ResultCode createAlternateAlipayOrder(String sessionKey, String payType, double payMoney, String cid, String username, String trumpetusername, String roleId, String serverId,
                                                 double discount, double money, String gameId, String orderId, String imei, String agentId, String appId, String productName, String productDesc, String callbackUrl, String attach) {
        return order("/pay/alipay_alt", sessionKey, payType, payMoney, cid, username, trumpetusername, roleId, serverId, discount, money, gameId, orderId, imei, agentId, appId, productName, productDesc, callbackUrl, attach);
    }

    /**
     * Same fields as createAlipayOrder, posted to /pay/wechat.
     */
    public ResultCode createWechatOrder(String sessionKey, String payType, double payMoney, String cid, String username, String trumpetusername, String roleId, String serverId,
                                        double discount, double money, String gameId, String orderId, String imei, String agentId, String appId, String productName, String productDesc, String callbackUrl, String attach) {
        return order("/pay/wechat", sessionKey, payType, payMoney, cid, username, trumpetusername, roleId, serverId, discount, money, gameId, orderId, imei, agentId, appId, productName, productDesc, callbackUrl, attach);
    }

    /**
     * Same fields as createAlipayOrder, posted to /pay/wechat_alt.
     */
    public ResultCode createAlternateWechatOrder(String sessionKey, String payType, double payMoney, String cid, String username, String trumpetusername, String roleId, String serverId,
                                                 double discount, double money, String gameId, String orderId, String imei, String agentId, String appId, String productName, String productDesc, String callbackUrl, String attach) {
        return order("/pay/wechat_alt", sessionKey, payType, payMoney, cid, username, trumpetusername, roleId, serverId, discount, money, gameId, orderId, imei, agentId, appId, productName, productDesc, callbackUrl, attach);
    }

    /**
     * The argument order differs from the order methods: discount and money follow payMoney, and
     * cid comes last. It posts 18 fields and has no orderid.
     */
    public ResultCode payWithPlatformCoin(String sessionKey, String payType, double payMoney, double discount, double money, String imei, String agentId, String appId, String username, String trumpetusername,
                                          String roleId, String serverId, String gameId, String productName, String productDesc, String attach, String callbackUrl, String cid) {
        return post("/pay/ptb", "sb", sessionKey, "paytype", payType, "paymoney", payMoney, "discount", discount, "money", money, "imei", imei, "agentid", agentId, "appid", appId,
                "username", username, "trumpetusername", trumpetusername, "roleid", roleId, "serverid", serverId, "gameid", gameId, "productname", productName,
                "productdesc", productDesc, "attach", attach, "fcallbackurl", callbackUrl, "cid", cid);
    }

    /**
     * Posts 17 fields, with no discount and no orderid. Unlike payWithPlatformCoin, cid comes
     * second and money last.
     */
    public ResultCode payWithCoupon(String sessionKey, String cid, String payType, double payMoney, String imei, String agentId, String appId, String username, String trumpetusername,
                                    String roleId, String serverId, String gameId, String productName, String productDesc, String attach, String callbackUrl, double money) {
        return post("/pay/coupon", "sb", sessionKey, "cid", cid, "paytype", payType, "paymoney", payMoney, "imei", imei, "agentid", agentId, "appid", appId,
                "username", username, "trumpetusername", trumpetusername, "roleid", roleId, "serverid", serverId, "gameid", gameId, "productname", productName,
                "productdesc", productDesc, "attach", attach, "fcallbackurl", callbackUrl, "money", money);
    }

    /**
     * The field names are the server's lowercase keys, so the session key goes out as sb and
     * callbackUrl as fcallbackurl.
     */
    private ResultCode order(String path, String sessionKey, String payType, double payMoney, String cid, String username, String trumpetusername, String roleId, String serverId,
                             double discount, double money, String gameId, String orderId, String imei, String agentId, String appId, String productName, String productDesc, String callbackUrl, String attach) {
        return post(path, "sb", sessionKey, "paytype", payType, "paymoney", payMoney, "cid", cid, "username", username, "trumpetusername", trumpetusername,
                "roleid", roleId, "serverid", serverId, "discount", discount, "money", money, "gameid", gameId, "orderid", orderId, "imei", imei,
                "agentid", agentId, "appid", appId, "productname", productName, "productdesc", productDesc, "fcallbackurl", callbackUrl, "attach", attach);
    }

    /**
     * Posts the fields, given as name, value, name, value..., and reads the server's answer.
     */
    private ResultCode post(String path, Object... fields) {
        // Declared outside the try so that finally can disconnect it whether the post succeeds or
        // throws.
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // fields must alternate name and value. An odd count reads past the end at fields[i +
            // 1] and throws ArrayIndexOutOfBoundsException, which the catch below does not take.
            for (int i = 0; i < fields.length; i += 2) {
                if (body.length() > 0) {
                    // An '&' goes before every pair but the first.
                    body.append('&');
                }
                Object value = fields[i + 1];
                // Names are appended as given; only values are URL-encoded, and a null value is
                // sent as empty. String.valueOf writes doubles the same in any locale, so 1.5
                // posts as paymoney=1.5 and "60 gems" as productname=60+gems.
                body.append(fields[i]).append('=').append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // Allows 10 seconds to connect and 10 to wait on each read. A timeout is an
            // IOException, so the call then returns null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Must be set before getOutputStream so the request can carry a body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Writing the body sends the request, and closing the stream ends the body before the
            // answer is read.
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // A 4xx or 5xx status makes getInputStream throw IOException, so such answers (a 404
            // for an unknown path, say) also give null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream in 4 KB chunks before parsing, so a body split over
            // several reads still parses whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // An answer that is not a JSON object throws JSONException, and the call gives null.
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            ResultCode result = new ResultCode();
            // code is required: if it is missing or not a number, getInt throws and the call
            // returns null. msg and data fall back to empty strings.
            result.code = json.getInt("code");
            result.msg = json.optString("msg");
            result.data = json.optString("data");
            // Logs the path and the whole answer on success; the catch logs the exception instead.
            Logger.msg(path + " -> " + json);
            return result;
        } catch (IOException | JSONException e) {
            Logger.msg(path + " failed: " + e);
            return null;
        } finally {
            // Runs on every way out, including after a caught exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
