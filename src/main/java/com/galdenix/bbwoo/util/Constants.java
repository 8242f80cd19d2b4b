/*
 * Holds the app's fixed values: two page addresses, a numeric limit, stored-preference keys,
 * request and response field names, and integer request codes. Every member is a public static
 * final String or int set to a literal, so each is a compile-time constant that Java copies into
 * the classes that read it. Changing a value therefore means rebuilding those callers too. At
 * runtime only the string values matter, since keys are matched as literal text and not by field
 * name.
 */
package com.galdenix.bbwoo.util;

/**
 * Declares no methods or instance fields, so it is only read through its static fields.
 */
public class Constants {
    public static final String TERMS_URL = "http://www.sample-site.example/terms.html";
    public static final String PRIVACY_URL = "http://www.sample-site.example/privacy.html";
    /**
     * This int count is a separate constant from SP_MATCH_PLAY_LIMIT further down, which is a key
     * string; the two share a name stem but not a value.
     */
    public static final int MATCH_PLAY_LIMIT = 100;

    // shared preference keys
    public static final String SP_PROFILE = "profile";
    /**
     * Each SP_ value is the exact key under which a value is stored. Changing a value here leaves
     * data already saved under the old key unread.
     */
    public static final String SP_PROFILE_COMPL = "profile_completion";
    public static final String SP_BLOCKED_USER = "blocked";
    public static final String SP_AUTH_TOKEN = "auth_token";
    public static final String SP_FIRST_USAGE = "first_usage";
    public static final String SP_NEARBY_PREFERENCE = "nearby_preference";
    public static final String SP_PERMISSION_CHECK_FLAG = "permission_check_flag";
    public static final String SP_SEARCH_PREFERENCE = "search_preference";
    public static final String SP_LAST_LOGIN_PREFERENCE = "last_login_preference";
    public static final String SP_NOTIFICATION_SETTING = "notification_setting";
    public static final String SP_FLAGS = "flags";
    /**
     * The SP_FLAGS_ names share a prefix but their values do not: only "flag_agreement" starts
     * with "flag". Searches for stored data should use the values.
     */
    public static final String SP_FLAGS_SHOW_NOTIFICATION_TIP = "show_notification_tip";
    public static final String SP_FLAGS_AGREEMENT = "flag_agreement";
    public static final String SP_FLAGS_SHOW_CHRIS = "show_chris";
    public static final String SP_NEWBIE_PREFERENCE = "newbie_preference";
    public static final String SP_MATCH_USER = "match_users";
    public static final String SP_MATCH_PLAY_LIMIT = "match_play_limit";
    public static final String SP_HISTORY_MARK = "history_mark";
    public static final String SP_SUBSCRIPTION_VERIFY = "subscription_verify";
    /**
     * The field name is spelled as it stands, but its stored key is "unverified_purchase". Trace
     * saved data by this value, not by the field name.
     */
    public static final String SP_UNVERFIY_PURCHASE = "unverified_purchase";

    /**
     * Despite its name, this holds the key text "api_version", not a version number.
     */
    public static final String API_VERSION = "api_version";

    public static final String NET_ERR = "N@@Err";
    public static final String PHOTO_TRANSITION_NAME_PREFIX = "photo#";

