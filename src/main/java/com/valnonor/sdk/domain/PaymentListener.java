package com.valnonor.sdk.domain;

/**
 * Implemented by the game and set as ChargeActivity.paymentListener to hear how a payment ended.
 */
public interface PaymentListener {

    void paymentSuccess(PaymentCallbackInfo info);

    void paymentError(PaymentErrorMsg msg);
}
