/*
 * Hosts the password-reset flow by placing ForgetPwdSendEmailFragment into the sign-up layout's
 * fragment container. It also keeps email and verifyCode as public fields, which are left for
 * other code to fill.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.fragment.ForgetPwdSendEmailFragment;

public class ForgetPasswordActivity extends BaseActivity {
    public String email;
    public String verifyCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already in place when the base class's onCreate
        // runs.
        envColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_sign_up);
        initView();
    }

    private void initView() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // These slide animations apply only to this add transaction.
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
        fragmentTransaction.add(R.id.fragment_registration, new ForgetPwdSendEmailFragment());
        fragmentTransaction.commit();
    }
}
