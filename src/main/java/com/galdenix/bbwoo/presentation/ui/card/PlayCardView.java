/*
 * Shows one user's profile as a rounded card. initView inflates l_single_card and keeps the image
 * and greeting button, and setContent fills the name, badges, distance and photo from a User and
 * sets the click handlers. CardQueueView animates the card's size through setWidth and setHeight,
 * and those setters and setLayoutParams keep the main image 85 dp shorter than the card.
 */
package com.galdenix.bbwoo.presentation.ui.card;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.util.CommonLib;

import static com.galdenix.bbwoo.util.CommonLib.dip2px;
import static com.galdenix.bbwoo.util.CommonLib.empty;
import static com.galdenix.bbwoo.util.ProfileHelper.getShortDescription;

public class PlayCardView extends CardView {

	private ImageView imageView;
	private User user;
	private View sayHiButton;

	public PlayCardView(Context context) {
		super(context);
		initView(context);
	}

	public PlayCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PlayCardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.l_single_card, this, true);
		setRadius(dip2px(context, 15));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setElevation(0f);
		}
		imageView = findViewById(R.id.card_image);
		sayHiButton = findViewById(R.id.card_say_hi);
	}

	public void setContent(final User user) {
		this.user = user;

		TextView nickname = findViewById(R.id.card_nickname);
		// VIP users' names use main_color and all others use black_222222.
		nickname.setTextColor(getResources().getColor(user.isVip() ? R.color.main_color : R.color.black_222222));
		nickname.setText(getResources().getString(R.string.name_and_age, user.getNickname(), user.getAge()));
		TextView genderAndAge = findViewById(R.id.card_age_gender);
		String description = getShortDescription(user);
		genderAndAge.setText(description);
		// The photo is requested only when a head image is set; otherwise the image view is left
		// as it was.
		if (!empty(user.getHeadImage())) {
			ImageLoaderHelper.showRoundCornerImage(getContext(), PhotoUtil.getImageUrl(user.getHeadImage(), PhotoUtil.AVATAR, user.getId()), imageView, dip2px(getContext(), 10), R.drawable.empty_image_c10, false);
		}

		View vipLogo = findViewById(R.id.card_vip_logo);
		vipLogo.setVisibility(user.isVip() ? VISIBLE : GONE);

		View verifyLogo = findViewById(R.id.card_verify_logo);
		verifyLogo.setVisibility(user.isVerified() ? VISIBLE : GONE);

		String distanceStr = CommonLib.formatDistance(user.getDistance());
		View distanceLabel = findViewById(R.id.card_distance);
		// The label hides when the formatted distance is empty, though its text is still set.
		distanceLabel.setVisibility(!empty(distanceStr) ? VISIBLE : GONE);
		TextView distance = findViewById(R.id.card_distance_txt);
		distance.setText(getContext().getString(R.string.distance_km, distanceStr));

		// Handlers are replaced on each call and capture the given user, so a card given new
		// content acts on the new user.
		sayHiButton.setOnClickListener(v -> IMUtils.showChatPage((BaseActivity) getContext(), user));
		verifyLogo.setOnClickListener(v -> CommonLib.showVerifyIntro(getContext()));
		vipLogo.setOnClickListener(v -> CommonLib.showVipIntro(getContext()));
	}

	public View getSayHiButton() {
		return sayHiButton;
	}

	public User getContent() {
		return this.user;
	}

	public ImageView getMainImage() {
		return imageView;
	}

	/**
	 * Target of CardQueueView's width animator; it changes the existing layout params in place, so
	 * the card must already have params from its parent.
	 */
	public void setWidth(int width) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		requestLayout();
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = height;
		// Keeps the image 85 dp shorter than the card, the same rule setLayoutParams applies.
		if (imageView != null && imageView.getLayoutParams() != null) {
			imageView.getLayoutParams().height = height - dip2px(getContext(), 85);
		}
		requestLayout();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// Runs for every params change, including those from CardQueueView.scaleCard; the null
		// checks skip the resize while the image or its params are not yet available.
		if (imageView != null && imageView.getLayoutParams() != null) {
			imageView.getLayoutParams().height = params.height - dip2px(getContext(), 85);
			requestLayout();
		}
	}
}
