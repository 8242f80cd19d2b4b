package com.galdenix.bbwoo.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/**
 * Tracks connectivity and tells the listener when the network comes up or goes down.
 */
public class NetStatusManager {
    private static NetStatusManager instance;

    private final Context mContext;
    private NetworkStatusListener listener;
    private BroadcastReceiver receiver;
    private boolean connected;

    private NetStatusManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new NetStatusManager(context);
    }

    public static NetStatusManager getInstance() {
        return instance;
    }

    public void setNetworkStatusListener(NetworkStatusListener listener) {
        this.listener = listener;
    }

    public boolean checkNetWork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Registers once for connectivity broadcasts. The listener hears only changes from the state
     * found here, so the broadcast sent on registration is not reported.
     */
    public void startListening(Context context) {
        if (receiver != null) {
            return;
        }
        connected = checkNetWork();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean now = checkNetWork();
                if (now == connected) {
                    return;
                }
                connected = now;
                if (listener != null) {
                    if (now) {
                        listener.onNetworkConnect();
                    } else {
                        listener.onNetworkDisconnect();
                    }
                }
            }
        };
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * True when any network the platform knows is a VPN.
     */
    public static boolean isVPNActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    public interface NetworkStatusListener {
        void onNetworkConnect();

        void onNetworkDisconnect();
    }
}
