/*
 * Shows the comments of one moment in a pull-to-refresh list, and posts and deletes comments
 * through NetClient. onCreateView reads the moment id from the arguments, turns the spinner on and
 * loads the comments; a swipe loads them again and replaces commentList. A row's reply link fills
 * the host activity's input with a bold "@nick: " prefix and records whom the next submitComment
 * answers. submitComment and deleteComment change commentList only in their success callbacks and
 * then notify the one adapter, which reads commentList directly for every row.
 */
package com.galdenix.bbwoo.presentation.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdenix.bbwoo.CallBack;
import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.MomentComment;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.MomentCommentActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.emoji.EmojiHelper;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.OnClickListener;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.TimeUtil;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentCommentFragment extends Fragment {

    private static final String TAG = "MomentComment";
    private String momentId;
    private RecyclerView commentListView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Backs the adapter. A refresh clears and refills it, a post inserts at the head, and a delete
     * removes the matching object.
     */
    private LinkedList<MomentComment> commentList = new LinkedList<>();
    private MomentCommentAdapter mAdapter;

    /**
     * Set together with replyAtName by a row's reply link and cleared only after a successful
     * post. Until then every submitComment is sent as a reply to this user.
     */
    private String replyAtUserId;
    private String replyAtName;

    public MomentCommentFragment() {

    }

    /**
     * The id is stored in the arguments under "_id" so that onCreateView can read it back, also
     * when the fragment is re-created from saved state.
     */
    public static MomentCommentFragment newInstance(String momentId) {
        MomentCommentFragment fragment = new MomentCommentFragment();
        Bundle args = new Bundle();
        args.putString("_id", momentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fr_moment_comment_list, container, false);
        momentId = getArguments().getString("_id");
        initView(view);
        initPullRefresh();
        // The spinner is switched on by hand because setRefreshing does not fire the refresh
        // listener. The callbacks of loadCommentList switch it off again.
        refreshLayout.setRefreshing(true);
        loadCommentList(true);
        return view;
    }

    private void initView(View view) {
        refreshLayout = view.findViewById(R.id.moment_comment_swipe_layout);
        commentListView = view.findViewById(R.id.moment_comment_list);
        LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        commentListView.setLayoutManager(linearLayout);

        mAdapter = new MomentCommentAdapter();
        commentListView.setAdapter(mAdapter);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Add and remove animations run for 600 ms. notifyItemRemoved in deleteComment reports a
        // single removal, so a deleted row fades out over that time.
        itemAnimator.setAddDuration(600);
        itemAnimator.setRemoveDuration(600);
        commentListView.setItemAnimator(itemAnimator);
    }

    private void initPullRefresh() {
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadCommentList(true);
                    }
                }
        );
    }

    /**
     * Always asks for page 1 with 30 per page, so a load shows at most 30 comments. Every outcome,
     * a cancel included, ends in stopRefreshState so the spinner does not stay on.
     */
    private void loadCommentList(boolean isRefresh) {
        RequestParams params = new RequestParams();
        params.put("moment_id", momentId);
        params.put("per_page", 30);
        params.put("page", 1);

        NetClient.getInstance().submitRequest("comment/list", params,
                new NetClient.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onFail(JSONObject jsonObject) {
                        stopRefreshState();
                        ViewUtil.showErrorMessage(TAG, R.string.load_moment_comment_failed, jsonObject);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        JSONArray commentArray = jsonObject.optJSONArray("comments");
                        // When the response has no "comments" array, or CommonLib.empty reports it
                        // empty, the list already shown is left as it is rather than cleared.
                        if (!CommonLib.empty(commentArray)) {
                            // The list is cleared only once new data has arrived, so a refresh
                            // replaces the rows instead of appending to them.
                            commentList.clear();
                            for (int index = 0; index < commentArray.length(); ++index) {
                                JSONObject commentObj = commentArray.optJSONObject(index);
                                MomentComment comm = new MomentComment();
                                comm.initData(commentObj);
                                commentList.add(comm);
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        stopRefreshState();
                    }

                    @Override
                    public void onCancel() {
                        stopRefreshState();
                    }
                }
        );
    }

    /**
     * Called from every network callback. It does nothing while refreshLayout is unset.
     */
    private void stopRefreshState() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }


    public void submitComment(String comment, final CallBack callBack) {
        RequestParams params = new RequestParams();

        if (!CommonLib.empty(replyAtName)) {
            comment = comment.replace("@" + replyAtName + ":", "").trim();
        }

        params.put("content", comment);
        params.put("moment_id", momentId);
        if (!CommonLib.empty(replyAtUserId)) {
            params.put("at", replyAtUserId);
        }

        // This copy exists because the parameter is reassigned above, so the callback cannot
        // capture it directly. It carries the stripped text.
        final String submitMessage = comment;

        NetClient.getInstance().submitRequest(getActivity(), "comment/post", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject jsonObject) {
                BaseActivity activity = (BaseActivity) getActivity();
                activity.showErrorMessage(TAG, R.string.post_comment_error, jsonObject);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                String commentId = jsonObject.optString("id");

                MomentComment comment = new MomentComment();
                comment.setCommentId(commentId);
                comment.setContent(submitMessage);
                // getTimeInMillis is epoch milliseconds whatever the zone. Dividing by 1000 stores
                // seconds, the unit the adapter multiplies back, so 1700000000123 ms becomes
                // 1700000000.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long millis = calendar.getTimeInMillis();
                comment.setCreateTime(millis / 1000);

                comment.setSenderId(UserInfoHolder.getInstance().getProfile().getId());
                comment.setSenderNick(UserInfoHolder.getInstance().getProfile().getNickname());
                comment.setSenderAvatar(UserInfoHolder.getInstance().getProfile().getHeadImage());
                // Read before replyAtName is reset below, so the new row still shows whom it
                // answered.
                comment.setReplyAt(replyAtName);

                // offerFirst puts the new comment at position 0, the row that scrollToFirstComment
                // brings into view.
                commentList.offerFirst(comment);
                mAdapter.notifyDataSetChanged();

                if (callBack != null) {
                    callBack.process();
                }

                scrollToFirstComment();
                replyAtUserId = "";
                replyAtName = "";
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * index must be the row's current adapter position. Once the server confirms, the comment is
     * removed from where it is then, as a post or a refresh meanwhile may have moved it.
     */
    private void deleteComment(final int index) {
        final MomentComment comment = commentList.get(index);
        if (CommonLib.empty(comment)) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("moment_id", momentId);
        params.put("comment_id", comment.getCommentId());
        // Logs both ids sent with the delete request.
        Log.i(TAG, "moment_id" + momentId);
        Log.i(TAG, "comment_id" + comment.getCommentId());
        NetClient.getInstance().submitRequest(getActivity(), "delete_comment", params, new NetClient.OnJsonHttpResponseCallBack() {
            @Override
            public void onFail(JSONObject jsonObject) {
                ViewUtil.showErrorMessage(TAG, R.string.delete_comment_failed, jsonObject);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // indexOf compares with MomentComment.equals. When no match is found, no row is
                // removed.
                int at = commentList.indexOf(comment);
                if (at >= 0) {
                    commentList.remove(at);
                    // Rows after the removed one move up by one position. This is why the delete
                    // menu reads the holder's current position rather than the bound one.
                    mAdapter.notifyItemRemoved(at);
                }
                ((MomentCommentActivity) getActivity()).addCommentCount(-1);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void scrollToFirstComment() {
        commentListView.scrollToPosition(0);
    }


    /**
     * Has no list of its own. Every change to commentList has to be followed by a notify call on
     * mAdapter.
     */
    private class MomentCommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

        public MomentCommentAdapter() {

        }

        @Override
        public void onBindViewHolder(final CommentViewHolder holder, final int position) {
            // position indexes commentList directly, so it is only valid while the list matches
            // what the adapter was last told.
            final MomentComment comment = commentList.get(position);

            ImageLoaderHelper.showCircleImage(
                    getActivity(),
                    PhotoUtil.getImageUrl(comment.getSenderAvatar(), 1, comment.getSenderId(), true),
                    holder.senderAvatar,
                    R.drawable.empty_head_img
            );

            holder.senderView.setText(comment.getSenderNick());
            String content = comment.getContent();

            // Both reply views are set visible or gone on every bind, because recycled holders can
            // still carry another row's state.
            boolean hasReplyAt = !CommonLib.empty(comment.getReplyAt());
            holder.replyAt.setVisibility(hasReplyAt ? View.VISIBLE : View.GONE);
            holder.replyName.setVisibility(hasReplyAt ? View.VISIBLE : View.GONE);
            if (hasReplyAt) {
                String replyAtName = String.format("%s:", comment.getReplyAt());
                holder.replyName.setText(replyAtName);
            }

            EmojiHelper.spannableEmoticonFilter(holder.contentView, content);

            // createTime holds seconds and is formatted from milliseconds, so 1700000000 is passed
            // as 1700000000000.
            holder.timeView.setText(TimeUtil.utcTimeFormat(comment.getCreateTime() * 1000, TimeUtil.stdPartSdf));

            holder.senderAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String senderAvatar = comment.getSenderAvatar();
                    // For the user's own comments the avatar comes from the current profile, not
                    // from the copy stored with the comment.
                    if (CommonLib.isOwner(comment.getSenderId())) {
                        senderAvatar = UserInfoHolder.getInstance().getProfile().getHeadImage();
                    }
                    CommonLib.openUserDetails((BaseActivity) getActivity(), new User(
                            comment.getSenderId(), comment.getSenderNick(), senderAvatar, 0
                    ));
                }
            });

            // The user's own comments get no reply link.
            holder.replyLink.setVisibility(CommonLib.isOwner(comment.getSenderId()) ? View.GONE : View.VISIBLE);
            holder.replyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // submitComment cuts out "@nick:"; the space after the colon is then removed
                    // by its trim.
                    String atName = "@" + comment.getSenderNick() + ": ";
                    SpannableString spannableName = new SpannableString(atName);
                    StyleSpan span = new StyleSpan(Typeface.BOLD);

                    spannableName.setSpan(span, 0, atName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    ((MomentCommentActivity) getActivity()).setInputText(spannableName);
                    // A later reply link click overwrites both fields.
                    replyAtUserId = comment.getSenderId();
                    replyAtName = comment.getSenderNick();
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DialogPlus dialog = PopupMenuFactory.createPopupMenu(getActivity(), R.layout.pop_delete_options, new OnClickListener() {
                        @Override
                        public void onClick(DialogPlus dialog, View view) {
                            dialog.dismiss();
                            if (view.getId() == R.id.delete_options_delete) {
                                // The bound position goes stale after earlier removals
                                int currentPosition = holder.getAdapterPosition();
                                if (currentPosition != RecyclerView.NO_POSITION) {
                                    deleteComment(currentPosition);
                                }
                            }
                        }
                    }, true);
                    dialog.show();

                    // Returning false leaves the long click unconsumed, so other handling of it on
                    // the row can still run.
                    return false;
                }
            });
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.l_moment_comment_item, parent, false);
            return new CommentViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return commentList.size();
        }

        @Override
        public long getItemId(int position) {
            // Long.valueOf parses the id string. An id that is not a decimal number throws
            // NumberFormatException.
            return Long.valueOf(commentList.get(position).getCommentId());
        }
    }

    /**
     * Each row view is looked up once, when the holder is created, so binding only sets data.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView senderView;
        TextView contentView;
        TextView timeView;
        ImageView senderAvatar;
        View replyLink;
        TextView replyAt;
        TextView replyName;

        public CommentViewHolder(View v) {
            super(v);

            senderAvatar = v.findViewById(R.id.moment_comment_sender_headimg);
            senderView = v.findViewById(R.id.moment_comment_sender_nick);
            contentView = v.findViewById(R.id.moment_comment_text);
            timeView = v.findViewById(R.id.moment_comment_time);
            replyLink = v.findViewById(R.id.moment_comment_reply_link);
            replyAt = v.findViewById(R.id.moment_comment_reply_at);
            replyName = v.findViewById(R.id.moment_comment_reply_name);
        }
    }
}
