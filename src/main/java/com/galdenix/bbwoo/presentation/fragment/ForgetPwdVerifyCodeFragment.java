/*
 * Shows four one-character boxes for the code sent to the email that the previous step stored on
 * ForgetPasswordActivity. Each of the first three boxes moves focus to the next once it holds one
 * character, and every box change calls checkCode; when all four hold exactly one character, their
 * text is joined, saved on the activity as verifyCode, and the flow moves to the reset fragment. A
 * countdown Runnable posted on the countdown TextView starts when the view is built and restarts
 * after a successful resend to "base/set_pwd". Leaving through storeAndNextStep removes pending
 * ticks.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.ForgetPasswordActivity;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ForgetPwdVerifyCodeFragment extends ToolbarFragment implements View.OnClickListener {

    private EditText verifyCodeInput1,verifyCodeInput2,verifyCodeInput3,verifyCodeInput4;
    private View resendButton;
    private String email;
    /**
     * Number of countdown ticks, one per second, before the resend button switches to the
     * main-color style.
     */
    private static final int COUNT_DOWN = 120;
    private int resendCount = COUNT_DOWN;
    private TextView resendCountDown;
    private Fragment nextFragment = new ForgetPwdResetFragment();

    public ForgetPwdVerifyCodeFragment() {
        ((ForgetPwdResetFragment) nextFragment).setParentFragment(this);
    }

    /**
     * email must be read here, before initView, because initView writes it into the tip text; with
     * no activity it stays null.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_forget_pwd_verify, container, false);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        if (getActivity() != null){
            email = ((ForgetPasswordActivity)getActivity()).email;
        }
        initView(rootView);
        return rootView;
    }

    @Override
    protected void setBackNavigation() {
        // Back returns to the email step held in parentFragment instead of finishing the activity,
        // so the user can change the address.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toFragment(R.id.fragment_registration, parentFragment, false);
            }
        });
    }

    private void initView(View rootView){
        verifyCodeInput1 = rootView.findViewById(R.id.forget_pwd_verify_code_1);
        verifyCodeInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly one character moves focus on; deleting back to empty leaves focus where
                // it is. The fourth box has no next box, so its watcher only calls checkCode.
                if (s.toString().length() == 1){
                    verifyCodeInput2.requestFocus();
                }
                checkCode();
            }
        });
        verifyCodeInput2 = rootView.findViewById(R.id.forget_pwd_verify_code_2);
        verifyCodeInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 1){
                    verifyCodeInput3.requestFocus();
                }
                checkCode();
            }
        });
        verifyCodeInput3 = rootView.findViewById(R.id.forget_pwd_verify_code_3);
        verifyCodeInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 1){
                    verifyCodeInput4.requestFocus();
                }
                checkCode();
            }
        });
        verifyCodeInput4 = rootView.findViewById(R.id.forget_pwd_verify_code_4);
        verifyCodeInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkCode();
            }
        });
        resendCountDown = rootView.findViewById(R.id.forget_pwd_verify_resend_count_down);
        resendButton = rootView.findViewById(R.id.forget_password_resend);
        resendButton.setOnClickListener(this);
        ((TextView)rootView.findViewById(R.id.forget_pwd_verify_tip)).setText(
                getResources().getString(R.string.send_verify_code_to, email));
        // The countdown starts each time the view is built, so returning to this step starts a
        // fresh 120-tick wait.
        startResendCountDown();
    }

    private void startResendCountDown(){
        // The count is reset before the first tick is posted, so a restart after a resend begins
        // again from 120.
        resendCount = COUNT_DOWN;
        resendButton.setBackgroundResource(R.drawable.layout_border_gray);
        // drop a countdown still running so only one ticks at a time
        resendCountDown.removeCallbacks(resendCountDownTask);
        // post runs the first tick on the UI thread without delay. Trace: tick 1 shows 119, tick k
        // shows 120 - k one second after tick k-1, and tick 120, about 119 seconds in, shows 0 and
        // stops posting.
        resendCountDown.post(resendCountDownTask);
    }

    private Runnable resendCountDownTask = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once the fragment is no longer added (replaced or removed), so no new tick is posted.
            if (!isAdded()) return;
            resendCount--;
            resendCountDown.setText(getResources().getString(R.string.resend_email_time, resendCount));
            if (resendCount > 0){
                resendCountDown.postDelayed(this, 1000);
            }else{
                // Only the button's background changes when the count reaches zero; onClick does
                // not check resendCount, so a resend click is handled at any time.
                resendButton.setBackgroundResource(R.drawable.layout_border_main_color);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.forget_password_resend){
            resetPassword();
        }
    }

    public void resetPassword(){
        RequestParams params = new RequestParams();
        // Sends the email stored when the view was built; a success restarts the countdown, while
        // a failure or cancel leaves the current countdown running.
        params.put("email", email);
        NetClient.getInstance().submitRequest(getActivity(),
                "base/set_pwd",
                params, new NetClient.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        ToastUtil.showLong(R.string.verify_code_sent);
                        startResendCountDown();
                    }

                    @Override
                    public void onFail(JSONObject errorResponse) {
                    }
                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void checkCode(){
        // Runs on every edit in any box, so once all four are filled, a later change that keeps
        // each box at one character triggers it again. Example: boxes "3", "8", "1", "5" give the
        // code "3815"; a box that is empty or holds two characters blocks it.
        if (verifyCodeInput1.getText().toString().length() == 1 &&
                verifyCodeInput2.getText().toString().length() == 1 &&
                verifyCodeInput3.getText().toString().length() == 1 &&
                verifyCodeInput4.getText().toString().length() == 1){
            storeAndNextStep(new StringBuffer().append(verifyCodeInput1.getText().toString())
                    .append(verifyCodeInput2.getText().toString()).append(verifyCodeInput3.getText().toString())
                    .append(verifyCodeInput4.getText().toString()).toString());
        }
    }

    private void storeAndNextStep(String verifyCode){
        ForgetPasswordActivity activity = (ForgetPasswordActivity)getActivity();
        if (activity != null){
            // Stored on the activity next to the email from the previous step, for use later in
            // the flow.
            activity.verifyCode = verifyCode;
        }
        // Cancels the pending tick before moving on, so the countdown does not keep updating a
        // fragment that is no longer visible.
        resendCountDown.removeCallbacks(resendCountDownTask);
        if (isShowing) {
            toFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

}
