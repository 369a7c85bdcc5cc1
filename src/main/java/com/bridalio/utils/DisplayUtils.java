/*
 * Screen and input helpers for an Activity: dp-to-pixel scaling, switching sticky immersive mode
 * on or off, showing or hiding the soft keyboard, and a screen-diagonal tablet test.
 */
package com.bridalio.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DisplayUtils {
    static final String tag = DisplayUtils.class.getSimpleName();
    /**
     * Multiplies dp by the density factor from ScreenUtils and truncates toward zero; e.g. 10 dp
     * at density 1.5 gives 15 pixels.
     */
    public static int dpToPixels(Activity activity, int dp) {
        return (int) ((dp * ScreenUtils.densityScreen(activity)));
    }

    public static void toggleNavigationBar(Activity activity, boolean hide) {

        int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // Immersive mode is judged only by whether the sticky flag is already set in the decor
        // view's current flags.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) 
            CLog.i(tag, "Turning immersive mode mode off. ");
        else 
            CLog.i(tag, "Turning immersive mode mode on.");
        
        // Flags are toggled only when the requested state differs from the current one
        if (((hide) && (!isImmersiveModeEnabled)) || ((!hide) && (isImmersiveModeEnabled))) 
        {
            // Navigation bar hiding:  Backwards compatible to ICS.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
            {
                // Each flag is flipped with XOR rather than set or cleared. This relies on the
                // three flags having been switched together, as this method does, so that one call
                // sets all of them and the next clears all of them.
                newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            // Status bar hiding: Backwards compatible to Jellybean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
            {
                newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            // Sticky immersive mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) 
            {
                newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        } 
    }
    /**
     * Does nothing if the sticky immersive flag is already set.
     */
    public static void hideNavigationBar(Activity activity) {
        toggleNavigationBar(activity, true);
    }
    public static void hideSoftKeyboard(Context c, View keyboardView) {
        if (keyboardView != null) {
            InputMethodManager imm = (InputMethodManager) c
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the view's window token to close the keyboard; a null view makes the call a
            // no-op.
            imm.hideSoftInputFromWindow(keyboardView.getWindowToken(), 0);
        }
    }
    public static void showSoftKeyboard(Context c, EditText keyboardView) {
        if (keyboardView != null) {
            InputMethodManager imm = (InputMethodManager) c
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks the input method to show the keyboard even without an explicit user
            // request.
            imm.showSoftInput(keyboardView, InputMethodManager.SHOW_FORCED);
        }
    }
    public static boolean isTablet(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        int densityDpi = dm.densityDpi;

        // The diagonal in inches is derived from pixel size over density. For example, 1080x1920
        // at 480 dpi gives 2.25 and 4.0, and sqrt(5.0625 + 16) is about 4.59, which is not over 6,
        // so the result is false.
        double wi = (double) widthPixels / (double) densityDpi;
        double hi = (double) heightPixels / (double) densityDpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches > 6.0;
    }

}
