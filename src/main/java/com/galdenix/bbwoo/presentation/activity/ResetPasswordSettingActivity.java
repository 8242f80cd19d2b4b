/*
 * Lets a signed-in user set a new password: both fields must match and the confirmation must be 6
 * to 16 characters long, then the session token's stored password and the new one passed through
 * MD5Util.getMD5_32 are posted to settings/update_pwd. One TextWatcher and one focus listener
 * serve both fields, so each handler reads both inputs or switches on the view id. On success the
 * stored credentials take the new password and the screen closes; on failure an error message is
 * shown and the screen stays open.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.MD5Util;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ResetPasswordSettingActivity extends ToolbarActivity implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
    private final String TAG = "ResetPassword";

    private EditText newPasswordInput, confirmPasswordInput;
    private ImageView newPasswordInputX, confirmPasswordInputX;
    private TextView resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.at_password_reset);
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.change_password);
        initView();
    }

    private void initView() {
        newPasswordInput = findViewById(R.id.new_password_input);
        newPasswordInput.setOnFocusChangeListener(this);
        newPasswordInput.addTextChangedListener(this);

        newPasswordInputX = findViewById(R.id.new_password_input_x);
        newPasswordInputX.setOnClickListener(this);

        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        confirmPasswordInput.setOnFocusChangeListener(this);
        confirmPasswordInput.addTextChangedListener(this);

        confirmPasswordInputX = findViewById(R.id.confirm_password_input_x);
        confirmPasswordInputX.setOnClickListener(this);

        resetButton = findViewById(R.id.password_reset_button);
        resetButton.setOnClickListener(this);
    }

    /**
     * Nothing is sent unless verifyInputs passes. The old_pwd value is taken as is from the
     * session token, while the new password is converted before sending.
     */
    private void doReset() {
        if (verifyInputs()) {
            String newPassword = newPasswordInput.getText().toString();
            RequestParams params = new RequestParams();
            params.put("old_pwd", BBWooApp.getAuthStatusManager().getSessionToken().getPwd());
            params.put("new_pwd", MD5Util.getMD5_32(newPassword));
            NetClient.getInstance().submitRequest(this, "settings/update_pwd", params, new NetClient.OnJsonHttpResponseCallBack() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // The typed password, not its converted form, is handed on, as sign-in also
                    // does with saveAuthToken.
                    resetSuccess(newPassword);
                }

                @Override
                public void onFail(JSONObject jsonObject) {
                    showErrorMessage("ResetPassword", "Reset password failed", jsonObject);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Keeps the email already in the session token, stores the new password with it, then closes
     * this screen.
     */
    private void resetSuccess(String newPassword) {
        BBWooApp.getAuthStatusManager().saveAuthToken(BBWooApp.getAuthStatusManager().getSessionToken().getEmail(), newPassword);
        finish();
    }

    /**
     * Shows an alert and returns false at the first broken rule. For example, "abc" in both fields
     * fails the length rule with wrong_password, while "abcdef" and "abcdeg" pass it and fail with
     * password_need_same. Length is measured on the confirmation only; the equality check then
     * holds the new password to the same bounds.
     */
    private boolean verifyInputs() {
        if (CommonLib.empty(newPasswordInput.getText()) || CommonLib.empty(confirmPasswordInput.getText())
                || CommonLib.strlen(confirmPasswordInput.getText().toString()) < 6 || CommonLib.strlen(confirmPasswordInput.getText().toString()) > 16) {
            DialogFactory.showAlertDialog(this, R.string.wrong_password);
            return false;
        }
        if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            DialogFactory.showAlertDialog(this, R.string.password_need_same);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each clear icon empties its own field. setText("") also fires afterTextChanged, which
        // turns the reset button gray.
        switch (v.getId()) {
            case R.id.new_password_input_x:
                newPasswordInput.setText("");
                break;
            case R.id.confirm_password_input_x:
                confirmPasswordInput.setText("");
                break;
            case R.id.password_reset_button:
                doReset();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.new_password_input:
                // A field's clear icon is shown only while that field has focus, and is taken out
                // of the layout (GONE) when focus leaves.
                newPasswordInputX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                break;
            case R.id.confirm_password_input:
                confirmPasswordInputX.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are checked whichever one changed: the button is gray while either is empty
        // and takes the main color once both hold text. This only changes the look, since a tap
        // still goes through verifyInputs.
        if (CommonLib.empty(newPasswordInput.getText()) || CommonLib.empty(confirmPasswordInput.getText())) {
            resetButton.setBackgroundResource(R.drawable.layout_border_gray);
        } else {
            resetButton.setBackgroundResource(R.drawable.layout_border_main_color);
        }
    }


}
