package com.valnonor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.valnonor.payserver.PaymentServer;
import com.valnonor.sdk.domain.PayResult;
import com.valnonor.sdk.ui.AilipayActivity;
import com.valnonor.sdk.ui.ChargeActivity;
import com.valnonor.sdk.util.PaymentApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The error paths and rules that the pay screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Test
    public void unreachableServerShowsAToastAndReportsTheFailure() throws Exception {
        PayExample.login();
        PayExample.GameListener listener = new PayExample.GameListener();
        ChargeActivity.paymentListener = listener;
        Activity activity = Robolectric.buildActivity(AilipayActivity.class, PayExample.payIntent(6, 6)).setup().get();
        // Waits for the toast that the screen shows on a failed post; after 20 seconds waitFor
        // returns anyway, and the assertion below fails.
        PayExample.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("服务端异常请稍后重试！", ShadowToast.getTextOfLatestToast());
        assertEquals("支付失败", listener.error.msg);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payResultReadsAlipaysKeys() {
        Map<String, String> raw = new HashMap<>();
        raw.put("resultStatus", "9000");
        raw.put("result", "order");
        raw.put("memo", "done");
        // The keys are matched exactly as written, so a map lacking one leaves that getter null.
        PayResult result = new PayResult(raw);
        assertEquals("9000", result.getResultStatus());
        assertEquals("order", result.getResult());
        assertEquals("done", result.getMemo());
    }

    /** Strings are passed as their own field names, so each posted value must equal its name. */
    @Test
    public void paymentApiPostsEachArgumentUnderItsNameToTheConfiguredServer() throws Exception {
        PaymentServer server = PayExample.startServer();
        try {
            Context app = RuntimeEnvironment.getApplication();
            PaymentApi api = PaymentApi.getInstance(app);
            // Each string argument is its own field name and the three doubles differ, so any
            // swapped argument posts a value under the wrong name and fails assertPosted.
            api.createAlipayOrder("sb", "paytype", 1.5, "cid", "username", "trumpetusername", "roleid", "serverid", 0.5, 3.0,
                    "gameid", "orderid", "imei", "agentid", "appid", "productname", "productdesc", "fcallbackurl", "attach");
            // An order post carries 19 fields, with the doubles written as "1.5", "0.5" and "3.0".
            assertPosted(19, "paymoney", "1.5", "discount", "0.5", "money", "3.0");
            api.payWithPlatformCoin("sb", "paytype", 1.5, 0.5, 3.0, "imei", "agentid", "appid", "username", "trumpetusername",
                    "roleid", "serverid", "gameid", "productname", "productdesc", "attach", "fcallbackurl", "cid");
            // A platform-coin post carries 18 fields, with no orderid.
            assertPosted(18, "paymoney", "1.5", "discount", "0.5", "money", "3.0");
            api.payWithCoupon("sb", "cid", "paytype", 1.5, "imei", "agentid", "appid", "username", "trumpetusername",
                    "roleid", "serverid", "gameid", "productname", "productdesc", "attach", "fcallbackurl", 3.0);
            // A coupon post carries 17 fields, with neither discount nor orderid.
            assertPosted(17, "paymoney", "1.5", "money", "3.0");
        } finally {
            server.stop();
        }
    }

    /**
     * Builds the expected map from the received names, each mapped to itself, then puts the
     * numeric values over them. Because expected reuses the received names, only the count check
     * catches a missing or extra field, and the equality check catches a wrong value.
     */
    private static void assertPosted(int count, String... numbers) {
        Map<String, String> expected = new HashMap<>();
        for (String name : PaymentServer.lastFields.keySet()) {
            expected.put(name, name);
        }
        for (int i = 0; i < numbers.length; i += 2) {
            expected.put(numbers[i], numbers[i + 1]);
        }
        assertEquals(count, PaymentServer.lastFields.size());
        assertEquals(expected, PaymentServer.lastFields);
    }
}
