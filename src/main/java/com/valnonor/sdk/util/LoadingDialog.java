/*
 * Keeps at most one progress dialog open across the whole SDK.
 */
package com.valnonor.sdk.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

    private static ProgressDialog dialog;

    public static void show(Context context, String message) {
        // Closes any dialog still showing first, so two calls to show leave one dialog.
        dismiss();
        dialog = ProgressDialog.show(context, null, message);
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so that a second dismiss does nothing.
            dialog = null;
        }
    }
}
