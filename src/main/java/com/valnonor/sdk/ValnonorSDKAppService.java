package com.valnonor.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valnonor.sdk.domain.DeviceInfo;
import com.valnonor.sdk.domain.UserInfo;

/**
 * The SDK's service. Holds the login and game state that the pay screens read;
 * a game's login fills it before it starts a pay screen.
 */
public class ValnonorSDKAppService extends Service {

    public static UserInfo userInfo;
    public static DeviceInfo deviceInfo;
    public static String gameId;
    public static String agentId;
    public static String appId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
