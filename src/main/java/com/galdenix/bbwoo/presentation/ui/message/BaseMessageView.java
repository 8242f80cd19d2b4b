/*
 * Abstract base for one chat row. setMessageContent rebuilds the row for a ChatRecord, choosing
 * the owner or other-user layout by comparing the sender with the signed-in profile id. It then
 * fills the avatar, VIP badge and time, and hands the bubble body to the subclass's
 * renderContentView. contentView and timeView are assigned inside setMessageContent, so
 * renderContentView, renderLockedContent, setContentPadding and getTimeView depend on it having
 * run. A row for the user's own message gets a failure mask that triggers a resend. A row from
 * another user can instead show a blurred, locked body that leads to the VIP upgrade screen.
 */
package com.galdenix.bbwoo.presentation.ui.message;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.MaskFilterSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.UserInfoHolder;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.data.Contact;
import com.galdenix.bbwoo.event.MessageResendEvent;
import com.galdenix.bbwoo.im.ConversationManager;
import com.galdenix.bbwoo.presentation.activity.VipUpgradeActivity;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.presentation.ui.progress.CircularProgressDrawable;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.TimeUtil;
import com.scwang.smartrefresh.layout.util.SmartUtil;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseMessageView extends LinearLayout {

    /**
     * The bubble container, looked up again on each setMessageContent; subclasses replace its
     * children.
     */
    protected RelativeLayout contentView;

    protected TextView timeView;

    private int type;

    public BaseMessageView(Context context) {
        super(context);
    }

    public BaseMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMessageContent(ChatRecord message, boolean lockedOrNot) {
        // Inflation below attaches to this view, so clearing first lets a recycled row be rebound
        // without stacking layouts.
        removeAllViews();
        boolean vip = false;
        type = message.getType();
        // Ownership is decided by equality of the sender with the profile id, so the profile and
        // its id must be non-null.
        boolean ownerMessage = UserInfoHolder.getInstance().getProfile().getId().equals(message.getSender());
        if (ownerMessage) {
            LayoutInflater.from(getContext()).inflate(R.layout.l_chat_message_owner, this, true);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.l_chat_message_user, this, true);
        }
        ImageView headIv = findViewById(R.id.chat_message_avatar);
        if (ownerMessage) {
            // When there is no head image, no load call is made and the avatar keeps its layout
            // default.
            if (!CommonLib.empty(UserInfoHolder.getInstance().getProfile().getHeadImage())) {
                ImageLoaderHelper.showRoundCornerImage(getContext(), PhotoUtil.getImageUrl(UserInfoHolder.getInstance().getProfile().getHeadImage(), PhotoUtil.AVATAR,
                        message.getSender(), true), headIv, CommonLib.dip2px(getContext(), 4), R.drawable
                        .empty_head_img, false);
            }
            vip = UserInfoHolder.getInstance().getProfile().isVip();
        } else {
            // The contact comes from the conversation keyed by sender. Support accounts get the
            // app icon, and tapping their avatar does nothing.
            Contact contact = ConversationManager.getInstance().getConversation(message.getSender()).getContact();
            if (CommonLib.isSupportUser(contact.getId(), contact.getNickname())) {
                headIv.setImageResource(R.drawable.appl_icon);
            } else if (!CommonLib.empty(contact.getHeadImage())) {
                ImageLoaderHelper.showRoundCornerImage(getContext(), PhotoUtil.getImageUrl(contact.getHeadImage(), PhotoUtil.AVATAR,
                        message.getSender(), true), headIv, CommonLib.dip2px(getContext(), 4), R.drawable
                        .empty_head_img, false);
            }
            headIv.setOnClickListener(view -> {
                if (!CommonLib.isSupportUser(contact.getId(), contact.getNickname())) {
                    // Requires the hosting context to be a BaseActivity.
                    CommonLib.openUserDetails((BaseActivity) getContext(), contact);
                }
            });
            vip = contact.isVip();
        }

        View vipIndicator = findViewById(R.id.chat_message_vip);
        vipIndicator.setVisibility(vip ? View.VISIBLE : View.GONE);

        timeView = findViewById(R.id.chat_message_time);
        timeView.setText(calculateTime(message.getTime()));

        contentView = findViewById(R.id.chat_message_content);
        if (ownerMessage) {
            View mask = findViewById(R.id.chat_message_mask);
            ImageView sendFail = findViewById(R.id.chat_message_mask_icon);
            renderContentView(message, true);
            // The mask over the bubble shows only for the SENDED_FAIL status.
            mask.setVisibility(message.getStatus() == ChatRecord.Status.SENDED_FAIL ? View.VISIBLE : View.GONE);
            // A tap swaps the failure icon for a spinner for 1000 ms, then restores and hides the
            // icon and posts MessageResendEvent. The mask itself stays visible until the row is
            // rebound.
            mask.setOnClickListener(view -> {
                CircularProgressDrawable progressDrawable = new CircularProgressDrawable(getResources().getColor(R.color.gray_bfbfbf),
                        SmartUtil.dp2px(3));
                sendFail.setImageDrawable(progressDrawable);
                progressDrawable.start();
                sendFail.postDelayed(() -> {
                    sendFail.setImageResource(R.drawable.send_fail);
                    sendFail.setVisibility(View.GONE);
                    EventBus.getDefault().post(new MessageResendEvent(message));
                }, 1000);
            });
            // Posted so it runs after layout, when contentView has a measured height to copy.
            mask.post(() -> {
                //make the height exactly to content view
                android.view.ViewGroup.LayoutParams params = mask.getLayoutParams();
                params.height = contentView.getHeight();
                mask.setLayoutParams(params);
            });
        } else {
            // The locked flag applies only to other users' messages; the user's own messages
            // always render normally.
            if (lockedOrNot) {
                renderLockedContent(message, false);
            } else {
                renderContentView(message, false);
            }
        }
    }

    /**
     * Adds 5 dp on the start side for others' bubbles and on the end side for the user's own
     * bubbles; the opposite side gets 0.
     */
    protected void setContentPadding(boolean ownerMessage) {
        contentView.setPadding(CommonLib.dip2px(getContext(), ownerMessage ? 0 : 5), 0, CommonLib.dip2px(getContext(), ownerMessage ?
                5 : 0), 0);
    }

    protected abstract void renderContentView(ChatRecord message, boolean owner);

    /**
     * Reuses the text content layout and shows a tip chosen by message type, with the whole
     * message text blurred. Tapping the bubble opens VipUpgradeActivity, which requires a
     * BaseActivity context.
     */
    protected void renderLockedContent(ChatRecord message, boolean owner) {
        View lockedMessageView = LayoutInflater.from(getContext()).inflate(R.layout.l_text_message_content, null);
        TextView messageTv = lockedMessageView.findViewById(R.id.chat_text_message);
        TextView lockedMsgTipTv = lockedMessageView.findViewById(R.id.chat_text_lock_msg_tip);
        // Type 3 picks send_you_voice, type 2 picks send_you_pic, and any other type picks
        // send_you_message.
        lockedMsgTipTv.setText(message.getType() == 3 ? R.string.send_you_voice : message.getType() == 2 ?R.string.send_you_pic : R.string.send_you_message);
        // BlurMaskFilter is not drawn under hardware acceleration, so this view is switched to a
        // software layer.
        messageTv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        SpannableString spannable = new SpannableString(message.getMessage());
        MaskFilterSpan maskFilterSpan = new MaskFilterSpan(new BlurMaskFilter(20.0f, BlurMaskFilter.Blur.NORMAL));
        // The span covers the whole text, from 0 to its length, with a blur radius of 20.
        spannable.setSpan(maskFilterSpan, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        messageTv.setText(spannable);
        contentView.removeAllViews();
        contentView.addView(lockedMessageView);
        contentView.setBackgroundResource(R.drawable.nor);
        contentView.setOnClickListener(view -> ((BaseActivity) getContext()).startNextActivity(getContext(), VipUpgradeActivity.class));
        setContentPadding(owner);
    }

    public TextView getTimeView() {
        return timeView;
    }

    /**
     * Messages from today use the short message format, and any other date uses the full one.
     */
    private String calculateTime(String timeString) {
        Date time = TimeUtil.parseTimeString(timeString);
        if (TimeUtil.isSameDate(new Date(), time)) {
            return TimeUtil.msgTimeSdf.format(time);
        } else {
            return TimeUtil.msgTimeFullSdf.format(time);
        }
    }
}
