/*
 * Hosts the photo verification flow in one frame. It picks the guide fragment when the cached
 * profile's verify status is failed or success, and the intro fragment otherwise. Results and
 * permission answers are relayed down to the hosted fragments. The app's two-argument result
 * callback goes only to fragments that implement OnActivityResultCallback, while the standard
 * result goes to every fragment.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.fragment.PhotoVerifyGuideFragment;
import com.galdenix.bbwoo.presentation.fragment.PhotoVerifyIntroFragment;

public class VerificationActivity extends BaseActivity implements OnActivityResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_verification);
        initView();
    }

    private void initView() {
        // The status is read from the cached profile in UserInfoHolder, so that profile must be
        // loaded before this activity starts.
        int state = UserInfoHolder.getInstance().getProfile().getVerifyStatus();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace leaves one fragment in the frame; when the activity is recreated, initView runs
        // again and swaps in a new fragment for the current status.
        if (state == Profile.VERIFY_FAILED || state == Profile.VERIFY_SUCCESS) {
            fragmentTransaction.replace(R.id.activity_verification_frame, new PhotoVerifyGuideFragment());
        } else {
            fragmentTransaction.replace(R.id.activity_verification_frame, new PhotoVerifyIntroFragment());
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        for (Fragment fragmentItem : getSupportFragmentManager().getFragments()) {
            if (fragmentItem instanceof OnActivityResultCallback) {
                ((OnActivityResultCallback) fragmentItem).onActivityResult(requestCode, data);
            }
        }
    }

    /**
     * Every attached fragment receives the standard result, whatever its type and whichever
     * fragment made the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragmentItem : getSupportFragmentManager().getFragments()) {
            fragmentItem.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request 1001 is forwarded only to the intro fragment. Other request codes go to super,
        // which runs the callbacks registered for them.
        switch (requestCode) {
            case 1001: {
                for (Fragment fragmentItem : getSupportFragmentManager().getFragments()) {
                    if (fragmentItem instanceof PhotoVerifyIntroFragment) {
                        fragmentItem.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
