package com.valnonor.sdk.domain;

/**
 * The payment server's answer: {"code", "msg", "data"}.
 */
public class ResultCode {

    public int code;
    public String msg;
    public String data;
}
