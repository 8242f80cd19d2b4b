/*
 * Checks runtime permissions and asks for any that are missing. Both methods return true only when
 * nothing needs requesting, which includes every device below Android M. Otherwise they return
 * false after either showing the promptMsg tip dialog, when the system says a rationale should be
 * shown, or starting the system permission request with requestCode. The result of that request
 * arrives later through the activity's permission-result callback, not through these methods.
 */
package com.galdenix.bbwoo.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static boolean checkAndRequestPermission(Activity activity, String permission, int promptMsg, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                DialogFactory.showPermissionDeniedTip(activity, promptMsg);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, int promptMsg, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            boolean shouldNotifyDenied = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                    // One missing permission that needs a rationale is enough to show the tip
                    // instead of requesting any of them; with two missing where only the second
                    // needs one, no request is made and only the dialog appears.
                    shouldNotifyDenied |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }
            }

            // An empty array, or one where every permission is already granted, leaves the list
            // empty and returns true.
            if (permissionList.size() > 0) {
                if (shouldNotifyDenied) {
                    DialogFactory.showPermissionDeniedTip(activity, promptMsg);
                } else {
                    ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[0]), requestCode);
                }
                return false;
            }
        }
        return true;
    }
}
