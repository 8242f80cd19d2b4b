/*
 * Shows a paged list of notification events loaded from the server, with pull-to-refresh and
 * load-more driven by a SmartRefreshLayout. Each load posts the page number held in curPage to
 * "notification/list", and the callback adds parsed Events to eventList, which the inner adapter
 * reads directly. showData uses lastCount, the list size after the previous load, to choose
 * between a ranged insert and a full refresh. When nothing has loaded, a blank Event is added so
 * the adapter shows a no-data layout in its place. On creation the screen also asks the server to
 * zero the notification badge, then updates the local badge and posts a BadgeChangeEvent.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Badge;
import com.galdenix.bbwoo.data.Event;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.BadgeChangeEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.ExTypefaceSpan;
import com.galdenix.bbwoo.presentation.ui.refreshlist.SmartResponseCallBack;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.FontCache;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListActivity extends ToolbarActivity {

    /**
     * Page size, sent as "per_page" with every list request.
     */
    public static final int DEFAULT_LOAD_NUMBER = 15;

    private SmartRefreshLayout refreshLayout;
    private RecyclerView notificationListView;
    private NotificationAdapter mAdapter;
    private List<Event> eventList = new ArrayList<>();
    /**
     * 1-based index of the last requested page; loadData moves it before sending, and the
     * callbacks step it back when a page is empty or fails.
     */
    private int curPage = 1;
    /**
     * Size of eventList after the previous showData; a load-more inserts new rows starting at this
     * index.
     */
    private int lastCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.at_notification_list);

        toolbarId = R.id.main_toolbar;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(R.string.notifications);
        initView();
        initLoadMore();
        // The badge reset is sent once per creation, separately from the list load.
        resetBadge();
    }

    private void initView() {
        notificationListView = findViewById(R.id.notification_list);
        refreshLayout = findViewById(R.id.notification_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);

        notificationListView.setLayoutManager(layoutManager);
        // Each row gets a 5dp gap above it from NtfItemDecoration.
        notificationListView.addItemDecoration(new NtfItemDecoration(SmartUtil.dp2px(5)));

        mAdapter = new NotificationAdapter();
        notificationListView.setAdapter(mAdapter);
    }

    private void initLoadMore() {
        // Pull-down reloads from page 1; pulling up at the end fetches the next page.
        refreshLayout.setOnRefreshListener( refreshLayout -> loadData(true));
        refreshLayout.setOnLoadMoreListener(refreshLayout -> loadData(false));
        // autoRefresh, run 150 ms after creation, starts the first load through the refresh
        // listener, so the first request is loadData(true).
        refreshLayout.postDelayed( () -> refreshLayout.autoRefresh(), 150);
    }

    private void loadData(final boolean isRefresh) {
        // The page changes before the request is built: a refresh goes back to 1, and a load-more
        // goes from, say, 2 to 3.
        if (isRefresh)
            curPage = 1;
        else
            curPage++;

        RequestParams params = new RequestParams();
        params.put("per_page", DEFAULT_LOAD_NUMBER);
        params.put("page", curPage);
        SmartResponseCallBack smartResponseCallBack = new SmartResponseCallBack(refreshLayout, isRefresh) {
            @Override
            public void processData(JSONObject jsonObject) {
                JSONArray jsonArray = jsonObject.optJSONArray("items");
                // The list is cleared on refresh only when CommonLib.empty rejects the array, so a
                // refresh that returns no items keeps the earlier entries.
                if(!CommonLib.empty(jsonArray)) {
                    if (isRefresh) {
                        eventList.clear();
                        lastCount = 0;
                    }
                    for (int i = 0, l = jsonArray.length(); i < l; i++) {
                        JSONObject itemObj = jsonArray.optJSONObject(i);
                        // Null entries in the array are skipped.
                        if(itemObj != null)
                        eventList.add(Event.fromJSON(itemObj));
                    }
                }

                // A default Event is the placeholder row; getItemViewType treats an event at
                // position 0 with empty from-id and content as the no-data row.
                if(eventList.size() == 0)
                    addFakeEventObject();

                showData(isRefresh);
                // Recorded after notifying, so the next load-more inserts from here; with 15 rows
                // now, a second page of 15 gives notifyItemRangeInserted(15, 15).
                lastCount = eventList.size();

                // An empty page undoes the increment: if page 3 returns nothing, curPage goes back
                // to 2, so the next load-more asks for page 3 again.
                if(isEmptyResult(jsonObject) && curPage > 1)
                    curPage--;
            }

            @Override
            public void processFail(JSONObject responseObject) {
                // A failed request rolls the page back in the same way; page 1 is never reduced
                // below 1.
                if(curPage > 1)
                    curPage--;

                showData(isRefresh);
            }

            @Override
            public boolean isEmptyResult(JSONObject responseObject) {
                JSONArray jsonArray = responseObject.optJSONArray("items");
                return jsonArray == null || jsonArray.length() == 0;
            }
        };

        NetClient.getInstance().submitRequest("notification/list", params, smartResponseCallBack);
    }

    private void addFakeEventObject() {
        Event emptyEvent = new Event();
        eventList.add(emptyEvent);
    }

    /**
     * Inflated with no parent; the adapter uses this view for view type 0.
     */
    private View getNoDataView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        return inflater.inflate(R.layout.l_no_notification, null);
    }

    /**
     * A ranged insert is used only for a load-more after more than one row was already shown.
     * Example: lastCount 15 and 30 rows now gives an insert at 15 of 15 rows. A refresh, or a
     * lastCount of 0 or 1 (nothing yet, or only the placeholder), falls through to a full
     * notifyDataSetChanged. A load-more that adds nothing sends no notification.
     */
    private void showData(boolean isRefresh) {
        if(lastCount > 1 && !isRefresh) {
            int curCount = eventList.size();
            if(curCount > lastCount)
                mAdapter.notifyItemRangeInserted(lastCount, curCount - lastCount);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends action 2, the notification badge type and value 0 to "base/badge". Only onSuccess
     * zeroes the local badge and posts the event. On cancel or failure the local count is left as
     * it was.
     */
    private void resetBadge() {
        RequestParams params = new RequestParams();
        params.put("action", 2);
        params.put("type", Badge.TYPE_NOTIFICATION);
        params.put("value", 0);

        NetClient.getInstance().submitRequest("base/badge", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                UserInfoHolder.getInstance().getBadge().setValue(Badge.TYPE_NOTIFICATION,0);
                EventBus.getDefault().post(new BadgeChangeEvent());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(JSONObject response) {

            }
        });
    }

    /**
     * Custom ItemDecoration for recyclerView
     */
    private class NtfItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Gap in pixels, applied above each item.
         */
        private int space;

        public NtfItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the top offset is set, so the first item also gets the gap and there is no
            // bottom or side spacing.
            outRect.top = space;
        }
    }

    /**
     * One holder type serves both the event row and the no-data view.
     */
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView;
        TextView contentView, timeView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.notification_item_avatar);
            timeView = itemView.findViewById(R.id.notification_item_time);
            contentView = itemView.findViewById(R.id.notification_item_content);
        }
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Type 1 is a normal event row; type 0 gets the no-data view.
            if(viewType == 1) {
                LayoutInflater inflater = LayoutInflater.from(NotificationListActivity.this);
                view = inflater.inflate(R.layout.l_notification_item, null);
            } else {
                view = getNoDataView();
            }

            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            Event event = eventList.get(position);

            // The placeholder row returns here, before any of the holder's views are touched.
            if (CommonLib.empty(event.getFromId()) && CommonLib.empty(event.getContent()))
                return;

            // The avatar is loaded and shown only when CommonLib.isSupportUser is false; otherwise
            // it is hidden.
            if(!CommonLib.isSupportUser(event.getFromId(), event.getFromUsername())) {
                holder.avatarView.setVisibility(View.VISIBLE);
                String imageUrl = PhotoUtil.getImageUrl(event.getFromHeadImage(), PhotoUtil.AVATAR, event.getFromId());
                ImageLoaderHelper.showCircleImage(NotificationListActivity.this, imageUrl, holder.avatarView, R.drawable.empty_head_img);
            } else {
                holder.avatarView.setVisibility(View.GONE);
            }

            // The listener is set even when the avatar is hidden; non-VIP users are sent to
            // VipUpgradeActivity instead of the sender's profile.
            holder.avatarView.setOnClickListener(v -> {
                if (!UserInfoHolder.getInstance().getProfile().isVip()) {
                    startNextActivity(NotificationListActivity.this, VipUpgradeActivity.class, 2);
                } else {
                    CommonLib.openUserDetails(
                        NotificationListActivity.this,
                        new User(event.getFromId(), event.getFromUsername(), event.getFromHeadImage(), 1)
                    );
                }
            });

            if(!CommonLib.empty(event.getContent())) {
                // The first occurrence of the sender's username in the text is drawn in the bold
                // font. Example: content "anna liked you" with username "anna" gives a span from 0
                // to 4.
                if(event.getContent().contains(event.getFromUsername())) {
                    int start = event.getContent().indexOf(event.getFromUsername());
                    int end = start + event.getFromUsername().length();
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(event.getContent());
                    Typeface tf = FontCache.getTypeface("bustr_bold.ttf", NotificationListActivity.this);
                    CharacterStyle boldSpan = new ExTypefaceSpan(tf);
                    spannableStringBuilder.setSpan(boldSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.contentView.setText(spannableStringBuilder);
                } else {
                    holder.contentView.setText(event.getContent());
                }
            }

            holder.timeView.setText(event.getTime());
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

        /**
         * Only position 0 can be the no-data type; a blank event anywhere else is bound as type 1
         * and skipped in onBindViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            Event event = eventList.get(position);
            if (position == 0 && CommonLib.empty(event.getFromId()) && CommonLib.empty(event.getContent())) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
