package com.galdenix.bbwoo.presentation.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.transition.Fade;
import android.util.SparseArray;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.event.AppNeedUpgradeEvent;
import com.galdenix.bbwoo.permission.PermissionCallBack;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.ViewUtil;
import com.githang.statusbar.StatusBarCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Base of the app's screens: transitions by AnimationDef code, the status bar colour envColor, and
 * registries that hand activity and permission results to whoever registered their request code.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Status bar colour, set by subclasses before super.onCreate. 0 keeps the theme's colour.
     */
    protected int envColor;

    private final SparseArray<OnActivityResultCallback> activityResultCallbacks = new SparseArray<>();
    private final SparseArray<PermissionCallBack> permissionCallbacks = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (envColor != 0) {
            StatusBarCompat.setStatusBarColor(this, envColor);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // NetClient posts this when the server rejects the app version (error 999). Only the screen in
    // front shows the tip, not every screen under it.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNeedUpgrade(AppNeedUpgradeEvent event) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            DialogFactory.showAppUpgradeTip(this);
        }
    }

    /**
     * The callback gets only RESULT_OK results of requestCode, replacing an earlier registration.
     */
    public void registerActivityResultCallback(int requestCode, OnActivityResultCallback callback) {
        activityResultCallbacks.put(requestCode, callback);
    }

    /**
     * The callback runs only when every permission of requestCode was granted.
     */
    public void registerPermissionRequestCallback(int requestCode, PermissionCallBack callBack) {
        permissionCallbacks.put(requestCode, callBack);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnActivityResultCallback callback = activityResultCallbacks.get(requestCode);
        if (callback != null && resultCode == RESULT_OK) {
            callback.onActivityResult(requestCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallBack callBack = permissionCallbacks.get(requestCode);
        if (callBack == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callBack.onPermissionReqeusted(requestCode);
    }

    public void startNextActivity(Intent intent) {
        startNextActivity(intent, AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT);
    }

    public void startNextActivity(Intent intent, int animation) {
        startActivity(intent);
        setNextActivityTransition(animation);
    }

    public void startNextActivity(Context context, Class<?> activityClass) {
        startNextActivity(new Intent(context, activityClass));
    }

    public void startNextActivity(Context context, Class<?> activityClass, int animation) {
        startNextActivity(new Intent(context, activityClass), animation);
    }

    public void startNextActivityForResult(Intent intent, int requestCode, int animation) {
        startActivityForResult(intent, requestCode);
        setNextActivityTransition(animation);
    }

    /**
     * Applies an AnimationDef code to the activity switch just started or finished. Codes without
     * a case keep the system transition.
     */
    public void setNextActivityTransition(int animation) {
        switch (animation) {
            case AnimationDef.ANIMATOR_NO_ANIMATION:
                overridePendingTransition(0, 0);
                break;
            case AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT:
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            case AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN:
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.anim_empty);
                break;
            case AnimationDef.ANIMATOR_ORIENTATION_DOWN_UP:
                overridePendingTransition(R.anim.anim_empty, R.anim.slide_out_bottom);
                break;
            case AnimationDef.ANIMATOR_ORIENTATION_FADE:
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case AnimationDef.ANIMATOR_ORIENTATION_RIGHT_OUT:
                overridePendingTransition(R.anim.anim_empty, android.R.anim.slide_out_right);
                break;
            case AnimationDef.ANIMATOR_ORIENTATION_LEFT_IN:
                overridePendingTransition(android.R.anim.slide_in_left, R.anim.anim_empty);
                break;
            case AnimationDef.ANIMATOR_ORIENTATION_FADE_OUT:
                overridePendingTransition(R.anim.anim_empty, R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    /**
     * Fades the window content in and out; must run before super.onCreate.
     */
    protected void setTransition() {
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setEnterTransition(new Fade());
        getWindow().setExitTransition(new Fade());
    }

    @Override
    public void onBackPressed() {
        beforeBack();
        finishAndBack();
    }

    public void finishAndBack() {
        finish();
        setBackTransition();
    }

    /**
     * Runs before going back with the system's back or the toolbar's arrow, e.g. to set the result.
     */
    protected void beforeBack() {
    }

    protected void setBackTransition() {
        setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_RIGHT_OUT);
    }

    /**
     * Shows the message, or the ErrorDef text of the response's error_code when it has one.
     */
    public void showErrorMessage(String tag, String message, JSONObject errorResObject) {
        ViewUtil.showErrorMessage(tag, message, errorResObject);
    }

    public void showErrorMessage(String tag, int messageId, JSONObject errorResObject) {
        ViewUtil.showErrorMessage(tag, messageId, errorResObject);
    }
}
