/*
 * Renders a text bubble. It inflates the same content layout that the locked view uses and hides
 * that layout's lock tip and lock frame. It then sets the text, picks a white or dark color by
 * ownership and runs emoticon processing. Finally it swaps the result into contentView with an
 * ownership-specific background and padding.
 */
package com.galdenix.bbwoo.presentation.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.presentation.emoji.EmojiHelper;

public class ChatMessageView extends BaseMessageView {

    public ChatMessageView(Context context) {
        super(context);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void renderContentView(ChatRecord message, boolean ownerMessage) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.l_text_message_content, null);
        TextView textMessage = content.findViewById(R.id.chat_text_message);
        // These parts belong to the locked variant in BaseMessageView, so they are hidden here.
        View lockedMsgTipTv = content.findViewById(R.id.chat_text_lock_msg_tip);
        lockedMsgTipTv.setVisibility(View.GONE);
        View lockedFrame = content.findViewById(R.id.chat_text_lock_fr);
        lockedFrame.setVisibility(View.GONE);
        textMessage.setText(message.getMessage());
        //make the color normal
        textMessage.setTextColor(getResources().getColor(ownerMessage ? R.color.white : R.color.black_333333));
        //handle emoticons
        EmojiHelper.spannableEmoticonFilter(textMessage, message.getMessage());
        contentView.removeAllViews();
        contentView.addView(content);
        // The user's own bubbles get the sel background; others get nor, the same background as
        // locked bubbles.
        contentView.setBackgroundResource(ownerMessage ? R.drawable.sel : R.drawable.nor);
        setContentPadding(ownerMessage);
    }
}
