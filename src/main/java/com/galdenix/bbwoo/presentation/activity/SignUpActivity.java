/*
 * Hosts the sign-up flow. It holds one RegInfo that its fragments reach through getRegData, shows
 * SignUpFragment on start, and forwards activity results to whichever fragment last called
 * setActiveFragment.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.RegInfo;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.fragment.SignUpFragment;

public class SignUpActivity extends BaseActivity {
    private RegInfo mRegInfo;

    private Fragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        envColor = Color.WHITE;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_sign_up);
        mRegInfo = new RegInfo();
        initView();
    }

    private void initView() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_right);
        SignUpFragment fragment = new SignUpFragment();
        // replace, not add: on a recreation the restored step goes, as mRegInfo starts anew too.
        fragmentTransaction.replace(R.id.fragment_registration, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an active fragment the result goes only to the base class; the super call always
        // runs first.
        if (activeFragment != null) {
            activeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only the latest fragment is kept; passing null stops the forwarding.
     */
    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public RegInfo getRegData() {
        return mRegInfo;
    }
}
