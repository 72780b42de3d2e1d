/*
 * Holds the one listener the pay screens report to; setting it replaces the previous one.
 */
package com.valnonor.sdk.ui;

import android.app.Activity;

import com.valnonor.sdk.domain.PaymentListener;

public class ChargeActivity extends Activity {

    public static PaymentListener paymentListener;
}
