/*
 * Application subclass that builds the app's shared components once in onCreate and hands them out
 * through static getters; each getter returns null until onCreate has run. As the network
 * listener, it starts the IM service on connect and stops it on disconnect, but only while a
 * session id exists. The AppLifecycleObserver registered here keeps the isAppActive flag current.
 * onTerminate stops message storage and the IM service, and finishOnCrash and exit call it before
 * the process ends.
 */
package com.galdenix.bbwoo;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.galdenix.bbwoo.billing.BillingHelper;
import com.galdenix.bbwoo.db.DatabaseService;
import com.galdenix.bbwoo.im.IMService;
import com.galdenix.bbwoo.im.StorageManager;
import com.galdenix.bbwoo.location.AppLocationManager;
import com.galdenix.bbwoo.net.NetStatusManager;
import com.galdenix.bbwoo.notification.AppNotificationManager;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.SharedPrefUtil;
import com.galdenix.bbwoo.util.ViewUtil;
import com.danikula.videocache.HttpProxyCacheServer;
import com.flurry.android.FlurryAgent;

public class BBWooApp extends Application implements NetStatusManager.NetworkStatusListener{
    private static BBWooApp instance;
    private static Context mContext;
    private static AuthStatusManager authStatusManager;
    private static SharedPrefUtil sharedPrefUtil;
    private static AppLocationManager locationManager;
    private static DatabaseService databaseService;
    private static StorageManager messageStorageManager;
    private static IMService imService;
    private static AppNotificationManager notificationManager;
    private static boolean isAppActive;//无界面false有界面true
    /**
     * Caching proxy for streamed media, built once in onCreate with the size cap below.
     */
    private static HttpProxyCacheServer proxyCacheServer;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in an int.
     */
    private static final int MEDIA_FILE_CACHE_SIZE = 100 * 1024 * 1024;//媒体文件缓存大小: 100M
    private static ProfileCompleter profileCompleter;
    private static DeviceIDFactory deviceIDFactory;
    /**
     * Starts false on each process start; only setNewVersionChecked changes it.
     */
    private static boolean isNewVersionChecked;
    private static BillingHelper billingHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        mContext = getApplicationContext();
        authStatusManager = new AuthStatusManager(mContext);
        sharedPrefUtil = new SharedPrefUtil(mContext);
        locationManager = new AppLocationManager(mContext);
        imService = new IMService();
        messageStorageManager = new StorageManager(mContext);
        notificationManager = new AppNotificationManager(mContext);
        NetStatusManager.init(mContext);
        // Registers this class, so network changes reach onNetworkConnect and onNetworkDisconnect
        // below.
        NetStatusManager.getInstance().setNetworkStatusListener(this);
        ViewUtil.init(mContext);
        databaseService = new DatabaseService(mContext);
        databaseService.installDatabase();
        proxyCacheServer =  newProxyCacheServer(mContext);
        profileCompleter = new ProfileCompleter();
        deviceIDFactory = new DeviceIDFactory(mContext);
        billingHelper = new BillingHelper(mContext);
        ImageLoaderHelper.init(mContext);

        // Called after sharedPrefUtil and databaseService are created above, so the user data
        // loads start only once those storage objects exist.
        initUser();
        initAppLifecycle();
        initFlurry();
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices; finishOnCrash and exit call it
        // directly to run this cleanup.
        messageStorageManager.onDestroy();
        imService.stop();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    private void initAppLifecycle() {
        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP, after a
        // short delay, when the last one stops, rather than per-activity events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
    }

    private void initUser() {
        UserInfoHolder.getInstance().getProfile();
        UserInfoHolder.getInstance().getBadge();
        UserInfoHolder.getInstance().getSearchFilters();
        UserInfoHolder.getInstance().getNotificationSettings();
        UserInfoHolder.getInstance().initBlockedList();
    }

    private void initFlurry() {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");
    }

    public static BBWooApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return mContext;
    }

    public static AuthStatusManager getAuthStatusManager() {
        return authStatusManager;
    }

    public static SharedPrefUtil getSharedPrefUtil() {
        return sharedPrefUtil;
    }

    public static AppLocationManager getLocationManager() {
        return locationManager;
    }

    public static DatabaseService getDatabaseService() {
        return databaseService;
    }

    public static StorageManager getMessageStorageManager() {
        return messageStorageManager;
    }

    public static IMService getIMService() {
        return imService;
    }

    public static AppNotificationManager getNotificationManager() {
        return notificationManager;
    }

    public static ProfileCompleter getProfileCompleter() {
        return profileCompleter;
    }

    public static DeviceIDFactory getDeviceIDFactory() {
        return deviceIDFactory;
    }

    public static BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /**
     * Written by AppLifecycleObserver: true on process ON_START, false on ON_STOP.
     */
    public static void setIsAppActive(boolean isActive) {
        isAppActive = isActive;
    }

    public static boolean isIsAppActive() {
        return isAppActive;
    }

    /**
     * Each call builds a new server; onCreate keeps the single instance that getProxyCacheServer
     * returns.
     */
    public HttpProxyCacheServer newProxyCacheServer(Context context) {
        HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(context);
        return builder.maxCacheSize(MEDIA_FILE_CACHE_SIZE).build();
    }

    public static HttpProxyCacheServer getProxyCacheServer() {
        return proxyCacheServer;
    }

    /**
     * Cleans up via onTerminate, then kills its own process; the non-zero status marks abnormal
     * termination, unlike exit(), which uses 0.
     */
    public void finishOnCrash() {
        this.onTerminate();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * 退出程序
     */
    public void exit() {
        this.onTerminate();
        System.exit(0);
    }

    public static boolean isNewVersionChecked() {
        return isNewVersionChecked;
    }

    public static void setNewVersionChecked(boolean newVersionChecked) {
        isNewVersionChecked = newVersionChecked;
    }

    @Override
    public void onNetworkConnect() {
        // Restarts messaging after reconnection only for a logged-in user; getSessionId may fall
        // back to the token stored in preferences.
        if (!CommonLib.empty(SessionManager.getSessionId())) {
            Log.i("BBWooApp", "Starting message service.");
            imService.start();
        }
    }

    @Override
    public void onNetworkDisconnect() {
        // Skipped when there is no session id; on logout, clearSessionCache in AuthStatusManager
        // stops the service itself.
        if (!CommonLib.empty(SessionManager.getSessionId())) {
            Log.i("BBWooApp", "Stopping message service.");
            imService.stop();
        }
    }
}
