package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.message.ChatFuncView;

import sj.keyboard.XhsEmoticonsKeyBoard;
import sj.keyboard.widget.EmoticonsToolBarView;
import sj.keyboard.widget.FuncLayout;

/**
 * Chat composer on the keyboard's own bar: voice toggle, text, face, apps and send. The apps
 * button opens the attachment grid added with addFuncView.
 */
public class ChatKeyboard extends XhsEmoticonsKeyBoard {

    public ChatKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button getBtnVoice() {
        return mBtnVoice;
    }

    public EmoticonsToolBarView getEmoticonsToolBarView() {
        return mEmoticonsToolBarView;
    }

    public void addFuncView(ChatFuncView funcView) {
        mLyKvml.addFuncView(FUNC_TYPE_APPS, funcView);
    }

    /**
     * True while the soft keyboard or a panel is up, so that back closes it before the screen.
     */
    public boolean isSoftKeyboardPop() {
        return mSoftKeyboardPop || mLyKvml.getCurrentFuncKey() != FuncLayout.DEF_KEY;
    }

    @Override
    public void reset() {
        super.reset();
        mBtnFace.setImageResource(R.drawable.face_icon);
    }

    @Override
    public void onFuncChange(int key) {
        // As in EmojiKeyboard, the face button shows voice_sel while the emoticons are open.
        mBtnFace.setImageResource(FUNC_TYPE_EMOTION == key ? R.drawable.voice_sel : R.drawable.face_icon);
        super.onFuncChange(key);
    }
}
