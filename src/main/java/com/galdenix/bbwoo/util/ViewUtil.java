/*
 * Window, keyboard and screen helpers for activities, plus follow-button rendering and error
 * toasts. init stores the application context once; only the showErrorMessage pair reads it, so
 * init must run before any error is shown. setFullTransparentStatusBar replaces the decor view's
 * whole system UI flag set, so setStatusBarLightMode must come after it to keep a light bar.
 */
package com.galdenix.bbwoo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.ErrorDef;
import com.galdenix.bbwoo.net.NetClient;

import org.json.JSONObject;

public class ViewUtil {
    /**
     * An application context, so holding it in a static field keeps no screen alive.
     */
    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimen by name. getIdentifier returns 0 when no
        // such resource exists, and the height is then 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still names this window, so the
        // keyboard is hidden either way.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboardAtView(Activity activity, View view) {
        // The view takes focus first because the input method attaches to the focused view.
        // SHOW_IMPLICIT is a request the system may decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Marks the button followed or not; a text button also reads "Followed" or "Follow".
     */
    public static void renderFollowButton(Context context, boolean followed, View button) {
        button.setSelected(followed);
        if (button instanceof TextView) {
            ((TextView) button).setText(followed ? context.getString(R.string.followed) : "Follow");
        }
    }

    /**
     * Lays the content out under a transparent status bar. Call before setContentView.
     */
    public static void setFullTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and the bar-background flag set, or
        // setStatusBarColor below has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // This replaces every flag, including any light status bar flag set earlier.
        // LAYOUT_FULLSCREEN draws content under the status bar, and LAYOUT_STABLE keeps the insets
        // steady.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void showFullScreenWithTransparentStatusBar(Activity activity) {
        setFullTransparentStatusBar(activity);
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setNavigationBarColor(color);
    }

    /**
     * Dark status bar icons on a light background when lightMode is true (API 23 and up).
     */
    public static void setStatusBarLightMode(Activity activity, boolean lightMode) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Reading the current flags first keeps the layout flags, so only the light bit is added
        // or cleared.
        decor.setSystemUiVisibility(lightMode ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void showErrorMessage(String tag, String message, JSONObject errorResponse) {
        Log.e(tag, message + ": " + errorResponse);
        // A null response, or one without the error code field, gives 0, and the caller's message
        // is shown. Any other code shows the text ErrorDef maps it to.
        int code = errorResponse == null ? 0 : errorResponse.optInt(NetClient.ERROR_CODE, 0);
        ToastUtil.showLong(code != 0 ? mContext.getString(ErrorDef.getErrorMessageResouce(code)) : message);
    }

    /**
     * Shows the ErrorDef text for the response's error_code, or messageId when it carries none.
     */
    public static void showErrorMessage(String tag, int messageId, JSONObject errorResponse) {
        showErrorMessage(tag, mContext.getString(messageId), errorResponse);
    }
}
