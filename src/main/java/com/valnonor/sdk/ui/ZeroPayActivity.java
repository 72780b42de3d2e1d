/*
 * Runs a single in-game payment as a short-lived screen: on creation it copies the order details
 * from its launching intent into fields, then picks a payment flow from the integer "id" extra.
 * Each flow calls PaymentApi on a background AsyncTask and, on the UI thread, reports success or
 * failure through ChargeActivity.paymentListener. It then sets result code 11 and finishes. The
 * fields are shared state that parseIntent must fill before any pay method runs, which onCreate
 * guarantees by calling it right after setting the layout. Failed or null server results are
 * reported as errors, never as success.
 */
package com.valnonor.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.util.LoadingDialog;
import com.valnonor.sdk.util.Logger;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.PaymentApi;
import com.valnonor.sdk.util.PrefsHelper;
import com.valnonor.sdk.view.PaymentStatusView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

public class ZeroPayActivity extends Activity {

    private Intent intent;
    private String roleId;
    private String serverId;
    /**
     * Amount read from the "money" extra (0 when absent); this is the value echoed back in every
     * success and error callback.
     */
    protected double money;
    private double discount = 1.0;
    /**
     * Amount sent to the server as the charge; defaults to 1 when the "paymoney" extra is missing.
     */
    protected double payMoney;
    private double discountedMoney;
    /**
     * The "0" initializer does not survive parseIntent, which overwrites it with the "cid" extra,
     * null when that extra is absent.
     */
    protected String channelId="0";
    private String productName;
    private String productDesc;
    private String callbackUrl;
    /**
     * Assigned only by the Alipay and WeChat flows, each time they start; the coupon and
     * platform-coin requests do not send it.
     */
    private String orderNo;
    private String attach;
    /**
     * Read from the "sb" extra and passed as the first argument of every PaymentApi request.
     */
    private String sessionKey;

    /**
     * Builds an order number by appending a four-digit random suffix to the current epoch
     * milliseconds, so two calls in the same millisecond can still collide.
     */
    private String generateOrderNo() {
        long millis = System.currentTimeMillis();
        Random random = new Random();
        // nextInt(9999) yields 0..9998; modulo 9000 maps that into 0..8999, and adding 1000 gives
        // 1000..9999. For example 9500 becomes 500, then 1500, so the suffix always has four
        // digits.
        int i = random.nextInt(9999) % (9999 - 1000 + 1) + 1000;
        return String.valueOf(millis) + i;
    }

    /**
     * Must run before any pay method, because the background tasks read these fields. It ends by
     * starting at most one payment flow.
     */
    public void parseIntent(){
        intent = getIntent();
        roleId = intent.getStringExtra("roleid");
        serverId = intent.getStringExtra("serverid");
        money = intent.getDoubleExtra("money", 0);
        discount = intent.getDoubleExtra("discount", 1.0);
        payMoney = intent.getDoubleExtra("paymoney", 1);
        // Example: money 10 and discount 0.85 give 8.5, which the pattern formats as "8.50" and
        // parses back to 8.5.
        discountedMoney = money * discount;
        // The US symbols force '.' as the decimal separator, so Double.valueOf can parse the
        // formatted text whatever the device locale is.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        discountedMoney = Double.valueOf(df.format(discountedMoney));
        channelId = intent.getStringExtra("cid");
        productName = intent.getStringExtra("productname");
        productDesc = intent.getStringExtra("productdesc");
        callbackUrl = intent.getStringExtra("fcallbackurl");
        attach = intent.getStringExtra("attach");
        sessionKey = intent.getStringExtra("sb");
        Log.i("aaa",""+intent.getIntExtra("id",-1));
        // The four checks compare the same "id" value, so at most one flow starts. Ids 3/31 select
        // Alipay, 1 platform coin, 22/32 WeChat, and 2/10 coupon. Any other id, including the -1
        // default, starts nothing and leaves the activity open.
        if(intent.getIntExtra("id",-1) == 3||intent.getIntExtra("id",-1) == 31){//支付宝支付
            payByAlipay();
        }
        if(intent.getIntExtra("id",-1) == 1){//平台币支付
            payByPlatformCoin();
        }
        if(intent.getIntExtra("id",-1) == 22||intent.getIntExtra("id",-1) == 32){//微信支付
            payByWechat();
        }
        if(intent.getIntExtra("id",-1) == 2||intent.getIntExtra("id",-1) == 10){//代金券支付
            payByCoupon();
        }
    }

