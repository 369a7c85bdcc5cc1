/*
 * Shows msg for a long time in a Snackbar anchored to the activity's content view.
 */
package com.synerex.cyrenex.utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;

public class SnackBarUtils {
    public static void show(Activity activity, String msg) {
        Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
    }
}
