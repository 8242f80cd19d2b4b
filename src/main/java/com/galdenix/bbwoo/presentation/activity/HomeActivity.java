/*
 * Hosts the app's five main pages under a fixed bottom tab bar and switches between them by
 * showing and hiding fragments rather than replacing them. The tab position is the shared key:
 * index i in fragmentList, titleList, tabIcons and tabSelectIcons describes the same page, and
 * each fragment is added under the tag "page" + i so a recreated activity can find it again.
 * Selecting a tab animates its icon and shows its page, and unselecting restores the plain icon
 * and hides the page. Main-thread EventBus events refresh the dots on the chat, links and me tabs,
 * fetch a matched user and open a match dialog, or play a full-screen Christmas animation. One
 * Handler holds a delayed badge refresh, a delayed profile prompt and the animation start, and
 * onDestroy drops whatever is still pending.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.galdenix.bbwoo.AuthStatusManager;
import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.SessionManager;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.GuideView;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.AnimationRequestEvent;
import com.galdenix.bbwoo.event.BadgeChangeEvent;
import com.galdenix.bbwoo.event.MarkUnreadEvent;
import com.galdenix.bbwoo.event.MatchEvent;
import com.galdenix.bbwoo.event.NewMessageEvent;
import com.galdenix.bbwoo.event.VipStatusChangeEvent;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.activity.base.OnActivityResultCallback;
import com.galdenix.bbwoo.presentation.fragment.AccountFragment;
import com.galdenix.bbwoo.presentation.fragment.ContactListFragment;
import com.galdenix.bbwoo.presentation.fragment.MomentFragment;
import com.galdenix.bbwoo.presentation.fragment.QuickMatchFragment;
import com.galdenix.bbwoo.presentation.fragment.SelectFragment;
import com.galdenix.bbwoo.presentation.fragment.UserLinkFragment;
import com.galdenix.bbwoo.presentation.ui.UserGuide;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.ProfileCompleteDialog;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.TimeUtil;
import com.galdenix.bbwoo.util.ToastUtil;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, OnActivityResultCallback {

    private static final String TAG = "HomeActivity";

    private TabLayout tabLayout;
    private Handler mHandler;
    private LottieAnimationView lottieAnimView;
    /**
     * Set as soon as the Christmas animation begins and never cleared, so it plays at most once
     * per activity instance.
     */
    private boolean isFullScreenAnimationPlayed = false;
    /**
     * Titles in the same order as fragmentList, filled in initTab.
     */
    private LinkedList<String> titleList = new LinkedList<>();
    /**
     * Page fragments indexed by tab position, five of them after initTab; getActiveFragment,
     * onNewIntent and the indicator methods rely on this order (2 chat, 3 links, 4 me).
     */
    private LinkedList<Fragment> fragmentList = new LinkedList<>();
    /**
     * Unselected icons indexed by tab position; must match fragmentList in length and order, since
     * getTabView and onTabUnselected index it with the tab position.
     */
    private int[] tabIcons = {
            R.drawable.icon_discover_nor,
            R.drawable.icon_select_nor,
            R.drawable.icon_chat_nor,
            R.drawable.icon_link_nor,
            R.drawable.icon_me_nor};
    /**
     * Selected icons, swapped in by startBottomButtonAnimation while the icon is shrunk to zero.
     */
    private int[] tabSelectIcons = {
            R.drawable.icon_discover_sel,
            R.drawable.icon_select_sel,
            R.drawable.icon_chat_sel,
            R.drawable.icon_link_sel,
            R.drawable.icon_me_sel};
    private UserGuide userGuideView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTransition();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_home);

        // The check matters because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Tab to open first; 0, the first page, when the extra is absent.
        int initPage = getIntent().getIntExtra("init_page", 0);

        mHandler = new Handler();
        // initView must run first, because initTab adds tabs to tabLayout and relies on the
        // listener it sets.
        initView();
        initTab(initPage);

        if (!BBWooApp.isNewVersionChecked()) {
            CommonLib.checkIfNewVersionAvailable(this);
        }

        // Both tasks go through mHandler so onDestroy can cancel them; the badge refresh runs 1 s
        // after creation and the profile prompt 15 s after.
        mHandler.postDelayed(this::updateBadgeIndicator, 1000);
        mHandler.postDelayed(this::doProfileCompleteTask, 15000);
        BBWooApp.getProfileCompleter().init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Purchases are checked again on every start, and a VipStatusChangeEvent is posted from
        // the check's callback so subscribers can refresh.
        BBWooApp.getBillingHelper().checkPurchaseStatus(() -> EventBus.getDefault().post(new VipStatusChangeEvent()));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent arriving without a session id leads to logout and no tab change.
        if (CommonLib.empty(SessionManager.getSessionId())) {
            AuthStatusManager.logoutWhenSessionLose(this);
            return;
        }

        // Stored so later getIntent calls see the newest extras.
        setIntent(intent);
        final int initPage = intent.getIntExtra("init_page", 0);
        final int startIndex = intent.getIntExtra("start_index", 0);

        // Only positions 1 to 4 switch tabs; 0, the default, and values out of range leave the
        // current tab as it is.
        if (tabLayout != null && initPage > 0 && initPage < 5) {
            tabLayout.getTabAt(initPage).select();

            // select a sub tab of the links page
            if (3 == initPage && fragmentList.size() == 5 && startIndex > 0) {
                ((UserLinkFragment) fragmentList.get(initPage)).selectTab(startIndex);
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnimationRequest(AnimationRequestEvent event) {
        // All four must hold: not yet played here, today passes the Christmas check, the request
        // is the Christmas one, and enough time has passed since the stored "show_chris" time.
        if (!isFullScreenAnimationPlayed &&
                TimeUtil.isChristmas() &&
                event.animationId == AnimationDef.ANIMATION_REQUEST_CHRISTMAS &&
                CommonLib.isExceedTime("show_chris")) {
            showChristmasAnimation();
            // Saves the play time so isExceedTime holds back the next showing.
            BBWooApp.getSharedPrefUtil().updatePreference("flags", "show_chris", System.currentTimeMillis());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchEvent(MatchEvent event) {
        // An empty match id is dropped without a network call.
        if (!CommonLib.empty(event.matchId)) {
            receiveMatchEvent(event.matchId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeChange(BadgeChangeEvent event) {
        updateBadgeIndicator();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessage(NewMessageEvent event) {
        // New messages and mark-unread both recompute from the conversation total rather than
        // counting events.
        updateChatIndicator();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkUnread(MarkUnreadEvent event) {
        updateChatIndicator();
    }

    private void initView() {
        tabLayout = findViewById(R.id.home_foot_tabs);
        // Fixed mode keeps all five tabs on screen at once instead of scrolling.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Set before initTab adds tabs, so the tab added as selected fires onTabSelected and its
        // page is shown.
        tabLayout.setOnTabSelectedListener(this);
        userGuideView = findViewById(R.id.user_guide);
        lottieAnimView = findViewById(R.id.home_animator);
    }

    private void initTab(int initIndex) {
        fragmentList.add(new QuickMatchFragment());
        fragmentList.add(new SelectFragment());
        fragmentList.add(new ContactListFragment());
        fragmentList.add(new UserLinkFragment());
        fragmentList.add(new AccountFragment());
        // A page the system restored on a recreation takes the place of the fresh one, hidden
        // unless its tab is the one selected.
        for (int i = 0; i < fragmentList.size(); i++) {
            // Same tag showSelectedFragment adds under, which is how a restored page is matched to
            // its slot.
            Fragment kept = getSupportFragmentManager().findFragmentByTag("page" + i);
            if (kept != null) {
                fragmentList.set(i, kept);
                if (i != initIndex) getSupportFragmentManager().beginTransaction().hide(kept).commit();
            }
        }

        titleList.add(getResources().getString(R.string.meet));
        titleList.add(getResources().getString(R.string.select));
        titleList.add(getResources().getString(R.string.chat));
        titleList.add(getResources().getString(R.string.links));
        titleList.add(getResources().getString(R.string.me));
        // The tab at initIndex is added selected, which through the listener shows its fragment.
        for (int i = 0; i < fragmentList.size(); i++) {
            addTab(i, i == initIndex);
        }
    }

    private void addTab(int index, boolean selected) {
        TabLayout.Tab tab = tabLayout.newTab();
        // The custom view holds the icon and the indicator dot, which the update methods find by
        // id.
        tab.setCustomView(getTabView(index));
        tab.setTag(index);
        tab.view.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        tabLayout.addTab(tab, selected);
    }

    private View getTabView(int index) {
        View v = LayoutInflater.from(this).inflate(R.layout.l_home_foot_tab_item, null);
        ImageView imageView = v.findViewById(R.id.home_foot_tab_icon);
        imageView.setImageResource(tabIcons[index]);
        return v;
    }

    /**
     * show fragment
     */
    protected void showSelectedFragment(int index) {
        // A page is added to home_content the first time it is shown and only shown after that, so
        // its view and state survive tab switches.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentList.get(index);
        List<Fragment> fragments = fragmentManager.getFragments();
        // Membership decides add or show; adding a fragment that is already added would throw.
        if (!fragments.contains(fragment)) {
            transaction.add(R.id.home_content, fragment, "page" + index);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
    }

    /**
     * hide fragment
     */
    protected void hideFragment(int index) {
        // A page that was never added has nothing to hide, so the transaction commits empty.
        Fragment fragment = fragmentList.get(index);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.contains(fragment)) {
            transaction.hide(fragment);
        }
        transaction.commit();

        if (fragment instanceof MomentFragment) {
            ((MomentFragment) fragment).hideTypeMenu();
        }
    }

    /**
     * Shrinks the icon to zero over 120 ms, swaps in the selected icon for pos while it is
     * invisible, then grows it back over 150 ms, each step on a hardware layer.
     */
    private void startBottomButtonAnimation(final ImageView imageView, final int pos) {
        imageView.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(120)
                .withLayer()
                .withEndAction(() -> {
                    imageView.setImageResource(tabSelectIcons[pos]);
                    imageView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(150)
                            .withLayer()
                            .withEndAction(() -> imageView.animate().cancel())
                            .start();
                })
                .start();
    }

    private void showChristmasAnimation() {
        // Set before the 500 ms delay, so a second request arriving during the wait cannot start
        // another run.
        isFullScreenAnimationPlayed = true;

        lottieAnimView.setVisibility(View.VISIBLE);

        // A listener is added on each call; the flag keeps this to one call per activity.
        lottieAnimView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOutLottieAnimator();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Playback starts 500 ms after the view is made visible; if the activity is destroyed
        // first, onDestroy removes the pending start.
        mHandler.postDelayed(() -> lottieAnimView.playAnimation(), 500);
    }

    private void fadeOutLottieAnimator() {
        // After a 1 s pause the view fades over 300 ms and is then set to GONE, with its alpha
        // left at 0.
        lottieAnimView.animate()
                .alpha(0f)
                .setDuration(300)
                .setStartDelay(1000)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lottieAnimView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position is also the index into fragmentList and into both icon arrays.
        ImageView imageView = tab.getCustomView().findViewById(R.id.home_foot_tab_icon);
        startBottomButtonAnimation(imageView, tab.getPosition());
        showSelectedFragment(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ImageView imageView = tab.getCustomView().findViewById(R.id.home_foot_tab_icon);
        // Cancelling stops a running shrink or grow, and its end action does not run on cancel, so
        // the selected icon is never swapped in afterwards; the scale reset keeps the icon from
        // staying shrunk.
        imageView.animate().cancel();
        imageView.setScaleX(1f);
        imageView.setScaleY(1f);
        imageView.setImageResource(tabIcons[tab.getPosition()]);
        hideFragment(tab.getPosition());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates run only while the activity is in the foreground, paired with the
        // unregister in onPause; both are skipped when the app has no location manager.
        if (BBWooApp.getLocationManager() != null)
            BBWooApp.getLocationManager().registerLocationUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BBWooApp.getLocationManager() != null)
            BBWooApp.getLocationManager().unregisterLocationUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The badge refresh, the profile prompt and the animation still waiting are dropped.
        mHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        Fragment fragment = getActiveFragment();
        if (fragment instanceof OnActivityResultCallback) {
            OnActivityResultCallback resultCallback = (OnActivityResultCallback) fragment;
            resultCallback.onActivityResult(requestCode, data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the two-argument form, every result goes to the page on screen with no type
        // check.
        Fragment fragment = getActiveFragment();
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    public Fragment getActiveFragment() {
        // The selected tab position indexes fragmentList directly.
        return fragmentList.get(tabLayout.getSelectedTabPosition());
    }

    /**
     * Super is never called, so the back key does not finish this activity.
     */
    @Override
    public void onBackPressed() {
    }

    public void setSearchFilterEvent() {
        // Acts only when the first page is on screen.
        if (getActiveFragment() instanceof QuickMatchFragment) {
            ((QuickMatchFragment) getActiveFragment()).showFilterMenu();
        }
    }

    private void updateChatIndicator() {
        // The chat tab (position 2) shows its dot while any conversation has unread messages; a
        // count of 0 hides it.
        int unreadCount = ConversationManager.getInstance().getTotalUnreadMessageNumber();
        View messagingTab = tabLayout.getTabAt(2).getCustomView();
        View indicatorView = messagingTab.findViewById(R.id.home_foot_tab_icon_indicator);
        indicatorView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateBadgeIndicator() {
        // The links tab (position 3) follows the new connection count.
        boolean isLinkedNew = UserInfoHolder.getInstance().getBadge().getNewConnectionCount() > 0;
        View linkedTab = tabLayout.getTabAt(3).getCustomView();
        View indicatorView = linkedTab.findViewById(R.id.home_foot_tab_icon_indicator);
        indicatorView.setVisibility(isLinkedNew ? View.VISIBLE : View.GONE);

        // The me tab (position 4) shows its dot when photo requests plus notifications exceed
        // zero: 0 + 2 shows it and 0 + 0 hides it.
        boolean hasNewNotification = UserInfoHolder.getInstance().getBadge().getPhotoRequestCount() +
                UserInfoHolder.getInstance().getBadge().getNewNotificationCount() > 0;
        View accountTab = tabLayout.getTabAt(4).getCustomView();
        indicatorView = accountTab.findViewById(R.id.home_foot_tab_icon_indicator);
        indicatorView.setVisibility(hasNewNotification ? View.VISIBLE : View.GONE);

        if (hasNewNotification) {
            // Only an account page that is already added is told; one not yet shown is skipped.
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof AccountFragment && fragment.isAdded()) {
                    AccountFragment accountFragment = (AccountFragment) fragment;
                    accountFragment.setNotificationIndicator();
                }
            }
        }
    }

    private void receiveMatchEvent(final String userId) {
        // The matched user's intro is fetched from base/intro by uid before any dialog is shown.
        RequestParams params = new RequestParams();
        params.put("uid", userId);
        NetClient.getInstance().submitRequest("base/intro", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject response) {
                // A failed lookup only logs; no dialog opens.
                Log.w(TAG, "Load user failed for " + userId);
            }

            @Override
            public void onSuccess(JSONObject response) {
                final User user = new User();
                ProfileHelper.initProfile(user, response.optJSONObject("user"));

                //show matched user information
                DialogFactory.showMatchSuccessDialog(HomeActivity.this, user,
                        (tag, object) -> {
                            // The tag is the id of the pressed button: flirt sends a flirt and, on
                            // success, shows a toast with the nickname; send message opens the
                            // chat; any other tag does nothing.
                            switch (tag) {
                                case R.id.match_success_flirt:
                                    CommonLib.flirtUser(HomeActivity.this, user.getId(), () ->
                                            ToastUtil.showLong(getResources().getString(R.string.flirted_success, user.getNickname())));
                                    break;
                                case R.id.match_success_send_message:
                                    IMUtils.showChatPage(HomeActivity.this, user);
                                    break;
                            }
                        });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void doProfileCompleteTask() {
        // Show it one time at most
        if (!UserInfoHolder.getInstance().isProfileCompleteShowed()
                && BBWooApp.getProfileCompleter().hasIncompleteItem()) {
            // The flag is set as soon as the dialog opens, whatever the user then does in it.
            ProfileCompleteDialog.showProfileCompleteDialog(this);
            UserInfoHolder.getInstance().setProfileCompleteShowed();
        }
    }

    public void showUserGuide(List<GuideView> guideViewList) {
        // The steps are set first, then the guide starts from step 0.
        userGuideView.setWizard(guideViewList);
        userGuideView.show(0);
    }
}
