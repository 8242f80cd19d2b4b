/*
 * Shows the moments of one user by hosting a MomentListFragment for the uid given in the intent.
 * The toolbar title is "My moments" for the owner and "nickname, age" for anyone else. A missing
 * uid shows an error and closes the activity before any toolbar or fragment is set up.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.fragment.MomentListFragment;
import com.galdenix.bbwoo.util.CommonLib;

import org.json.JSONObject;

public class UserMomentListActivity extends ToolbarActivity {
    private static final String TAG = "UserMoment";

    private String momentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_user_moment_list);

        Intent data = getIntent();
        momentUserId = data.getStringExtra("uid");
        String nickname = data.getStringExtra("nickname");
        // A missing age extra becomes 0, so another user's title then reads "nickname, 0".
        int age = data.getIntExtra("age", 0);

        if (CommonLib.empty(momentUserId)) {
            showErrorMessage(TAG, R.string.unknown_error, new JSONObject());
            finishAndBack();
            return;
        }

        // The toolbar ids must be set before initToolbar, which uses them to find the views.
        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        
        if (CommonLib.isOwner(momentUserId)) {
            initToolbar(R.string.my_moments);
        } else {
            initToolbar(nickname + ", " + age);
        }

        // On a recreation the system restores the list.
        if (savedInstanceState == null) initMomentList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list starts its screens through this activity, so their results are passed on to it.
        getSupportFragmentManager().findFragmentById(R.id.user_moment_content).onActivityResult(requestCode, resultCode, data);
    }

    private void initMomentList() {
        // list type 3: moments of a single user
        MomentListFragment fragment = MomentListFragment.newInstance(MomentListFragment.USER_MOMENT_LIST, momentUserId);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.user_moment_content, fragment);
        fragmentTransaction.commit();
    }
}
