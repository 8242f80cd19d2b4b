/*
 * Sets the new password as the last step of password recovery inside ForgetPasswordActivity. Two
 * password fields report edits to onTextChange, which only restyles the button. A click runs
 * verifyInput and, if it passes, resetPassword posts the hashed password with the email and code
 * already held by the activity. On success a dialog closes the whole activity, and on failure an
 * error is shown.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.ForgetPasswordActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.input.SmartTextInputLayout;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.MD5Util;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ForgetPwdResetFragment extends ToolbarFragment implements SmartTextInputLayout.TextChangeListener {

    private SmartTextInputLayout passwordLayout;
    private SmartTextInputLayout confirmPasswordLayout;
    private View resetButton;

    public ForgetPwdResetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_forget_pwd_reset, container, false);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);
        initView(view);
        return view;
    }

    private void initView(View view) {
        passwordLayout = view.findViewById(R.id.forget_password_pwd_layout);
        passwordLayout.setTextChangeListener(this);
        confirmPasswordLayout = view.findViewById(R.id.forget_password_pwd_confirm_layout);
        confirmPasswordLayout.setTextChangeListener(this);
        resetButton = view.findViewById(R.id.forget_password_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verifyInput()) {
                    resetPassword();
                }
            }
        });
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back swaps the parent fragment into the registration container instead of
                // leaving the activity.
                toFragment(R.id.fragment_registration, parentFragment, false);
            }
        });
    }

    @Override
    public void onTextChange() {
        // Only the button's look changes; it stays clickable, so verifyInput is what actually
        // blocks bad input.
        if (CommonLib.empty(passwordLayout.getEditText().getText().toString())
                || CommonLib.empty(confirmPasswordLayout.getEditText().getText().toString())) {
            resetButton.setBackgroundResource(R.drawable.layout_border_gray);
        } else {
            resetButton.setBackgroundResource(R.drawable.layout_border_main_color);
        }
    }

    private boolean verifyInput() {
        // Length must be 6 to 16 as measured by CommonLib.strlen, e.g. 5 fails and 16 passes; the
        // confirm field gets the same check below.
        if (CommonLib.empty(passwordLayout.getEditText().getText().toString())
                || CommonLib.strlen(passwordLayout.getEditText().getText().toString()) < 6
                || CommonLib.strlen(passwordLayout.getEditText().getText().toString()) > 16) {
            passwordLayout.setError(R.string.wrong_password);
            return false;
        }

        if (CommonLib.empty(confirmPasswordLayout.getEditText().getText().toString())
                || CommonLib.strlen(confirmPasswordLayout.getEditText().getText().toString()) < 6
                || CommonLib.strlen(confirmPasswordLayout.getEditText().getText().toString()) > 16) {
            confirmPasswordLayout.setError(R.string.wrong_password);
            return false;
        }

        // A mismatch is reported on the first field, even though both may be the right length.
        if (!passwordLayout.getEditText().getText().toString().equals(
                confirmPasswordLayout.getEditText().getText().toString())) {
            passwordLayout.setError(R.string.password_need_same);
            return false;
        }
        return true;
    }

    private void resetPassword() {
        RequestParams params = new RequestParams();
        // The email and verify code come from fields on ForgetPasswordActivity, so this fragment
        // must be hosted by that activity.
        params.put("email", ((ForgetPasswordActivity) this.getActivity()).email);
        params.put("verify_code", ((ForgetPasswordActivity) this.getActivity()).verifyCode);
        // Only the 32-character MD5 of the password is sent, never the typed text.
        params.put("new_pwd", MD5Util.getMD5_32(passwordLayout.getEditText().getText().toString()));
        NetClient.getInstance().submitRequest(this.getActivity(), "base/set_pwd", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // Closing the dialog finishes the activity, ending the recovery flow.
                DialogFactory.showAlertDialog(ForgetPwdResetFragment.this.getActivity(), "Password is reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ForgetPwdResetFragment.this.getActivity().finish();
                    }
                });
            }

            @Override
            public void onFail(JSONObject response) {
                // The server's response is passed through for the error message and the user stays
                // on this screen to retry.
                ViewUtil.showErrorMessage("ResetPwd", "Reset password error", response);
            }

            @Override
            public void onCancel() {

            }
        });

    }
}
