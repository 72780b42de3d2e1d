/*
 * What PaymentListener.paymentSuccess receives: the amount paid and a message.
 */
package com.valnonor.sdk.domain;

public class PaymentCallbackInfo {

    public double money;
    public String msg;
}
