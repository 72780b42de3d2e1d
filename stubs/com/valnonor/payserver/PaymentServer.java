/*
 * Stand-in for the SDK's payment server (a billing service that can't be had here), on the JDK's HttpServer.
 * It answers the form posts of PaymentApi with {"code", "msg", "data"}:
 * - the Alipay and WeChat order paths: paymoney above 0, code 1 and an order string in data;
 *   paymoney 0 (discount or coupon covers the order whole), code 11 when paid, else code 0 订单未支付;
 * - the platform-coin and coupon paths: code 1 when paid, else code -34 余额不足.
 * Unpaid is its default; only a test's own call to markPaid(true) marks payments paid.
 * Run it alone with: java -cp target/classes com.valnonor.payserver.PaymentServer 18080
 */
package com.valnonor.payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PaymentServer {

    private static volatile boolean paid;
    /** The path and form fields of the latest post, for a test to look at. */
    public static volatile String lastPath;
    public static volatile Map<String, String> lastFields;

    private final HttpServer server;

    private PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pay/", this::handle);
        server.start();
    }

    public static PaymentServer start(int port) throws IOException {
        return new PaymentServer(port);
    }

    public static void markPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("payment server stand-in on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = readForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        lastFields = fields;
        lastPath = path;
        String answer;
        switch (path) {
            case "/pay/alipay":
            case "/pay/alipay_alt":
            case "/pay/wechat":
            case "/pay/wechat_alt":
                if (Double.parseDouble(fields.get("paymoney")) > 0) {
                    String order = "orderid=" + fields.get("orderid") + "&paymoney=" + fields.get("paymoney")
                            + "&productname=" + fields.get("productname");
                    answer = json(1, "ok", order);
                } else {
                    answer = paid ? json(11, "支付成功", "") : json(0, "订单未支付", "");
                }
                break;
            case "/pay/ptb":
            case "/pay/coupon":
                answer = paid ? json(1, "ok", "") : json(-34, "余额不足", "");
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String json(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":\"" + escape(msg) + "\",\"data\":\"" + escape(data) + "\"}";
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
