/*
 * Signs a user in: the form is checked for empty fields, the password is passed through
 * MD5Util.getMD5_32 and posted with the email to base/sign_in, and the JSON reply decides what
 * happens next. A returned token with a user object stores the profile and badge. Then, unless a
 * VPN is active for a non-tester, the session id and credentials are saved, the auth manager is
 * told, the device token is sent and HomeActivity opens. The email field is prefilled from shared
 * preferences, and a span in the footer text opens sign-up.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.net.NetStatusManager;
import com.galdenix.bbwoo.notification.DeviceTokenManager;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.input.SmartTextInputLayout;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.MD5Util;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SignInActivity extends ToolbarActivity implements View.OnClickListener, SmartTextInputLayout.TextChangeListener {
    public static final String TAG = "SignInActivity";
    private SmartTextInputLayout emailLayout, passwordLayout;
    private TextView loginButton;
    private View forgetPasswordButton;
    /**
     * Set by verifyUserInput on each login tap and read right after in onClick, so they hold the
     * values that were just checked.
     */
    private String email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        envColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.at_login);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar();
        initView();
    }

    private void initView() {
        emailLayout = findViewById(R.id.login_email_layout);
        emailLayout.setTextChangeListener(this);

        passwordLayout = findViewById(R.id.login_password_layout);
        passwordLayout.setTextChangeListener(this);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        forgetPasswordButton = findViewById(R.id.login_forget_password);
        forgetPasswordButton.setOnClickListener(this);

        String account = BBWooApp.getSharedPrefUtil().getStringData("auth_token", "email");
        // Only a non-empty saved email is filled in, so with nothing saved the field stays blank.
        if (!CommonLib.empty(account)) emailLayout.setInputText(account);

        FontTextView signUpText = findViewById(R.id.login_sign_up);
        SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.no_account_sign_up_now));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startNextActivity(SignInActivity.this, SignUpActivity.class);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.main_color));
            }
        };
        // Only characters 24 to 34 of the string resource become the link, because the end index
        // is exclusive. If a translation changes the text, these indices must follow it, and a
        // string shorter than 35 characters makes setSpan throw.
        builder.setSpan(clickableSpan, 24, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signUpText.setText(builder);
        signUpText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the link area from flashing a color when tapped.
        signUpText.setHighlightColor(Color.TRANSPARENT);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                if (verifyUserInput()) doAuthentication(email, password);
                break;

            case R.id.login_forget_password:
                startNextActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
        }
    }

    @Override
    public void onTextChange() {
        // Runs on every change in either layout: the button is gray while either field is empty
        // and takes the main color once both hold text. This only changes the look; a tap is still
        // checked by verifyUserInput.
        if (CommonLib.empty(emailLayout.getEditText().getText().toString()) ||
                CommonLib.empty(passwordLayout.getEditText().getText().toString())) {
            loginButton.setBackgroundResource(R.drawable.layout_border_gray);
        } else {
            loginButton.setBackgroundResource(R.drawable.layout_border_main_color);
        }
    }

    // Verify the user input
    private boolean verifyUserInput() {
        email = emailLayout.getInputText();
        password = passwordLayout.getInputText();

        // The email is checked first, so with both fields empty only the email error appears.
        if (CommonLib.empty(email)) {
            emailLayout.setError(R.string.email_empty);
            return false;
        }

        if (CommonLib.empty(password)) {
            passwordLayout.setError(R.string.password_empty);
            return false;
        }

        return true;
    }

    private void doAuthentication(final String email, final String password) {
        RequestParams params = new RequestParams();

        params.put("email", email);
        params.put("password", MD5Util.getMD5_32(password));

        NetClient.getInstance().submitRequest(this, "base/sign_in", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                String token = jsonObject.optString("token");
                int vip_status = jsonObject.optInt("vip_status", 0);
                int is_tester = jsonObject.optInt("is_tester", 0);
                // An empty token ends the callback silently, with no message and no navigation.
                if (!CommonLib.empty(token)) {
                    JSONObject userInfo = jsonObject.optJSONObject("user");
                    if (!CommonLib.empty(userInfo)) {
                        // The profile and badge are stored before the VPN check, so they stay
                        // stored even when the sign-in is then refused.
                        saveUserProfile(userInfo, vip_status);
                        UserInfoHolder.getInstance().getBadge().initData(userInfo.optJSONObject("badge"));
                    }
                    boolean vpnUser = NetStatusManager.isVPNActive(SignInActivity.this);
                    // Tester status is read from the user object; without one it is false. For
                    // example, with a VPN active, is_tester 1 proceeds, while is_tester 0 shows
                    // the turn_of_vpn alert and stays here.
                    boolean test_user = userInfo != null && userInfo.optInt("is_tester", 0) != 0;
                    if (vpnUser && !test_user) {
                        DialogFactory.showAlertDialog(SignInActivity.this, R.string.turn_of_vpn);
                    } else {
                        SessionManager.setSessionId(token);
                        BBWooApp.getAuthStatusManager().saveAuthToken(email, password);
                        BBWooApp.getAuthStatusManager().onAuthenticated();
                        DeviceTokenManager.sendToken(SignInActivity.this);
                        goNextStep();
                    }
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                showErrorMessage("Login", R.string.login_fail, jsonObject);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Builds a Profile from the user JSON, sets its VIP status to the top-level vip_status (0 when
     * absent) and keeps it in UserInfoHolder.
     */
    private void saveUserProfile(JSONObject profile, int vip_status) {
        if (!CommonLib.empty(profile)) {
            Profile userProfile = new Profile();
            ProfileHelper.initProfile(userProfile, profile);
            userProfile.setVipStatus(vip_status);
            UserInfoHolder.getInstance().saveProfile(userProfile);
        }
    }

    private void goNextStep() {
        startNextActivity(this, HomeActivity.class);
    }
}
