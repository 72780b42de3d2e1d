package com.valnonor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.valnonor.payserver.PaymentServer;
import com.valnonor.sdk.ui.AilipayActivity;
import com.valnonor.sdk.ui.ChargeActivity;
import com.valnonor.sdk.ui.WaitConfirmationActivity;
import com.valnonor.sdk.ui.ZeroPayActivity;
import com.valnonor.sdk.view.PaymentStatusView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Each pay screen as a game starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {

    /**
     * Listens on the port of valnonor_server_url, the same URL PaymentApi posts to.
     */
    private PaymentServer server;
    /**
     * Replaced on every pay call, so each assertion sees only the latest screen's outcome.
     */
    private PayExample.GameListener listener;

    @Before
    public void setUp() throws Exception {
        server = PayExample.startServer();
        PayExample.login();
        // These statics outlive a test, so each test starts them from a known value.
        PaymentStatusView.paymentSucceeded = false;
        WaitConfirmationActivity.payType = null;
    }

    @After
    public void tearDown() {
        server.stop();
        PaymentServer.markPaid(false);
        PayTask.markPaid(false);
    }

    /** Starts the screen and waits until the listener hears the outcome. */
    private Activity pay(Class<? extends Activity> screen, Intent intent) throws InterruptedException {
        // A new listener per screen keeps an earlier success or error from counting as this
        // screen's outcome.
        listener = new PayExample.GameListener();
        ChargeActivity.paymentListener = listener;
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // waitFor gives up after 20 seconds without failing, so a missing callback shows up later
        // as a null listener field in an assertion.
        PayExample.waitFor(listener::heard);
        return activity;
    }

    private Activity zeroPay(int id, double payMoney) throws InterruptedException {
        // The intent's money is 6; id picks the method, as the path each test asserts shows.
        return pay(ZeroPayActivity.class, PayExample.payIntent(6, payMoney).putExtra("id", id));
    }

    @Test
    public void alipayUnpaidReportsFailureAndFinishes() throws Exception {
        Activity activity = pay(AilipayActivity.class, PayExample.payIntent(6, 5));
        assertEquals("/pay/alipay", PaymentServer.lastPath);
        assertEquals("5.0", PaymentServer.lastFields.get("paymoney"));
        assertEquals("60 gems", PaymentServer.lastFields.get("productname"));
        assertEquals("player1", PaymentServer.lastFields.get("username"));
        assertNull(listener.success);
        assertEquals("支付失败", listener.error.msg);
        // The screen finishes with result code 9 on this failure.
        assertEquals(9, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alipayPaidReportsSuccess() throws Exception {
        // Makes PayTask answer 9000 instead of 6001.
        PayTask.markPaid(true);
        pay(AilipayActivity.class, PayExample.payIntent(6, 6));
        assertEquals("支付成功", listener.success.msg);
        assertEquals(6, listener.success.money, 0);
        assertTrue(PaymentStatusView.paymentSucceeded);
        // On success the screen starts ValnonorSDKAppService with the extra login_success set to
        // "payResult".
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ValnonorSDKAppService.class.getName(), service.getComponent().getClassName());
        assertEquals("payResult", service.getStringExtra("login_success"));
        assertEquals("zfb", WaitConfirmationActivity.payType);
    }

    @Test
    public void alipayType31TakesTheAlternateOrder() throws Exception {
        // type 31 sends the order to /pay/alipay_alt instead.
        pay(AilipayActivity.class, PayExample.payIntent(6, 6).putExtra("type", 31));
        assertEquals("/pay/alipay_alt", PaymentServer.lastPath);
        assertEquals("支付失败", listener.error.msg);
    }

    @Test
    public void zeroPayAlipaySucceedsOnlyWhenTheServerSettlesIt() throws Exception {
        zeroPay(3, 0);
        assertEquals("/pay/alipay", PaymentServer.lastPath);
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals("支付失败", listener.error.msg);

        PaymentServer.markPaid(true);
        // Once paid, the same branch answers code 11, which the screen reports as success.
        zeroPay(31, 0);
        assertEquals("/pay/alipay_alt", PaymentServer.lastPath);
        assertEquals("支付成功", listener.success.msg);
        assertTrue(PaymentStatusView.paymentSucceeded);
    }

    @Test
    public void platformCoin() throws Exception {
        // A locale with a decimal comma checks that the posted amounts still carry a point.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        zeroPay(1, 6);
        assertEquals("/pay/ptb", PaymentServer.lastPath);
        // Unpaid, /pay/ptb answers code -34, which reaches the listener unchanged as error.code.
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertEquals(-34, listener.error.code);

        PaymentServer.markPaid(true);
        zeroPay(1, 6);
        assertEquals("平台币充值成功", listener.success.msg);
        // The intent's money is 6 but 60.0 is posted, while the listener still hears 6.
        assertEquals("60.0", PaymentServer.lastFields.get("money"));
        assertEquals(6, listener.success.money, 0);

        // With nothing listening, PaymentApi returns null, and the screen reports its server-error
        // message.
        server.stop();
        zeroPay(1, 6);
        assertEquals("服务端异常请稍后重试！", listener.error.msg);
    }

    @Test
    public void wechatSucceedsOnlyWhenTheServerSettlesIt() throws Exception {
        // id 32 takes /pay/wechat_alt and id 22 takes /pay/wechat; both post paymoney 0, so only
        // the paid flag decides the outcome.
        zeroPay(32, 0);
        assertEquals("/pay/wechat_alt", PaymentServer.lastPath);
        assertEquals("订单未支付", ShadowToast.getTextOfLatestToast());
        assertEquals("支付失败", listener.error.msg);

        PaymentServer.markPaid(true);
        zeroPay(22, 0);
        assertEquals("/pay/wechat", PaymentServer.lastPath);
        assertEquals("支付成功", listener.success.msg);
    }

    @Test
    public void couponAndStarCoin() throws Exception {
        PaymentServer.markPaid(true);
        zeroPay(2, 0);
        // id 2 posts paytype djq, and id 10 below posts starcoin; both report the same success
        // message.
        assertEquals("djq", PaymentServer.lastFields.get("paytype"));
        assertEquals("代金券充值成功", listener.success.msg);

        zeroPay(10, 0);
        assertEquals("starcoin", PaymentServer.lastFields.get("paytype"));
        assertEquals("代金券充值成功", listener.success.msg);

        // Stopping the server turns the coupon path into the server-error failure.
        server.stop();
        zeroPay(2, 0);
        assertEquals("服务端异常请稍后重试！", listener.error.msg);
    }
}
