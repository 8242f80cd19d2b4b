package com.galdenix.bbwoo.presentation.activity;

import android.os.Bundle;
import android.view.View;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;

/**
 * Landing screen for a signed-out user, reached from the splash, logout, session loss and the VPN
 * lock-out (extra "vpn", which also tells the user why). Its logo is the splash's shared element
 * "logo".
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_welcome);
        findViewById(R.id.welcome_sign_in).setOnClickListener(this);
        findViewById(R.id.welcome_sign_up).setOnClickListener(this);
        if (getIntent().getBooleanExtra("vpn", false)) {
            DialogFactory.showAlertDialog(this, R.string.welcome_vpn_signed_out);
        }
    }

    @Override
    public void onClick(View v) {
        startNextActivity(this, v.getId() == R.id.welcome_sign_in ? SignInActivity.class : SignUpActivity.class);
    }

    /**
     * Back leaves the app, closing the splash left under this screen too.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
