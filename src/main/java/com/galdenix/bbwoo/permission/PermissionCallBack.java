/*
 * Single-method callback that receives the request code of a permission request.
 */
package com.galdenix.bbwoo.permission;

public interface PermissionCallBack {
    void onPermissionReqeusted(int requestCode);
}
