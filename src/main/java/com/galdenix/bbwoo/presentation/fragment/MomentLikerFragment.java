/*
 * Shows the users who liked one moment, passed in as the "_id" argument, in a vertical
 * RecyclerView inside a SwipeRefreshLayout. onCreateView builds the views and starts a first load.
 * A pull-to-refresh reloads page 1, and binding the last row of a full page fetches the next page.
 * loadLikers posts to "moment/like_list" and, on success, adds parsed User objects to likerList,
 * which the adapter reads by position. Each row's follow button sends a follow or unfollow request
 * and flips that user's followed flag only when the request succeeds.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ProfileHelper;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentLikerFragment extends Fragment {
    private static final String TAG = "MomentLiker";

    /**
     * Moment whose likers are listed; read from the "_id" argument set by newInstance and sent as
     * "moment_id" on every request.
     */
    private String momentId;

    /**
     * Page size sent as "per_page"; the adapter compares the list size with curPage times this
     * value to decide whether another page may exist.
     */
    public static final int DEFAULT_LOAD_NUMBER = 20;
    /**
     * 1-based page number of the latest request; loadLikers resets it to 1 on refresh and
     * increments it before loading more.
     */
    private int curPage = 1;
    private MomentLikerAdapter mAdapter;
    private RecyclerView likerListView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Filled by loadLikers and read by the adapter by position; only a refresh that returns items
     * clears it.
     */
    private List<User> likerList = new ArrayList<>();

    /**
     * Stores the moment id in the arguments under "_id", the key onCreateView reads back;
     * onCreateView calls getArguments() directly, so the fragment needs these arguments.
     */
    public static MomentLikerFragment newInstance(String momentId) {
        MomentLikerFragment fragment = new MomentLikerFragment();
        Bundle args = new Bundle();
        args.putString("_id", momentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_moment_likers, container, false);
        momentId = getArguments().getString("_id");

        // initView must run first: initPullRefresh and the setRefreshing call both use
        // refreshLayout, which initView assigns.
        initView(rootView);
        initPullRefresh();
        // setRefreshing(true) only shows the spinner and does not fire the refresh listener, so
        // the first fetch is started by the explicit loadLikers call; stopRefreshState hides the
        // spinner again.
        refreshLayout.setRefreshing(true);
        loadLikers(true);

        return rootView;
    }

    private void initView(View rootView) {
        refreshLayout = rootView.findViewById(R.id.moment_liker_swipe_layout);

        likerListView = rootView.findViewById(R.id.moment_liker_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        likerListView.setLayoutManager(layoutManager);

        mAdapter = new MomentLikerAdapter();
        likerListView.setAdapter(mAdapter);
    }

    private void initPullRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLikers(true);
            }
        });
    }

    /**
     * Builds one page request and parses the reply. With isRefresh true it asks for page 1 and
     * replaces likerList; otherwise it asks for curPage + 1 and appends. For example, after two
     * full pages (40 rows) a load-more asks for page 3.
     */
    private void loadLikers(final boolean isRefresh) {
        if (isRefresh) {
            curPage = 1;
        } else {
            curPage++;
        }

        RequestParams params = new RequestParams();
        params.put("per_page", DEFAULT_LOAD_NUMBER);
        params.put("moment_id", momentId);
        params.put("page", curPage);

        NetClient.getInstance().submitRequest("moment/like_list", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject object) {
                // Each of the three callbacks, fail, success and cancel, ends by clearing the
                // spinner.
                stopRefreshState();
                ViewUtil.showErrorMessage(TAG, R.string.load_moment_liker_failed, object);
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONArray likeArray = response.optJSONArray("items");
                // When CommonLib.empty reports no items, likerList is left as it was.
                if (!CommonLib.empty(likeArray)) {
                    // Clearing only inside this branch means a refresh that returns no items keeps
                    // the old rows on screen.
                    if (isRefresh) {
                        likerList.clear();
                    }

                    for (int i = 0; i < likeArray.length(); i++) {
                        JSONObject json = likeArray.optJSONObject(i);
                        User user = new User();
                        // ProfileHelper fills the shared profile fields; age and follow state are
                        // then read from the same item, with "is_followed" above 0 meaning
                        // followed.
                        ProfileHelper.initProfile(user, json);
                        user.setAge(json.optInt("age"));
                        user.setFollowed(json.optInt("is_followed") > 0);
                        likerList.add(user);
                    }
                }
                // A full notify covers both a replaced list and appended rows.
                mAdapter.notifyDataSetChanged();
                stopRefreshState();

            }

            @Override
            public void onCancel() {
                stopRefreshState();
            }
        });
    }

    /**
     * 停止刷新状态
     */
    private void stopRefreshState() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Holds no data of its own: every row comes from likerList, so each change to that list has to
     * be followed by a notify call.
     */
    private class MomentLikerAdapter extends RecyclerView.Adapter<MomentLikerViewHoler> {

        @Override
        public MomentLikerViewHoler onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View itemView = inflater.inflate(R.layout.l_moment_liker_item, parent, false);
            return new MomentLikerViewHoler(itemView);
        }

        @Override
        public void onBindViewHolder(final MomentLikerViewHoler holder, int position) {
            final User user = likerList.get(position);
            // The avatar URL is built by PhotoUtil from the head image and the user id, with the
            // empty head drawable as the placeholder.
            ImageLoaderHelper.showCircleImage(getActivity(),
                    PhotoUtil.getImageUrl(user.getHeadImage(), 1, user.getId()),
                    holder.avatarView, R.drawable.empty_head_img, false);
            holder.nicknameView.setText(user.getNickname());
            holder.profileView.setText(getProfile(user));
            holder.verifyIcon.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
            ViewUtil.renderFollowButton(getActivity(), user.isFollowed(), holder.followButton);
            // The follow button is hidden on the row that CommonLib.isOwner matches to the current
            // user.
            holder.followButton.setVisibility(CommonLib.isOwner(user.getId()) ? View.GONE : View.VISIBLE);

            // Listeners are set on every bind because holders are reused; each one captures the
            // user and holder of this position.
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doFollowAction(user, holder.followButton);
                }
            });

            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonLib.openUserDetails((BaseActivity) getActivity(), user);
                }
            });

            // The last row of a full page asks for the next page. While that loads the list is a
            // page short of curPage, so it is asked for once.
            if (position == likerList.size() - 1 && likerList.size() == curPage * DEFAULT_LOAD_NUMBER) {
                loadLikers(false);
            }
        }

        /**
         * Sends "delete" when the user is already followed and "add" otherwise. The local flag and
         * the button change only in onSuccess, so a failed or cancelled request leaves both as
         * they were.
         */
        private void doFollowAction(final User user, final View followBtn) {
            RequestParams params = new RequestParams();
            params.put("to", user.getId());
            params.put("type", user.isFollowed() ? "delete" : "add");

            NetClient.getInstance().submitRequest(getActivity(),
                    "follow/action", params, new NetClient.OnJsonHttpResponseCallBack() {
                @Override
                public void onFail(JSONObject object) {
                    ViewUtil.showErrorMessage(TAG, R.string.follow_action_error, object);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    user.setFollowed(!user.isFollowed());
                    ViewUtil.renderFollowButton(getActivity(), user.isFollowed(), followBtn);
                }

                @Override
                public void onCancel() {
                }
            });
        }

        @Override
        public int getItemCount() {
            return likerList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the second line of a row, such as "25 yrs / " followed by the location, leaving
         * out the location part when ProfileHelper gives none; a missing "age", read by optInt as
         * 0, shows as "0 yrs".
         */
        private String getProfile(User user) {
            StringBuffer sb = new StringBuffer();
            sb.append(Integer.valueOf(user.getAge()).toString());
            sb.append(" yrs");

            String locationDescription = ProfileHelper.getLocationDescription(user);
            if (!CommonLib.empty(locationDescription)) {
                sb.append(" / ").append(locationDescription);
            }
            return sb.toString();
        }
    }

    /**
     * Holds the row views, looked up once per inflated item so binding does not search the view
     * tree again.
     */
    private class MomentLikerViewHoler extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView nicknameView;
        TextView profileView;
        View verifyIcon;
        View followButton;

        public MomentLikerViewHoler(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.moment_liker_item_avatar);
            nicknameView = itemView.findViewById(R.id.moment_liker_item_nickname);
            profileView = itemView.findViewById(R.id.moment_liker_item_profile);
            verifyIcon = itemView.findViewById(R.id.moment_liker_item_verify);
            followButton = itemView.findViewById(R.id.moment_liker_follow_button);
        }
    }
}
