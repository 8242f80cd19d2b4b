/*
 * Shows the signed-in user's account page: avatar, nickname, a short profile line, VIP and
 * verification badges, a notification counter and links to other screens. Each render method reads
 * the profile and badge afresh from the shared UserInfoHolder, so the screen changes only when one
 * of them runs. They run when the view is created, on resume, on a VipStatusChangeEvent delivered
 * on the main thread, or when a launched screen returns RESULT_OK. The event-bus registration
 * lasts only as long as the view, so events sent while no view exists are not received here.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.event.VipStatusChangeEvent;
import com.galdenix.bbwoo.presentation.activity.FeedbackActivity;
import com.galdenix.bbwoo.presentation.activity.NotificationListActivity;
import com.galdenix.bbwoo.presentation.activity.ProfileEditActivity;
import com.galdenix.bbwoo.presentation.activity.SettingActivity;
import com.galdenix.bbwoo.presentation.activity.UserMomentListActivity;
import com.galdenix.bbwoo.presentation.activity.VerificationActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.FontTextView;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.ProfileHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountFragment extends ToolbarFragment implements View.OnClickListener {

    private ImageView avatarView, vipIcon;
    private View photoVerifyArrow, verifyIcon;
    private FontTextView photoVerifyState;
    private TextView nickView, profileView, notificationIndicator;
    private View membershipView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_account, container, false);

        // The guard matters because onCreateView can run again on the same instance after
        // onDestroyView, and EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initView(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Only the membership views are refreshed here; nickname, avatar and profile text are left
     * unchanged by this event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChange(VipStatusChangeEvent e) {
        renderMembershipLink();
    }

    /**
     * Binds every view that the render methods use, so it must finish before renderProfileInfo and
     * renderMembershipLink run.
     */
    private void initView(View fragView) {
        Profile profile = UserInfoHolder.getInstance().getProfile();
        avatarView = fragView.findViewById(R.id.account_top_avatar);
        profileView = fragView.findViewById(R.id.account_top_short_profile);
        vipIcon = fragView.findViewById(R.id.account_vip_icon);
        // This sets an initial VIP icon state, which renderMembershipLink then sets again a few
        // lines below.
        vipIcon.setVisibility(profile.isVip() ? View.VISIBLE : View.GONE);
        verifyIcon = fragView.findViewById(R.id.account_verify_icon);
        verifyIcon.setVisibility(profile.isVerified() ? View.VISIBLE : View.GONE);
        nickView = fragView.findViewById(R.id.account_top_nick);

        // The nickname is set again inside renderProfileInfo.
        nickView.setText(profile.getNickname());
        notificationIndicator = fragView.findViewById(R.id.account_notification_indicator);
        photoVerifyState = fragView.findViewById(R.id.account_verify_state);
        photoVerifyArrow = fragView.findViewById(R.id.account_verify_arrow);

        renderProfileInfo();

        membershipView = fragView.findViewById(R.id.account_upgrade_frame);
        renderMembershipLink();

        fragView.findViewById(R.id.account_buy_vip).setOnClickListener(this);
        fragView.findViewById(R.id.account_notification_frame).setOnClickListener(this);
        fragView.findViewById(R.id.account_feedback_frame).setOnClickListener(this);
        fragView.findViewById(R.id.account_verify_frame).setOnClickListener(this);
        fragView.findViewById(R.id.account_my_moments_frame).setOnClickListener(this);
        fragView.findViewById(R.id.account_setting_frame).setOnClickListener(this);
        fragView.findViewById(R.id.account_top_edit_profile_link).setOnClickListener(this);
    }

    /**
     * Maps the profile's verify status to a label, a color and the arrow. Statuses 0 and 1 show
     * the not-verified text and 3 the verify-again text, both with the arrow; 2 shows pending and
     * 4 verified, both without it. Any other value leaves the views as they were.
     */
    private void renderVerificationIcons() {
        Profile profile = UserInfoHolder.getInstance().getProfile();
        switch (profile.getVerifyStatus()) {
            case 0:
            case 1:
                photoVerifyState.setText(R.string.verification_no);
                photoVerifyState.setTextColor(getResources().getColor(R.color.brown));
                photoVerifyArrow.setVisibility(View.VISIBLE);
                break;

            case 3:
                photoVerifyState.setText(R.string.verify_again);
                photoVerifyState.setTextColor(getResources().getColor(R.color.reply));
                photoVerifyArrow.setVisibility(View.VISIBLE);
                break;

            case 2:
                photoVerifyState.setText(R.string.pending);
                photoVerifyState.setTextColor(Color.parseColor("#808080"));
                photoVerifyArrow.setVisibility(View.GONE);
                break;

            case 4:
                photoVerifyState.setText(R.string.verified);
                photoVerifyState.setTextColor(getResources().getColor(R.color.main_color));
                photoVerifyArrow.setVisibility(View.GONE);
                break;
        }
    }

    private void renderTopAvatar(String imgUrl) {
        ImageLoaderHelper.showCircleImage(getActivity(), imgUrl, avatarView, R.drawable.empty_head_img, false);
    }

    /**
     * Reads isVip from the holder on each call. A VIP hides the upgrade frame, shows the VIP icon
     * and gets the radius_main_n background; a non-VIP gets the reverse.
     */
    private void renderMembershipLink() {
        Log.i("AccountF", "VIP: " + UserInfoHolder.getInstance().getProfile().isVip());
        membershipView.setVisibility(UserInfoHolder.getInstance().getProfile().isVip() ? View.GONE : View.VISIBLE);
        vipIcon.setVisibility(UserInfoHolder.getInstance().getProfile().isVip() ? View.VISIBLE : View.GONE);
        avatarView.setBackgroundResource(UserInfoHolder.getInstance().getProfile().isVip() ? R.drawable.radius_main_n : R.drawable.radius_white);
    }

    @Override
    protected boolean hasBackNav() {
        return false;
    }

    /**
     * Joins the age and the gender text with ", " and adds ", place" only when CommonLib.empty
     * reports the location as not empty, so a profile without a location gives just two parts.
     */
    private String getShortProfile(Profile profile) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ProfileHelper.getAge(profile.getBirthday()));
        buffer.append(", ");
        buffer.append(ProfileHelper.getSexualityText(profile.getGender()));
        String place = ProfileHelper.getLocationDescription(profile);
        if (!CommonLib.empty(place)) {
            buffer.append(", ");
            buffer.append(place);
        }
        return buffer.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which also picks up changes made in screens started without a
        // result callback, such as VerificationActivity.
        setNotificationIndicator();
        renderVerificationIcons();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The request codes must match the cases in onActivityResult.
            case R.id.account_buy_vip:
                ((BaseActivity) getActivity()).startNextActivityForResult(new Intent(getActivity(), VipUpgradeActivity.class), Constants.REQ_MEMBERSHIP, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
                break;

            case R.id.account_notification_frame:
                ((BaseActivity) getActivity()).startNextActivityForResult(new Intent(getActivity(), NotificationListActivity.class), Constants.REQ_NOTIFICATION, AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT);
                break;

            case R.id.account_feedback_frame:
                ((BaseActivity) getActivity()).startNextActivity(getActivity(), FeedbackActivity.class);
                break;

            case R.id.account_verify_frame:
                // Verification opens only for statuses other than 2 and 4, the two states that
                // renderVerificationIcons shows without an arrow.
                Profile profile = UserInfoHolder.getInstance().getProfile();
                if (profile.getVerifyStatus() != 2 && profile.getVerifyStatus() != 4) {
                    ((BaseActivity) getActivity()).startNextActivity(getActivity(), VerificationActivity.class);
                }
                break;

            case R.id.account_setting_frame:
                ((BaseActivity) getActivity()).startNextActivity(getActivity(), SettingActivity.class);
                break;

            case R.id.account_my_moments_frame:
                Intent inte = new Intent(getActivity(), UserMomentListActivity.class);
                // Passes the current user's id under the "uid" extra.
                inte.putExtra("uid", UserInfoHolder.getInstance().getProfile().getId());
                ((BaseActivity) getActivity()).startNextActivity(inte);
                break;

            case R.id.account_top_edit_profile_link:
                ((BaseActivity) getActivity()).startNextActivityForResult(new Intent(getActivity(), ProfileEditActivity.class), Constants.REQ_PROFILE_EDIT, AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK changes nothing; each handled request code reruns only the
        // render method for what that screen can change.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case Constants.REQ_NOTIFICATION:
                setNotificationIndicator();
                break;

            case Constants.REQ_MEMBERSHIP:
                renderMembershipLink();
                break;
            case Constants.REQ_PROFILE_EDIT:
                renderProfileInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Depends on avatarView, nickView and profileView having been bound by initView.
     */
    private void renderProfileInfo() {
        Profile profile = UserInfoHolder.getInstance().getProfile();
        renderTopAvatar(PhotoUtil.getImageUrl(profile.getHeadImage(), 1, profile.getId()));
        nickView.setText(profile.getNickname());
        profileView.setText(getShortProfile(profile));
    }

    public void setNotificationIndicator() {
        // The count comes from the holder's badge, not from any result intent.
        int count = UserInfoHolder.getInstance().getBadge().getNewNotificationCount();
        notificationIndicator.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        if (count > 0) {
            // Caps the label, so 150 shows "99+" and 42 shows "42"; at 0 or below the indicator is
            // hidden and its old text is kept.
            String text = count > 99 ? "99+" : Integer.valueOf(count).toString();
            notificationIndicator.setText(text);
        }
    }
}
