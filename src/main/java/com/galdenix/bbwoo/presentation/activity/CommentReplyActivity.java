/*
 * Shows a paged list of replies to the user's moments, fetched from the server with
 * pull-to-refresh and load-more. onCreate builds the toolbar and the list, wires both gestures to
 * loadData, starts a first refresh after a short delay and zeroes the moment badge. loadData keeps
 * curPage and the shared commentList in step with each response. The adapter reads commentList
 * directly, so every change to the list is followed by an adapter notification. The clear action
 * asks the server to empty the list and empties it locally only after that succeeds.
 */
package com.galdenix.bbwoo.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Badge;
import com.galdenix.bbwoo.data.Moment;
import com.galdenix.bbwoo.data.MomentReply;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.ToolbarActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.refreshlist.SmartResponseCallBack;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.TimeUtil;
import com.loopj.android.http.RequestParams;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentReplyActivity extends ToolbarActivity
{
	private static final String TAG = "MyCommentReply";

	/**
	 * One-based number of the last page requested; a refresh resets it to 1 and a load-more
	 * advances it before the request is sent.
	 */
	private int curPage = 1;
	private List<MomentReply> commentList = new ArrayList<>();
	private SmartRefreshLayout refreshLayout;
	private RecyclerView commentListView;
	private CommentReplyAdapter mAdapter;
	/**
	 * Size of commentList after the previous response, which showResult uses to notify only the
	 * rows a load-more appended.
	 */
	private int lastCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_my_comment_reply);
		initView();
		initLoadMore();
		resetBadge();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_clear)
		{
			clearCommentList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initView()
	{
		toolbarId = R.id.main_toolbar;
		rightMenuId = R.menu.m_empty;
		toolbarTitleId = R.id.toolbar_title;
		initToolbar(R.string.comments);
		refreshLayout = findViewById(R.id.comment_reply_layout);
		commentListView = findViewById(R.id.comment_reply_list);
		LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		commentListView.setLayoutManager(manager);
		mAdapter = new CommentReplyAdapter();
		commentListView.setAdapter(mAdapter);
	}

	private void initLoadMore()
	{
		refreshLayout.setOnRefreshListener(refreshLayout -> loadData(true));
		refreshLayout.setOnLoadMoreListener(refreshLayout -> loadData(false));
		// The 150 ms delayed autoRefresh fires the refresh listener, so the first page is fetched
		// through loadData(true) just like a manual pull.
		refreshLayout.postDelayed(() -> refreshLayout.autoRefresh()
		, 150);
	}

	private void loadData(final boolean isRefresh)
	{
		// The page is chosen before the request: a refresh asks for page 1 and a load-more for the
		// page after the last one asked for, each holding up to 15 items.
		if (isRefresh)
			curPage = 1;
		else
			curPage++;
		RequestParams params = new RequestParams();
		params.put("per_page", 15);
		params.put("page", curPage);
		SmartResponseCallBack callBack = new SmartResponseCallBack(refreshLayout, isRefresh)
		{
			@Override
			public void processData(JSONObject json)
			{
				JSONArray list = json.optJSONArray("msg");
				if (!CommonLib.empty(list))
				{
					// The old rows are dropped only when the refresh brought rows back; an empty
					// refresh leaves the shown list in place.
					if (isRefresh)
					{
						commentList.clear();
						lastCount = 0;
					}
					for (int i=0; i<list.length(); i++)
					{
						JSONObject data = list.optJSONObject(i);
						MomentReply reply = new MomentReply();
						reply.initData(data);
						commentList.add(reply);
					}
					mAdapter.notifyDataSetChanged();
				}
				showResult(isRefresh);
				// This is recorded after showResult, so the next load-more compares against this
				// size.
				lastCount = commentList.size();
				// An empty load-more page is given back: if page 3 comes back empty, curPage
				// returns to 2 and the next load-more asks for page 3 again.
				if (isEmptyResult(json) && curPage>1)
					curPage--;
			}

			@Override
			public void processFail(JSONObject json)
			{
				// 如果加载更多显示错误, 则下次重新加载此页面
				if (curPage>1)
					curPage--;
			}

			@Override
			public boolean isEmptyResult(JSONObject json)
			{
				JSONArray list = json.optJSONArray("msg");
				return (list==null || list.length()==0);
			}
		};
		NetClient.getInstance().submitRequest("moment/msg_list", params, callBack);
	}

	/**
	 * A refresh, or a list that was empty, redraws everything; otherwise only the appended range
	 * is inserted. For example, with lastCount 15 and 30 rows now, this calls
	 * notifyItemRangeInserted(15, 15). If no rows were added, nothing is notified.
	 */
	private void showResult(boolean isRefresh)
	{
		if (lastCount==0 || isRefresh)
			mAdapter.notifyDataSetChanged();
		else
		{
			int curSize = commentList.size();
			if (curSize > lastCount)
				mAdapter.notifyItemRangeInserted(lastCount, curSize-lastCount);
		}
	}

	private void resetBadge()
	{
		// Zeroes the locally held new-moment count and asks the shared helper to reset the moment
		// badge for this user.
		UserInfoHolder.getInstance().getBadge().setNewMomentCount(0);
		CommonLib.resetUserBadge(this, Badge.TYPE_MOMENT, null);
	}

	/**
	 * The local list is cleared only in onSuccess, so a failed request keeps the rows on screen
	 * and shows an error instead.
	 */
	private void clearCommentList()
	{
		RequestParams params = new RequestParams();
		NetClient.getInstance().submitRequest(this, "moment/clear_msg_list", params, new NetClient.OnJsonHttpResponseCallBack()
		{
			@Override
			public void onFail(JSONObject errorObject)
			{
				showErrorMessage(TAG, R.string.clear_comment_list_failed, errorObject);
			}

			@Override
			public void onSuccess(JSONObject resObj)
			{
				commentList.clear();
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onCancel() { }
		});
	}

	private static class CommentReplyViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView avatarView;
		public TextView nicknameView;
		public ImageView vipIcon;
		public ImageView verifyIcon;
		public TextView contentView;
		public ImageView myMomentImageView;
		public TextView myMomentContentView;
		public TextView myUsernameView;
		public TextView timeView;
		public View replyButton;

		public CommentReplyViewHolder(View itemView)
		{
			super(itemView);
			avatarView = itemView.findViewById(R.id.moment_sender_avatar);
			nicknameView = itemView.findViewById(R.id.moment_sender_name);
			contentView = itemView.findViewById(R.id.moment_comment_content);
			vipIcon = itemView.findViewById(R.id.moment_sender_vip);
			verifyIcon = itemView.findViewById(R.id.moment_sender_verify);
			myMomentImageView = itemView.findViewById(R.id.user_moment_main_photo);
			myMomentContentView = itemView.findViewById(R.id.user_moment_content);
			myUsernameView = itemView.findViewById(R.id.user_moment_nickname);
			timeView = itemView.findViewById(R.id.moment_create_time);
			replyButton = itemView.findViewById(R.id.reply_button);
		}
	}

	private class CommentReplyAdapter extends RecyclerView.Adapter<CommentReplyViewHolder>
	{

		@Override
		public CommentReplyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(CommentReplyActivity.this);
			View itemView = layoutInflater.inflate(R.layout.l_moment_reply_item, null);
			return new CommentReplyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(CommentReplyViewHolder holder, int position)
		{
			final MomentReply reply = commentList.get(position);
			holder.nicknameView.setText(reply.getSenderNick());
			// createTime is multiplied by 1000 as a long, turning seconds into milliseconds
			// without int overflow.
			holder.timeView.setText(TimeUtil.utcTimeFormat(reply.getCreateTime()*1000L, TimeUtil.stdPartSdf));
			holder.contentView.setText(reply.getContent());
			ImageLoaderHelper.showCircleImage(CommentReplyActivity.this, PhotoUtil.getImageUrl(reply.getSenderAvatar(), PhotoUtil.AVATAR, reply.getSenderId()), holder.avatarView, R.drawable.empty_head_img, false);
			// The moment photo URL is built with the signed-in user's id, and the nickname below
			// comes from the same profile, so each row presents the replied-to moment as the
			// user's own.
			ImageLoaderHelper.showRoundCornerImage(CommentReplyActivity.this, PhotoUtil.getImageUrl(reply.getMainImage(), PhotoUtil.MOMENT, UserInfoHolder.getInstance().getProfile().getId()), holder.myMomentImageView,0, R.drawable.empty_image, false);
			holder.myUsernameView.setText("@ " + UserInfoHolder.getInstance().getProfile().getNickname());
			holder.myMomentContentView.setText(reply.getMomentContent());
			// Opens the moment's comment screen with a Moment that carries only the moment id.
			holder.itemView.findViewById(R.id.user_moment_info_frame).setOnClickListener(v ->
			{
				Intent intent = new Intent(CommentReplyActivity.this, MomentCommentActivity.class);
				Moment moment = new Moment();
				moment.setMomentId(reply.getMomentId());
				intent.putExtra("moment_data", moment);
				startNextActivity(intent);
			});
			// Opens the reply screen aimed at the reply's sender, passing the sender id as "at"
			// along with the moment id.
			holder.replyButton.setOnClickListener(v ->
			{
				Intent intent = new Intent(CommentReplyActivity.this, ReplyCommentActivity.class);
				intent.putExtra("at", reply.getSenderId());
				intent.putExtra("moment_id", reply.getMomentId());
				startNextActivity(intent);
			});
		}

		@Override
		public int getItemCount()
		{
			return commentList.size();
		}

		@Override
		public long getItemId(int position)
		{
			// Item ids are simply the row positions.
			return position;
		}
	}
}
