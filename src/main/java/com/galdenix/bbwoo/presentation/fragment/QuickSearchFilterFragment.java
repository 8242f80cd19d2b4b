/*
 * Shows one tab of quick-search results as a two-column grid of user cards loaded from the
 * "search/play" endpoint, with pull-to-refresh and paged load-more. The integer type given to
 * newInstance picks both the server filter string and the stored preference key. onCreateView
 * wires the views, then a delayed autoRefresh fires the first loadData(true). Each response is
 * parsed into userList, which the adapter and the grid's span lookup both read. showResult uses
 * lastRecordCount to tell the adapter what changed, and EventBus events re-run the search or hide
 * the upgrade button.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.util.Log;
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
import com.galdenix.bbwoo.data.FilterOptions;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.FilterChangeEvent;
import com.galdenix.bbwoo.event.VipStatusChangeEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.SpaceItemDecoration;
import com.galdenix.bbwoo.presentation.ui.refreshlist.SmartResponseCallBack;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickSearchFilterFragment extends Fragment {
    private static final int NUMBER_PER_PAGE = 20;

    private static final String TAG = "QuickSearchFilter";
    /**
     * Banner layouts indexed by a banner entry's negative gender plus 3, so genders -3, -2 and -1
     * map to indexes 0, 1 and 2.
     */
    private static int[] bannerLayouts = new int[]{R.layout.l_banner_message, R.layout.l_banner_history, R.layout.l_banner_search};
    /**
     * One-based page of the last request; loadData moves it before sending, and it is stepped back
     * when a later page fails or comes back empty.
     */
    private int curPage = 1;
    private String filterType;
    private String preferenceType;
    private SmartRefreshLayout refreshLayout;
    private View noDataView;
    private View vipUpgradeButton;
    private RecyclerView dataGridView;
    private SearchResultDataAdapter mAdapter;
    private List<User> userList = new ArrayList<User>();
    /**
     * Size of userList after the previous showResult, so showResult can notify only the newly
     * appended range.
     */
    private int lastRecordCount = 0;

    /**
     * The type is stored under "type" and read back in onCreateView; 0, 1 and 2 select the
     * newbies, verified and last_login filters, and any other value gets an empty filter string.
     */
    public static QuickSearchFilterFragment newInstance(int type) {
        QuickSearchFilterFragment fragment = new QuickSearchFilterFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.l_quick_search_filter, container, false);

        // The isRegistered check keeps a second onCreateView on the same instance from registering
        // twice; onDestroyView undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        int type = getArguments().getInt("type");
        this.filterType = getFilterType(type);
        this.preferenceType = getPreferenceType(type);
        initView(view);
        initNoDataView(view);

        initPullRefresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterChange(FilterChangeEvent event) {
        // Only the tab whose preference key matches the changed filter reloads; autoRefresh goes
        // through the refresh listener into loadData(true).
        if (this.preferenceType.equals(event.newFilter)) {
            this.refreshLayout.autoRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipUpgrade(VipStatusChangeEvent event) {
        // The profile is checked again rather than trusting the event, so the button stays if the
        // user is still not VIP.
        if (UserInfoHolder.getInstance().getProfile().isVip() && this.vipUpgradeButton != null) {
            this.vipUpgradeButton.setVisibility(View.GONE);
        }
    }

    private void initView(View container) {
        this.vipUpgradeButton = container.findViewById(R.id.result_vip_upgrade_btn);
        this.vipUpgradeButton.setOnClickListener(view -> {
            ((BaseActivity) QuickSearchFilterFragment.this.getActivity()).startNextActivity(getActivity(),
                    VipUpgradeActivity.class);
        });

        this.refreshLayout = container.findViewById(R.id.quick_search_result_layout);
        this.dataGridView = container.findViewById(R.id.quick_search_list);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Banner entries, which have a negative gender and an empty nickname (the same
                // test as getItemViewType), span both columns; ordinary users take one.
                return QuickSearchFilterFragment.this.userList.get(position).getGender() < 0
                        && CommonLib.empty(QuickSearchFilterFragment.this.userList.get(position).getNickname()) ? 2 : 1;
            }
        });
        this.dataGridView.setLayoutManager(manager);
        this.dataGridView.addItemDecoration(new SpaceItemDecoration(SmartUtil.dp2px(6)));
        mAdapter = new SearchResultDataAdapter();
        dataGridView.setAdapter(mAdapter);
    }

    private void initNoDataView(View container) {
        noDataView = container.findViewById(R.id.result_no_data);
        View tryAgainButton = container.findViewById(R.id.result_no_data_try_again);
        tryAgainButton.setOnClickListener(view -> {
            // Hiding the empty view first keeps it from covering the list while the retry runs;
            // showResult shows it again if the list is still empty.
            QuickSearchFilterFragment.this.noDataView.setVisibility(View.GONE);
            QuickSearchFilterFragment.this.refreshLayout.autoRefresh();
        });
    }

    private void initPullRefresh() {
        refreshLayout.setOnRefreshListener(refreshLayout -> loadData(true));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Further pages are open to everyone on the newbies tab and to VIP users on the
            // others; for anyone else the upgrade button is shown and the load-more spinner is
            // closed at once, so curPage does not move.
            if ("newbies".equals(filterType) || UserInfoHolder.getInstance().getProfile().isVip()) {
                loadData(false);
            } else {
                vipUpgradeButton.setVisibility(View.VISIBLE);
                refreshLayout.finishLoadMore();
            }
        });

        // The first load is posted with a short delay so it runs after the layout has been
        // attached, rather than from inside onCreateView.
        refreshLayout.postDelayed(() -> refreshLayout.autoRefresh(), 150);
    }

    private void loadData(final boolean isRefresh) {
        // A refresh restarts at page 1, and load-more asks for the next page; failure and
        // empty-page handling step it back so the same page is retried.
        curPage = isRefresh ? 1 : curPage + 1;
        RequestParams params = new RequestParams();
        params.put("filter_type", filterType);
        params.put("type", 2);
        // Saved filter options for this tab's preference key, if any, add their own request
        // parameters.
        FilterOptions filter = UserInfoHolder.getInstance().getSearchFilter(preferenceType);
        if (filter != null) {
            filter.fillRequestParams(params);
        }

        params.put("page", curPage);
        Log.i(TAG, "current page: " + curPage);
        params.put("per_page", NUMBER_PER_PAGE);
        SmartResponseCallBack callBack = new SmartResponseCallBack(refreshLayout, isRefresh) {
            @Override
            public void processData(JSONObject result) {
                JSONObject jsonObject = result.optJSONObject("match");
                // On a refresh the old rows are dropped before parsing, so an empty refresh leaves
                // the list empty and brings up the no-data view.
                if (isRefresh && userList.size() > 0) {
                    userList.clear();
                    lastRecordCount = 0;
                }
                // The server may send "match" either as an object keyed by id or as an array; the
                // object form is tried first, and the array form is used when the object is
                // missing or empty.
                if (jsonObject != null && jsonObject.length() > 0) {
                    addBannerUserIfNeed();
                    try {
                        Iterator<String> it = jsonObject.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            User user = new User();
                            ProfileHelper.initProfile(user, jsonObject.getJSONObject(key));
                            user.setAge(ProfileHelper.getAge(user.getBirthday()));
                            // The contains check skips a user already in the list, so overlapping
                            // pages do not add duplicate cards.
                            if (!userList.contains(user)) {
                                userList.add(user);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error stops the loop, but users read so far stay and are still
                        // shown below.
                        Log.e(TAG, "parse result json error", e);
                    }
                } else {
                    JSONArray jsonArray = result.optJSONArray("match");
                    if (!CommonLib.empty(jsonArray)) {
                        if (isRefresh && userList.size() > 0) {
                            userList.clear();
                            lastRecordCount = 0;
                        }

                        for (int j = 0; j < jsonArray.length(); j++) {
                            addBannerUserIfNeed();

                            User user = new User();
                            ProfileHelper.initProfile(user, jsonArray.optJSONObject(j));
                            user.setAge(ProfileHelper.getAge(user.getBirthday()));
                            if (!userList.contains(user)) {
                                userList.add(user);
                            }
                        }
                    }
                }

                // showResult runs before lastRecordCount is updated so it can compare the new size
                // against the previous one.
                QuickSearchFilterFragment.this.showResult(isRefresh);
                lastRecordCount = userList.size();

                // An empty page rolls curPage back, so the next load-more asks for the same page
                // again instead of skipping ahead.
                if (this.isEmptyResult(result) && curPage > 1) {
                    curPage--;
                }
            }

            @Override
            public void processFail(JSONObject failResult) {
                // Page 1 is never decremented; a failed first load keeps curPage at 1.
                if (curPage > 1) {
                    curPage--;
                }
                showResult(isRefresh);
            }

            @Override
            public boolean isEmptyResult(JSONObject result) {
                JSONObject jsonObject = result.optJSONObject("match");
                JSONArray jsonArray = result.optJSONArray("match");

                // Empty only when "match" is neither a non-empty object nor a non-empty array.
                return (jsonObject == null || jsonObject.length() == 0)
                        && (jsonArray == null || jsonArray.length() == 0);
            }

            private void addBannerUserIfNeed() {
                // add banner user for ads message
                if (curPage > 1 && curPage < 5 && !UserInfoHolder.getInstance().getProfile().isVip()) {
                    // For example, page 2 gives -3, page 3 gives -2 and page 4 gives -1;
                    // getItemViewType adds 3 to the gender to pick bannerLayouts indexes 0, 1 and
                    // 2.
                    int bannerId = curPage - 5;
                    User bannerUser = new User(Integer.valueOf(bannerId).toString(), "", "", bannerId);
                    // In the array branch this runs once per element, and the contains check keeps
                    // only one banner per page.
                    if (!userList.contains(bannerUser)) {
                        userList.add(bannerUser);
                    }
                }

            }
        };

        NetClient.getInstance().submitRequest("search/play", params, callBack);
    }

    private void showResult(boolean isRefresh) {
        // A full rebind is used on a refresh or when the list was empty before; otherwise, with 20
        // old rows and 41 now (a banner plus 20 users), 21 rows are announced as inserted at
        // position 20.
        if (lastRecordCount == 0 || isRefresh) {
            mAdapter.notifyDataSetChanged();
        } else {
            int currentRecordCount = userList.size();
            if (currentRecordCount > lastRecordCount) {
                mAdapter.notifyItemRangeInserted(lastRecordCount, currentRecordCount - lastRecordCount);
            }
        }

        noDataView.setVisibility(userList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private int getViewWidth() {
        // Screen width minus three gaps of dip2px(10), halved for two columns; at a width of 1080
        // where dip2px(10) is 30, this gives (1080 - 90) / 2 = 495.
        return (getActivity().getWindowManager().getDefaultDisplay().getWidth() - CommonLib.dip2px(getActivity(), 10) * 3) / 2;
    }

    private String getFilterType(int type) {
        switch (type) {
            case 0:
                return "newbies";
            case 1:
                return "verified";
            case 2:
                return "last_login";
            default:
                return "";
        }
    }

    /**
     * Chooses which stored filter options this tab uses and which FilterChangeEvent it reacts to;
     * unknown types fall back to the newbie preference.
     */
    private String getPreferenceType(int type) {
        switch (type) {
            case 0:
                return "newbie_preference";
            case 1:
                return "nearby_preference";
            case 2:
                return "last_login_preference";
            default:
                return "newbie_preference";
        }
    }

    /**
     * Caches the card's child views; banner layouts are bound without touching these fields.
     */
    private static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        ImageView userAvatar;
        TextView profileInfo;
        TextView locationInfo;
        ImageView vipIcon;
        ImageView verifyIcon;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            userAvatar = itemView.findViewById(R.id.quick_search_result_avatar);
            profileInfo = itemView.findViewById(R.id.quick_search_result_profile_info);
            locationInfo = itemView.findViewById(R.id.quick_search_result_location);
            vipIcon = itemView.findViewById(R.id.quick_search_result_vip);
            verifyIcon = itemView.findViewById(R.id.quick_search_result_verify);
        }
    }

    private class SearchResultDataAdapter extends RecyclerView.Adapter<SearchResultViewHolder> {

        @Override
        public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(QuickSearchFilterFragment.this.getActivity());
            // The view type is itself a layout resource id from getItemViewType, so it is inflated
            // directly.
            return new SearchResultViewHolder(layoutInflater.inflate(viewType, null));
        }

        @Override
        public void onBindViewHolder(SearchResultViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == R.layout.l_quick_search_result) {
                int resultWidth = getViewWidth();
                // The avatar fills the column width less a small margin, and its height is 1.059
                // times the column width, so the card is slightly taller than wide.
                holder.userAvatar.setLayoutParams(new RelativeLayout.LayoutParams(resultWidth - CommonLib.dip2px(QuickSearchFilterFragment.this.getActivity(), 6),
                        (int) (1.059 * resultWidth)));
                User user = userList.get(position);
                ImageLoaderHelper.showRoundCornerImage(getActivity(),
                        PhotoUtil.getImageUrl(user.getHeadImage(), 1, user.getId()), holder.userAvatar,
                        CommonLib.dip2px(getActivity(), 10), R.drawable.card_empty_avatar, false);
                holder.userAvatar.setOnClickListener(v -> {
                    CommonLib.openUserDetails((BaseActivity) QuickSearchFilterFragment.this.getActivity(),
                            user);
                });
                holder.profileInfo.setText(user.getNickname() + ", " + user.getAge());
                holder.vipIcon.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
                holder.verifyIcon.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
                holder.locationInfo.setText(ProfileHelper.getLocationDescription(user));
            } else {
                // A banner row has no user data to show; tapping anywhere on it opens the VIP
                // upgrade screen.
                holder.itemView.setOnClickListener(view -> {
                    ((BaseActivity) QuickSearchFilterFragment.this.getActivity()).startNextActivity(getActivity(),
                            VipUpgradeActivity.class);
                });
            }
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        @Override
        public long getItemId(int position) {
            // Parses the user's string id as a number.
            return Long.valueOf(userList.get(position).getId());
        }

        @Override
        public int getItemViewType(int position) {
            User user = userList.get(position);
            // user of banner message advertisement
            if (user.getGender() < 0 && CommonLib.empty(user.getNickname())) {
                return bannerLayouts[user.getGender() + 3];
            } else {
                return R.layout.l_quick_search_result;
            }
        }
    }

}
