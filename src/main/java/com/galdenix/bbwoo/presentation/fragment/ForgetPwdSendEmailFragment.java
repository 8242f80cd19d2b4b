/*
 * Collects an email address, checks that it is present and well-formed, and posts it to
 * "base/forgot_pwd"; on success it stores the email on the hosting ForgetPasswordActivity and
 * switches to the verify-code step. The next-step fragment is created along with this one and
 * given this fragment through setParentFragment, which is the parentFragment that step's back
 * arrow navigates to.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.net.ErrorDef;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.ForgetPasswordActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.input.SmartTextInputLayout;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ForgetPwdSendEmailFragment extends ToolbarFragment implements View.OnClickListener {

    private View doneButton;
    private SmartTextInputLayout emailLayout;
    /**
     * Built once per instance, so every successful submit from this fragment moves to the same
     * verify-code fragment object.
     */
    private Fragment nextFragment = new ForgetPwdVerifyCodeFragment();

    /**
     * Registers this fragment with the next step at construction time, before any view exists, so
     * the link is in place however early the next step is shown.
     */
    public ForgetPwdSendEmailFragment() {
        ((ForgetPwdVerifyCodeFragment) nextFragment).setParentFragment(this);
    }

    /**
     * toolbarTitleId and mToolbar are filled before initView because the toolbar-handling code
     * they feed relies on them.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_forget_pwd_email, container, false);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = rootView.findViewById(R.id.main_toolbar);
        initView(rootView);
        return rootView;
    }

    @Override
    protected void setBackNavigation() {
        // This is the first step of the flow, so back ends the whole activity; the right-out
        // transition is requested right after finish() so the closing animation uses it.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                ((BaseActivity)getActivity()).setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_RIGHT_OUT);
            }
        });
    }

    private void initView(View rootView){
        doneButton = rootView.findViewById(R.id.forget_password_button);
        doneButton.setOnClickListener(this);
        emailLayout = rootView.findViewById(R.id.forget_password_email_layout);
        // The background only signals whether any text is present: the main-color border when
        // non-empty, gray when empty. A click still runs the full validation either way.
        emailLayout.setTextChangeListener(() -> {
            if(!CommonLib.empty(emailLayout.getInputText())){
                doneButton.setBackgroundResource(R.drawable.layout_border_main_color);
            }else{
                doneButton.setBackgroundResource(R.drawable.layout_border_gray);
            }
        }
        );
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.forget_password_button){
            if (verifyUserInput()){
                resetPassword();
            }
        }
    }

    /**
     * The empty check runs first, so a blank field reports email_empty rather than
     * email_format_error; each failure puts the message on the input layout and stops the request.
     */
    private boolean verifyUserInput(){
        if (CommonLib.empty(emailLayout.getInputText())){
            emailLayout.setError(R.string.email_empty);
            return false;
        }
        if (!CommonLib.isEmail(emailLayout.getInputText())){
            emailLayout.setError(R.string.email_format_error);
            return false;
        }

        return true;
    }

    public void resetPassword(){
        RequestParams params = new RequestParams();
        params.put("email", emailLayout.getInputText());
        NetClient.getInstance().submitRequest(getActivity(),
                "base/forgot_pwd",
                params, new NetClient.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        storeAndNextStep();
                    }

                    @Override
                    public void onFail(JSONObject errorResponse) {
                        // A failure body without "error_code" falls back to 0, which is still
                        // mapped through ErrorDef and shown as the field's error.
                        int errorCode = errorResponse.optInt("error_code", 0);
                        int errorMsg = ErrorDef.getErrorMessageResouce(errorCode);
                        emailLayout.setError(errorMsg);
                    }
                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * The email goes onto the activity first because the verify-code fragment reads it from there
     * in its onCreateView. The null check covers a response that arrives after the fragment has
     * left its activity, and the isShowing check skips the switch when this step is not on screen.
     */
    private void storeAndNextStep(){
        ForgetPasswordActivity activity = (ForgetPasswordActivity)getActivity();
        if (activity != null){
            activity.email = emailLayout.getInputText();
        }
        if (isShowing) {
            toFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

}
