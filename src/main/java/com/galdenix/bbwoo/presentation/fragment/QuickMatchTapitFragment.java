/*
 * Shows a queue of nearby user cards the user can like or pass, and refills it from the server.
 * showSearch shows the searching child fragment and posts a message to a private worker thread,
 * which calls doSearch to send "search/play" with the location and saved filters. A full result is
 * sent to InnerHandler, which binds the cards and shows the like/pass bar; more-search results are
 * added straight to the live adapter. Each processed card sends "search/action" and may ask for
 * more. matcherList is shared by the search callbacks, the card callbacks and saved state, and no
 * search is sent until isLocationPermissionChecked is set.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.EmptyFadePeople;
import com.galdenix.bbwoo.data.FilterOptions;
import com.galdenix.bbwoo.data.GuideView;
import com.galdenix.bbwoo.data.NetErrorFadePeople;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.AnimationRequestEvent;
import com.galdenix.bbwoo.event.CardRefreshEvent;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.permission.PermissionHelper;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.UrlImageView;
import com.galdenix.bbwoo.presentation.ui.card.CardAction;
import com.galdenix.bbwoo.presentation.ui.card.CardEventListener;
import com.galdenix.bbwoo.presentation.ui.card.CardQueueAdapter;
import com.galdenix.bbwoo.presentation.ui.card.CardQueueView;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuickMatchTapitFragment extends Fragment implements View.OnTouchListener, CardEventListener {

    private final static String TAG = "QuickMatchSpark";
    /**
     * InnerHandler is built with no looper, so it uses the looper of the thread running
     * onCreateView; binding messages are handled there.
     */
    private Handler mHandler;
    private CardQueueAdapter cardAdapter;
    private CardQueueView cardView;
    private ImageView quickMatchLike;
    private ImageView quickMatchPass;
    /**
     * One searching and one error fragment per fragment instance, swapped in and out of the same
     * frame by showSearching, showError and hideSearchingAndErrorFragment.
     */
    private QuickMatchSearchingFragment searchingFragment = new QuickMatchSearchingFragment();
    public QuickMatchErrorFragment errorFragment = new QuickMatchErrorFragment();
    /**
     * LOAD_QUICK_MATCH means "run a search" to workerHandler but "bind this card list" to
     * InnerHandler; the handler that gets it decides its meaning.
     */
    private static final int LOAD_QUICK_MATCH = 10001;
    private static final int LOAD_QUICK_MATCH_FAIL = 10002;
    private static final int LOCATION_ERROR = 10003;

    /**
     * Created and started in each onCreateView and quit in onDestroyView, so each view has its own
     * thread.
     */
    private Handler workerHandler;
    private HandlerThread workerHandlerThread;
    private UrlImageView matchActionIcon;
    private LinearLayout quickMatchAction;
    /**
     * doSearch returns at once while this is false, so the permission check must set it before any
     * search is sent.
     */
    private boolean isLocationPermissionChecked = false;
    /**
     * Backs both the adapter and onCardProcessed's index lookup; initCardView replaces it with
     * whatever list it binds.
     */
    private ArrayList<User> matcherList = new ArrayList<>();

    /**
     * Once the non-VIP like countdown equals this value, the countdown dialog is shown.
     */
    private static final int PLAY_COUNT_DOWN = 10;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_quick_match_spark_lh, container, false);

        // The isRegistered check stops a second registration when the view is created again for
        // the same instance.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        // Restores the queue written by onSaveInstanceState under the same "match" key.
        if (savedInstanceState != null && savedInstanceState.containsKey("match")) {
            matcherList = (ArrayList<User>) savedInstanceState.getSerializable("match");
        }

        initHandler();
        initView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back while the spinner is showing starts a fresh search, since the last one may
        // have finished while the view was paused.
        if (isSearchShowing()) showSearch();
    }

    /**
     * Any CardRefreshEvent posted on the bus drops the current cards and searches again, delivered
     * on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardRefresh(CardRefreshEvent event) {
        showSearch();
    }

    /**
     * Sets up both handlers: mHandler for binding results, and a worker thread whose
     * LOAD_QUICK_MATCH starts a full (non-more) search.
     */
    private void initHandler() {
        mHandler = new InnerHandler(this);

        workerHandlerThread = new HandlerThread("quick-match-load");
        workerHandlerThread.start();
        workerHandler = new Handler(workerHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == LOAD_QUICK_MATCH) {
                    doSearch(false);
                }
            }
        };
    }

    private void initView(View view) {
        cardView = view.findViewById(R.id.quick_match_card_view);
        cardView.setParentFragment(this);

        quickMatchLike = view.findViewById(R.id.quick_match_like);
        quickMatchLike.setOnTouchListener(this);

        quickMatchPass = view.findViewById(R.id.quick_match_pass);
        quickMatchPass.setOnTouchListener(this);

        quickMatchAction = view.findViewById(R.id.quick_match_action_frame);
        matchActionIcon = view.findViewById(R.id.match_action_icon);

        // Runs before the search below is queued, so if permission is already granted the flag is
        // set before the worker thread reaches doSearch.
        if (!isLocationPermissionChecked) checkLocationPermission();

        if (CommonLib.empty(matcherList)) showSearch();
        // A restored queue is bound as a finished search binds it; a queue of placeholders only
        // keeps the like/pass bar hidden.
        else mHandler.obtainMessage(LOAD_QUICK_MATCH, matcherList.get(0) instanceof EmptyFadePeople
                || matcherList.get(0) instanceof NetErrorFadePeople ? 1 : 0, 0, matcherList).sendToTarget();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the finger lift counts as a tap; returning true below consumes every event so the
        // button gets the full gesture.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && cardView != null) {
            switch (view.getId()) {
                case R.id.quick_match_like:
                    onTouchAction(CardAction.LIKE);
                    break;
                case R.id.quick_match_pass:
                    onTouchAction(CardAction.DISLIKE);
                    break;
            }
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole list is stored, placeholders included, so a restored queue of placeholders
        // still hides the action bar.
        outState.putSerializable("match", matcherList);
    }

    /**
     * The card view is raised above its siblings while a card is handled; onCardProcessing then
     * raises the action frame back above it.
     */
    @Override
    public void preCardProcess() {
        cardView.bringToFront();
    }

    @Override
    public void onCardProcessing() {
        quickMatchAction.bringToFront();
    }

    /**
     * Reports the like or pass on the user at index, counts non-VIP likes, and asks for more cards
     * near the end of the queue.
     */
    @Override
    public void onCardProcessed(int index, final CardAction action) {
        final User user = matcherList.get(index);

        RequestParams params = new RequestParams();
        params.put("option", getLikeOption(action));
        params.put("uid", user.getId());

        NetClient.getInstance().submitRequest("search/action", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                // Only a response with "match" equal to 1 opens the match dialog; its two buttons
                // open a chat or send a flirt.
                if (response.optInt("match", 0) == 1) {
                    DialogFactory.showMatchSuccessDialog(getActivity(), user, (pos, state) -> {
                        switch (pos) {
                            case R.id.match_success_send_message:
                                sendMessage(user);
                                break;
                            case R.id.match_success_flirt:
                                CommonLib.flirtUser(getActivity(), user.getId(), () -> {
                                    ToastUtil.showLong(getResources().getString(R.string.flirted_success, user.getNickname()));
                                });
                                break;
                        }
                    });
                }
            }

            @Override
            public void onFail(JSONObject response) {
                Log.e(TAG, response.toString());

                DialogFactory.showAlertDialog(getActivity(), "Match action failed!");
            }

            @Override
            public void onCancel() {

            }
        });

        UserInfoHolder userInfoHolder = UserInfoHolder.getInstance();
        // Only likes by non-VIP users add to the play round count; passes and VIP likes are not
        // counted.
        if (!userInfoHolder.getProfile().isVip() && action == CardAction.LIKE) {
            userInfoHolder.addMatchPlayRoundCount();
            if (userInfoHolder.getMatchPlayCountDown() == PLAY_COUNT_DOWN) DialogFactory.showMatchPlayCountDown(getActivity(), PLAY_COUNT_DOWN);
        }

        // load more cards when the queue is about to run out
        int offset = 3;
        // With offset 3, a 30-card list triggers at index 23 (30 − 3 − 4) or later. Each card
        // processed from there sends another more-search, and doSearch skips users already in the
        // list.
        if (index >= matcherList.size() - offset - 4) {
            doSearch(true);
        }
    }

    @Override
    public void onCardEmpty() {
        // Clears the queue before searching so the next full search does not keep finished cards.
        if (matcherList != null) matcherList.clear();

        showSearch();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);

        // Stops the worker thread made in initHandler; a new one is made if the view is created
        // again.
        workerHandlerThread.quit();
    }

    /**
     * The callback is registered before the request so a later permission result sets the flag and
     * runs a search. When checkAndRequestPermissions returns true, the flag is set at once without
     * waiting for the callback.
     */
    public void checkLocationPermission() {
        ((BaseActivity) getActivity()).registerPermissionRequestCallback(Constants.REQ_LOCATION_PERMISSION, requestCode -> {
            isLocationPermissionChecked = true;
            doSearch(false);
        });
        if (PermissionHelper.checkAndRequestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                R.string.need_your_location, Constants.REQ_LOCATION_PERMISSION)) {
            isLocationPermissionChecked = true;
        }
    }

    /**
     * Builds a new adapter each time and makes cardList the new matcherList, so later indexes from
     * the card view refer to this same list.
     */
    private void initCardView(ArrayList<User> cardList) {
        cardAdapter = new CardQueueAdapter(getActivity(), R.id.quick_match_card_view);
        matcherList = cardList;
        for (User user : cardList) {
            cardAdapter.add(user);
        }

        cardView.setAdapter(cardAdapter);
        cardView.setCardEventListener(this);

        // The intro animation starts one second after binding. The guide is shown only on first
        // usage and while the fragment is still added (the screen may have gone meanwhile), then
        // marked used. AnimationRequestEvent is posted after the intro either way.
        new Handler().postDelayed(() -> cardView.startInitAnimation(() -> {
            if (CommonLib.isFirstUsage() && isAdded()) {
                showUserGuide();
                CommonLib.markUsed();
            }

            EventBus.getDefault().post(new AnimationRequestEvent(AnimationDef.ANIMATION_REQUEST_CHRISTMAS));
        }), 1000);
    }

    /**
     * Shows the cards and action bar and removes both child fragments in one transaction.
     */
    public void showCardView() {
        cardView.setVisibility(View.VISIBLE);
        quickMatchAction.setVisibility(View.VISIBLE);

        hideSearchingAndErrorFragment();
    }

    private void hideSearchingAndErrorFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        transaction.remove(searchingFragment);
        transaction.remove(errorFragment);

        // commitAllowingStateLoss lets this run after state is saved, for example from a late
        // network result, without throwing.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides cards and the action bar, shows the spinner, then queues a full search on the worker
     * thread.
     */
    public void showSearch() {
        cardView.setVisibility(View.GONE);
        quickMatchAction.setVisibility(View.GONE);

        showSearching();

        workerHandler.sendEmptyMessage(LOAD_QUICK_MATCH);
    }

    private void showSearching() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        transaction.replace(R.id.quick_match_searching_frame, searchingFragment);
        transaction.commitAllowingStateLoss();
    }

    private boolean isSearchShowing() {
        // True only while the searching fragment is both attached and visible.
        return searchingFragment != null && searchingFragment.isAdded() && searchingFragment.isVisible();
    }

    /**
     * Hides the action bar but leaves the card view as it is, and puts the error fragment in the
     * searching frame.
     */
    public void showError(int errorRes) {
        quickMatchAction.setVisibility(View.GONE);

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        transaction.replace(R.id.quick_match_searching_frame, errorFragment);
        transaction.commitAllowingStateLoss();

        errorFragment.setErrorMessage(errorRes);
    }

    private void showUserGuide() {
        // The guide needs the top card's say-hi button, so nothing is shown while there is no top
        // card.
        if (cardView.getTopCard() != null) {
            List<GuideView> guideViews = new ArrayList<>();

            // The same array is reused, and each call overwrites it with the view's x and y in the
            // window.
            int[] location = new int[2];
            quickMatchPass.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            GuideView guideView1 = new GuideView(R.layout.l_user_guide_1, left, top, quickMatchPass.getWidth());
            guideViews.add(guideView1);

            quickMatchLike.getLocationInWindow(location);
            left = location[0];
            top = location[1];
            GuideView guideView2 = new GuideView(R.layout.l_user_guide_2, left, top, quickMatchLike.getWidth());
            guideViews.add(guideView2);

            cardView.getTopCard().getSayHiButton().getLocationInWindow(location);
            left = location[0];
            top = location[1];
            // The third guide is given a width of 0, unlike the two button guides, which get their
            // button's width.
            GuideView guideView3 = new GuideView(R.layout.l_user_guide_3, left, top, 0);
            guideViews.add(guideView3);

            ((HomeActivity) getActivity()).showUserGuide(guideViews);
        }
    }

    public void showMatchActionIcon(CardAction action, float ratio) {
        matchActionIcon.setVisibility(View.VISIBLE);
        matchActionIcon.bringToFront();

        renderMatchActionIcon(action);

        ViewGroup.LayoutParams params = matchActionIcon.getLayoutParams();
        // The icon is square at 160dp times ratio; for example, ratio 0.5 gives 80dp for both
        // width and height.
        params.width = params.height = (int) (CommonLib.dip2px(getActivity(), 160) * ratio);
        matchActionIcon.setLayoutParams(params);
    }

    public void hideMatchAction() {
        matchActionIcon.setVisibility(View.GONE);
    }

    /**
     * Plays the action icon's exit animation; the listener hides it when the set ends or is
     * cancelled.
     */
    public void scaleMatchAction(CardAction action) {
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                matchActionIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                matchActionIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // A hidden icon is shown and grown to 160dp over 300ms, then from 400ms shrunk to 3 pixels
        // over 300ms, ending at 700ms.
        if (matchActionIcon.getVisibility() == View.GONE) {
            matchActionIcon.setVisibility(View.VISIBLE);
            renderMatchActionIcon(action);

            ObjectAnimator scaleUpWidth = ObjectAnimator.ofInt(matchActionIcon, "width", CommonLib.dip2px(getActivity(), 160));
            scaleUpWidth.setDuration(300);
            scaleUpWidth.setInterpolator(new AccelerateInterpolator());

            ObjectAnimator scaleUpHeight = ObjectAnimator.ofInt(matchActionIcon, "height", CommonLib.dip2px(getActivity(), 160));
            scaleUpHeight.setDuration(300);
            scaleUpHeight.setInterpolator(new AccelerateInterpolator());

            ObjectAnimator scaleDownWidth = ObjectAnimator.ofInt(matchActionIcon, "width", 3);
            scaleDownWidth.setDuration(300);
            scaleDownWidth.setStartDelay(400);
            scaleDownWidth.setInterpolator(new AccelerateInterpolator());

            ObjectAnimator scaleDownHeight = ObjectAnimator.ofInt(matchActionIcon, "height", 3);
            scaleDownHeight.setDuration(300);
            scaleDownHeight.setStartDelay(400);
            scaleDownHeight.setInterpolator(new AccelerateInterpolator());

            scaleSet.playTogether(scaleUpWidth, scaleUpHeight, scaleDownWidth, scaleDownHeight);
        } else {
            ObjectAnimator scaleDownWidth = ObjectAnimator.ofInt(matchActionIcon, "width", 3);
            scaleDownWidth.setDuration(300);
            scaleDownWidth.setInterpolator(new AccelerateInterpolator());

            ObjectAnimator scaleDownHeight = ObjectAnimator.ofInt(matchActionIcon, "height", 3);
            scaleDownHeight.setDuration(300);
            scaleDownHeight.setInterpolator(new AccelerateInterpolator());

            scaleSet.playTogether(scaleDownWidth, scaleDownHeight);
        }

        scaleSet.start();
    }

    /**
     * Plays the heart_beat animation on the like or pass button that matches the action; other
     * actions do nothing.
     */
    public void actionIconBeat(CardAction action) {
        Animation heartBeatAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat);
        switch (action) {
            case LIKE:
                quickMatchLike.startAnimation(heartBeatAnim);
                break;
            case DISLIKE:
                quickMatchPass.startAnimation(heartBeatAnim);
                break;
        }
    }

    /**
     * Only LIKE and DISLIKE change the image; any other action keeps the icon's current image.
     */
    private void renderMatchActionIcon(CardAction action) {
        switch (action) {
            case LIKE:
                matchActionIcon.setImageResource(R.drawable.like_sel_b);
                break;
            case DISLIKE:
                matchActionIcon.setImageResource(R.drawable.dislike_sel);
                break;
            default:
                break;
        }
    }

    /**
     * isMoreSearch true adds new users to the bound adapter; false rebuilds the whole queue and
     * sends it to InnerHandler.
     */
    private void doSearch(boolean isMoreSearch) {
        if (!isLocationPermissionChecked) return;

        RequestParams params = new RequestParams();

        Profile profile = UserInfoHolder.getInstance().getProfile();
        params.put("uid", profile.getId());
        // Asks for up to 30 users per request.
        params.put("num", 30);

        Location location = BBWooApp.getLocationManager().getLocation();
        // Without a known location no request is sent; the main thread shows the location error
        // instead.
        if (location != null) {
            params.put("type", 1);
            params.put("lx", location.getLongitude());
            params.put("ly", location.getLatitude());
        } else {
            mHandler.sendEmptyMessage(LOCATION_ERROR);

            return;
        }

        // Saved search preferences, if any, add their own fields to the request.
        FilterOptions options = UserInfoHolder.getInstance().getSearchFilter("search_preference");
        if (options != null) {
            options.fillRequestParams(params);
        }

        NetClient.getInstance().submitRequest("search/play", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONArray values = jsonObject.optJSONArray("match");

                int showNoMatchTag = 0;
                // A full search starts from an empty list; a more-search keeps the cards already
                // queued.
                if (!isMoreSearch) matcherList.clear();
                // With nothing returned and nothing queued, two EmptyFadePeople placeholders fill
                // the queue and tag 1 hides the action bar when bound.
                if (CommonLib.empty(values) && CommonLib.empty(matcherList)) {
                    showNoMatchTag = 1;

                    matcherList.add(new EmptyFadePeople());
                    matcherList.add(new EmptyFadePeople());
                }

                for (int i = 0; values != null && i < values.length(); i++) {
                    JSONObject object = values.optJSONObject(i);
                    User user = new User();
                    ProfileHelper.initProfile(user, object);
                    user.setAge(ProfileHelper.getAge(user.getBirthday()));
                    // A user with no "distance" gets 1000.
                    user.setDistance(object.optDouble("distance", 1000));

                    // Users already in the list by contains are skipped, so repeated more-searches
                    // near the end of the queue do not add the same card twice.
                    if (!matcherList.contains(user)) {
                        // During a more-search the adapter is already bound, so new users go into
                        // it as well as into matcherList.
                        if (isMoreSearch) cardAdapter.add(user);

                        matcherList.add(user);
                    }
                }

                // A more-search sends no message, since its users were added to the live adapter
                // above.
                if (!isMoreSearch) {
                    Message message = new Message();
                    message.what = LOAD_QUICK_MATCH;
                    message.obj = matcherList;
                    message.arg1 = showNoMatchTag;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onFail(JSONObject response) {
                Log.e("quick_match_search", response.toString());

                int errorCode = response.optInt("error_code", 0);

                // A failed more-search is ignored and the cards stay as they are. A failed full
                // search binds two placeholders with the action bar hidden.
                if (!isMoreSearch) {
                    matcherList.clear();
                    ArrayList<User> list = new ArrayList<>();
                    // error_code 100 puts a NetErrorFadePeople first; any other code, or none,
                    // gives two EmptyFadePeople.
                    list.add(errorCode == 100 ? new NetErrorFadePeople() : new EmptyFadePeople());
                    list.add(new EmptyFadePeople());

                    Message message = new Message();
                    message.what = LOAD_QUICK_MATCH;
                    message.obj = list;
                    message.arg1 = 1;
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void onTouchAction(CardAction action) {
        // Any action but DISLIKE is blocked once the day limit is reached, and opens the VIP
        // upgrade screen instead of moving the card.
        if (action != CardAction.DISLIKE && UserInfoHolder.getInstance().isMatchPlayDayLimit()) {
            ((BaseActivity) getActivity()).startNextActivity(getActivity(), VipUpgradeActivity.class, 2);
        } else {
            cardView.makeChoice(action);
        }
    }

    /**
     * Sets a 10dp bottom margin with the other margins at 0; the cast needs the action frame's
     * parent to be a RelativeLayout.
     */
    private void resetActionFramePosition() {
        ViewGroup.LayoutParams params = quickMatchAction.getLayoutParams();
        ((RelativeLayout.LayoutParams)params).setMargins(0, 0, 0, CommonLib.dip2px(getActivity(), 10));
    }

    private void sendMessage(User user) {
        IMUtils.showChatPage((BaseActivity) getActivity(), user);
    }

    /**
     * DISLIKE sends "unlike"; every other action sends "like".
     */
    private String getLikeOption(CardAction action) {
        String option;
        if (action == CardAction.DISLIKE) option = "unlike";
        else option = "like";

        return option;
    }

    /**
     * Holds the fragment weakly so a pending message does not keep it alive, and handles messages
     * on the looper it was created on.
     */
    private static class InnerHandler extends Handler {
        private final WeakReference<QuickMatchTapitFragment> mFragment;

        public InnerHandler(QuickMatchTapitFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            QuickMatchTapitFragment myFragment = mFragment.get();
            // A result for a fragment already collected or removed (its screen gone) is dropped.
            if (myFragment == null || !myFragment.isAdded()) return;

            switch (msg.what) {
                case LOAD_QUICK_MATCH:
                    myFragment.showCardView();

                    ArrayList<User> cardList = (ArrayList<User>) msg.obj;
                    myFragment.initCardView(cardList);

                    myFragment.resetActionFramePosition();
                    // arg1 above 0 marks a placeholder queue, which keeps the like/pass bar
                    // hidden; 0 shows it.
                    myFragment.quickMatchAction.setVisibility(msg.arg1 > 0 ? View.GONE : View.VISIBLE);

                    break;

                case LOAD_QUICK_MATCH_FAIL:
                    myFragment.showError(R.string.play_match_no_result);
                    break;

                case LOCATION_ERROR:
                    myFragment.showError(R.string.need_your_location);
                    break;
            }
        }
    }
}
