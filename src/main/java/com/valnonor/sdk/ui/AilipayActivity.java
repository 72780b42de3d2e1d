/*
 * Runs an Alipay payment for an order described by Intent extras. onCreate reads the amounts, ids
 * and texts, then submitPayment or submitAltPayment asks PaymentApi, on a background AsyncTask, to
 * create the order. When the server returns code 1, its data string goes to startAlipayPay, which
 * calls the Alipay PayTask on a ThreadManager worker and posts the result map back to handler as
 * message 1000. The server-failure branch and the handler both report to the static
 * ChargeActivity.paymentListener, call setResult(9) and finish the activity.
 */
package com.valnonor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.PayResult;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.LoadingDialog;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.PaymentApi;
import com.valnonor.sdk.util.PrefsHelper;
import com.valnonor.sdk.util.ThreadManager;
import com.valnonor.sdk.view.PaymentStatusView;

import java.util.Map;
import java.util.Random;

public class AilipayActivity extends Activity {

    private Activity activity;

    private String orderId;
    private String productName;
    private String productDesc;
    private String callbackUrl;
    private String attach;
    private String serverId;
    private double discount = 1;
    protected double money;
    private String roleId;

    protected String cid = "0";

    protected double payMoney;

    private int type = 0;
    private String sessionKey = "0";


