/*
 * The logged-in account; PaymentApi posts both names with each request.
 */
package com.valnonor.sdk.domain;

public class UserInfo {

    public String username;
    public String trumpetusername;
}
