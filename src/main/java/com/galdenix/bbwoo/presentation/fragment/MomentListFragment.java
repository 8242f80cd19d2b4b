/*
 * Shows a paged feed of moments in a RecyclerView under a SmartRefreshLayout, for a list kind
 * chosen by the "type" argument: new, followed, or one user's moments. onCreateView reads the
 * arguments and picks a filter, then initLoadMore wires pull-to-refresh and load-more to loadData
 * and triggers a refresh shortly after. loadData requests "moment/list" or "moment/user", rebuilds
 * or extends momentList, and tells the adapter about the change through showData. When the list
 * ends up empty, a blank Moment is added so the adapter shows a no-data row. Rows report comment
 * and delete actions through MomentView.CallBack, and results from the comment and post screens
 * update the list in onActivityResult.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.BBWooApp;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Moment;
import com.galdenix.bbwoo.event.BlockEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.MomentCommentActivity;
import com.galdenix.bbwoo.presentation.activity.PostMomentActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.ui.MomentView;
import com.galdenix.bbwoo.presentation.ui.dialog.DialogFactory;
import com.galdenix.bbwoo.presentation.ui.refreshlist.SmartResponseCallBack;
import com.galdenix.bbwoo.util.AnimationDef;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.Constants;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentListFragment extends Fragment implements View.OnClickListener,
        MomentView.CallBack, AdapterView.OnItemClickListener {
    /**
     * Page size sent as "per_page" with every list request.
     */
    public static final int DEFAULT_LOAD_NUMBER = 20;
    /**
     * Values of the "type" argument: NEW and FOLLOW map to the "new" and "followed" filters, while
     * USER queries one user's moments by id and sends no filter.
     */
    public static final int NEW_MOMENT_LIST = 1;
    public static final int FOLLOW_MOMENT_LIST = 2;
    public static final int USER_MOMENT_LIST = 3;
    private static final String TAG = "MomentList";

    private RecyclerView momentListView;
    private View newMomentView;
    /**
     * 1-based page of the latest request; loadData moves it before sending, and a failed or empty
     * load-more steps it back so the same page is asked for next time.
     */
    private int curPage = 1;
    private SmartRefreshLayout refreshLayout;

    private List<Moment> momentList = new ArrayList<>();
    private MomentAdapter mAdapter;
    /**
     * Value sent as "type" for the non-user lists; setMomentListType can change it later. Stays
     * empty for USER_MOMENT_LIST, where it is not sent.
     */
    private String momentFilter;
    private int type;
    private String queryUserId;
    /**
     * Row count after the last update, used by showData to notify only the newly appended range;
     * reset on refresh and after block removals.
     */
    private int lastCount;

    public static MomentListFragment newInstance(int type) {
        MomentListFragment fragment = new MomentListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the user id into the Bundle already set as arguments by the one-argument newInstance,
     * so both values reach onCreateView.
     */
    public static MomentListFragment newInstance(int type, String userId) {
        MomentListFragment fragment = newInstance(type);
        Bundle args = fragment.getArguments();
        args.putString("user_id", userId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_moment_list, container, false);
        // The check keeps a recreated view from registering twice while the fragment lives on,
        // since unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        Bundle bundle = getArguments();
        type = bundle.getInt("type");
        // Falls back to an empty id when no "user_id" was given, as for the non-user lists.
        queryUserId = bundle.getString("user_id", "");
        momentFilter = "";
        if (type == NEW_MOMENT_LIST) {
            momentFilter = "new";
        } else if (type == FOLLOW_MOMENT_LIST) {
            momentFilter = "followed";
        }

        // refreshLayout must be assigned before initLoadMore attaches listeners to it.
        initView(rootView);
        initLoadMore();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Removes, on the main thread, every moment sent by the blocked user. The index is looked up
     * before iter.remove, so it matches the row still shown. The range change then rebinds the
     * rows after it, which receive their new positions through setIndex.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockEvent(BlockEvent event) {
        Iterator<Moment> iter = momentList.iterator();
        while (iter.hasNext()) {
            Moment moment = iter.next();
            if (CommonLib.isObjectEquals(event.userId, moment.getSenderId())) {
                int index = momentList.indexOf(moment);
                iter.remove();
                mAdapter.notifyItemRemoved(index);
                mAdapter.notifyItemRangeChanged(index, momentList.size() - index);
            }
        }
        lastCount = momentList.size();
    }

    private void initView(View view) {
        refreshLayout = view.findViewById(R.id.moment_layout);
        momentListView = view.findViewById(R.id.moment_list);
        newMomentView = view.findViewById(R.id.moment_create);
        newMomentView.setOnClickListener(this);

        mAdapter = new MomentAdapter();
        momentListView.setAdapter(mAdapter);
    }

    private void initLoadMore() {
        refreshLayout.setOnRefreshListener(refreshLayout -> loadData(true));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> loadData(false));
        // autoRefresh is posted 150 ms later rather than called at once; it triggers the refresh
        // listener above and so the first loadData(true).
        refreshLayout.postDelayed(() -> refreshLayout.autoRefresh(), 150);
    }

    /**
     * Maps a display label to the server filter and reloads from page 1; an unknown label keeps
     * the current filter but still refreshes.
     */
    public void setMomentListType(String type) {
        switch (type) {
            case "Nearby":
                momentFilter = "nearby";
                break;
            case "Men":
                momentFilter = "male";
                break;
            case "Women":
                momentFilter = "female";
                break;
            case "New":
                momentFilter = "new";
                break;
        }
        refreshLayout.autoRefresh();
    }

    /**
     * Sends one page request. A refresh asks for page 1 and a load-more for curPage + 1.
     * USER_MOMENT_LIST sends "query_uid" to "moment/user"; the other kinds send the filter to
     * "moment/list".
     */
    private void loadData(final boolean isRefresh) {
        if (isRefresh) {
            curPage = 1;
        } else {
            curPage++;
        }
        RequestParams params = new RequestParams();

        Log.i(TAG, "type = " + momentFilter);
        params.put("per_page", DEFAULT_LOAD_NUMBER);
        params.put("page", curPage);

        if (type == USER_MOMENT_LIST) {
            params.put("query_uid", queryUserId);
        } else {
            params.put("type", momentFilter);

            // Nearby requests add longitude as "lx" and latitude as "ly" when a location is known;
            // without one, the request goes out with the filter alone.
            if ("nearby".equals(momentFilter)) {
                Location location = BBWooApp.getLocationManager().getLocation();
                if (location != null) {
                    params.put("lx", location.getLongitude());
                    params.put("ly", location.getLatitude());
                }
            }

        }

        NetClient.getInstance().submitRequest(type == USER_MOMENT_LIST ?
                        "moment/user" : "moment/list",
                params, new SmartResponseCallBack(refreshLayout, isRefresh) {
                    @Override
                    public void processData(JSONObject info) {
                        JSONArray momentArray = info.optJSONArray("moments");
                        // A refresh replaces the list even when it brings no moments, so the
                        // placeholder below then takes the old rows' place.
                        if (isRefresh) {
                            momentList.clear();
                            lastCount = 0;
                        }
                        if (!CommonLib.empty(momentArray)) {
                            // For a user's moments the author comes once at the top level, so each
                            // item gets a copy under "author" before Moment.initData reads it.
                            JSONObject author = info.optJSONObject("author");

                            for (int i = 0; i < momentArray.length(); i++) {
                                JSONObject json = momentArray.optJSONObject(i);
                                if (type == USER_MOMENT_LIST) {
                                    try {
                                        json.put("author", author);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "parse author failed", e);
                                    }
                                }

                                Moment moment = new Moment();
                                moment.initData(json);
                                moment.setFollowShow(type == NEW_MOMENT_LIST);

                                // Followed senders are recorded in UserInfoHolder as their moments
                                // load.
                                if (moment.isFollowed()) {
                                    UserInfoHolder.getInstance().addFollowedUser(moment.getSenderId());
                                }
                                momentList.add(moment);
                            }
                        }

                        // An empty list gets one blank Moment so the adapter has a row to show as
                        // the no-data placeholder, view type 0.
                        if (momentList.size() == 0) {
                            addFakeMomentObject();
                        }

                        showData(isRefresh);
                        // Taken after showData, so the next load-more notifies only rows beyond
                        // this point.
                        lastCount = momentList.size();

                        // An empty load-more page steps curPage back, so the next attempt requests
                        // the same page instead of skipping past it. Example: with pages 1 and 2
                        // loaded, page 3 comes back empty, curPage returns to 2, and the next
                        // load-more asks for 3 again.
                        if (isEmptyResult(info) && curPage > 1) {
                            curPage--;
                        }
                    }

                    @Override
                    public void processFail(JSONObject info) {
                        // A failed load-more steps curPage back the same way; a failed refresh
                        // leaves it at 1 and keeps the current rows, adding the placeholder only
                        // if the list is empty.
                        if (curPage > 1) {
                            curPage--;
                        }

                        if (momentList.size() == 0) {
                            addFakeMomentObject();
                        }

                        showData(isRefresh);
                    }

                    @Override
                    public boolean isEmptyResult(JSONObject info) {
                        JSONArray momentArray = info.optJSONArray("moments");
                        return momentArray == null || momentArray.length() == 0;
                    }
                });
    }

    /**
     * A load-more that grew a list of more than one row gets a ranged insert; a refresh, or a list
     * that held one row or none, gets a full notifyDataSetChanged. Example: lastCount 20 and size
     * 40 notifies 20 rows inserted from position 20.
     */
    private void showData(boolean isRefresh) {
        if (lastCount > 1 && !isRefresh) {
            int size = momentList.size();
            if (size > lastCount) {
                mAdapter.notifyItemRangeInserted(lastCount, size - lastCount);
            }
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    private void addFakeMomentObject() {
        Moment moment = new Moment();
        momentList.add(moment);
    }

    /**
     * Inflates the no-data layout and sets its tip text; used for view type 0 rows.
     */
    private View getNoDataView() {
        View noMomentView = LayoutInflater.from(getActivity()).inflate(R.layout.l_no_topic, null);
        TextView tipMessageView = noMomentView.findViewById(R.id.no_topic_tip);
        tipMessageView.setText(R.string.no_topic_here);
        return noMomentView;
    }

    /**
     * Called by a MomentView with the index it was given in onBindViewHolder.
     */
    @Override
    public void onComment(int index) {
        Moment moment = momentList.get(index);
        openComment(moment, index);
    }

    /**
     * REQ_MOMENT_COMMENT is handled in onActivityResult. The index lets the result update or
     * remove the same row.
     */
    public void openComment(Moment moment, int index) {
        Intent intent = new Intent(getActivity(), MomentCommentActivity.class);
        intent.putExtra("moment_data", moment);
        intent.putExtra("index", index);
        ((BaseActivity) getActivity()).startNextActivityForResult(intent, Constants.REQ_MOMENT_COMMENT, AnimationDef.ANIMATOR_ORIENTATION_LEFT_RIGHT);
    }

    /**
     * Asks for confirmation first; only the positive button runs deleteMoment.
     */
    @Override
    public void onDelete(final String momentId, final int index) {
        DialogFactory.showAlertDialog(getActivity(), getResources().getString(R.string.sure_delete_moment),
                (dialog, which) -> deleteMoment(momentId, index),
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * On success, removes the row at the index captured when the dialog was opened; failure and
     * cancel leave the list unchanged.
     */
    private void deleteMoment(String momentId, final int index) {
        RequestParams params = new RequestParams();
        params.put("moment_id", momentId);
        NetClient.getInstance().submitRequest(getActivity(), "delete_moment", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                afterDeleteMoment(index);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(JSONObject error) {

            }
        });
    }

    private void afterDeleteMoment(int index) {
        momentList.remove(index);
        mAdapter.notifyItemRemoved(index);
        // Rows after index shift up one, so they are rebound to pick up their new positions
        // through setIndex.
        mAdapter.notifyItemRangeChanged(index, momentList.size() - index);
    }

    /**
     * REQ_MOMENT_COMMENT returns an index together with either action "delete" or an updated
     * moment to store at that index. REQ_CREATE_MOMENT, after posting, reloads from page 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQ_MOMENT_COMMENT) {
                // Falls back to index 0 if the extra is missing.
                int index = data.getIntExtra("index", 0);
                String action = data.getStringExtra("action");
                if ("delete".equals(action)) {
                    momentList.remove(index);
                    mAdapter.notifyItemRemoved(index);
                    mAdapter.notifyItemRangeChanged(index, momentList.size() - index);
                } else {
                    // Replaces the row at index with the moment returned by the comment screen.
                    Moment moment = (Moment) data.getSerializableExtra("moment_data");
                    momentList.set(index, moment);
                    mAdapter.notifyItemChanged(index);
                }
            } else if (requestCode == Constants.REQ_CREATE_MOMENT) {
                // A new post reloads from page 1 rather than inserting the row locally.
                loadData(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.moment_create) {
            Intent intent = new Intent(getActivity(), PostMomentActivity.class);
            ((BaseActivity) getActivity()).startNextActivityForResult(intent, Constants.REQ_CREATE_MOMENT, AnimationDef.ANIMATOR_ORIENTATION_UP_DOWN);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placeholder rows have no moment id, so clicks on them do nothing.
        if (CommonLib.empty(momentList.get(position).getMomentId()))
            return;

        Moment moment = momentList.get(position);
        openComment(moment, position);
    }

    /**
     * Binds momentList with two view types: 0 for the no-data placeholder and 1 for a MomentView.
     */
    private class MomentAdapter extends RecyclerView.Adapter<MomentViewHolder> {

        public MomentAdapter() {
        }

        @Override
        public MomentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == 0) {
                view = getNoDataView();
            } else {
                if (type == USER_MOMENT_LIST) {
                    view = new MomentView(getActivity(), USER_MOMENT_LIST);
                } else {
                    view = new MomentView(getActivity());
                }
            }
            return new MomentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MomentViewHolder holder, int position) {
            Moment moment = momentList.get(position);
            // Only rows with a moment id are bound, so a placeholder keeps the no-data view as
            // inflated.
            if (!CommonLib.empty(moment.getMomentId())) {
                ((MomentView) holder.itemView).setIndex(position);
                ((MomentView) holder.itemView).setMoment(moment);
                ((MomentView) holder.itemView).setCallBack(MomentListFragment.this);
            }
        }

        @Override
        public int getItemCount() {
            return momentList.size();
        }

        @Override
        public int getItemViewType(int position) {
            Moment moment = momentList.get(position);
            // View type 0 is the placeholder shown when there are no moments
            if (CommonLib.empty(moment.getMomentId()) && CommonLib.empty(moment.getSenderId())) {
                return 0;
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Plain holder; the adapter reaches the row view through itemView.
     */
    private static class MomentViewHolder extends RecyclerView.ViewHolder {
        public MomentViewHolder(View itemView) {
            super(itemView);
        }
    }
}