    /**
     * Created in a field initializer while the activity is constructed on the main thread, so this
     * no-argument Handler is bound to that thread's looper and handleMessage runs where UI calls
     * and finish are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000://支付宝结果返回
                    PayResult payResult = new PayResult((Map) msg.obj);
                    String resultStatus = payResult.getResultStatus();

                    // Only a resultStatus of exactly "9000" counts as success, and any other
                    // status takes the error branch. The static PaymentStatusView.paymentSucceeded
                    // flag is written in both branches, so it always holds the latest result.
                    if (resultStatus.equals("9000")) {
                        PaymentStatusView.paymentSucceeded=true;
                        PaymentCallbackInfo info = new PaymentCallbackInfo();
                        // The listener receives money, the value of the money extra and not
                        // payMoney, in both the success and the error branch.
                        info.money = money;
                        info.msg = "支付成功";
                        ChargeActivity.paymentListener.paymentSuccess(info);
                    } else {
                        PaymentStatusView.paymentSucceeded=false;

                        PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                        paymentErrorMsg.msg = "支付失败";
                        paymentErrorMsg.money = money;
                        ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                    }
                    // Result code 9 is set on both branches before finishing, the same code the
                    // order-failure paths use.
                    setResult(9);
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * payInfo is the order string from the server's ResultCode.data and is passed unchanged to
     * Alipay.
     */
    private void startAlipayPay(final String payInfo) {
        try {
            ThreadManager.getInstance().execute(new Runnable() {

                @Override
                public void run() {

                    PayTask alipay = new PayTask(activity);

                    Log.e("milytext", payInfo);
                    Log.e("milytext", alipay.getVersion());
                    // payV2 blocks until the Alipay flow returns, so it runs on this worker
                    // thread. Its result map is then sent to handler, which does the reporting on
                    // the main thread.
                    Map<String, String> result = alipay.payV2(payInfo, true);
                    PayResult pay= new PayResult(result);
                    Log.e("milytext", result.toString());
                    Log.e("milytext", pay.getMemo());
                    Log.e("milytext", pay.getResult());
                    Log.e("milytext", pay.getResultStatus());

                    Message msg = new Message();
                    msg.what = 1000;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            // This catch covers only handing the Runnable to the executor. An exception inside run
            // is thrown on the worker thread and never reaches it, so in that case no message 1000
            // is sent.
            e.printStackTrace();
            Log.e("milytext", e.getMessage());
            Toast.makeText(activity, "支付失败" + e, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "activity_ailipay"));
        activity = this;
        Intent i = getIntent();

        // The extras are copied into fields before either submit method runs, because both
        // background tasks read them. Missing numeric extras fall back to money 0, discount 1 and
        // paymoney 1. Missing string extras come back as null and replace the "0" defaults of cid
        // and sessionKey.
        roleId = i.getStringExtra("roleid");
        serverId = i.getStringExtra("serverid");
        money = i.getDoubleExtra("money", 0);
        discount = i.getDoubleExtra("discount", 1);
        payMoney = i.getDoubleExtra("paymoney", 1);
        cid = i.getStringExtra("cid");
        productName = i.getStringExtra("productname");
        productDesc = i.getStringExtra("productdesc");
        callbackUrl = i.getStringExtra("fcallbackurl");
        attach = i.getStringExtra("attach");
        type = i.getIntExtra("type", 0);
        sessionKey = i.getStringExtra("sb");
        // Type 31 goes through submitAltPayment and createAlternateAlipayOrder. Every other value,
        // including the default 0, uses submitPayment and createAlipayOrder.
        if (type == 31)
            submitAltPayment();
        else
            submitPayment();

    }

    // current time in milliseconds followed by a random four-digit number
    private String generateOrderId() {
        Random random = new Random();
        // nextInt(9999) gives 0 to 9998, the modulo folds that into 0 to 8999, and adding 1000
        // gives 1000 to 9999, so the suffix always has four digits. For example, 9500 becomes 500
        // and then 1500.
        int r = random.nextInt(9999) % (9000) + 1000;

        StringBuilder sb = new StringBuilder();

        sb.append(System.currentTimeMillis());
        sb.append(r);

        return sb.toString();
    }

    public void submitPayment() {

        // The loading dialog is shown before the task starts and is dismissed first in
        // onPostExecute, whatever the result.
        LoadingDialog.show(activity, "正在努力的加载...");
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... params) {
                // Each call generates a new order id, which is kept in the orderId field and sent
                // with the order request.
                orderId = generateOrderId();
                try {
                    PaymentApi api = PaymentApi.getInstance(activity);

                    // The device id sent is the stored "imei" preference, or
                    // ValnonorSDKAppService.deviceInfo.imei when that preference is empty. The
                    // user names and the game, agent and app ids come from static fields of
                    // ValnonorSDKAppService.
                    return api.createAlipayOrder(sessionKey, "zfb", payMoney, cid, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.trumpetusername, roleId, serverId,
                            discount, money, ValnonorSDKAppService.gameId, orderId, PrefsHelper.getInstance(activity).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei : PrefsHelper.getInstance(activity).getString("imei"), ValnonorSDKAppService.agentId, ValnonorSDKAppService.appId, productName, productDesc, callbackUrl, attach);
                } catch (Exception e) {
                    // Any exception while building or sending the request falls through to the
                    // null return, which onPostExecute treats as a server failure with the default
                    // message.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                try {
                    // Errors from dismissing the dialog are swallowed so that the order result is
                    // still handled.
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
                // Alipay is started only for a non-null result with code 1, and its data field is
                // used as the ready-made pay string.
                if (result != null && result.code == 1) {
                    try {
                        String payInfo = result.data;
                        // payType is set and the service is started with extra
                        // login_success=payResult before Alipay is launched.
                        WaitConfirmationActivity.payType = "zfb";
                        Intent intent = new Intent(AilipayActivity.this, ValnonorSDKAppService.class);
                        intent.putExtra("login_success", "payResult");
                        startService(intent);
                        startAlipayPay(payInfo);
                    } catch (Exception e) {
                        // If this branch throws, the user only sees a toast: the listener is not
                        // called and the activity stays open.
                        e.printStackTrace();
                        Toast.makeText(activity, "支付方式为空请稍后重试！",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String msg = "服务端异常请稍后重试！";
                    // A non-null result with another code shows the server's msg, while a null
                    // result keeps the default text.
                    if (result != null) {
                        msg = result.msg;
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money = money;
                    // An order failure is reported through the same listener as an Alipay failure,
                    // with money as the amount, and the activity then closes with result 9.
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                    setResult(9);
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Follows the same flow as submitPayment, except that the order is created with
     * createAlternateAlipayOrder and super.onPostExecute runs before the dialog is dismissed.
     */
    public void submitAltPayment() {

        LoadingDialog.show(activity, "正在努力的加载...");

        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... params) {
                orderId = generateOrderId();
                try {
                    PaymentApi api = PaymentApi.getInstance(activity);
                    return api.createAlternateAlipayOrder(sessionKey, "zfb", payMoney, cid, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.trumpetusername, roleId, serverId,
                            discount, money, ValnonorSDKAppService.gameId, orderId, PrefsHelper.getInstance(activity).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei : PrefsHelper.getInstance(activity).getString("imei"), ValnonorSDKAppService.agentId, ValnonorSDKAppService.appId, productName, productDesc, callbackUrl, attach);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);

                try {
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String msg = "服务端异常请稍后重试！";
                if (result != null && result.code == 1) {
                    try {
                        String payInfo = result.data;
                        Intent intent = new Intent(AilipayActivity.this, ValnonorSDKAppService.class);
                        WaitConfirmationActivity.payType = "zfb";
                        intent.putExtra("login_success", "payResult");
                        startService(intent);
                        startAlipayPay(payInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "支付方式为空请稍后重试！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (result != null) {
                        msg = result.msg;
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                    setResult(9);
                    finish();
                }
            }
        }.execute();
    }
}
