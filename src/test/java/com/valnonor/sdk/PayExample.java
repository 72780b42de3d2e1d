package com.valnonor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valnonor.payserver.PaymentServer;
import com.valnonor.sdk.domain.DeviceInfo;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.PaymentListener;
import com.valnonor.sdk.domain.UserInfo;
import com.valnonor.sdk.ui.AilipayActivity;
import com.valnonor.sdk.ui.ChargeActivity;
import com.valnonor.sdk.ui.ZeroPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

/**
 * The start: a game's part, run with `mvn -B test -Dtest=PayExample` (surefire's default run leaves it out).
 * It starts the payment server stand-in, fills the login state, sets the listener, then starts
 * AilipayActivity and ZeroPayActivity (id 1, platform coin) and prints what it hears. Nothing is marked paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    /** The game's listener: prints what it hears and keeps the latest outcome. */
    static class GameListener implements PaymentListener {
        PaymentCallbackInfo success;
        PaymentErrorMsg error;

        @Override
        public void paymentSuccess(PaymentCallbackInfo info) {
            success = info;
            System.out.println("paymentSuccess: " + info.msg + ", money " + info.money);
        }

        @Override
        public void paymentError(PaymentErrorMsg msg) {
            error = msg;
            System.out.println("paymentError: code " + msg.code + ", " + msg.msg + ", money " + msg.money);
        }

        boolean heard() {
            return success != null || error != null;
        }
    }

    @Test
    public void pay() throws Exception {
        PaymentServer server = startServer();
        try {
            login();
            GameListener listener = new GameListener();
            ChargeActivity.paymentListener = listener;
            System.out.println("AilipayActivity, Alipay:");
            Robolectric.buildActivity(AilipayActivity.class, payIntent(6, 6)).setup();
            waitFor(listener::heard);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

            listener = new GameListener();
            ChargeActivity.paymentListener = listener;
            System.out.println("ZeroPayActivity, id 1 (platform coin):");
            Robolectric.buildActivity(ZeroPayActivity.class, payIntent(6, 6).putExtra("id", 1)).setup();
            waitFor(listener::heard);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    /** Starts the payment server stand-in where valnonor_server_url points. */
    static PaymentServer startServer() throws IOException {
        String url = RuntimeEnvironment.getApplication().getString(R.string.valnonor_server_url);
        return PaymentServer.start(URI.create(url).getPort());
    }

    /** What a game's login fills. */
    static void login() {
        UserInfo user = new UserInfo();
        user.username = "player1";
        user.trumpetusername = "player1_alt";
        ValnonorSDKAppService.userInfo = user;
        DeviceInfo device = new DeviceInfo();
        device.imei = "860000000000001";
        ValnonorSDKAppService.deviceInfo = device;
        ValnonorSDKAppService.gameId = "1001";
        ValnonorSDKAppService.agentId = "agent7";
        ValnonorSDKAppService.appId = "app9";
    }

    /** The extras a game hands a pay screen. */
    static Intent payIntent(double money, double payMoney) {
        return new Intent()
                .putExtra("roleid", "role3").putExtra("serverid", "s1")
                .putExtra("money", money).putExtra("discount", 1.0).putExtra("paymoney", payMoney)
                .putExtra("cid", "0").putExtra("productname", "60 gems").putExtra("productdesc", "a bag of gems")
                .putExtra("fcallbackurl", "https://game.example/notify").putExtra("attach", "note").putExtra("sb", "session42");
    }

    /** Runs the main looper until done, for 20 seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