    /**
     * 支付宝支付接口
     */
    public void payByAlipay() {
        // The dialog opens on the UI thread before the task starts and is closed in onPostExecute.
        LoadingDialog.show(ZeroPayActivity.this, "正在努力的加载...");
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                // A fresh order number is generated on the worker thread for each attempt.
                orderNo = generateOrderNo();
                try {
                    // Id 31 sends the same arguments to the alternate Alipay endpoint; id 3 uses
                    // the standard one. The device id argument prefers the stored "imei"
                    // preference and falls back to deviceInfo.imei when the stored value is an
                    // empty string.
                    if(intent.getIntExtra("id",-1) == 31){
                        return PaymentApi.getInstance(ZeroPayActivity.this).createAlternateAlipayOrder(sessionKey,"zfb", payMoney, channelId, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.trumpetusername, roleId, serverId, discount, money, ValnonorSDKAppService.gameId, orderNo, PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei:PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),ValnonorSDKAppService.agentId,ValnonorSDKAppService.appId, productName,productDesc, callbackUrl, attach);
                    }else{
                        return PaymentApi.getInstance(ZeroPayActivity.this).createAlipayOrder(sessionKey,"zfb", payMoney, channelId, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.trumpetusername, roleId, serverId, discount, money, ValnonorSDKAppService.gameId, orderNo, PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei:PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),ValnonorSDKAppService.agentId,ValnonorSDKAppService.appId, productName,productDesc, callbackUrl, attach);
                    }
                } catch (Exception e) {
                    // Any exception is only printed, so the method falls through to return null,
                    // which onPostExecute treats as a server failure.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                try {
                    // Wrapped in try so an error while dismissing cannot stop the listener call
                    // and finish() that follow.
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only code 11 counts as success here. A null result shows the generic
                // server-error toast; otherwise the server's own msg is shown before the error
                // callback.
                if (result == null ||result.code != 11) {
                    String msg = null;
                    if (result == null){
                        msg = "服务端异常请稍后重试！";
                    }else{
                        msg = result.msg;
                    }
                    Toast.makeText(ZeroPayActivity.this,msg , Toast.LENGTH_SHORT).show();
                    PaymentStatusView.paymentSucceeded = false;
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                } else {
                    PaymentStatusView.paymentSucceeded = true;
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = money;
                    paymentCallbackInfo.msg = "支付成功";
                    ChargeActivity.paymentListener.paymentSuccess(paymentCallbackInfo);
                }
                // Both branches return result 11 to the caller, so the outcome has to be read from
                // the listener callback or PaymentStatusView.paymentSucceeded, not from the result
                // code.
                setResult(11);
                finish();
            }
        }.execute();
    }

    /**
     * 代金券支付接口
     */
    public void payByCoupon() {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                String payType = null;
                // Id 2 sends pay type "djq"; the only other id routed here, 10, sends "starcoin".
                if(intent.getIntExtra("id",-1) == 2){//else星币支付
                    payType = "djq";
                }else{
                    payType = "starcoin";
                }
                // Unlike the Alipay and WeChat tasks, this call has no try/catch around it.
                return PaymentApi.getInstance(ZeroPayActivity.this).payWithCoupon(sessionKey, channelId, payType, payMoney, PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei:PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),ValnonorSDKAppService.agentId,ValnonorSDKAppService.appId, ValnonorSDKAppService.userInfo.username,ValnonorSDKAppService.userInfo.trumpetusername,roleId,  serverId,ValnonorSDKAppService.gameId, productName,productDesc,attach,callbackUrl,money);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                try {
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success for coupon payment is code 1, not 11. The server message is toasted only
                // for code -34, while every failure reaches the listener.
                if (result == null ||result.code != 1) {
                    if (result != null && result.code == -34){
                        Toast.makeText(ZeroPayActivity.this,result.msg , Toast.LENGTH_SHORT).show();
                    }
                    PaymentStatusView.paymentSucceeded = false;
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    // A null result is reported with code 0 and the generic server-error text.
                    paymentErrorMsg.code = result == null ? 0 : result.code;
                    paymentErrorMsg.msg = result == null ? "服务端异常请稍后重试！" : result.msg;
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                } else {
                    PaymentStatusView.paymentSucceeded = true;
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = money;
                    paymentCallbackInfo.msg = "代金券充值成功";
                    ChargeActivity.paymentListener.paymentSuccess(paymentCallbackInfo);
                }
                setResult(11);
                finish();
                super.onPostExecute(result);
                finish();
            }
        }.execute();
    }

    /**
     * 平台币支付接口
     */
    public void payByPlatformCoin() {
        // Re-reads the "money" extra, giving the same value parseIntent already stored.
        money = getIntent().getDoubleExtra("money", 0);
        LoadingDialog.show(ZeroPayActivity.this, "正在充值中...");
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                // The fifth argument is money multiplied by ten, so a money of 6 sends 60, while
                // payMoney and discount go through unchanged.
                return PaymentApi.getInstance(ZeroPayActivity.this).payWithPlatformCoin(sessionKey, "ptb", payMoney ,discount ,money * 10, PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei:PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),ValnonorSDKAppService.agentId,ValnonorSDKAppService.appId, ValnonorSDKAppService.userInfo.username,ValnonorSDKAppService.userInfo.trumpetusername,roleId,  serverId,ValnonorSDKAppService.gameId, productName,productDesc,attach,callbackUrl,channelId);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                try {
                    LoadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same outcome rules as the coupon flow: code 1 is success, and code -34 also
                // shows the server's message.
                if (result == null ||result.code != 1) {
                    if (result != null && result.code == -34){
                        Toast.makeText(ZeroPayActivity.this,result.msg , Toast.LENGTH_SHORT).show();
                    }
                    PaymentStatusView.paymentSucceeded = false;
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.code = result == null ? 0 : result.code;
                    paymentErrorMsg.msg = result == null ? "服务端异常请稍后重试！" : result.msg;
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                } else {
                    PaymentStatusView.paymentSucceeded = true;
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = money;
                    paymentCallbackInfo.msg = "平台币充值成功";
                    ChargeActivity.paymentListener.paymentSuccess(paymentCallbackInfo);
                }
                setResult(11);
                finish();
            }

        }.execute();

    }

    /**
     * 微信支付接口
     */
    public void payByWechat() {
        // Unlike the Alipay flow, the order number is generated on the UI thread before the task
        // starts.
        orderNo = generateOrderNo();//生成订单号
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                try {
                    // Id 32 selects the alternate WeChat endpoint, and id 22 the standard one; the
                    // argument lists are otherwise identical.
                    if(intent.getIntExtra("id",-1) == 32){
                        return PaymentApi.getInstance(ZeroPayActivity.this).createAlternateWechatOrder(sessionKey, "wx",payMoney, channelId, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.trumpetusername, roleId, serverId, discount, money, ValnonorSDKAppService.gameId, orderNo, PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei:PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),ValnonorSDKAppService.agentId,ValnonorSDKAppService.appId, ValnonorSDKAppService.userInfo.username,productDesc, callbackUrl, attach);
                    }else{
                        return PaymentApi.getInstance(ZeroPayActivity.this).createWechatOrder(sessionKey, "wx",payMoney, channelId, ValnonorSDKAppService.userInfo.username, ValnonorSDKAppService.userInfo.trumpetusername, roleId, serverId, discount, money, ValnonorSDKAppService.gameId, orderNo, PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei").equals("") ? ValnonorSDKAppService.deviceInfo.imei:PrefsHelper.getInstance(ZeroPayActivity.this).getString("imei"),ValnonorSDKAppService.agentId,ValnonorSDKAppService.appId, ValnonorSDKAppService.userInfo.username,productDesc, callbackUrl, attach );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // Code 11 is success; the server message is only logged here and is not shown to
                // the user.
                if (result != null&&result.code == 11) {
                    Logger.msg("本地服务器返回数据：：：：："+result.msg);
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = money;
                    paymentCallbackInfo.msg = "支付成功";
                    ChargeActivity.paymentListener.paymentSuccess(paymentCallbackInfo);
                } else {
                    String msg = null;
                    if (result == null){
                        // A null result, including one caused by a caught exception, produces this
                        // local error text in the toast.
                        msg = "本地服务器错误,生成预支付订单失败";
                    }else{
                        msg = result.msg;
                    }
                    Toast.makeText(ZeroPayActivity.this,msg, Toast.LENGTH_SHORT).show();
                    PaymentErrorMsg paymentErrorMsg = new PaymentErrorMsg();
                    paymentErrorMsg.msg = "支付失败";
                    paymentErrorMsg.money = money;
                    ChargeActivity.paymentListener.paymentError(paymentErrorMsg);
                }
                setResult(11);
                finish();
            }
        }.execute();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id is looked up by resource name at runtime through MResource instead of a
        // compiled R constant.
        setContentView(MResource.getIdByName(this, "layout","activity_zero_pay"));
        // Payment starts immediately on creation; the layout only serves as a backdrop while the
        // request runs.
        parseIntent();
    }
}
