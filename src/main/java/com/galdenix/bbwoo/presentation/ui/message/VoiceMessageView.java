/*
 * Renders a chat voice message as a tappable bubble and toggles its playback. renderContentView
 * inflates the bubble and has renderVoiceIconAndLength install it in the inherited content
 * container, with icon, background, text colour and width chosen by ownership. It then attaches a
 * click listener that asks the hosting ChatActivity's MediaHelper whether audio is playing. If
 * audio is playing it stops playback; otherwise it shows a spinner and starts playback, and the
 * listener callbacks swap the icon between spinner, animation and static image.
 */
package com.galdenix.bbwoo.presentation.ui.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.media.MediaHelper;
import com.galdenix.bbwoo.presentation.activity.ChatActivity;
import com.galdenix.bbwoo.presentation.ui.progress.CircularProgressDrawable;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ToastUtil;
import com.galdenix.bbwoo.util.Version;

public class VoiceMessageView extends BaseMessageView {
    public VoiceMessageView(Context context) {
        super(context);
    }

    public VoiceMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * isOwnerMessage picks the white icon, spinner and animation for the user's own bubbles and
     * the dark ones otherwise, and every callback below captures the same flag so the icon resets
     * to the matching static image.
     */
    @Override
    protected void renderContentView(final ChatRecord message, final boolean isOwnerMessage) {
        // Inflating with a null root skips the layout root's parent-specific attributes;
        // renderVoiceIconAndLength then adds the inflated view to the container.
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.l_voice_message, null);
        final ImageView voiceIcon = contentView.findViewById(R.id.chat_message_voice_icon);
        renderVoiceIconAndLength(contentView, message, isOwnerMessage);
        contentView.findViewById(R.id.chat_message_voice_lock).setVisibility(View.GONE);
        contentView.setOnClickListener(v -> {
            // The cast requires the view's Context to be a ChatActivity; any other Context throws
            // ClassCastException on the first tap.
            ChatActivity activity = (ChatActivity) getContext();
            MediaHelper mediaHelper = activity.getMediaHelper();
            // A tap while any audio is playing only stops playback and does not start this
            // message, so playing a different message takes a second tap.
            if (mediaHelper.isAudioPlaying()) {
                mediaHelper.stopVoicePlaying(new MediaHelper.OnAudioPlayListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onStop() {
                        voiceIcon.setImageResource(isOwnerMessage ? R.drawable.voice_w : R.drawable.voice_b);
                    }

                    @Override
                    public void onError() {
                        voiceIcon.setImageResource(isOwnerMessage ? R.drawable.voice_w : R.drawable.voice_b);
                    }
                });
            } else {
                // The spinner stays until playback reports onStart.
                final CircularProgressDrawable drawable = new CircularProgressDrawable(isOwnerMessage ? Color.WHITE : getResources().getColor(R.color.black_333333), CommonLib.dip2px(getContext(), 2));
                voiceIcon.setImageDrawable(drawable);
                drawable.start();
                // The record's message field and sender are handed to MediaHelper; onStart
                // replaces the spinner with the frame animation and onStop restores the static
                // icon.
                mediaHelper.playVoice(message.getMessage(), message.getSender(), new MediaHelper.OnAudioPlayListener() {
                    @Override
                    public void onStart() {
                        final AnimationDrawable animationDrawable = (AnimationDrawable) getResources()
                                .getDrawable(isOwnerMessage ? R.drawable.voice_mov_w : R.drawable.voice_mov_b);
                        voiceIcon.setImageDrawable(animationDrawable);
                        animationDrawable.start();
                    }

                    @Override
                    public void onStop() {
                        voiceIcon.setImageResource(isOwnerMessage ? R.drawable.voice_w : R.drawable.voice_b);
                    }

                    @Override
                    public void onError() {
                        // A playback failure is reported with a long toast.
                        ToastUtil.showLong("Play voice failed.");
                    }
                });
            }
        });
    }

    /**
     * Sets the static icon and swaps the inflated view into the base class's contentView
     * container, removing any earlier children so that rendering again does not stack bubbles.
     */
    private void renderVoiceIconAndLength(View contentView, ChatRecord message,
                                          final boolean isOwnerMessage) {
        ImageView voiceIcon = contentView.findViewById(R.id.chat_message_voice_icon);
        voiceIcon.setImageResource(isOwnerMessage ? R.drawable.voice_w : R.drawable.voice_b);
        super.contentView.removeAllViews();
        super.contentView.addView(contentView);
        super.contentView.setBackgroundResource(isOwnerMessage ? R.drawable.sel : R.drawable.nor);
        TextView textView = contentView.findViewById(R.id.chat_message_voice_length);
        final int voiceLength = message.getVoiceLength();
        // The owner string is used only for the user's own messages when Version.hasVersionO() is
        // true; every other case uses the user string, and both are formatted with the voice
        // length.
        textView.setText(getResources().getString(isOwnerMessage&& Version.hasVersionO() ? R.string.voice_length_owner : R.string.voice_length_user, voiceLength));
        textView.setTextColor(getResources().getColor(isOwnerMessage ? R.color.white : R.color.black_333333));
        // The cast assumes the length TextView sits inside a LinearLayout in l_voice_message.
        // Worked through the margin formula, a length of 8 gives 5*8+5 = 45dp, 20 gives 105dp, and
        // 30 gives 150, which is over 100, so the capped branch yields 105dp.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        // bubble grows 5dp per second of voice, capped at 100dp, plus 5dp base
        layoutParams.setMarginEnd(CommonLib.dip2px(getContext(), 100 < 5 * voiceLength ? 100 + 5 : 5 * voiceLength + 5));
        setContentPadding(isOwnerMessage);
    }

}
