/*
 * Shows another member's profile, or the viewer's own, and offers chat, flirt, block and report
 * actions on it. onCreate reads the uid, nickname, avatar and updateContact extras, binds the
 * views in initView and shows the intent's avatar and nickname at once. For the owner it renders
 * the cached profile straight away; for anyone else loadUserDetails fetches the profile and then
 * calls updateView. updateView fills the text, the basic info list, the hobby labels and the photo
 * album. It also decides whether flirting is allowed and wires the chat button, so onClick only
 * acts once a profile exists.
 */
package com.galdenix.bbwoo.presentation.activity;

import static com.galdenix.bbwoo.util.CommonLib.dip2px;
import static com.galdenix.bbwoo.util.CommonLib.empty;
import static com.galdenix.bbwoo.util.CommonLib.isOwner;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.MetaData;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.im.UpdateContactTask;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.CircleIndicator;
import com.galdenix.bbwoo.presentation.ui.SimpleViewPager;
import com.galdenix.bbwoo.presentation.ui.WrappedLabelLayout;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserDetail";

    private ImageView vipIcon;
    private ImageView verifyIcon;

    private RecyclerView basicInfoGridView;

    private View chatButton;
    private View flirtButton;

    private String uid;
    private String nickname;
    private String headImage;
    private double distance;

    private Profile userDetails;

    private TextView nicknameView;
    private TextView heightLocationView;
    private TextView aboutMeView;

    private WrappedLabelLayout hobbyGridView;
    private CircleIndicator albumIndicator;
    private ImageView avatarView;
    private View actionFrame;
    private boolean isFlirtEnable = true;

    private AlbumPagerAdapter albumAdapter;
    private SimpleViewPager albumPageView;
    private List<String> albumList = new ArrayList<>();
    private List<View> photoViewList = new ArrayList<>();
    private View topTitleBar;

    private View closeButton;
    private View moreButton;
    private boolean isUpdateContact = false;
    private List<MetaData> basicInfoList = new ArrayList<>();
    private View hobbyView;

    /**
     * The uid is checked before initView, so an empty or "0" uid leaves every view field unbound
     * and only shows the error dialog, whose button leaves through onBackPressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent data = getIntent();
        uid = data.getStringExtra("uid");
        nickname = data.getStringExtra("nickname");
        headImage = data.getStringExtra("headimg");
        isUpdateContact = data.getBooleanExtra("updateContact", false);

        super.onCreate(savedInstanceState);
        ViewUtil.setFullTransparentStatusBar(this);
        setContentView(R.layout.at_user_detail);

        if (empty(uid) || "0".equals(uid)) {
            showUserNotExistsError();
            return;
        }

        initView();

        // The owner's own profile comes from UserInfoHolder with no request; the action frame is
        // hidden and flirting is disabled for it.
        if (isOwner(uid)) {
            userDetails = UserInfoHolder.getInstance().getProfile();

            actionFrame.setVisibility(View.GONE);
            isFlirtEnable = false;

            updateView();
        } else {
            loadUserDetails();
        }
    }

    private void initView() {
        chatButton = findViewById(R.id.user_details_chat_btn);
        flirtButton = findViewById(R.id.user_details_kiss_btn);

        closeButton = findViewById(R.id.user_details_close);
        closeButton.setOnClickListener(this);
        moreButton = findViewById(R.id.user_details_more);
        moreButton.setOnClickListener(this);

        topTitleBar = findViewById(R.id.user_details_toolbar);
        avatarView = findViewById(R.id.user_details_avatar);

        albumPageView = findViewById(R.id.user_details_album);
        albumPageView.setViewPagerScrollerDuraTion(500);
        albumIndicator = findViewById(R.id.user_details_album_indicator);
        nicknameView = findViewById(R.id.user_details_nickname);

        vipIcon = findViewById(R.id.user_details_vip_icon);
        vipIcon.setOnClickListener(this);
        verifyIcon = findViewById(R.id.user_details_verify_icon);
        verifyIcon.setOnClickListener(this);

        heightLocationView = findViewById(R.id.user_details_height_location);
        aboutMeView = findViewById(R.id.user_details_about_me);

        basicInfoGridView = findViewById(R.id.user_details_basic_info_grid);
        albumAdapter = new AlbumPagerAdapter();

        hobbyView = findViewById(R.id.user_details_hobby);
        hobbyGridView = findViewById(R.id.user_details_hobby_grid);

        actionFrame = findViewById(R.id.user_details_action_fr);

        findViewById(R.id.user_details_toolbar_close).setOnClickListener(this);
        findViewById(R.id.user_details_toolbar_more).setOnClickListener(this);

        if (!empty(headImage)) {
            ImageLoaderHelper.showImage(this,
                    PhotoUtil.getImageUrl(headImage, PhotoUtil.AVATAR, uid), avatarView,
                    R.drawable.empty_image, false);
        }

        if (!empty(nickname)) {
            nicknameView.setText(nickname);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initScrollView();
        }
    }

    /**
     * Fades the floating close and more buttons out and the top title bar in as the content
     * scrolls, using alpha = 1 - scrollY / dip2px(this, 420), clamped at 0. For example, a scrollY
     * equal to 80% of that distance gives alpha 0.2, so the buttons get 0.2 / 0.3 ≈ 0.67 and the
     * bar gets 1 - 0.2 / 0.25 = 0.2. Between 0.25 and 0.3 the bar is left in whatever state it
     * already had.
     */
    private void initScrollView() {
        ScrollView itemsView = findViewById(R.id.user_details_content_view);
        itemsView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            float alpha = Math.max(0, 1 - scrollY / (float) dip2px(this, 420));
            if (alpha < 0.3f) {
                closeButton.setAlpha(alpha / 0.3f);
                moreButton.setAlpha(alpha / 0.3f);
                if (alpha < 0.25f) {
                    topTitleBar.setVisibility(View.VISIBLE);
                    topTitleBar.setAlpha(1 - alpha / 0.25f);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ViewUtil.setStatusBarLightMode(this, true);
                    }
                }
            } else {
                closeButton.setAlpha(1f);
                moreButton.setAlpha(1f);
                // At alpha 0.3 or more the title bar is removed and the status bar light mode is
                // switched off again, undoing the collapsed look.
                topTitleBar.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ViewUtil.setStatusBarLightMode(this, false);
                }
            }
        });
    }

    /**
     * Fills every profile section from userDetails. It is a no-op until a profile is loaded, and
     * it is the only place the chat button gets its listener.
     */
    private void updateView() {
        if (empty(userDetails)) return;

        nicknameView.setText(getNameAndAge());
        vipIcon.setVisibility(userDetails.isVip() ? View.VISIBLE : View.GONE);
        verifyIcon.setVisibility(userDetails.isVerified() ? View.VISIBLE : View.GONE);

        heightLocationView.setText(getProfileDescription());
        if (!empty(userDetails.getAboutMe())) {
            findViewById(R.id.user_details_about_me_fr).setVisibility(View.VISIBLE);
            aboutMeView.setText(userDetails.getAboutMe());
        }

        // BasicInfo
        basicInfoGridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        basicInfoList = ProfileHelper.getBasicInfoList(this, userDetails);
        ProfileInfoAdapter infoAdapter = new ProfileInfoAdapter();
        basicInfoGridView.setAdapter(infoAdapter);

        // The basic info heading stays hidden unless there is at least one basic info row or a
        // nonzero hobby value.
        if(basicInfoList.size() != 0 || userDetails.getHobby() != 0) {
            findViewById(R.id.user_details_basic_info_label).setVisibility(View.VISIBLE);
        }

        // hobby
        hobbyView.setVisibility(userDetails.getHobby() > 0 ? View.VISIBLE : View.GONE);
        if (userDetails.getHobby() > 0) {
            hobbyGridView.setStaticLabels(ProfileHelper.getHobbyStringArray(userDetails.getHobby()));
        }

        // The flirt button is rendered only after isFlirtEnable has been set, either by the owner
        // branch or by the server's flirt_enable field.
        renderFlirtButton();
        chatButton.setOnClickListener(this);

        // With no public photos the album stays hidden and the plain avatar from initView remains
        // on screen.
        if (empty(userDetails.getPublicPhotoList())) return;

        // The album's first page is always the head image, followed by the public photos. Each
        // page view is inflated once here and kept in photoViewList for AlbumPagerAdapter to
        // reuse.
        albumList.add(userDetails.getHeadImage());
        for (String photo : userDetails.getPublicPhotoList()) {
            albumList.add(photo);
        }

        View pageView;
        ImageView pageImage;
        for (String photoPath : albumList) {
            pageView = LayoutInflater.from(this).inflate(R.layout.l_image_pager, null);
            pageImage = pageView.findViewById(R.id.pf_image);
            ImageLoaderHelper.showRoundCornerImage(this, PhotoUtil.getImageUrl(photoPath, PhotoUtil.AVATAR, uid), pageImage,
                    0, R.drawable.empty_image, false);
            photoViewList.add(pageView);
        }

        // The album has at least two pages here, the head image plus one or more public photos. A
        // limit of size - 1 keeps every page attached, so with 3 photos the limit is 2 and no
        // prebuilt view is ever detached and re-added.
        albumPageView.setOffscreenPageLimit(photoViewList.size() - 1);
        albumPageView.setAdapter(albumAdapter);
        albumIndicator.setViewPager(albumPageView);
        albumPageView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the avatar's space in the layout while the album is
        // shown.
        avatarView.setVisibility(View.INVISIBLE);
    }

    /**
     * Enabled means the main-colour border and this activity as listener. Disabled means a gray
     * border and no listener, so taps on the button do nothing.
     */
    private void renderFlirtButton() {
        if (!isFlirtEnable) {
            flirtButton.setBackgroundResource(R.drawable.layout_border_gray);
            flirtButton.setOnClickListener(null);
        } else {
            flirtButton.setBackgroundResource(R.drawable.layout_border_main_color_n);
            flirtButton.setOnClickListener(this);
        }
    }

    /**
     * Requests "base/intro" for uid. A response without a "user" object shows an error and closes
     * the screen, and a cancel also closes it.
     */
    private void loadUserDetails() {
        RequestParams params = new RequestParams();
        params.put("check_user_id", uid);

        NetClient.getInstance().submitRequest(this, "base/intro",  params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject userEntity = response.optJSONObject("user");
				if (userEntity != null) {
					userDetails = new Profile();
					ProfileHelper.initProfile(userDetails, userEntity);

					// A missing flirt_enable counts as 1, so flirting stays enabled unless the
					// server sends 0 or less; a missing distance counts as 0.
					isFlirtEnable = userEntity.optInt("flirt_enable", 1) > 0;
					distance = response.optDouble("distance", 0);

					updateView();
                    // The contact update runs after the view is filled and only when the caller
                    // passed updateContact = true, using the freshly built profile.
                    if (isUpdateContact) {
                        UpdateContactTask task = new UpdateContactTask();
                        task.execute(userDetails);
                    }
				} else {
					showErrorMessage(TAG, "Load user details failed", response);
					finishAndBack();
				}
            }

            @Override
            public void onCancel() {
                finishAndBack();
            }

            @Override
            public void onFail(JSONObject response) {
                if (response != null && response.has("error_code")) {
                    // 111: this user has blocked the viewer
                    if (111 == response.optInt("error_code")) {
                        // The blocked message uses the nickname from the intent, because no
                        // profile was loaded.
                        DialogFactory.showAlertDialog(UserDetailActivity.this,
                                getResources().getString(R.string.blocked_by, nickname), (dialog, which) -> onBackPressed());
                    } else {
                        // Any other error code, and a failure with no body or no error_code, is
                        // shown as a deleted user.
                        showUserNotExistsError();
                    }
                } else {
                    showUserNotExistsError();
                }
            }
        });
    }

    private void showUserNotExistsError() {
        DialogFactory.showAlertDialog(UserDetailActivity.this, getString(R.string.user_is_deleted), (dialog, which) -> onBackPressed());
    }

    /**
     * Builds "nickname, age" from the profile, with the age derived by ProfileHelper from the
     * birthday; it returns an empty string when no profile is loaded.
     */
    private String getNameAndAge() {
        StringBuffer buf = new StringBuffer();
        if (!empty(userDetails)) {
            buf.append(userDetails.getNickname());
            buf.append(", ");
            buf.append(ProfileHelper.getAge(userDetails.getBirthday()));
        }
        return buf.toString();
    }

    /**
     * Joins up to three parts: the gender text, " / " and the location, then " " + divider + " "
     * and the miles_away text. A separator is added only when something is already in the buffer,
     * so the line never starts with one. For example, an empty gender text with a location and a
     * distance gives just "location divider distance".
     */
    private String getProfileDescription() {
        StringBuilder buf = new StringBuilder();
        if (!empty(userDetails)) {
            String gender = ProfileHelper.getSexualityText(userDetails.getGender());
            buf.append(gender);

            String location = ProfileHelper.getLocationDescription(userDetails);
            if (!empty(location)) {
                if (buf.length() > 0) {
                    buf.append(" / ");
                }

                buf.append(location);
            }

            String dist = CommonLib.formatDistance(distance);
            if (!empty(dist)) {
                if (buf.length() > 0) {
                    buf.append(" ");
                    buf.append(getString(R.string.divider));
                    buf.append(" ");
                }

                buf.append(getString(R.string.miles_away, dist));
            }
        }

        return buf.toString();
    }

    /**
     * The chat case reads userDetails without a check; this is reachable only because updateView
     * sets the chat listener after a profile exists.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_details_chat_btn:
                IMUtils.showChatPage(this, new User(uid, userDetails.getNickname(), userDetails.getHeadImage(), userDetails.getGender()));
                break;
            case R.id.user_details_kiss_btn:
                flirtUser();
                break;
            case R.id.user_details_close:
            case R.id.user_details_toolbar_close:
                onBackPressed();
                break;
            case R.id.user_details_more:
            case R.id.user_details_toolbar_more:
                // The more buttons open the block and report menu only for other users; on the
                // owner's own profile they do nothing.
                if (!CommonLib.isOwner(uid)) {
                    showReportPopupMenu();
                }
                break;
            case R.id.user_details_vip_icon:
                CommonLib.showVipIntro(this);
                break;
            case R.id.user_details_verify_icon:
                CommonLib.showVerifyIntro(this);
                break;
        }
    }

    /**
     * The kiss animation starts before the request is sent, whatever the outcome. Only a success
     * disables the button; a failure or a cancel leaves it enabled, so the user can try again.
     */
    private void flirtUser() {
        RequestParams params = new RequestParams();
        params.put("to", uid);
        // The drawable is cast to AnimationDrawable, so R.drawable.kiss_mov must be a frame
        // animation resource or this throws.
        DialogFactory.showCenterAnimation(this, (AnimationDrawable) getResources().getDrawable(R.drawable.kiss_mov));
        NetClient.getInstance().submitRequest("link/flirt", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                isFlirtEnable = false;
                renderFlirtButton();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(JSONObject response) {

            }
        });
    }

    private void showReportPopupMenu() {
        // The menu is dismissed before the chosen action runs. Blocking passes the intent's
        // nickname, not the loaded profile's.
        PopupMenuFactory.createPopupMenu(this, R.layout.pop_report_options, (dialog, view) -> {
            dialog.dismiss();
            switch (view.getId()) {
                case R.id.report_options_block:
                    CommonLib.blockUser(this, uid, nickname);
                    break;
                case R.id.report_options_report:
                    CommonLib.openReportAbuse(this, uid);
                    break;
            }
        }, true).show();
    }

    private enum CollapsingState {
        EXPANDED,
        COLLAPSED
    }

    /**
     * Serves the prebuilt page views in photoViewList instead of creating pages. Each view is its
     * own page key, which is why isViewFromObject compares by identity.
     */
    private class AlbumPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount() {
            return photoViewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = photoViewList.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the same view object that instantiateItem added lets the page be re-added
            // later without inflating it again.
            View view = photoViewList.get(position);
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Shows one row per entry of basicInfoList. That list is replaced in updateView before this
     * adapter is attached.
     */
    private class ProfileInfoAdapter extends RecyclerView.Adapter<ProfileInfoViewHolder> {

        @Override
        public ProfileInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(UserDetailActivity.this).inflate(R.layout.l_basic_info_grid_item, null);
            return new ProfileInfoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProfileInfoViewHolder holder, int position) {
            MetaData model = basicInfoList.get(position);
            TextView labelView = holder.itemView.findViewById(R.id.basic_info_grid_item_name);
            labelView.setText(model.name);

            TextView valueView = holder.itemView.findViewById(R.id.basic_info_grid_item_value);
            // The entry's value is cast to String, so ProfileHelper.getBasicInfoList must put
            // String values in each MetaData or binding throws ClassCastException.
            valueView.setText((String) model.value);
        }

        @Override
        public int getItemCount() {
            return basicInfoList.size();
        }
    }

    static private class ProfileInfoViewHolder extends RecyclerView.ViewHolder {
        public ProfileInfoViewHolder(View itemView) {
            super(itemView);
            // Storing the holder as the item view's tag lets code that has only the view get back
            // to its holder.
            itemView.setTag(this);
        }
    }
}
