/*
 * Shows a gift image that starts its move_up animation as soon as the view is built, and lets the
 * caller play a fade-out later. The constructor reads the giftImage attribute, falling back to the
 * rose drawable when it is unset, and initView then inflates the gift layout into this view and
 * starts the animation.
 */
package com.galdenix.bbwoo.presentation.ui.anim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdenix.bbwoo.R;

public class SendGiftAnimationView extends RelativeLayout {

    private int giftImageRes;
    private Context mContext;
    private ImageView giftImageView;

    public SendGiftAnimationView(Context context) {
        this(context, null);
    }

    public SendGiftAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray tr = context.obtainStyledAttributes(attrs, R.styleable.SendGiftAnimationView);
        if (tr != null) {
            giftImageRes = tr.getResourceId(R.styleable.SendGiftAnimationView_giftImage,
                    R.drawable.rose);
            tr.recycle();
        }
        initView();
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.loading_send_gift, this, true);
        giftImageView = findViewById(R.id.loading_send_gift_img);
        giftImageView.setImageResource(giftImageRes);
        Animation starAnim = AnimationUtils.loadAnimation(mContext, R.anim.move_up);
        giftImageView.startAnimation(starAnim);
    }

    /**
     * Replaces the running animation on the image with fade_out_gift; the view is not removed
     * here, and the caller's listener receives the fade's events.
     */
    public void dismissAnim(Animation.AnimationListener listener) {
        Animation answerAnim = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_gift);
        answerAnim.setAnimationListener(listener);
        giftImageView.startAnimation(answerAnim);
    }
}
