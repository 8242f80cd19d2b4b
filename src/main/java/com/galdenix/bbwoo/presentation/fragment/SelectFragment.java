/*
 * Shows a two-column grid of member cards that are loaded page by page from the "select/list"
 * request. Pull-to-refresh reloads page 1, and load-more fetches the next page. loadData builds
 * each request from curPage and genderType, and its callback merges the returned items into
 * memberList, which the adapter reads directly. showResult then tells the adapter what changed. On
 * a refresh the first cell is either the signed-in VIP's own card or, for a non-VIP, an empty User
 * that the adapter renders as an upgrade card, and applying a gender filter or returning from an
 * upgrade clears the grid and starts a fresh refresh.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Profile;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.im.IMUtils;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.SpaceItemDecoration;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.ViewHolder;
import com.galdenix.bbwoo.presentation.ui.refreshlist.SmartResponseCallBack;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFragment extends Fragment {
    private static final String TAG = "SelectFragment";
    /**
     * Page size sent as per_page; a non-VIP refresh asks for one more, see loadData.
     */
    private static final int NUMBER_PER_PAGE = 20;
    /**
     * 1-based page last requested; it is stepped back after an empty or failed load, so the next
     * load-more asks for the same page again.
     */
    private int curPage = 1;

    private RecyclerView dataGridView;
    private SmartRefreshLayout refreshLayout;

    /**
     * Backing list the adapter reads directly; every change to it has to be followed by an adapter
     * notify call, made in showResult or wherever the list is cleared.
     */
    private List<User> memberList = new ArrayList<>();
    private SelectMemberAdapter mAdapter;
    /**
     * Size of memberList after the previous response; showResult uses it as the start of the
     * inserted range on load-more.
     */
    private int lastRecordCount;

    private TextView allGenderFilter;
    private TextView femaleGenderFilter;
    private TextView maleGenderFilter;
    /**
     * Active filter: 0 means all and is not sent, 1 is female and 2 is male, as set by the filter
     * dialog's options.
     */
    private int genderType;
    // the gender picked in the open filter dialog; Done makes it genderType
    private int pickedGenderType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_select_members, container, false);
        // initView runs first because the first refresh reaches mAdapter through showResult and
        // initPullRefresh needs refreshLayout.
        initView(view);
        initPullRefresh();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQ_MEMBERSHIP is the request code the placeholder card uses to open
        // VipUpgradeActivity. On success the filter resets to all and the grid reloads, so the placeholder can be
        // replaced by the user's own card once VIP.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQ_MEMBERSHIP) {
            genderType = 0;
            memberList.clear();
            mAdapter.notifyDataSetChanged();
            refreshLayout.autoRefresh();
        }
    }

    private void initView(View view) {
        refreshLayout = view.findViewById(R.id.select_layout);
        dataGridView = view.findViewById(R.id.select_list);
        // Two vertical columns, matching the halving in getViewWidth.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        dataGridView.setLayoutManager(manager);
        dataGridView.addItemDecoration(new SpaceItemDecoration(SmartUtil.dp2px(6)));
        mAdapter = new SelectMemberAdapter();
        dataGridView.setAdapter(mAdapter);

        View filterLayout = view.findViewById(R.id.quickmatch_toolbar_filter);
        filterLayout.setOnClickListener(v->showFilterMenu());
    }


    private void initPullRefresh() {
        refreshLayout.setOnRefreshListener(refreshLayout -> loadData(true));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> loadData(false));
        // Starts the first load 150 ms after the view is built; autoRefresh fires the refresh
        // listener, so this amounts to loadData(true).
        refreshLayout.postDelayed(() -> refreshLayout.autoRefresh(), 150);
    }

    private void loadData(boolean isRefresh) {
        // Example: a refresh always sends page 1, and a load-more after page 3 sends page 4.
        curPage = isRefresh ? 1 : curPage + 1;

        // Read when the request is sent; processData reads the profile again when the response
        // arrives.
        boolean isVip = UserInfoHolder.getInstance().getProfile().isVip();

        RequestParams params = new RequestParams();
        if (genderType > 0) {
            params.put("gender", genderType);
        }
        params.put("page", curPage);
        Log.i(TAG, "current page: " + curPage);
        // Example: a non-VIP refresh sends per_page 21, while a VIP refresh or any load-more sends
        // 20; the extra item goes with the placeholder card that a non-VIP refresh puts first.
        params.put("per_page", NUMBER_PER_PAGE + (isRefresh && !isVip ? 1 : 0));
        SmartResponseCallBack responseCallBack = new SmartResponseCallBack(refreshLayout, isRefresh) {
            @Override
            public void processData(JSONObject response) {
                JSONArray list = response.optJSONArray("items");
                // A missing or empty items array leaves memberList untouched, even on a refresh.
                if (!CommonLib.empty(list)) {
                    if (isRefresh) {
                        memberList.clear();
                        // Reset so that showResult redraws the whole grid for this refresh.
                        lastRecordCount = 0;
                        final Profile me = UserInfoHolder.getInstance().getProfile();
                        if (me.isVip()) {
                            // Profile gender 1 is a man and 2 a woman, the reverse of genderType.
                            if (me.getGender() == 3 - genderType || genderType == 0) {
                                User user = new User(me.getId(), me.getNickname(), me.getHeadImage(), me.getGender());
                                user.setAge(ProfileHelper.getAge(me.getBirthday()));
                                user.setVipStatus(me.getVipStatus());
                                user.setVerifyStatus(me.getVerifyStatus());
                                user.setCountry(me.getCountry());
                                user.setCity(me.getCity());

                                // List.contains relies on User.equals, so an equal user is not
                                // added twice.
                                if (!memberList.contains(user)) {
                                    memberList.add(user);
                                }
                            }
                        } else {
                            // add empty record, shown as the upgrade card
                            memberList.add(new User("", "", "", 0));
                        }
                    }

                    // Each item fills a fresh User through ProfileHelper plus the age field, and
                    // users equal to one already listed are dropped.
                    for (int i = 0; i < list.length(); i++) {
                        User user = new User();
                        JSONObject object = list.optJSONObject(i);
                        ProfileHelper.initProfile(user, object);
                        user.setAge(object.optInt("age"));
                        if (!memberList.contains(user)) {
                            memberList.add(user);
                        }
                    }
                }
                showResult(isRefresh);
                // Recorded after notifying, so the next load-more inserts from this index.
                lastRecordCount = memberList.size();

                // Example: a load-more moved curPage from 3 to 4 and got no items, so curPage goes
                // back to 3 and the next load-more requests page 4 again.
                if (isEmptyResult(response) && curPage > 1) {
                    curPage--;
                }
            }

            @Override
            public void processFail(JSONObject response) {
                // Undoes the page step so the failed page is requested again; page 1 stays 1.
                if (curPage > 1) {
                    curPage--;
                }
                // Still notifies so the grid matches memberList, for instance after the filter
                // dialog cleared it before this refresh.
                showResult(isRefresh);
            }

            @Override
            public boolean isEmptyResult(JSONObject response) {
                JSONArray list = response.optJSONArray("items");
                // A null array and a zero-length array both count as empty.
                return list ==null || list.length() == 0;
            }
        };
        NetClient.getInstance().submitRequest("select/list", params, responseCallBack);
    }

    private void showResult(boolean isRefresh) {
        // Redraws everything on a refresh or when nothing was shown before, and otherwise
        // announces only the new tail. Example: 21 items before and 41 after gives an insert of 20
        // items at index 21.
        if (lastRecordCount == 0 || isRefresh) {
            mAdapter.notifyDataSetChanged();
        } else {
            int newSize = memberList.size();
            // When a load-more added no new users, nothing is notified.
            if (newSize > lastRecordCount) {
                mAdapter.notifyItemRangeInserted(lastRecordCount, newSize-lastRecordCount);
            }
        }
    }

    // filter sections
    public void showFilterMenu() {
        // Tapping a gender option changes pickedGenderType and only moves the highlight. Only
        // Done applies it, clears the list and reloads. Close, back or a tap outside dismisses
        // without reloading, and the grid's pages go on with the gender they were loaded with.
        pickedGenderType = genderType;
        DialogPlus dialog = new DialogPlus.Builder(getActivity())
                .setCancelable(true)
                .setContentHolder(new ViewHolder(R.layout.dg_gender_filter))
                .setGravity(DialogPlus.Gravity.BOTTOM)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        switch (view.getId()) {
                            case R.id.select_gender_all:
                                pickedGenderType = 0;
                                renderGenderOptions();
                                break;

                            case R.id.select_gender_female:
                                pickedGenderType = 1;
                                renderGenderOptions();
                                break;

                            case R.id.select_gender_male:
                                pickedGenderType = 2;
                                renderGenderOptions();
                                break;

                            case R.id.select_gender_close:
                                dialog.dismiss();
                                break;

                            case R.id.select_gender_filter_done:
                                dialog.dismiss();
                                genderType = pickedGenderType;
                                memberList.clear();
                                mAdapter.notifyDataSetChanged();
                                refreshLayout.autoRefresh();
                                break;

                            default:
                                break;
                        }
                    }
                }).create();
        // Looked up after create so that renderGenderOptions can restyle them; these fields are
        // replaced each time the dialog opens.
        allGenderFilter = (TextView) dialog.findViewById(R.id.select_gender_all);
        femaleGenderFilter = (TextView) dialog.findViewById(R.id.select_gender_female);
        maleGenderFilter = (TextView) dialog.findViewById(R.id.select_gender_male);

        // Highlights the current filter, since pickedGenderType was just copied from genderType.
        renderGenderOptions();
        dialog.show();
    }
    /**
     * Selected style is white text on the main-colour border; a null view is ignored.
     */
    private void setButtonSelected(TextView button) {
        if (button != null) {
            button.setTextColor(Color.WHITE);
            button.setBackgroundResource(R.drawable.layout_border_main_color);
        }

    }
    private void setButtonUnselected(TextView button) {
        if (button != null) {
            button.setTextColor(Color.parseColor("#676767"));
            button.setBackgroundResource(R.drawable.layout_border_gray);
        }
    }
    /**
     * Highlights exactly one option for the values 0, 1 or 2; any other value leaves all three
     * options as they were.
     */
    private void renderGenderOptions() {
        switch(pickedGenderType) {
            case 0:
                setButtonSelected(allGenderFilter);
                setButtonUnselected(femaleGenderFilter);
                setButtonUnselected(maleGenderFilter);
                break;

            case 1:
                setButtonUnselected(allGenderFilter);
                setButtonSelected(femaleGenderFilter);
                setButtonUnselected(maleGenderFilter);
                break;

            case 2:
                setButtonUnselected(allGenderFilter);
                setButtonUnselected(femaleGenderFilter);
                setButtonSelected(maleGenderFilter);
                break;
        }
    }
    // filter sections end

    private int getViewWidth() {
        // Card width in pixels: the screen width less three 12dp gaps, halved across the two
        // columns. Example: a 1080 px screen at 3 px per dp gives (1080 - 3 * 36) / 2 = 486, and a
        // card height of (int)(486 * 1.33) = 646.
        return (ViewUtil.getScreenWidth(getActivity()) - CommonLib.dip2px(getActivity(), 12) * 3) / 2;
    }
    /**
     * Caches the member-card views once per inflated card; the placeholder card uses the same
     * holder, but onBindViewHolder never touches these fields for it.
     */
    private static class SelectMemberViewHolder extends RecyclerView.ViewHolder {
        ImageView userAvatar;
        TextView profileInfo;
        TextView locationInfo;
        ImageView vipIcon;
        ImageView verifyIcon;
        ImageView chatButton;

        public SelectMemberViewHolder(@NonNull View itemView) {
            super(itemView);
            userAvatar = itemView.findViewById(R.id.quick_search_result_avatar);
            profileInfo = itemView.findViewById(R.id.quick_search_result_profile_info);
            locationInfo = itemView.findViewById(R.id.quick_search_result_location);
            vipIcon = itemView.findViewById(R.id.quick_search_result_vip);
            verifyIcon = itemView.findViewById(R.id.quick_search_result_verify);
            chatButton = itemView.findViewById(R.id.quick_search_chat);
        }
    }

    private class SelectMemberAdapter extends RecyclerView.Adapter<SelectMemberViewHolder> {
        @NonNull
        @Override
        public SelectMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 is the placeholder from getItemViewType; only that card gets a click
            // that opens VipUpgradeActivity with REQ_MEMBERSHIP, which onActivityResult handles.
            if (viewType == 0) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.l_select_member_add, null);
                // set layout size here
                RelativeLayout sizeLayout = view.findViewById(R.id.select_gender_add_fr);
                int width = getViewWidth();
                int height = (int)(width * 1.33);  // 3:4
                sizeLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

                view.setOnClickListener(v->{
                    Intent intent = new Intent(getActivity(), VipUpgradeActivity.class);
                    ((BaseActivity)getActivity()).startNextActivityForResult(intent, Constants.REQ_MEMBERSHIP, AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT);
                });
                return new SelectMemberViewHolder(view);
            } else {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.l_select_member, null);
                return new SelectMemberViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SelectMemberViewHolder holder, int position) {
            final User user = memberList.get(position);
            // The placeholder has an empty id, so it keeps the size and click set in
            // onCreateViewHolder and nothing is bound to it.
            if (CommonLib.empty(user.getId())) {
                return;
            }

            int width = getViewWidth();
            int height = (int)(width * 1.33);  // 3:4
            holder.userAvatar.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            ImageLoaderHelper.showRoundCornerImage(getActivity(), PhotoUtil.getImageUrl(user.getHeadImage(), 1, user.getId(), true), holder.userAvatar, CommonLib.dip2px(getActivity(),5), R.drawable.empty_image, false);
            holder.userAvatar.setOnClickListener(view -> CommonLib.openUserDetails((BaseActivity)getActivity(), user));
            holder.profileInfo.setText(user.getNickname() + ", " + user.getAge());
            //profile icons
            holder.vipIcon.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
            holder.verifyIcon.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);

            holder.locationInfo.setText(ProfileHelper.getLocationDescription(user));
            // The chat button is hidden on the user's own card, such as the VIP card added on
            // refresh.
            holder.chatButton.setVisibility(CommonLib.isOwner(user.getId()) ? View.GONE : View.VISIBLE);
            holder.chatButton.setOnClickListener(v -> IMUtils.showChatPage((BaseActivity)getActivity(), user));

            // Posted so that it runs after layout, when profileInfo has a measured width to
            // compare against.
            holder.profileInfo.post(() -> {
                setProfileInfoWidth(user, holder.profileInfo, width);
            });
        }

        @Override
        public int getItemCount() {
            return memberList.size();
        }

        @Override
        public int getItemViewType(int position) {
            User data = memberList.get(position);
            // Type 0 only when both id and nickname are empty, as with the placeholder User built
            // in processData.
            return (CommonLib.empty(data.getId()) && CommonLib.empty(data.getNickname())) ? 0 : 1;
        }

        /**
         * Caps the name-and-age text at the card width minus 71dp, plus 18dp for each badge shown,
         * and only ever shrinks it. Example: a 486 px card at 3 px per dp with both badges
         * reserves 107dp = 321 px, so text wider than 165 px is cut to 165 px.
         */
        private void setProfileInfoWidth(@NonNull User user, @NonNull View info, final int viewWidth) {
            final int vipIconWidth = 18;
            final int verifyIconWidth = 18;
            // width (dp) taken by the other elements beside the info text
            final int baseWidth = 71;

            int rightIconTotalWidth = (user.isVip() ? vipIconWidth : 0) + baseWidth + (user.isVerified() ? verifyIconWidth : 0);
            int infoWidth = viewWidth - CommonLib.dip2px(getActivity(), rightIconTotalWidth);
            if (info.getWidth() > infoWidth) {
                ViewGroup.LayoutParams layoutParams = info.getLayoutParams();
                layoutParams.width = infoWidth;
                info.setLayoutParams(layoutParams);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
