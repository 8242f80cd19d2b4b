/*
 * Turns numeric error codes into Android string resource IDs for user-facing messages. The codes
 * come from the error_code field of server responses, or are -1 and 100, which NetClient itself
 * puts into the error objects it builds for network failures.
 */
package com.galdenix.bbwoo.net;

import com.galdenix.bbwoo.R;

public class ErrorDef {
    public static final int ErrorCode_n1 = -1;
    public static final int ErrorCode_100 = 100;
    public static final int ErrorCode_101 = 101;
    public static final int ErrorCode_102 = 102;
    public static final int ErrorCode_104 = 104;
    public static final int ErrorCode_106 = 106;
    public static final int ErrorCode_107 = 107;
    public static final int ErrorCode_110 = 110;
    public static final int ErrorCode_111 = 111;

    public static final int ErrorCode_201 = 201; //send rose failed
    public static final int ErrorCode_202 = 202; //follow error
    public static final int ErrorCode_155 = 155;
    public static final int ErrorCode_156 = 156;
    public static final int ErrorCode_157 = 157;
    public static final int ErrorCode_158 = 158;
    public static final int ErrorCode_159 = 159;
    public static final int ErrorCode_160 = 160;

    public static final int ErrorCode_999 = 999;

    /**
     * Returns a string resource ID for any int and never fails. For example, 157 and 159 both give
     * limit_reach, while an unlisted code such as 0, 999 or 108 falls through to network_error.
     * Note that 156 maps to user_not_exist and 101 maps to the separate user_not_exists resource.
     */
    public static int getErrorMessageResouce(int code){
        switch (code){
            case ErrorCode_n1: return R.string.internal_error;
            case ErrorCode_100: return R.string.network_error;
            case ErrorCode_101: return R.string.user_not_exists;
            case ErrorCode_104: return R.string.email_exists;
            case ErrorCode_106: return R.string.session_expired;
            case ErrorCode_107: return R.string.user_is_banned;
            case ErrorCode_110: return R.string.coins_insufficient;
            case ErrorCode_111: return R.string.blocked_by;
            case ErrorCode_102: return R.string.wrong_password;
            // This case has no return, so it falls through to 159 and both codes share one
            // message.
            case ErrorCode_157:
            case ErrorCode_159: return R.string.limit_reach;
            case ErrorCode_155: return R.string.invalid_email;
            case ErrorCode_156: return R.string.user_not_exist;

            case ErrorCode_201: return R.string.send_rose_error;

            case ErrorCode_158: return R.string.verify_code_expired;
            case ErrorCode_160: return R.string.verify_code_error;

            case ErrorCode_202: return R.string.add_fav_error;

            // Unknown codes are shown as a network error rather than left without text.
            default: return R.string.network_error;
        }
    }
}
