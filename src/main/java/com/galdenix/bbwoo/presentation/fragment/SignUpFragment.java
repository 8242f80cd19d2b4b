/*
 * First sign-up step: it collects nickname, email and password, checks them locally, then asks the
 * server whether the email is free before moving on. Entered values are kept in the hosting
 * SignUpActivity's RegInfo, which initData reads to refill the fields and storeInfoAndGoNext
 * writes before the next step is shown. The next-step fragment is created once in the constructor
 * and linked back to this one, so going back and forward reuses the same instance. The host has to
 * be a SignUpActivity, because several methods cast getActivity() to it.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.RegInfo;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.SignUpActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.input.SmartTextInputLayout;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SignUpFragment extends ToolbarFragment implements View.OnClickListener, SmartTextInputLayout.TextChangeListener {
    public static final String TAG = "SignUpFragment";
    private SmartTextInputLayout nicknameLayout;
    private SmartTextInputLayout emailLayout;
    private SmartTextInputLayout passwordLayout;

    private TextView nextButton;

    /**
     * Created once per instance, so repeated taps on Next show the same SignUpMoreFragment.
     */
    private Fragment nextFragment;

    public SignUpFragment() {
        nextFragment = new SignUpMoreFragment();
        ((SignUpMoreFragment)nextFragment).setParentFragment(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_signup, container, false);
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);
        initView(view);
        return view;
    }

    /**
     * Registers this fragment as the host's active fragment each time it starts, including when it
     * shows again after the next step.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((SignUpActivity)getActivity()).setActiveFragment(this);
    }

    @Override
    protected void setBackNavigation() {
        // The back arrow finishes the whole sign-up activity, and the exit transition is set right
        // after finish.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                ((BaseActivity)getActivity()).setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_RIGHT_OUT);
            }
        });
    }

    private void initView(View view) {
        nicknameLayout = view.findViewById(R.id.sign_up_name_layout);
        nicknameLayout.setTextChangeListener(this);
        emailLayout = view.findViewById(R.id.sign_up_email_layout);
        emailLayout.setTextChangeListener(this);
        passwordLayout = view.findViewById(R.id.sign_up_password_layout);
        passwordLayout.setTextChangeListener(this);

        nextButton = view.findViewById(R.id.sign_up_button);
        nextButton.setOnClickListener(this);

        // Called last so that all three input layouts exist before values are filled in.
        initData();
    }

    /**
     * Refills the fields from RegInfo, for example after coming back from the next step; empty
     * stored values are left out.
     */
    private void initData() {
        RegInfo info = ((SignUpActivity)getActivity()).getRegData();
        if (!CommonLib.empty(info.nickname)) {
            nicknameLayout.setInputText(info.nickname);
        }
        if (!CommonLib.empty(info.email)) {
            emailLayout.setInputText(info.email);
        }
        if (!CommonLib.empty(info.password)) {
            passwordLayout.setInputText(info.password);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_up_button) {
            // Validation stops at the first failing rule and shows its error on that field; the
            // server check runs only when every rule passes.
            if (!verifyUserInput()) {
                return;
            }
            checkEmail();
        }
    }

    /**
     * Checks run in field order, and the first failure sets one error and returns false. Example:
     * the nickname "ann lee" fails the blank check, and a password of 5 by CommonLib.strlen fails
     * the minimum, while 6 to 16 passes.
     */
    private boolean verifyUserInput() {
        if(CommonLib.empty(nicknameLayout.getEditText().getText().toString())){
            nicknameLayout.setError(R.string.nickname_empty);
            return false;
        }
        // More than 16 characters by String.length fails.
        if (nicknameLayout.getEditText().getText().toString().length() > 16) {
            nicknameLayout.setError(R.string.nickname_exceed_words);
            return false;
        }
        if (nicknameLayout.getEditText().getText().toString().contains(" ")) {
            nicknameLayout.setError(R.string.nickname_has_blank);
            return false;
        }
        if (CommonLib.empty(emailLayout.getEditText().getText().toString())){
            emailLayout.setError(R.string.email_empty);
            return false;
        }
        if (!CommonLib.isEmail(emailLayout.getEditText().getText().toString())) {
            emailLayout.setError(R.string.email_format_error);
            return false;
        }
        if (CommonLib.empty(passwordLayout.getEditText().getText().toString())) {
            passwordLayout.setError(R.string.password_empty);
            return false;
        }
        if (CommonLib.strlen(passwordLayout.getEditText().getText().toString()) < 6) {
            passwordLayout.setError(R.string.password_less_6_char);
            return false;
        }
        if (CommonLib.strlen(passwordLayout.getEditText().getText().toString()) > 16) {
            passwordLayout.setError(R.string.password_more_16_char);
            return false;
        }

        return true;
    }

    private void checkEmail() {
        RequestParams params = new RequestParams();
        params.put("email", emailLayout.getEditText().getText().toString());

        // Any failure response is shown as the email already existing; a cancel does nothing and
        // leaves the user on this step.
        NetClient.getInstance().submitRequest(getActivity(), "base/check_email", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject response) {
                emailLayout.setError(R.string.email_exists);
            }

            @Override
            public void onSuccess(JSONObject response) {
                storeInfoAndGoNext();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Saves the current field text, which may have changed while checkEmail waited for its reply.
     */
    private void storeInfoAndGoNext() {
        RegInfo info = ((SignUpActivity)getActivity()).getRegData();
        info.email = emailLayout.getEditText().getText().toString();
        info.password = passwordLayout.getEditText().getText().toString();
        info.nickname = nicknameLayout.getEditText().getText().toString();

        // The switch to the next fragment happens only when the inherited isShowing flag is set;
        // the data is stored either way.
        if (isShowing) {
            toFragment(R.id.fragment_registration, nextFragment, true);
        }
    }

    @Override
    public void onTextChange() {
        // Only changes the button's look; a tap still goes through verifyUserInput whatever the
        // colour.
        if (!CommonLib.empty(emailLayout.getEditText().getText().toString()) && !CommonLib.empty(passwordLayout.getEditText().getText().toString()) && !CommonLib.empty(nicknameLayout.getEditText().getText().toString())) {
            nextButton.setBackgroundResource(R.drawable.layout_border_main_color);
        } else {
            nextButton.setBackgroundResource(R.drawable.layout_border_gray);
        }
    }
}
