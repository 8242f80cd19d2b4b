/*
 * Shows one moment as a card (text, sender, time, location, like and comment counts, images) and
 * handles taps on it. A constructor picks the display mode before initView inflates the layout for
 * that mode. setMoment then fills the views and wires the listeners; it must run before any tap,
 * because onClick and the like logic read the stored moment. Taps reach onClick, including taps on
 * popup-menu items, which popupActionMenu routes back into it. Comment and delete go to the
 * CallBack with the index from setIndex, while likes and follows update the moment locally and
 * send their own requests.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.Moment;
import com.galdenix.bbwoo.data.User;
import com.galdenix.bbwoo.event.FollowEvent;
import com.galdenix.bbwoo.net.NetClient;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.dialog.PopupMenuFactory;
import com.galdenix.bbwoo.presentation.ui.dialog.plus.DialogPlus;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.TimeUtil;
import com.galdenix.bbwoo.util.ViewUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MomentView extends LinearLayout implements View.OnClickListener {
  private static final String TAG = "MomentView";

  /**
   * Cap on liker avatars shown under a moment; only the user-list mode shows them.
   */
  private static final int DEFAULT_MAX_COUNT_LIKER_SHOW = 3;

  /**
   * Display modes: the user-list mode inflates its own layout, and the detail mode shows full text
   * with no follow, report or action controls.
   */
  public static final int SHOWING_IN_LIST = 1;  // 显示在列表中
  public static final int SHOWING_IN_DETAIL = 2;  // 显示在详情页中
  public static final int SHOWING_IN_USER_LIST = 3;  // 显示在个人动态列表

  private LinearLayout mainFrame;
  private TextView contentView;
  private View contentMoreView;

  private ImageView senderAvatarView;
  private TextView senderNickView;
  private ImageView senderVipIcon;
  private ImageView senderVerifyIcon;
  private TextView createTimeView;
  private ImageView actionIcon;
  private View closeIcon;
  private View followButton;

  private ImageView likeImage;
  private TextView likeNumView;
  private TextView commentNumView;
  private TextView locationView;
  private ScrollGridView imageGridView;
  private TextView distanceView;

  private View likeAnimFrame;
  private ImageView likeAnimView;

  private GridView likerGridView;

  private View likeAction;
  private View commentAction;

  private int showType = SHOWING_IN_LIST;
  private Moment moment;
  /**
   * Position handed back to CallBack so the owner can find this moment; it stays 0 unless setIndex
   * is called.
   */
  private int indexInList = 0;

  private CallBack mCallBack;
  private OnLikeActionListener likeActionListener;

  public MomentView(Context context) {
    super(context);
    initView(context);
  }

  public MomentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initTypedArray(context, attrs);
    initView(context);
  }

  /**
   * showType is set before initView because initView chooses the layout from it; changing the mode
   * after construction would not swap the inflated layout.
   */
  public MomentView(Context context, int type) {
    super(context);
    this.showType = type;
    initView(context);
  }

  public MomentView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initTypedArray(context, attrs);
    initView(context);
  }

  private void initTypedArray(Context context, AttributeSet attrs) {
    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MomentView);
    // Without the attribute, showType stays SHOWING_IN_LIST.
    showType = typedArray.getInt(R.styleable.MomentView_showType, SHOWING_IN_LIST);
    typedArray.recycle();
  }

  private void initView(Context context) {
    // Inflating with attachToRoot true makes the layout's views children of this LinearLayout, so
    // the findViewById calls below search them.
    if (showType == SHOWING_IN_USER_LIST) {
      LayoutInflater.from(context).inflate(R.layout.l_user_moment_view, this, true);
    } else {
      LayoutInflater.from(context).inflate(R.layout.l_moment_view, this, true);
    }

    mainFrame = findViewById(R.id.moment_frame);
    contentView = findViewById(R.id.moment_content);
    contentMoreView = findViewById(R.id.moment_content_more);
    senderAvatarView = findViewById(R.id.moment_sender_avatar);
    senderNickView = findViewById(R.id.moment_sender_name);
    senderVipIcon = findViewById(R.id.moment_sender_vip);
    senderVerifyIcon = findViewById(R.id.moment_sender_verify);
    actionIcon = findViewById(R.id.moment_action);
    closeIcon = findViewById(R.id.moment_report_button);
    followButton = findViewById(R.id.follow_button);
    createTimeView = findViewById(R.id.moment_create_time);
    locationView = findViewById(R.id.moment_location_info);
    distanceView = findViewById(R.id.moment_sender_distance);

    likeAction = findViewById(R.id.moment_like_action);
    // The like area gets its listener here rather than in setMoment, so it responds in every mode,
    // including detail.
    likeAction.setOnClickListener(this);
    likeImage = findViewById(R.id.moment_like_icon);
    likeNumView = findViewById(R.id.moment_like_num);

    commentAction = findViewById(R.id.moment_comment_action);
    commentNumView = findViewById(R.id.moment_comment_num);

    imageGridView = findViewById(R.id.moment_image_grid);
    likerGridView = findViewById(R.id.moment_user_liker_grid);

    likeAnimFrame = findViewById(R.id.moment_like_anim_frame);
    likeAnimView  = findViewById(R.id.moment_like_anim);
  }

  public void setMoment(final Moment moment) {
    this.moment = moment;

    if (CommonLib.empty(moment.getContent())) {
      contentView.setVisibility(View.GONE);
    } else {
      contentView.setVisibility(View.VISIBLE);
      contentView.setText(moment.getContent());
    }

    if (showType == SHOWING_IN_DETAIL) {
      actionIcon.setVisibility(View.GONE);
      followButton.setVisibility(View.GONE);
      closeIcon.setVisibility(View.GONE);
      // Detail mode removes the three-line limit and the "more" link.
      contentView.setMaxLines(Integer.MAX_VALUE);
      contentMoreView.setVisibility(View.GONE);
    } else {
      contentView.setMaxLines(3);
      contentView.setEllipsize(TextUtils.TruncateAt.END);
      contentView.setOnClickListener(this);
      // The check is posted because the layout is null until the text has been measured. An
      // ellipsis count above 0 on the last visible line means the text was cut at three lines, so
      // the "more" view is shown.
      contentView.post(new Runnable() {
        @Override
        public void run() {
          if (contentView.getLayout() != null) {
            int ellipsisCount = contentView.getLayout()
                    .getEllipsisCount(contentView.getLineCount() - 1);
            contentMoreView.setVisibility(ellipsisCount > 0 ? View.VISIBLE : View.GONE);
          }
        }
      });
      contentMoreView.setOnClickListener(this);
      // For another user's moment outside the user list, the action icon shows when isFollowShow
      // is false, and the follow button plus close icon show when it is true. The sender's own
      // moments and the user-list mode show none of the three.
      actionIcon.setVisibility(!moment.isFollowShow() && !CommonLib.isOwner(moment.getSenderId()) && showType != SHOWING_IN_USER_LIST ? View.VISIBLE : View.GONE);
      followButton.setVisibility(moment.isFollowShow() && !CommonLib.isOwner(moment.getSenderId()) && showType != SHOWING_IN_USER_LIST? View.VISIBLE : View.GONE);
      // The button counts as followed if either the moment's flag or the cached followed-user set
      // says so.
      ViewUtil.renderFollowButton(getContext(),
              moment.isFollowed() || UserInfoHolder.getInstance().isFollowedUser(moment.getSenderId()),
              followButton);
      closeIcon.setVisibility(moment.isFollowShow() && !CommonLib.isOwner(moment.getSenderId()) && showType != SHOWING_IN_USER_LIST ? View.VISIBLE : View.GONE);
      contentView.setMaxLines(3);
      contentView.setEllipsize(TextUtils.TruncateAt.END);
      senderAvatarView.setOnClickListener(this);
      closeIcon.setOnClickListener(this);
      followButton.setOnClickListener(this);
      actionIcon.setOnClickListener(this);
      commentAction.setOnClickListener(this);
    }

    String headImg = moment.getSenderAvatar();
    String imgUrl = PhotoUtil.getImageUrl(headImg, PhotoUtil.AVATAR, moment.getSenderId(), true);
    ImageLoaderHelper.showCircleImage(getContext(), imgUrl, senderAvatarView, R.drawable.empty_head_img);
    // This listener replaces the one set to this view above and passes the sender's gender, while
    // onClick's avatar case passes 0.
    senderAvatarView.setOnClickListener(v -> CommonLib.openUserDetails((BaseActivity) getContext(), new User(moment.getSenderId(), moment.getSenderNick(), moment.getSenderAvatar(), moment.getSenderGender())));

    senderNickView.setText(moment.getSenderNick());
    senderNickView.setTextColor(getResources().getColor(moment.isSenderVip() ? R.color.main_color : R.color.black_333333));

    senderVipIcon.setVisibility(moment.isSenderVip() ? View.VISIBLE : View.GONE);
    senderVerifyIcon.setVisibility(moment.isSenderVerified() ? View.VISIBLE : View.GONE);

    // The creation time is in seconds. The 1000L makes the product a long, so the conversion to
    // milliseconds cannot overflow int.
    createTimeView.setText(TimeUtil.utcTimeFormat(moment.getCreateTime() * 1000L, TimeUtil.stdPartSdf));

    if (CommonLib.empty(moment.getLocation())) {
      findViewById(R.id.moment_location_frame).setVisibility(View.GONE);
    } else {
      findViewById(R.id.moment_location_frame).setVisibility(View.VISIBLE);
      locationView.setText(moment.getLocation());
    }

    renderLikeView();
    renderCommentView(moment.getCommentCount());

    // A distance of 0 or less clears the text rather than hiding the view.
    if (moment.getDistance() > 0) {
      distanceView.setText(getResources().getString(R.string.moment_distance, CommonLib.formatDistance(moment.getDistance())));
    } else {
      distanceView.setText("");
    }

    // Four images form a 2×2 grid whose width is two three-column cells plus one 10-dip gap. Cells
    // therefore keep the same size as in the three-column layout (getView always uses the
    // three-column size).
    if (moment.getMomentImageList().size() == 4) {
      imageGridView.setNumColumns(2);

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              calcMomentImageSize(3, 10) * 2 + CommonLib.dip2px(getContext(), 10), ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(CommonLib.dip2px(getContext(), 10), 0, CommonLib.dip2px(getContext(), 10), 0);
      imageGridView.setLayoutParams(layoutParams);
    } else {
      imageGridView.setNumColumns(3);

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(CommonLib.dip2px(getContext(), 10), 0, CommonLib.dip2px(getContext(), 10), 0);
      imageGridView.setLayoutParams(layoutParams);
    }
    imageGridView.setAdapter(new MomentImageAdapter(moment.getMomentImageList()));

    // Posted so that it runs after the grid's images have been laid out, so mainFrame's height
    // includes them.
    imageGridView.post(new Runnable() {
      @Override
      public void run() {
        resetLikeAnimFrameHeight();
      }
    });
  }

  /**
   * Called by setMoment, when the like animation ends and right after an unlike, so the count and
   * icon follow the moment's current state.
   */
  private void renderLikeView() {
    likeNumView.setText(moment.getLikeCount() + "");
    if (moment.isLiked()) {
      likeImage.setImageResource(R.drawable.like_icon_sel);
    } else {
      likeImage.setImageResource(R.drawable.like_icon_nor);
    }

    if (showType == SHOWING_IN_USER_LIST) {
      likerGridView.setAdapter(new MomentLikerAdapter(getShowedLikerList()));
    }
  }

  /**
   * Returns the first min(likers, 3) users in order; for example, 5 likers give the first 3 and 2
   * likers give both.
   */
  private List<User> getShowedLikerList() {
    List<User> showedList = new ArrayList<>();
    int count = Math.min(moment.getLikerList().size(), DEFAULT_MAX_COUNT_LIKER_SHOW);
    for (int i = 0; i < count; i++) {
      showedList.add(moment.getLikerList().get(i));
    }

    return showedList;
  }

  /**
   * Stretches the like-animation overlay to the card's current height so that it covers the whole
   * moment.
   */
  private void resetLikeAnimFrameHeight() {
    ViewGroup.LayoutParams params = likeAnimFrame.getLayoutParams();
    params.height = mainFrame.getHeight();
    requestLayout();
  }

  /**
   * Public so the owner can update the count, for example after a comment, without calling
   * setMoment again.
   */
  public void renderCommentView(int totalCount) {
    commentNumView.setText(totalCount + "");
  }


  public void setCallBack(CallBack callBack) {
    this.mCallBack = callBack;
  }

  public void setOnLikeActionListener(OnLikeActionListener listener) {
    this.likeActionListener = listener;
  }

  public void setIndex(int index) {
    this.indexInList = index;
  }

  /**
   * A like is shown only after the animation ends, but the flag flips and the count goes up at
   * once, so a second tap while it plays is an unlike. An unlike is applied and shown at once. The
   * request is sent right away either way.
   */
  private void markMomentLikeOrUnlike(final Moment moment) {
    // state before this tap decides whether the server gets a like or an unlike
    boolean wasLiked = moment.isLiked();
    if (!moment.isLiked()) {
      moment.setLiked(true);
      moment.setLikeCount(moment.getLikeCount() + 1);
      FrameAnimationDrawable frameAnimationDrawable =
              new FrameAnimationDrawable((AnimationDrawable) getResources().getDrawable(R.drawable.like_mg));
      frameAnimationDrawable.setAnimationListener(() -> {
        likeAnimFrame.setVisibility(View.GONE);
        renderLikeView();
      });
      likeAnimFrame.setVisibility(View.VISIBLE);
      likeAnimView.setImageDrawable(frameAnimationDrawable);
      frameAnimationDrawable.start();
    } else {
      // This branch runs only when the moment was liked, so the flag becomes false.
      moment.setLiked(!moment.isLiked());
      moment.setLikeCount(moment.getLikeCount() - 1);
      renderLikeView();
    }

    RequestParams params = new RequestParams();
    params.put("uid", UserInfoHolder.getInstance().getProfile().getId());
    params.put("moment_id", moment.getMomentId());
    NetClient.getInstance().submitRequest(wasLiked ?
            "moment/unlike"
            : "moment/like", params, null);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.moment_like_action:
        markMomentLikeOrUnlike(moment);
        break;
      case R.id.moment_comment_action:
      case R.id.moment_content:
      case R.id.moment_content_more:
        // In detail mode setMoment adds no listeners to the comment area or the text, and this
        // check also keeps onComment from firing in that mode.
        if (mCallBack != null && showType != SHOWING_IN_DETAIL) {
          mCallBack.onComment(indexInList);
        }
        break;
      case R.id.moment_sender_avatar:
        CommonLib.openUserDetails((BaseActivity) getContext(), new User(moment.getSenderId(), moment.getSenderNick(), moment.getSenderAvatar(), 0));
        break;
      // The sender's own moments get a delete menu and other moments get the follow menu; the
      // chosen item's view comes back here through popupActionMenu.
      case R.id.moment_action:
        if (CommonLib.isOwner(moment.getSenderId())) {
          popupActionMenu(R.layout.pop_delete_options);
        } else {
          popupActionMenu(R.layout.pop_follow_options);
        }

        break;
      // The ids from here to report_options_block belong to popup-menu items, not to views in this
      // card.
      case R.id.delete_options_delete:
        if (mCallBack != null) {
          mCallBack.onDelete(moment.getMomentId(), indexInList);
        }

        break;
      case R.id.report_options_report:
        CommonLib.openReportAbuse((BaseActivity) getContext(), moment.getSenderId());
        break;
      case R.id.report_options_block:
        CommonLib.blockUser(getContext(), moment.getSenderId(), moment.getSenderNick());
        break;
      case R.id.moment_report_button:
        popupActionMenu(R.layout.pop_report_options);
        break;
      case R.id.follow_button:
        followAuthor();
        break;
      default:
        break;
    }
  }

  private void followAuthor() {
    // The tap undoes what the button shows (the moment's flag or the cached followed-user set).
    // Once the server agrees, the flag and the button show the new state, and the FollowEvent
    // carries it.
    final boolean follow = !(moment.isFollowed() || UserInfoHolder.getInstance().isFollowedUser(moment.getSenderId()));
    CommonLib.followUser(getContext(), moment.getSenderId(), follow, () -> {
      moment.setFollowed(follow);
      ViewUtil.renderFollowButton(getContext(), follow, followButton);
      EventBus.getDefault().post(new FollowEvent(moment.getSenderId(), follow));
    });
  }

  /**
   * The item handler closes the dialog and then passes the tapped item's view to onClick, where
   * the switch on its id runs the action.
   */
  private void popupActionMenu(int menuId) {
    DialogPlus reportMenu = PopupMenuFactory.createPopupMenu(getContext(), menuId, (dialog, view) -> {
      dialog.dismiss();
      onClick(view);
    }, true);
    reportMenu.show();
  }

  /**
   * Width of one image cell: the screen width minus CommonLib.dip2px(9 + paddingWidth) on each
   * side, divided by the column count. For example, if dip2px gives 57 on a 1080-pixel-wide
   * screen, (1080 − 114) / 3 = 322 pixels.
   */
  private int calcMomentImageSize(int columnNum, int paddingWidth) {
    int photoWidth = (getResources().getDisplayMetrics().widthPixels - CommonLib.dip2px(getContext(), 9 + paddingWidth ) * 2) ;
    return photoWidth / columnNum;
  }

  private class MomentImageAdapter extends BaseAdapter {
    private List<String> mList;

    public MomentImageAdapter(List<String> list) {
      mList = list;
    }

    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Object getItem(int position) {
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View v = LayoutInflater.from(getContext()).inflate(R.layout.l_center_crop_image, null);
      String photoUrl = mList.get(position);
      int photoWidth = calcMomentImageSize(3, 10);
      // Each cell is square, sized for three columns.
      v.setLayoutParams(new RelativeLayout.LayoutParams(photoWidth, photoWidth));

      // setTransitionName exists only from Lollipop (API 21). Each cell gets a distinct name by
      // position, and the cells are passed to the photo browser below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        v.setTransitionName("photo#" + position);
      }

      ImageLoaderHelper.showRoundCornerImage(getContext(), PhotoUtil.getImageUrl(photoUrl, PhotoUtil.MOMENT, moment.getSenderId()), (ImageView) v, CommonLib.dip2px(getContext(), 5), R.drawable.empty_image, false);
      // The click gathers the grid's children in position order and opens the browser at the
      // tapped index. The cast requires the image list given to the adapter to be an ArrayList.
      v.setOnClickListener(view -> {
        ArrayList<View> viewList = new ArrayList<>();
        for (int i = 0; i < mList.size(); i++) {
          viewList.add(imageGridView.getChildAt(i));
        }
        CommonLib.openPhotoBrowser((BaseActivity)getContext(), moment.getSenderId(), position, viewList, (ArrayList<String>) mList, PhotoUtil.MOMENT, false);
      });
      return v;
    }
  }

  private class MomentLikerAdapter extends BaseAdapter {
    private List<User> mList;

    public MomentLikerAdapter(List<User> list) {
      mList = list;
    }

    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Object getItem(int position) {
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = new ImageView(getContext());
      }

      User user = (User) getItem(position);

      int imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.moment_liker_image_size);
      convertView.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));

      ImageView imageView = (ImageView) convertView;
      // The placeholder is set before loading so that a reused view does not keep showing the
      // previous user's avatar while the new one loads.
      imageView.setImageResource(R.drawable.empty_head_img);
      ImageLoaderHelper.showCircleImage(getContext(),PhotoUtil.getImageUrl(user.getHeadImage(), PhotoUtil.AVATAR, user.getId()), imageView, R.drawable.empty_head_img);

      return convertView;
    }
  }

  /**
   * onComment gets the index from setIndex; onDelete also gets the moment id, from the delete menu
   * item.
   */
  public interface CallBack {
    void onComment(int index);
    void onDelete(String momentId, int index);
  }

  public interface OnLikeActionListener {
    void onLike(boolean isLike);
  }
}
