/*
 * Sends every API call through one shared instance that holds an asynchronous and a synchronous
 * loopj client, both carrying app-type, device and version headers. Callers pass an endpoint path
 * to submitRequest, which sets the timeout, may build a loading dialog, adds the session token,
 * and hands off to post or get. Those two check connectivity, then pick the blocking or
 * non-blocking client from the handler's mode. SimpleJsonHttpResponseHandler shows and dismisses
 * the dialog and parses the reply into onSuccess or onFail. It also forces a logout on codes 106
 * and 107 and posts an upgrade event on 999.
 */
package com.galdenix.bbwoo.net;

import android.content.Context;
import android.util.Log;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.event.AppNeedUpgradeEvent;
import com.galdenix.bbwoo.presentation.activity.AccountBannedActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.LoadingDialog;
import com.galdenix.bbwoo.util.CommonLib;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NetClient {

    /**
     * Can be overridden through a JVM system property. getAbsoluteUrl adds paths with no
     * separator, so an override needs the same trailing slash as the default.
     */
    private static final String BASE_URL = System.getProperty("bbwoo.api.url", "https://api.galdenix.net/v4/");

    /**
     * Timeouts in milliseconds, 30 and 60 seconds. submitRequest sets one of them on both clients
     * before each call.
     */
    public static final int NORMAL_TIMEOUT = 30 * 1000;
    public static final int LONG_TIMEOUT   = 60 * 1000;

    public static final String TYPE_GET = "GET";
    public static final String TYPE_POST = "POST";

    private static final String TAG = "NetClient";

    /**
     * JSON keys the response handler reads, and the keys of the error objects it builds itself.
     */
    public static final String CODE = "code";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_MSG = "error_message";

    public static final String LOGIN = "base/sign_in";
    public static final String SIGN_UP = "base/sign_up";
    public static final String LOGOUT = "base/log_out";

    public static final String EMAIL_CHECK = "base/check_email";
    public static final String FORGET_PWD = "base/forgot_pwd";
    public static final String RESET_PWD = "base/set_pwd";

    public static final String SETTING_GET = "setting/get";
    public static final String SETTING_UPDATE = "settings/push_set";
    public static final String UPDATE_PWD = "settings/update_pwd";
    public static final String FEEDBACK = "settings/feed_back";
    public static final String CONTACT = "settings/contact";

    public static final String DETAIL = "base/intro";
    public static final String PROFILE = "base/profile";
    public static final String REFRESH = "base/refresh";
    public static final String UPDATE_GPS = "base/update_gps";

    public static final String ADD_FRIEND = "base/add_friend";
    public static final String DEFRIEND = "base/remove_friend";
    public static final String BLOCK_USER = "base/block";
    public static final String BLOCK_LIST = "base/block_list";
    public static final String IMG_UPLOAD = "base/upload_img";
    public static final String IMAGE_UPDATE = "base/update_img";
    public static final String HISTORY = "base/play_history";
    public static final String USER_VERIFY_RECEIPT = "base/android_purchase_verify";  //android购买记录服务器校验
    public static final String USER_BADGE = "base/badge";


    public static final String LINK_FLIRT = "link/flirt";
    public static final String LINK_FLIRT_ME = "link/flirt_list";
    public static final String LINK_VIEWED_ME = "link/view_list";  //查看过我的人


    public static final String MATCH_ACTION = "search/action";
    public static final String MATCH_PLAY = "search/play";
    public static final String MATCH_USER_SEARCH = "match/user_search";

    public static final String VERSION = "settings/get_version";    //用于检查最新版本


    public static final String SELECT_LIST = "select/list";
    public static final String FOLLOW_LIST = "follow/list";
    public static final String FOLLOW_ACTION = "follow/action";
    public static final String NOTIFICATION_LIST = "notification/list";

    public static final String MOMENT_DETAIL    = "moment/detail";
    public static final String MOMENT_COMMENT   = "comment/post";
    public static final String MOMENT_COMMENT_LIST = "comment/list";
    public static final String MOMENT_LIST      = "moment/list";
    public static final String MOMENT_POST      = "moment/post";
    public static final String MOMENT_LIKE      = "moment/like";
    public static final String MOMENT_LIKE_LIST = "moment/like_list";
    public static final String MOMENT_USER      = "moment/user";
    public static final String MOMENT_UNLIKE    = "moment/unlike";
    /**
     * These two paths have no module prefix, so they sit directly under the base URL.
     */
    public static final String DELETE_COMMENT   = "delete_comment";
    public static final String DELETE_MOMENT    = "delete_moment";

    public static final String MOMENT_MSGLIST   = "moment/msg_list";
    public static final String MOMENT_CLEAR_MSGLIST    = "moment/clear_msg_list";

    //user message
    public static final String MSG_REPORT = "message/report";

    public static final String MSG_DEVICE = "message/device";
    public static final String MSG_CHECK_BLOCK = "message/block_check";
    public static final String DELETE_ACCOUNT = "base/remove_account";


    /**
     * The two clients are always given the same headers. Headers added later stay on them for
     * every following request.
     */
    private AsyncHttpClient asynClient;
    private SyncHttpClient synClient;

    /**
     * Created lazily by getInstance and shared, so headers and timeouts set for one request carry
     * over to the next.
     */
    private static NetClient instance;


    public interface GooglePlaceEventHandler{
        void onPlaceReceive(String name, String addr);
    }
    /**
     * onSuccess gets the parsed body when code is 1 or when neither code key is present. onFail
     * gets either the server's error body or an object built here with error_code 100.
     */
    public interface OnJsonHttpResponseCallBack {
        void onSuccess(JSONObject response) ;
        void onFail(JSONObject errorResponse);
        void onCancel();
    }


    /**
     * Builds the instance on first use; every later call returns that same object.
     */
    public static NetClient getInstance(){
        if(instance == null){
            instance = new NetClient();
        }

        return instance;
    }


    /**
     * Reads the device UUID and app version through BBWooApp, so the application must be set up
     * before the first getInstance call.
     */
    public NetClient() {
        asynClient = new AsyncHttpClient();
        asynClient.addHeader("X-APP-TYPE", "2");
        asynClient.addHeader("X-Device", BBWooApp.getDeviceIDFactory().getDeviceUUID().toString());
        asynClient.addHeader("X-APP-VERSION", CommonLib.getAppVersionName(BBWooApp.getContext()));

        synClient = new SyncHttpClient();
        synClient.addHeader("X-APP-TYPE", "2");
        synClient.addHeader("X-Device", BBWooApp.getDeviceIDFactory().getDeviceUUID().toString());
        synClient.addHeader("X-APP-VERSION", CommonLib.getAppVersionName(BBWooApp.getContext()));
    }

    public AsyncHttpClient getAsyncHttpClient(){
        return asynClient;
    }
    public SyncHttpClient getSynHttpClient(){
        return synClient;
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return ((relativeUrl.startsWith("http://") || (relativeUrl.startsWith("https://")))) ? relativeUrl : BASE_URL + relativeUrl;
    }


    /**
     * When offline, the callback's onFail runs at once with error_code 100 and nothing is sent. No
     * dialog is shown, so none needs dismissing. org.json's lenient parser accepts the
     * single-quoted literal.
     */
    private void post(LoadingDialog dialog, String url, RequestParams  params, OnJsonHttpResponseCallBack callback){
        if (!NetStatusManager.getInstance().checkNetWork()) {
            if (callback != null)
            {
                try {
                    callback.onFail(new JSONObject("{'error_code': 100}"));
                }catch (JSONException e){
                }
            }
            return;
        }

        // loopj switches a handler to synchronous mode when it is built on a thread without a
        // Looper. On such background threads the blocking client is used, since a callback there
        // could not be posted back.
        SimpleJsonHttpResponseHandler handler = new SimpleJsonHttpResponseHandler(dialog,url,callback);
        if(handler.getUseSynchronousMode()){
            synClient.post(url,params,handler);
        }else{
            asynClient.post(url,params,handler);
        }

    }

    /**
     * Same connectivity check and client choice as post, but sends a GET with params as the query.
     */
    private void get(LoadingDialog dialog, String url, RequestParams  params, OnJsonHttpResponseCallBack  callback){
        if (!NetStatusManager.getInstance().checkNetWork()) {
            if (callback != null)
            {
                try {
                    callback.onFail(new JSONObject("{'error_code': 100}"));
                }catch (JSONException e){
                }
            }
            return;
        }

        SimpleJsonHttpResponseHandler handler = new SimpleJsonHttpResponseHandler(dialog,url,callback);
        if(handler.getUseSynchronousMode())
            synClient.get(url,params,handler);
        else
            asynClient.get(url,params,handler);
    }


    /**
     * A null map is ignored. Each entry goes to both clients and stays for all later requests.
     */
    public void addHeader(Map<String, String> headerparams){
        if(headerparams == null) return;
        for (String key : headerparams.keySet()) {
            asynClient.addHeader(key,headerparams.get(key));
            synClient.addHeader(key,headerparams.get(key));
        }
    }

    /**
     * These shorter forms default to POST, and the one without a Context shows no loading dialog.
     */
    public void submitRequest(String url,RequestParams params, OnJsonHttpResponseCallBack callback){
        submitRequest(null, url, TYPE_POST, params, callback);
    }

    public void submitRequest(Context context, String url,RequestParams params, OnJsonHttpResponseCallBack callback){
        submitRequest(context, url, TYPE_POST, params, callback);
    }

    public void submitRequest(Context context, String url, String type,RequestParams params, OnJsonHttpResponseCallBack callback){
        submitRequest(context,0,0,url,type,params, callback);
    }

    public void submitRequest(Context context, int theme, int animLayoutId, String url, String type,RequestParams params, OnJsonHttpResponseCallBack callback){
        final String absoluteUrl = getAbsoluteUrl(url);
        Log.i("network api","Network request for "+absoluteUrl);
        // Compares absolute URLs, so IMG_UPLOAD passed as a path or as a full URL both get the
        // 60-second timeout. Every other request resets both clients to 30 seconds.
        if (absoluteUrl.equals(getAbsoluteUrl(IMG_UPLOAD))) {  //大文件 设置timeout为1分钟
            asynClient.setTimeout(LONG_TIMEOUT);
            synClient.setTimeout(LONG_TIMEOUT);
        }else{
            asynClient.setTimeout(NORMAL_TIMEOUT);
            synClient.setTimeout(NORMAL_TIMEOUT);
        }

        //设置http头部数据
        LoadingDialog dialog = null;
        // A dialog needs a Context. The custom theme and layout are used only when both are
        // non-zero; for example, theme 0 with a layout ID falls back to the default dialog.
        if(context != null){
            if (theme != 0 && animLayoutId != 0) {
                dialog = new LoadingDialog(context,theme,animLayoutId);
            }else{
                dialog = new LoadingDialog(context);
            }
        }

        // The token is set only when a session ID exists, and it then stays on the shared clients
        // for later requests.
        if(!CommonLib.empty(SessionManager.getSessionId())) {
            asynClient.addHeader("X-TOKEN", SessionManager.getSessionId());
            synClient.addHeader("X-TOKEN", SessionManager.getSessionId());
        }

        // type must be non-null. Any value other than POST, including lowercase post, is sent as a
        // GET.
        if(type.equals(TYPE_POST)) {
            post(dialog, absoluteUrl,params,callback);
        }else{
            get(dialog, absoluteUrl,params,callback);
        }
    }

    /**
     * Passing true interrupts requests already running, on both clients.
     */
    public void cancelAllRequests(){
        asynClient.cancelAllRequests(true);
        synClient.cancelAllRequests(true);
    }

    /**
     * Each request gets its own handler, which owns that request's dialog and callback.
     */
    private class SimpleJsonHttpResponseHandler extends TextHttpResponseHandler {
        // The Callback to perform upon a response from the server.
        private OnJsonHttpResponseCallBack mCallback;
        private LoadingDialog mDialog;

        // The URL for the file we'll be requesting from the server.
        private String requestUrl = "";

        public SimpleJsonHttpResponseHandler(LoadingDialog dialog ,String url, OnJsonHttpResponseCallBack callback) {
            super();
            requestUrl = url;
            mCallback = callback;
            mDialog = dialog;
        }

        @Override
        public void onStart() {
            // Showing the dialog is skipped if it is already visible. Any exception from show is
            // swallowed, because Android can throw when the dialog's window is no longer valid,
            // and that must not stop the request.
            if (mDialog != null && !mDialog.isShowing()) {
                try {
                    mDialog.show();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // The dialog is dismissed before parsing, so it closes even when the body is not valid
            // JSON.
            netResponeResult(responseString);
            try {
                Log.i("Raw success response","requestUrl: "+ requestUrl + " " + responseString);
                JSONObject response = new JSONObject(responseString);
                // error_code is checked before code, so a body holding both is handled as an
                // error.
                if(response.has(ERROR_CODE)){
                    int errcode = response.optInt(ERROR_CODE);
                    //发现客户端版本已过时，服务器无法再报错，只能要求客户端升级，否则给用户提示无法使用
                    if (ErrorDef.ErrorCode_999 == errcode) {
                        // The upgrade event replaces the callback entirely, so the caller hears
                        // nothing for this request.
                        EventBus.getDefault().post(new AppNeedUpgradeEvent());
                        return;
                    }

                    //session expired, log out
                    if((ErrorDef.ErrorCode_106 == errcode)&&
                            !CommonLib.empty(SessionManager.getSessionId())){
                        // Logs out only while a session ID is still set, so several expired
                        // replies at once do not repeat the logout. Unlike 107, the caller's
                        // onFail still runs afterwards.
                        BBWooApp.getAuthStatusManager().onLogout(null, false, null);
                    }else if(ErrorDef.ErrorCode_107 == errcode){
                        BBWooApp.getAuthStatusManager().onLogout(null, false, AccountBannedActivity.class);
                        return;
                    }

                    if(mCallback != null)mCallback.onFail(response);
                }else if(response.has(CODE)){
                    // A code of 1 means success. Any other value, missing numbers included because
                    // optInt returns 0, is passed to onFail.
                    if(1 == response.optInt(CODE)){  //response.code==1 success
                        if(mCallback != null)mCallback.onSuccess(response);
                    }else{
                        if(mCallback != null)mCallback.onFail(response);
                    }
                }else if(mCallback != null){
                    // 调用者需要解析json
                    mCallback.onSuccess(response);
                }
            }catch(JSONException e){
                // A body that is not JSON goes to onFailure with status -1, so the caller gets
                // error_code 100 with the parser's message.
                e.printStackTrace();
                onFailure(-1,headers,e.getMessage(),e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Every transport failure becomes error_code 100, whatever the HTTP status. The
            // message is the response body if there is one, otherwise the throwable's message, and
            // otherwise an empty string.
            netResponeResult(responseString);
            if(mCallback != null) {
                JSONObject errResponse = new JSONObject();
                try{
                    errResponse.put(ERROR_CODE,ErrorDef.ErrorCode_100);// 100- network error
                    errResponse.put(ERROR_MSG,CommonLib.empty(responseString)?(throwable != null ? throwable.getLocalizedMessage():""):responseString);
                }catch(JSONException e){
                    e.printStackTrace();
                }
                mCallback.onFail(errResponse);
            }
        }

        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Turns the JSON error into text. A null errorResponse stays null, so the message
            // comes from the throwable instead.
            onFailure(statusCode, headers, (errorResponse != null)?errorResponse.toString():null, throwable);
        }

        @Override
        public void onCancel() {
            // Closes the dialog when a request is cancelled.
            netResponeResult(null);
        }
        /**
         * Dismisses at most once. Setting mDialog to null makes later calls do nothing, for
         * example when onSuccess dismisses the dialog and then a JSON error calls onFailure.
         * Exceptions from dismiss are swallowed for the same window reasons as show.
         */
        private void netResponeResult(String responseString) {
            if (mDialog != null) {
                try {
                    mDialog.dismiss();
                } catch (Exception e) {
                }
                mDialog = null;
            }
        }
    }
}
