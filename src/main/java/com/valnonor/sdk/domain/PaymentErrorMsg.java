/*
 * What PaymentListener.paymentError receives: a code, a message and the amount.
 */
package com.valnonor.sdk.domain;

public class PaymentErrorMsg {

    public int code;
    public String msg;
    public double money;
}
