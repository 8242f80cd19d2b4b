/*
 * Fetches this device's push token and registers it with the app's server. sendToken starts an
 * AsyncTask so the blocking token lookup runs off the calling thread. The task reads the token for
 * the sender id stored in resources and posts it as the device_token parameter to the
 * message/device endpoint. An IOException from the lookup is logged and dropped, so nothing is
 * posted and the caller is not told.
 */
package com.galdenix.bbwoo.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

public class DeviceTokenManager {
    private static final String TAG = "DeviceTokenManager";

    public static void sendToken(Context context) {
        new SendTokenTask().execute(context);
    }

    private static void postTokenToServer(String token) {
        RequestParams param = new RequestParams();
        param.put("device_token", token);
        Log.i(TAG, "send toke to server");
        // No callback is given, so the server's reply is not examined here.
        NetClient.getInstance().submitRequest("message/device", param, null);
    }

    private static class SendTokenTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... params) {
            try {
                // Only the first Context passed to execute is used.
                Context context = params[0];
                InstanceID instanceID = InstanceID.getInstance(context);
                String deviceToken = instanceID.getToken(context.getResources().getString(R.string.pj_num), "GCM", null);
                postTokenToServer(deviceToken);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Send device token to server failed: " + e.getMessage());
            }
            return null;
        }
    }
}
