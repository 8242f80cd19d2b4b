/*
 * Customises a keyboard panel from the sj.keyboard library for a comment input bar. It inflates
 * its own bar layout, swaps the face button image as the emotion panel opens and closes, and keeps
 * the apps panel at a fixed height. reset is the shared collapse path, used by the toolbar arrow
 * and by showVoice. setBottomWidgetVisible lets callers hide the input frame that is looked up
 * after inflation.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galdenix.bbwoo.R;

import sj.keyboard.XhsEmoticonsKeyBoard;
import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class EmojiKeyboard extends XhsEmoticonsKeyBoard {

    private View bottomWidget;

    /**
     * Height of the apps panel in dp. It is converted to pixels with dip2px each time it is
     * applied, so 120 dp becomes 360 px at a density of 3.
     */
    public final int APPS_HEIGHT = 120;

    public EmojiKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateKeyboardBar() {
        // Attaches the layout directly to this view, so later findViewById calls, such as the one
        // for message_input_frame, search inside it.
        mInflater.inflate(R.layout.l_send_comment, this);
    }

    @Override
    protected void initEditView() {
        mEtChat.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Makes the edit box focusable only when it is touched while unfocused. Returning
                // false lets the normal touch handling still run and place the cursor.
                if(!mEtChat.isFocused()) {
                    mEtChat.setFocusable(true);
                    mEtChat.setFocusableInTouchMode(true);
                }
                return false;
            }
        });
        mEmoticonsToolBarView.addFixedToolItemView(false, R.drawable.down_arrow_g, null, new OnClickListener() {

            @Override
            public void onClick(View v) {
                reset();
            }
        });
        // Looked up after the bar layout is inflated. It stays null if the layout has no such id,
        // which is why setBottomWidgetVisible checks it.
        bottomWidget = findViewById(R.id.message_input_frame);
    }

    @Override
    public void reset() {
        // Closes the soft keyboard and all function panels, then restores the face image, leaving
        // only the text bar showing.
        EmoticonsKeyboardUtils.closeSoftKeyboard(getContext());
        mLyKvml.hideAllFuncView();
        mBtnFace.setImageResource(R.drawable.face_icon);
    }

    @Override
    public void onFuncChange(int key) {
        // The face button shows a different image while the emotion panel is the active key, and
        // the face image for any other key.
        if (FUNC_TYPE_EMOTION == key) {
            mBtnFace.setImageResource(R.drawable.voice_sel);
        } else {
            mBtnFace.setImageResource(R.drawable.face_icon);
        }
        checkVoice();
    }

    @Override
    public void OnSoftClose() {
        super.OnSoftClose();
        // Once the soft keyboard closes with the apps panel current, APPS_HEIGHT is applied again
        // so that panel keeps its fixed size.
        if (mLyKvml.getCurrentFuncKey() == FUNC_TYPE_APPS) {
            setFuncViewHeight(EmoticonsKeyboardUtils.dip2px(getContext(), APPS_HEIGHT));
        }
    }

    @Override
    protected void checkVoice() {
    }

    @Override
    protected void showText() {
        mEtChat.setVisibility(VISIBLE);
        mBtnFace.setVisibility(VISIBLE);
        mBtnVoice.setVisibility(GONE);
    }

    @Override
    protected void showVoice() {
        mEtChat.setVisibility(GONE);
        mBtnFace.setVisibility(GONE);
        mBtnVoice.setVisibility(VISIBLE);
        // Switching to voice also collapses the keyboard and panels through reset.
        reset();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_face:
                toggleFuncView(FUNC_TYPE_EMOTION);
                break;
            case R.id.btn_multimedia:
                toggleFuncView(FUNC_TYPE_APPS);
                // The height is set after toggling on each click, so the apps panel opens at
                // APPS_HEIGHT.
                setFuncViewHeight(EmoticonsKeyboardUtils.dip2px(getContext(), APPS_HEIGHT));
                break;
            default:
                break;
        }
    }

    public void setBottomWidgetVisible(boolean visible) {
        if (bottomWidget != null) {
            bottomWidget.setVisibility(visible?VISIBLE:GONE);
        }
    }
}
