/*
 * Writes info-level messages to the Android log under the tag valnonor.
 */
package com.valnonor.sdk.util;

import android.util.Log;

public class Logger {

    public static void msg(String msg) {
        Log.i("valnonor", msg);
    }
}
