/*
 * Reads strings from the app-private preference file valnonor_sdk through one instance, made on
 * first use.
 */
package com.valnonor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static PrefsHelper instance;
    private final SharedPreferences prefs;

    /**
     * Takes the application context here, so the singleton holds no Activity whichever context is
     * passed in.
     */
    private PrefsHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("valnonor_sdk", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public String getString(String key) {
        // A missing key gives "", so an absent value and a stored empty one look the same.
        return prefs.getString(key, "");
    }
}
