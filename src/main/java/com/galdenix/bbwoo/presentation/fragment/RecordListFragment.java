/*
 * Shows one server list of user records as a paged two-column grid of cards, with an optional
 * membership gate. newInstance stores the settings as arguments, and onCreateView reads them,
 * registers for bus events, builds the grid, empty view and upgrade views, then starts a refresh
 * 150 ms later. Both refresh and load-more go through loadData, whose callback appends parsed rows
 * to trackList and calls showResult. showResult uses lastRecordCount to choose between a full
 * redraw and an insert. trackList, lastRecordCount and isShowNoVip are shared by the network
 * callback, the bus handlers and the adapter, all on the main thread.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Badge;
import com.galdenix.bbwoo.data.RecordItem;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.BlockEvent;
import com.galdenix.bbwoo.event.VipStatusChangeEvent;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.SpaceItemDecoration;
import com.galdenix.bbwoo.presentation.ui.refreshlist.SmartResponseCallBack;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.TimeUtil;
import com.galdenix.bbwoo.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListFragment extends Fragment {

    /**
     * Page size sent as per_page on every request.
     */
    private static final int NUMBER_PER_PAGE = 20;
    private String service;
    private int type;
    private boolean isNeedMembership;//是否需要vip权限
    private int noDataReasonId; //空页面显示信息id
    private int noDataIconId;
    private int noVipTipId;
    private int noVipBtnTxtId;
    private TextView noVipTipView;
    private TextView goVipButton;

    private RecyclerView dataListView;
    private SmartRefreshLayout refreshLayout;
    private TrackListAdapter mAdapter;
    /**
     * 1-based page of the last request; it is stepped back after an empty or failed load so the
     * next load-more asks for the same page again.
     */
    private int curPage = 1;

    /**
     * True while the list needs membership the current user lacks; it blurs avatars, sends card
     * taps to the upgrade screen and shows the tip and button.
     */
    private boolean isShowNoVip = false;
    private int lastRecordCount; //上次刷新的最大数目
    private View noDataView;
    /**
     * Rows backing the adapter; only the load callback and the block handler change it.
     */
    private List<RecordItem> trackList = new ArrayList<>();

    /**
     * Packs every setting into the arguments Bundle under fixed keys that onCreateView reads back,
     * so the values survive the fragment being recreated.
     */
    public static RecordListFragment newInstance(String service, int type, boolean isNeedMembership, int noDataReasonId,
                                                 int noDataIconId, int noVipTipId, int noVipBtnTxtId) {
        RecordListFragment fragment = new RecordListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("service", service);
        bundle.putInt("type", type);
        bundle.putBoolean("membership", isNeedMembership);
        bundle.putInt("reason", noDataReasonId);
        bundle.putInt("photo", noDataIconId);
        bundle.putInt("no_vip_tip_id", noVipTipId);
        bundle.putInt("no_vip_btn_id", noVipBtnTxtId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_load_more_track_list, container, false);
        // EventBus throws when an object registers twice, so the check keeps a second onCreateView
        // on the same instance from failing; onDestroyView undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Bundle bundle = getArguments();
        type = bundle.getInt("type");
        service = bundle.getString("service");
        isNeedMembership = bundle.getBoolean("membership", false);
        noDataReasonId = bundle.getInt("reason", 0);
        // Defaults apply only when a key is absent; newInstance always writes every key.
        noDataIconId = bundle.getInt("photo", R.drawable.sad);
        noVipTipId = bundle.getInt("no_vip_tip_id", R.string.i_liked_tip);
        noVipBtnTxtId = bundle.getInt("no_vip_btn_id", R.string.see_all_likes);
        // Reads the stored profile once here; onVipStatusChanged recomputes it later.
        isShowNoVip = isNeedMembership && !UserInfoHolder.getInstance().getProfile().isVip();
        initView(view);
        initNoDataView(view);
        initNoVipView(view);
        initLoadMore();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the badge for this list is cleared each time the screen comes
        // back into view.
        resetUserBadge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockEvent(BlockEvent event) {
        // Stops after removing the first card of the blocked user, so any further cards of that
        // user stay in the list. lastRecordCount follows the shorter list, so the next page is
        // inserted right after the remaining rows.
        Iterator<RecordItem> it = trackList.iterator();
        while (it.hasNext()) {
            RecordItem item = it.next();
            if (item.getUser() != null && item.getUser().getId().equals(event.userId)) {
                it.remove();
                lastRecordCount = trackList.size();
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipStatusChanged(VipStatusChangeEvent event) {
        // A full redraw (isRefresh true) rebinds every card, so blurred avatars turn sharp at
        // once; the local row count stands in for the server total in the tip.
        isShowNoVip = isNeedMembership && !UserInfoHolder.getInstance().getProfile().isVip();
        showResult(true, trackList.size());
    }

    private void initView(View rootView) {
        refreshLayout = rootView.findViewById(R.id.record_layout);
        dataListView = rootView.findViewById(R.id.record_list);
        // Two columns; item spacing comes from the decoration, and card sizes from getViewWidth.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        dataListView.setLayoutManager(layoutManager);
        dataListView.addItemDecoration(new SpaceItemDecoration(SmartUtil.dp2px(6)));
        mAdapter = new TrackListAdapter();
        dataListView.setAdapter(mAdapter);
    }

    private void initNoVipView(View rootView) {
        noVipTipView = rootView.findViewById(R.id.track_list_no_vip_tip);
        goVipButton = rootView.findViewById(R.id.track_list_no_vip_button);
        goVipButton.setText(noVipBtnTxtId);
        // Assumes the host activity is a BaseActivity; any other host fails the cast on click.
        goVipButton.setOnClickListener(v -> ((BaseActivity) getActivity()).startNextActivity(getActivity(), VipUpgradeActivity.class, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN));
    }

    private void initNoDataView(View rootView) {
        noDataView = rootView.findViewById(R.id.track_list_no_data);
        ImageView iconView = rootView.findViewById(R.id.track_list_no_data_icon);
        iconView.setImageResource(noDataIconId);
        TextView tipView = rootView.findViewById(R.id.track_list_no_data_tip);
        tipView.setText(noDataReasonId);
        View retryView = rootView.findViewById(R.id.track_list_no_data_retry);
        // Retry hides the empty view first; showResult shows it again if the reload still yields
        // no rows.
        retryView.setOnClickListener(v -> {
            noDataView.setVisibility(View.GONE);
            refreshLayout.autoRefresh();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initLoadMore() {
        // autoRefresh below also lands here, so the first page and pull-to-refresh share one path.
        refreshLayout.setOnRefreshListener(refreshLayout -> loadData(true));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> loadData(false));
        // The delay lets the layout attach before the refresh animation starts.
        refreshLayout.postDelayed(() -> refreshLayout.autoRefresh(), 150);
    }

    private void loadData(boolean isRefresh) {
        // A refresh always restarts from page 1; load-more asks for the page after the last one.
        curPage = isRefresh ? 1 : curPage + 1;
        RequestParams params = new RequestParams();
        params.put("per_page", NUMBER_PER_PAGE);
        params.put("page", curPage);
        // play history takes a numeric type, the other services the badge type name
        Object typeData;
        if ("base/play_history".equals(service)) {
            if (type == Badge.TYPE_LIKE_ME) {
                typeData = 3;
            } else if (type == Badge.TYPE_MATCH) {
                typeData = 1;
            } else {
                typeData = 2;
            }
        } else {
            // type is 1-based here: type 1 picks TYPE_NAMES[0], and a type of 0 would index out of
            // bounds.
            typeData = Badge.TYPE_NAMES[type - 1];
        }
        params.put("type", typeData);
        SmartResponseCallBack callBack = new SmartResponseCallBack(refreshLayout, isRefresh) {

            @Override
            public void processData(JSONObject data) {
                // Existing rows are cleared only when this page has items, so the clear and the
                // refill happen together.
                JSONArray result = data.optJSONArray("items");
                if (!CommonLib.empty(result)) {
                    if (isRefresh) {
                        trackList.clear();
                        lastRecordCount = 0;
                    }
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject json = result.optJSONObject(i);
                        User user = new User();
                        ProfileHelper.initProfile(user, json);
                        // A positive server age wins; otherwise the age comes from the birthday
                        // that initProfile filled in.
                        if (json.optInt("age") > 0) {
                            user.setAge(json.optInt("age"));
                        } else {
                            user.setAge(ProfileHelper.getAge(user.getBirthday()));
                        }
                        // vip status is set only when the key is present, so the User default
                        // stays otherwise.
                        if (json.has("is_vip")) {
                            user.setVipStatus(json.optInt("is_vip"));
                        }
                        user.setLiked(json.optInt("is_liked", 0) > 0);
                        long addTime = json.optLong("add_time");
                        // add_time is in seconds and is multiplied by 1000 to format it as
                        // milliseconds.
                        RecordItem item = new RecordItem(TimeUtil.fromTimestamp(addTime * 1000, TimeUtil.stdSdf), addTime, user);
                        trackList.add(item);
                    }
                }
                int count = data.optInt("count", 0);
                // showResult must see the old lastRecordCount to insert just the new rows;
                // updating it first would make the size check find no growth.
                showResult(isRefresh, count);
                lastRecordCount = trackList.size();
                // Example: page 3 comes back empty, curPage returns to 2, and the next load-more
                // requests page 3 again.
                if (isEmptyResult(data) && curPage > 1) {
                    curPage--;
                }
            }

            @Override
            public void processFail(JSONObject result) {
                // Same step-back as an empty page; page 1 is never lowered.
                if (curPage > 1) {
                    curPage--;
                }
                // Redraws with the rows already held so the empty view and the tip still match the
                // list after a failure.
                showResult(isRefresh, trackList.size());
            }

            @Override
            public boolean isEmptyResult(JSONObject result) {
                JSONArray items = result.optJSONArray("items");
                return items == null || items.length() == 0;
            }
        };
        NetClient.getInstance().submitRequest(service, params, callBack);
    }

    private void resetUserBadge() {
        // Zero means this service has no badge to clear.
        int badgeType = getBadgeType();
        if (badgeType == 0) {
            return;
        }
        CommonLib.resetUserBadge(getActivity(), badgeType, null);
    }

    /**
     * A refresh, or an adapter that had no rows before, redraws everything. Otherwise only growth
     * past lastRecordCount is inserted, and a page that adds nothing triggers no update. count is
     * used only for the tip text. A list no longer added (its screen gone while the page loaded)
     * shows nothing.
     */
    private void showResult(boolean isRefresh, int count) {
        // The callback can arrive after the fragment is detached, when getString and getResources
        // would fail.
        if (!isAdded()) return;
        if (lastRecordCount == 0 || isRefresh) {
            mAdapter.notifyDataSetChanged();
        } else if (trackList.size() > lastRecordCount) {
            mAdapter.notifyItemRangeInserted(lastRecordCount, trackList.size() - lastRecordCount);
        }
        noDataView.setVisibility(trackList.size() > 0 ? View.GONE : View.VISIBLE);
        noVipTipView.setVisibility(isShowNoVip ? View.VISIBLE : View.GONE);
        goVipButton.setVisibility(isShowNoVip ? View.VISIBLE : View.GONE);
        if (isShowNoVip) {
            renderNoVipTipView(count);
        }
    }

    private void renderNoVipTipView(int count) {
        // The tip string takes the count as a format argument, and the number's own digits are
        // found again to style them.
        String tip = getString(noVipTipId, count);
        String counts = ((Integer) count).toString();
        // indexOf takes the first match; for count 12 and a formatted tip "ab 12 cd", index is 3
        // and digits 3 to 5 get the main color and bold.
        int index = tip.indexOf(counts);
        // When the digits are not found, the tip keeps whatever text it had before.
        if (index >= 0) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(tip);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), index, index + counts.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), index, index + counts.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            noVipTipView.setText(spannable);
        }

    }

    private int getBadgeType() {
        int badgeType = 0;
        // Other services keep 0, which resetUserBadge treats as no badge.
        switch (service) {
            case "link/view_list":
                badgeType = Badge.TYPE_VIEWED_ME;
                break;
            case "base/play_history":
                // For play history the list type is used directly as the badge type.
                badgeType = type;
                break;
            case "link/flirt_list":
                badgeType = Badge.TYPE_FLIRT;
                break;
        }
        return badgeType;
    }

    private void goToUpgrade() {
        ((BaseActivity) getActivity()).startNextActivity(getActivity(), VipUpgradeActivity.class, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
    }

    /**
     * Binds trackList rows to cards and decides, per card, blur versus sharp avatar and which tap
     * action applies.
     */
    private class TrackListAdapter extends RecyclerView.Adapter<TrackItemViewHolder> {

        @Override
        public TrackItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the avatar size set in onBindViewHolder fixes each
            // card's layout.
            return new TrackItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.l_track_item, null));
        }

        @Override
        public void onBindViewHolder(TrackItemViewHolder holder, int position) {
            RecordItem item = trackList.get(position);
            User user = item.getUser();
            int valueWidth = getViewWidth();
            // Avatar is the column width minus 6 dp wide and 1.059 times the column width tall; a
            // 495 px column gives 477 by 524 px at a density where 6 dp is 18 px.
            holder.userAvatar.setLayoutParams(new RelativeLayout.LayoutParams(valueWidth - SmartUtil.dp2px(6), (int) (valueWidth * 1.059)));
            holder.profileInfo.setText(ProfileHelper.getNickAndName(user));
            holder.locationInfo.setText(ProfileHelper.getLocationDescription(user));
            holder.vipIcon.setVisibility(item.getUser().isVip() ? View.VISIBLE : View.GONE);
            holder.verifyIcon.setVisibility(item.getUser().isVerified() ? View.VISIBLE : View.GONE);
            boolean alwaysChat = "base/play_history".equals(service) && type == 1;
            // A chat icon means the user is already liked, or the list is play history of type 1.
            holder.actionView.setImageResource(user.isLiked() || alwaysChat ? R.drawable.chat_br : R.drawable.like_main);
            // records of type 2 added today are shown unblurred even without vip
            boolean isTodayHistory = "base/play_history".equals(service) && type == 2
                    && TimeUtil.isSameDate(new Date(), new Date(item.getAddTime()));
            // Sharp avatars for members or for the same-day type 2 history rows; all others are
            // blurred.
            if ((!isShowNoVip || isTodayHistory)) {
                ImageLoaderHelper.showRoundCornerImage(getActivity(), PhotoUtil.getImageUrl(item.getUser().getHeadImage(), 1,
                        item.getUser().getId()), holder.userAvatar, CommonLib.dip2px(getActivity(), 10), R.drawable.card_empty_avatar, false);
            } else {
                ImageLoaderHelper.showBlurRoundCornerImage(getActivity(), PhotoUtil.getImageUrl(item.getUser().getHeadImage(), 1,
                        item.getUser().getId()), holder.userAvatar, CommonLib.dip2px(getActivity(), 10), R.drawable.card_empty_avatar, false);
            }
            // Listeners are set on every bind so they capture the row now shown in a recycled
            // holder.
            holder.itemView.setOnClickListener(v -> {
                if (isShowNoVip) {
                    goToUpgrade();
                } else {
                    CommonLib.openUserDetails((BaseActivity) getActivity(), item.getUser());
                }
            });
            holder.actionView.setOnClickListener(v -> {
                if (isShowNoVip) {
                    goToUpgrade();
                } else if (user.isLiked()) {
                    IMUtils.showChatPage((BaseActivity) getActivity(), user);
                } else {
                    // The like is marked locally and the icon switched before the request, so a
                    // second tap opens the chat instead of liking again.
                    user.setLiked(true);
                    holder.actionView.setImageResource(R.drawable.chat_br);
                    CommonLib.doLikeUser(user, () -> ToastUtil.showLong(getString(R.string.like_user, user.getNickname())));
                }
            });
        }

        @Override
        public int getItemCount() {
            return trackList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they follow the row's place and not the user.
            return position;
        }

    }

    /**
     * Holds the card's child views, looked up once per inflated card.
     */
    private static class TrackItemViewHolder extends RecyclerView.ViewHolder {
        ImageView userAvatar;
        TextView profileInfo;
        TextView locationInfo;
        ImageView vipIcon;
        ImageView verifyIcon;
        ImageView actionView;

        TrackItemViewHolder(View itemView) {
            super(itemView);
            userAvatar = itemView.findViewById(R.id.track_item_avatar);
            profileInfo = itemView.findViewById(R.id.track_item_profile_info);
            locationInfo = itemView.findViewById(R.id.track_item_location);
            vipIcon = itemView.findViewById(R.id.track_item_vip);
            verifyIcon = itemView.findViewById(R.id.track_item_verify);
            actionView = itemView.findViewById(R.id.track_item_action);
        }
    }

    /**
     * Column width: screen width minus three 10 dp margins (both edges and the gap), split in two;
     * a 1080 px screen with 30 px margins gives (1080 - 90) / 2 = 495.
     */
    private int getViewWidth() {
        int scrWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int margin = CommonLib.dip2px(getActivity(), 10);
        return (scrWidth - 3 * margin) / 2;
    }
}
