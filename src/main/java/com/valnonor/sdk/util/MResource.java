package com.valnonor.sdk.util;

import android.content.Context;

public class MResource {

    /**
     * The id of a resource by its type and name, in the context's package.
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
