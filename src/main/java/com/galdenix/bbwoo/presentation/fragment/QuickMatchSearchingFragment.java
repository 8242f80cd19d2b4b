/*
 * Shows the user's head image as a circle and, while the fragment is started, pulses the frame
 * around it by growing it to three times its size while fading it out, over and over. onStart
 * builds and starts a new animator set each time, and onStop cancels it and puts the frame back at
 * rest.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;

public class QuickMatchSearchingFragment extends Fragment {
    private RelativeLayout animFrame;
    private ImageView userImage;
    /**
     * Replaced on every onStart. onStop cancels whichever set is current, so it depends on onStart
     * having run first.
     */
    private AnimatorSet animatorSet;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_quick_match_searching, container, false);
        animFrame = view.findViewById(R.id.quick_match_searching_anim_frame);
        userImage = view.findViewById(R.id.quick_match_search_image);

        Profile profile = UserInfoHolder.getInstance().getProfile();
        ImageLoaderHelper.showCircleImage(getActivity(), PhotoUtil.getImageUrl(profile.getHeadImage(), 1, profile.getId()), userImage, R.drawable.empty_head_img);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        startSearchingAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The endless pulse ends with the started state. The frame is put back at rest, so the
        // pulse onStart runs again grows it from 1x, as the first did.
        animatorSet.cancel();
        animFrame.setScaleX(1);
        animFrame.setScaleY(1);
        animFrame.setAlpha(1);
    }

    private void startSearchingAnimation() {
        // With a single value, each animator starts from the frame's current value. From rest, one
        // cycle goes from 1x to 3x in scale and from 1 to 0 in alpha.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(animFrame, "scaleX", 3f);
        animatorX.setDuration(2000);
        // INFINITE with RESTART sends each 2000 ms cycle back to its start values, so the pulse
        // never ends on its own.
        animatorX.setRepeatCount(ValueAnimator.INFINITE);
        animatorX.setRepeatMode(ValueAnimator.RESTART);

        ObjectAnimator animatorY = ObjectAnimator.ofFloat(animFrame, "scaleY", 3f);
        animatorY.setDuration(2000);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        animatorY.setRepeatMode(ValueAnimator.RESTART);

        ObjectAnimator animatorA = ObjectAnimator.ofFloat(animFrame, "alpha", 0);
        animatorA.setDuration(2000);
        animatorA.setRepeatCount(ValueAnimator.INFINITE);
        animatorA.setRepeatMode(ValueAnimator.RESTART);

        animatorSet = new AnimatorSet();
        // The three play together with equal durations, so they stay in step and the frame is
        // fully faded when it is largest.
        animatorSet.playTogether(animatorX, animatorY, animatorA);
        animatorSet.start();
    }
}