    // net request/result keys
    public static final String INF_RESULT = "result";
    /**
     * Each INF_ value is a field name matched exactly as written. Keys that look alike stay
     * distinct: INF__ID is "_id", INF_ID is "id", INF_UID is "uid" and INF_USER_ID is "user_id".
     */
    public static final String INF_SERVICE = "service";
    public static final String INF_TOKEN = "token";
    public static final String INF_MATCH = "match";
    public static final String INF_LIST = "list";
    public static final String INF_USER = "user";
    public static final String INF_USER_ID = "user_id";
    public static final String INF_CHECK_USER_ID = "check_user_id";
    public static final String INF_ITEMS = "items";
    public static final String INF_KEY = "key";
    public static final String INF_FILTER_TYPE = "filter_type";
    public static final String INF_DEL_UID = "del_uid";
    public static final String INF_BLOCK_UID = "block_user_id";
    public static final String INF_IS_PROCESSED = "is_processed";
    public static final String INF_REASON = "reason";
    public static final String INF__ID = "_id";
    public static final String INF_UID = "uid";
    public static final String INF_MESSAGE = "message";
    public static final String INF_ID = "id";
    public static final String INF_FLIRT_ENABLE = "flirt_enable";
    public static final String INF_HEADIMG = "headimg";
    public static final String INF_LX = "lx";
    public static final String INF_LY = "ly";
    public static final String INF_REPORT_UID = "report_uid";
    public static final String INF_TO = "to";
    public static final String INF_AT = "at";
    public static final String INF_LIKE_ME = "likeme";
    public static final String INF_IS_FOLLOWED = "is_followed";
    public static final String INF_TIME_INDEX = "time_index";
    public static final String INF_START_INDEX = "start_index";
    public static final String INF_NUM = "num";
    public static final String INF_VALUE = "value";
    public static final String INF_FAVD = "favd";
    public static final String INF_LIKE = "like";
    public static final String INF_COMMENTS = "comments";
    public static final String INF_MEMBERSHIP = "membership";
    public static final String INF_CONTENT = "content";
    public static final String INF_MOMENTS = "moments";
    public static final String INF_IMAGES = "images";
    public static final String INF_DETAIL = "detail";
    public static final String INF_MOMENT_DATA = "moment_data";
    public static final String INF_TYPE = "type";
    /**
     * The field name and the wire key differ here: the public album key is "common_album". Tracing
     * data by the name alone will not find it.
     */
    public static final String INF_PUBLIC_PHOTOS = "common_album";
    public static final String INF_PRIVATE_PHOTOS = "private_album";
    public static final String INF_PAGE = "page";
    public static final String INF_PER_PAGE = "per_page";
    public static final String INF_DATE = "date";
    public static final String INF_INDEX = "index";
    public static final String INF_OPTION = "option";
    public static final String INF_OLD_PWD = "old_pwd";
    public static final String INF_NEW_PWD = "new_pwd";
    public static final String INF_PHOTO = "photo";
    public static final String INF_PHOTO_ID = "photo_id";
    public static final String INF_ACTION = "action";

    // start data Index
    public static final String INIT_PAGE = "init_page";

    /**
     * Request codes are grouped by thousands: 901-904 for permissions, 1001-1004 for photos,
     * 2001-2007 for profile screens, 3001, then 4002, 5002-5004 and 6001-6004. Every value is
     * different, and results are told apart only by their code, so a new code must not reuse one.
     * Android's androidx FragmentActivity rejects request codes outside the lower 16 bits, so new
     * codes should also stay below 65536.
     */
    public static final int REQ_PERMISSION = 901;
    public static final int REQ_TAKE_PHOTO_PERMISSION = 902;
    public static final int REQ_SELECT_PHOTO_PERMISSION = 903;
    public static final int REQ_LOCATION_PERMISSION = 904;

    public static final int REQ_TAKE_PHOTO = 1001;
    public static final int REQ_SELECT_PHOTO = 1002;
    public static final int REQ_CROP_PHOTO = 1003;
    public static final int REQ_VERIFY_PHOTO = 1004;

    public static final int REQ_ABOUT_ME = 2001;
    public static final int REQ_ABOUT_MY_MATCH = 2002;
    public static final int REQ_HOBBIES = 2003;
    public static final int REQ_PROFILE_EDIT = 2004;
    public static final int REQ_NOTIFICATION = 2005;
    public static final int REQ_MEMBERSHIP = 2006;
    public static final int REQ_ALBUM_EDIT = 2007;

    public static final int REQ_PREFERENCE = 3001;

    public static final int REQ_PHOTO_BROWSE = 4002;
    public static final int REQ_LOCATION = 5002;
    public static final int REQ_BODY_TYPE = 5003;
    public static final int REQ_ETHNICITY = 5004;

    public static final int REQ_MOMENT_COMMENT = 6001;
    public static final int REQ_TAKE_MOMENT_PHOTO = 6002;
    public static final int REQ_SELECT_MOMENT_PHOTO = 6003;
    public static final int REQ_CREATE_MOMENT = 6004;
    /**
     * Although it sits among the request codes, this is a String holding the literal "N/A", not a
     * code.
     */
    public static final String N_A = "N/A";
}
