/*
 * Static helpers shared across the app: null-safe defaults, unit conversions formatted to two
 * decimals, emptiness and string checks, screen launches and fire-and-forget server actions.
 * Launchers build an Intent and start it through BaseActivity with an AnimationDef transition.
 * Server actions go through NetClient, and their success handlers update the cached state in
 * UserInfoHolder, then post EventBus events or run a CallBack, while failures are mostly ignored
 * or only logged. Preference flags gate first-use and reminder prompts, and the one DecimalFormat
 * field is shared by the distance formatters.
 */
package com.galdenix.bbwoo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.BadgeChangeEvent;
import com.galdenix.bbwoo.event.BlockEvent;
import com.galdenix.bbwoo.event.ContactUpdateEvent;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.PhotoPagerActivity;
import com.galdenix.bbwoo.presentation.activity.ReportActivity;
import com.galdenix.bbwoo.presentation.activity.UserDetailActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.AppUpgradeDialog;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonLib
{
    /**
     * Always two decimals and at least one integer digit, so 0.5 prints as "0.50"; the symbols
     * follow the default locale.
     */
    private static DecimalFormat df = new DecimalFormat("#0.00");

    /**
     * Null unboxes to 0 instead of throwing.
     */
    public static int getNumberSafe(Integer num)
    {
        return num != null ? num:0;
    }

    public static long getLongSafe(Long num)
    {
        return num != null ? num:0;
    }

    public static String getStringSafe(String str) {
        return str != null?str:"";
    }

    /**
     * Returns the name of the first account of type com.google, or an empty string when none is
     * returned.
     */
    public static String getGoogleAccount(Context context) {
        String str = "";

        Account[] list = AccountManager.get(context).getAccountsByType("com.google");
        if (list.length > 0) {
            Account account = list[0];
            if (account != null) {
                return account.name;
            }
        }
        return str;
    }

    /**
     * Converts at 0.62137 miles per km and floors at 0.01, so zero or negative input prints
     * "0.01"; 10 km gives 6.2137, printed "6.21".
     */
    public static String km2miles(double km)
    {
        double miles = km * 0.62137;

        if (miles < 0.01)
            miles = 0.01;

        return df.format(miles);
    }

    /**
     * Exactly zero or more than 100 km yields an empty string; anything else, negatives included,
     * is floored at 0.01, so 0.004 prints "0.01".
     */
    public static String formatDistance(double km) {
        if (km == 0.0 || km > 100) {
            return "";
        }
        km = Math.max(km, 0.01);
        return df.format(km);
    }

    /**
     * Uses 1609.344 meters per mile: 5000 m is 3.107 miles, printed "3.11", and tiny or negative
     * values print "0.01".
     */
    public static String meter2mile(double meter)
    {
        double miles = meter / 1609.344;

        if (miles < 0.01)
            miles = 0.01;
        return df.format(miles);
    }

    /**
     * Adds a newline after every line read, so the result ends in one even if the stream did not.
     * Any read error discards what was read and returns an empty string. Bytes are decoded with
     * the platform default charset.
     */
    public static String inputStream2String(InputStream inputStream)
    {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
                sb.append("\n");
            }
        }
        catch (IOException e)
        {
            return "";
        }

        return sb.toString();
    }

    /**
     * return the local version name
     */
    public static String getAppVersionName(Context context)
    {
        // Stays empty if the lookup throws, so callers get an empty string both for a missing name
        // and for a failure.
        String versionName = "";
        try
        {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0)
                return "";
        }
        catch (Exception e)
        {
            Log.e("VersionInfo", "Exception", e);
        }

        return versionName;
    }

    /**
     * Adding 0.5 before truncating rounds positive results half up: 10dp at density 2.75 is 27.5,
     * giving 28.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static boolean isEmail(String strEmail) {
        if (strlen(strEmail) > 6) {
            String strPattern = "^[\\w\\-\\.]+@[\\w\\-\\.]+(\\.\\w+)+$";
            Pattern p = Pattern.compile(strPattern);
            Matcher m = p.matcher(strEmail);
            return m.matches();
        } else {
            return false;
        }
    }

    public static int strlen(String str) {
        return strlen(str, "utf-8");
    }

    /**
     * Counts encoded bytes, not characters: "é" counts 2 in UTF-8. Null or empty input gives 0,
     * and so does an unsupported encoding name.
     */
    public static int strlen(String str, String encode) {
        int len = 0;
        if (str == null || str.length() == 0) {
            return len;
        }

        try {
            len = str.getBytes(encode).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return len;
    }

    /**
     * Returns the inches left over after whole feet, rounded, to pair with cm2foot: 180 cm is
     * 70.87 in, 10.87 past 5 ft, giving 11. Rounding can give 12, as for 182 cm (71.65 in, 11.65
     * left).
     */
    public static int cm2inch(int cm)
    {
        // 1cm = 0.393701 inch
        double inches = cm / 2.54;
        long foot = Math.round(inches % 12);
        return (int)foot;
    }

    /**
     * Truncates to whole feet: 180 cm is 70.87 in, or 5.9 ft, giving 5.
     */
    public static int cm2foot(int cm)
    {
        // 1cm = 0.393701 inch
        double inches = cm / 2.54;
        long foot = (long)(inches / 12);
        return (int)foot;
    }

    /**
     * Truncates to whole centimeters: 5 ft 11 in is 71 in, or 180.34 cm, giving 180.
     */
    public static int footInch2cm(int foot, int inch)
    {
        double v = (double)((12 * foot) + inch);
        return (int)(v * 2.54);
    }

    /**
     * Counts as empty: null, the text "" or "null", any number equal to zero, false, and an empty
     * collection, map, object array, JSONArray or JSONObject. Whitespace text, the text "0" and
     * empty primitive arrays are not empty.
     */
    public static boolean empty(final Object s) {
        if (s == null) {
            return true;
        }

        if (s instanceof CharSequence && (s.toString().equals("") || s.toString().equals("null"))) {
            return true;
        }

        if ((s instanceof Number) && ((Number) s).doubleValue() == 0) {
            return true;
        }

        if ((s instanceof Boolean) && !(Boolean) s) {
            return true;
        }

        if (s instanceof Collection<?> && ((Collection<?>) s).isEmpty()) {
            return true;
        }

        if (s instanceof Map<?, ?> && ((Map) s).isEmpty()) {
            return true;
        }
        if ((s instanceof Object[]) && ((Object[]) s).length == 0) {
            return true;
        }

        if ((s instanceof JSONArray) && ((JSONArray) s).length() == 0) {
            return true;
        }

        if ((s instanceof JSONObject) && ((JSONObject) s).length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe equality: two nulls match, a single null never does, and otherwise
     * obj1.equals(obj2) decides.
     */
    public static boolean isObjectEquals(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {
            return true;
        } else {
            return obj1 != null && obj1.equals(obj2);
        }
    }

    public static void openUserDetails(BaseActivity activity, User user) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra("uid", user.getId());
        intent.putExtra("nickname", user.getNickname());
        intent.putExtra("headimg", user.getHeadImage());

        // Request code 4001 tags this launch so its result can be told apart from others.
        activity.startNextActivityForResult(intent, 4001, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
    }

    /**
     * Each view in showImageIds is paired with the transition name "photo#" plus its index, so the
     * first view is "photo#0"; the target screen must use the same names to animate them.
     */
    public static void openPhotoBrowser(BaseActivity activity, String uid, int startIndex, ArrayList<View> showImageIds,
                                        ArrayList<String> images, int imageType, boolean manageMode) {
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("images", images);
        intent.putExtra("start_index", startIndex);
        intent.putExtra("type", imageType);
        intent.putExtra("manageMode", manageMode);

        ArrayList<Pair<View, String>> sharedViews = new ArrayList<>();
        for (int i = 0; i < showImageIds.size(); i++) {
            sharedViews.add(Pair.create(showImageIds.get(i), "photo#" + i));
        }
        // Jelly Bean and later start with the scene-transition bundle, and older systems fall back
        // to the LEFT_IN transition with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptionsCompat o = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedViews.toArray(new Pair[0]));
            activity.startActivityForResult(intent, Constants.REQ_PHOTO_BROWSE, o.toBundle());
        } else {
            activity.startNextActivityForResult(intent, Constants.REQ_PHOTO_BROWSE, AnimationDef.ANIMATOR_ORIENTATION_LEFT_IN);
        }
    }

    /**
     * Single-image variant with no shared views and no result: it fades in and passes FADE_OUT
     * under the outAnim extra.
     */
    public static void openPhotoBrowser(BaseActivity activity, String uid, String img) {
        ArrayList<String> images = new ArrayList<>();
        images.add(img);
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        intent.putExtra("images", images);
        intent.putExtra("uid", uid);
        intent.putExtra("outAnim", AnimationDef.ANIMATOR_ORIENTATION_FADE_OUT);
        activity.startNextActivity(intent, AnimationDef.ANIMATOR_ORIENTATION_FADE);
    }

    /**
     * False when no profile is loaded; otherwise compares the profile id with uid.
     */
    public static boolean isOwner(String uid) {
        return UserInfoHolder.getInstance().getProfile() != null && UserInfoHolder.getInstance().getProfile().getId().equals(uid)?true:false;
    }

    public static void openReportAbuse(BaseActivity activity, String uid) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("uid", uid);
        activity.startNextActivity(intent, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
    }

    /**
     * The server call runs first. Only on success is the toast shown, the uid added to the blocked
     * set and a BlockEvent posted, and then an existing conversation with the user is deleted and
     * ContactUpdateEvent posted. Failure and cancel do nothing.
     */
    public static void blockUser(final Context context, final String uid, final String nick) {
        RequestParams params = new RequestParams();
        params.put("block_user_id", uid);
        NetClient.getInstance().submitRequest("base/block", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {

                ToastUtil.showLong(context.getResources().getString(R.string.block_user_success, nick));
                UserInfoHolder.getInstance().addBlockedUser(uid);
                EventBus.getDefault().post(new BlockEvent(uid));
                if (ConversationManager.getInstance().isConversationExists(uid)) {
                    ConversationManager.getInstance().deleteConversation(uid, true, true, true);
                    EventBus.getDefault().post(new ContactUpdateEvent());
                }
            }

            @Override
            public void onFail(JSONObject errorResponse) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Sends type add or delete. On success the local followed set is updated before callBack runs,
     * while a failure is only logged and callBack is skipped.
     */
    public static void followUser(Context context, final String uid, final boolean follow, final CallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("to", uid);
        params.put("type", follow ? "add" : "delete");
        NetClient.getInstance().submitRequest(context, "follow/action", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                if (follow) {
                    UserInfoHolder.getInstance().addFollowedUser(uid);
                } else {
                    UserInfoHolder.getInstance().removeFollowedUser(uid);
                }
                if (callBack != null) {
                    callBack.process();
                }
            }

            @Override
            public void onFail(JSONObject errorResponse) {
                Log.e("CommonLib", "Follow user failed:" + uid);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * callBack runs only after a successful request and may be null.
     */
    public static void flirtUser(Context context, final String uid, final CallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("to", uid);
        NetClient.getInstance().submitRequest(context, "link/flirt", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                if (callBack != null) {
                    callBack.process();
                }
            }

            @Override
            public void onFail(JSONObject errorResponse) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Unlike the other actions, callBack is invoked without a null check, so it must be non-null;
     * it runs only on success.
     */
    public static void doLikeUser(User user, final CallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("option", "like");
        params.put("uid", user.getId());
        NetClient.getInstance().submitRequest("search/action", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                callBack.process();
            }

            @Override
            public void onFail(JSONObject errorResponse) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Sends action 2, type resetBadge and value 0. Only on success is the cached badge of that
     * type set to 0, BadgeChangeEvent posted and callBack run.
     */
    public static void resetUserBadge(final Context context, final int resetBadge, final CallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("action", 2);
        params.put("type", resetBadge);
        params.put("value", 0);

        NetClient.getInstance().submitRequest("base/badge", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                UserInfoHolder.getInstance().getBadge().setValue(resetBadge, 0);
                EventBus.getDefault().post(new BadgeChangeEvent());

                if (callBack != null) {
                    callBack.process();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(JSONObject jsonObject) {

            }
        });
    }

    /**
     * Does nothing without a known location; longitude goes as lx and latitude as ly, with no
     * response handling.
     */
    public static void uploadGPS() {
        Location location = BBWooApp.getLocationManager().getLocation();
        if (location != null) {
            RequestParams params = new RequestParams();
            params.put("lx", location.getLongitude());
            params.put("ly", location.getLatitude());
            NetClient.getInstance().submitRequest("base/update_gps", params, null);
        }
    }

    /**
     * Matches either uid "1" or a nickname equal to support, ignoring case; with the constants on
     * the left, null arguments return false.
     */
    public static boolean isSupportUser(String uid, String nick) {
        return ("1".equals(uid) || "support".equalsIgnoreCase(nick));
    }

    /**
     * True until markUsed stores 1 under first_usage, so any other stored value counts as first
     * use.
     */
    public static boolean isFirstUsage() {
        return BBWooApp.getSharedPrefUtil().getIntData("first_usage", "value") != 1;
    }

    public static void markUsed() {
        BBWooApp.getSharedPrefUtil().updatePreference("first_usage", "value", 1);
    }

    /**
     * Any successful response sets the new-version-checked flag, even one with no version object.
     * The dialog appears only when Version.compareVersion(online, local) is true, and its last
     * argument is the same comparison made with min_version.
     */
    public static void checkIfNewVersionAvailable(final Context context) {
        RequestParams params = new RequestParams();
        params.put("client", 2);
        NetClient.getInstance().submitRequest("settings/get_version", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                BBWooApp.setNewVersionChecked(true);

                JSONObject version;
                if (!CommonLib.empty(version = jsonObject.optJSONObject("version"))) {
                    String localVersion = CommonLib.getAppVersionName(context);
                    String strContent = version.optString("content");
                    String updateUrl = version.optString("url");
                    String onlineVersion = version.optString("version");
                    String minVersion = version.optString("min_version");

                    boolean newVersion = Version.compareVersion(onlineVersion, localVersion);
                    if (newVersion) {
                        AppUpgradeDialog.showDialog(context, onlineVersion,
                                updateUrl, strContent, Version.compareVersion(minVersion, localVersion));
                    }
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                Log.w("BBWooApp", "Check new version failed.");
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * noCallback runs only when notifications are off and TimeUtil.isMoreDays(7) holds, and then
     * the current time is saved under show_notification_tip in the flags preferences. It must be
     * non-null in that case.
     */
    public static void checkNotificationOpened(final CallBack noCallback) {
        if (!BBWooApp.getNotificationManager().isNotificationEnabled()
                && TimeUtil.isMoreDays(7)) {
            noCallback.process();
            BBWooApp.getSharedPrefUtil().updatePreference("flags", "show_notification_tip", System.currentTimeMillis());
        }
    }

    /**
     * Picks the intent by API level: Oreo and later use the standard package extra, Lollipop to
     * Nougat use the app_package and app_uid extras, and older systems open the app details screen
     * through a package URI.
     */
    public static void goSystemNotificationSetting(Activity activity) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * setting is an action string. Oreo and later pass the package as a data URI, and older
     * systems pass it as app_package and app_uid extras. A missing settings screen throws, since
     * nothing is caught here.
     */
    public static void goSystemSetting(Activity activity, String setting) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(setting);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        } else {
            intent.setAction(setting);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void goToPlayStore(Context context, String url) {
        // A url that empty() rejects, including the text "null", falls back to the store listing,
        // and any launch failure shows a toast instead of throwing.
        String incoming_url = CommonLib.empty(url) ? "https://play.google.com/store/apps/details?id=com.galdenix.bbwoo" : url;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(incoming_url));
            context.startActivity(intent);
        } catch (Exception exx) {
            ToastUtil.showShort("Can not find any app market!");
        }
    }

    /**
     * Requires a loaded profile: verified users see the verify mark dialog, and others see the
     * authentication intro.
     */
    public static void showVerifyIntro(Context context) {
        if (UserInfoHolder.getInstance().getProfile().isVerified()) {
            DialogFactory.showMarkIntro(context, R.drawable.verify_icon, R.string.verify_mark);
        } else {
            DialogFactory.showAuthenIntro(context);
        }
    }

    /**
     * Non-VIP users are sent to VipUpgradeActivity, which requires context to be a BaseActivity
     * because of the cast.
     */
    public static void showVipIntro(Context context) {
        if (UserInfoHolder.getInstance().getProfile().isVip()) {
            DialogFactory.showMarkIntro(context, R.drawable.vip_icon, R.string.vip_mark);
        } else {
            ((BaseActivity) context).startNextActivity(context, VipUpgradeActivity.class, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
        }
    }

    /**
     * True when the time stored under flag in the flags preferences falls on a different date from
     * now, as judged by TimeUtil.isSameDate.
     */
    public static boolean isExceedTime(String flag) {
        long now = System.currentTimeMillis();
        long prev = BBWooApp.getSharedPrefUtil().getLongData("flags", flag);
        Date date1 = new Date(now);
        Date date2 = new Date(prev);
        return !TimeUtil.isSameDate(date1, date2);
    }
}
