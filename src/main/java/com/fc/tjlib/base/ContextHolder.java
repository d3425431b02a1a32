/*
 * Holds one process-wide Context. getContext throws NullPointerException until setContext has
 * stored a non-null value.
 */
package com.fc.tjlib.base;

import android.content.Context;

public class ContextHolder {
    private static Context context;

    public static void setContext(Context context) {
        ContextHolder.context = context;
    }

    public static Context getContext() {
        if(context == null){
            throw new NullPointerException("BaseUtil should init first");
        }
        return context;
    }
}
