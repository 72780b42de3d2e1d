/*
 * Stand-in for Alipay's client (a billing service that can't be had here): only the members the SDK calls.
 * It answers unpaid (6001, the user cancelled) until a test's own call to markPaid(true);
 * then it answers 9000 with the orderInfo it was given as its result.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    public static void markPaid(boolean isPaid) {
        paid = isPaid;
    }

    public String getVersion() {
        return "stand-in";
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("result", paid ? orderInfo : "");
        result.put("memo", paid ? "" : "用户取消");
        return result;
    }
}
