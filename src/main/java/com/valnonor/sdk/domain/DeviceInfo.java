/*
 * A device identifier, held in ValnonorSDKAppService.deviceInfo after login.
 */
package com.valnonor.sdk.domain;

public class DeviceInfo {

    public String imei;
}
