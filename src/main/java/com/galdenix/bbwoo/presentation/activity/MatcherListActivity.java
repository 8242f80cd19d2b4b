/*
 * Shows a screen with a close button that acts like Back and a list fragment for the
 * base/play_history endpoint, placed in history_frame with a slide animation on the first creation
 * only. The arguments after the endpoint go to RecordListFragment.newInstance unchanged.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.fragment.RecordListFragment;

public class MatcherListActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_history);

		// The close button runs the same back handling as the system key.
		findViewById(R.id.history_close).setOnClickListener(view -> onBackPressed());

        // On a recreation the system restores the list.
        if (savedInstanceState == null) initFragment();
	}

    private void initFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Entering slides in from the right; leaving slides out to the right.
        fragmentTransaction.setCustomAnimations(
                R.animator.slide_in_right, R.animator.slide_out_right);
        fragmentTransaction.add(R.id.history_frame, RecordListFragment.newInstance(
                "base/play_history",
                3,
                false,
                R.string.no_matches,
                R.drawable.blank_page,
                R.string.liked_me_tip,
                R.string.see_all_likes));
        fragmentTransaction.commit();
    }
}
