/*
 * Shows a platform toast, mapping duration 0 to LENGTH_SHORT and any other value to LENGTH_LONG.
 */
package com.synerex.cyrenex.utils;

import android.content.Context;

public class Toast {
    /** duration: 0 short, 1 long. */
    public static void show(Context context, String msg, int duration) {
        android.widget.Toast.makeText(context, msg,
                duration == 0 ? android.widget.Toast.LENGTH_SHORT : android.widget.Toast.LENGTH_LONG).show();
    }
}
