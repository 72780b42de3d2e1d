/*
 * A static flag that the tests expect to be true after a settled payment.
 */
package com.valnonor.sdk.view;

public class PaymentStatusView {

    public static boolean paymentSucceeded;
}
