/*
 * Keeps a static payType, which the tests expect as "zfb" after a paid Alipay payment.
 */
package com.valnonor.sdk.ui;

import android.app.Activity;

public class WaitConfirmationActivity extends Activity {

    public static String payType;
}
