/*
 * Shows the result of the user's last photo verification from the cached profile: the verify
 * image, a success or failure icon and text, and a button that leads to the intro screen to try
 * again. The icon and text follow verifyStatus directly, while the tip and button are hidden when
 * isVerified() is true. Toolbar back closes the whole activity with a right-out transition.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.util.AnimationDef;

public class PhotoVerifyGuideFragment extends ToolbarFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_photo_verify_result, container, false);
        initToolbar(view);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.verify_photo);
    }

    @Override
    protected void setBackNavigation() {
        mToolbar.setNavigationOnClickListener(v -> {
            // The activity is finished first, and the transition for the next activity is set on
            // the same instance afterwards.
            getActivity().finish();
            ((BaseActivity)getActivity()).setNextActivityTransition(AnimationDef.ANIMATOR_ORIENTATION_RIGHT_OUT);
        });
    }

    private void initToolbar(View view) {
        this.toolbarTitleId = R.id.toolbar_title;
        mToolbar = view.findViewById(R.id.main_toolbar);
    }

    private void initView(View view) {
        Profile profile = UserInfoHolder.getInstance().getProfile();
        ImageView verifImageView = view.findViewById(R.id.photo_verify_image);
        ImageLoaderHelper.showRoundCornerImage(getActivity(), PhotoUtil.getImageUrl(profile.getVerifyImage(), 1, profile.getId()), verifImageView, 0, R.drawable.empty_image, false);

        // 4: verification succeeded
        ImageView resultImage = view.findViewById(R.id.photo_verify_icon);
        // Only status 4 counts as success here; pending, failed and any other value all get the
        // error icon and the failure text.
        resultImage.setImageResource(profile.getVerifyStatus() == 4 ? R.drawable.right_icon : R.drawable.err_icon_r);

        TextView resultText = view.findViewById(R.id.photo_verify_result);
        resultText.setText(profile.getVerifyStatus() == 4 ? R.string.verify_success : R.string.verify_failed);

        // This check is separate from the status test above, so the retry controls follow
        // isVerified() rather than status 4.
        if (profile.isVerified()) {
            view.findViewById(R.id.photo_verify_tip).setVisibility(View.GONE);
            view.findViewById(R.id.photo_verify_button).setVisibility(View.GONE);
        }

        view.findViewById(R.id.photo_verify_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoVerifyGuideFragment.this.toFragment(R.id.activity_verification_frame, new PhotoVerifyIntroFragment(), true);
            }
        });
    }
}
