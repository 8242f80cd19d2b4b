// Stand-in for XhsEmoticonsKeyboard's XhsEmoticonsKeyBoard: a composer bar (voice toggle, text field, face,
// apps and send buttons) over a panel area that shows the emoticon pages or an added func view in place of
// the soft keyboard.
package sj.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.galdenix.bbwoo.R;

import sj.keyboard.adapter.PageSetAdapter;
import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.widget.EmoticonsEditText;
import sj.keyboard.widget.EmoticonsToolBarView;
import sj.keyboard.widget.FuncLayout;

public class XhsEmoticonsKeyBoard extends LinearLayout implements View.OnClickListener {
    public static final int FUNC_TYPE_EMOTION = -1;
    public static final int FUNC_TYPE_APPS = -2;

    protected LayoutInflater mInflater;
    protected EmoticonsEditText mEtChat;
    protected ImageView mBtnFace;
    protected Button mBtnVoice;
    protected Button mBtnSend;
    protected FuncLayout mLyKvml;
    protected EmoticonsToolBarView mEmoticonsToolBarView;
    protected boolean mSoftKeyboardPop;
    private ViewPager mEmoticonsPager;

    public XhsEmoticonsKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mInflater = LayoutInflater.from(context);
        // The bar must hold et_chat and btn_send; btn_voice, btn_face, btn_multimedia and
        // btn_voice_or_text are used where present.
        inflateKeyboardBar();
        mEtChat = findViewById(R.id.et_chat);
        mBtnSend = findViewById(R.id.btn_send);
        mBtnFace = findViewById(R.id.btn_face);
        mBtnVoice = findViewById(R.id.btn_voice);
        for (int id : new int[]{R.id.btn_voice_or_text, R.id.btn_face, R.id.btn_multimedia}) {
            View button = findViewById(id);
            if (button != null) button.setOnClickListener(this);
        }

        mLyKvml = new FuncLayout(context);
        addView(mLyKvml, new LayoutParams(LayoutParams.MATCH_PARENT, EmoticonsKeyboardUtils.dip2px(context, 240)));
        LinearLayout emoticonView = new LinearLayout(context);
        emoticonView.setOrientation(VERTICAL);
        mEmoticonsPager = new ViewPager(context);
        emoticonView.addView(mEmoticonsPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mEmoticonsToolBarView = new EmoticonsToolBarView(context);
        emoticonView.addView(mEmoticonsToolBarView,
                new LayoutParams(LayoutParams.MATCH_PARENT, EmoticonsKeyboardUtils.dip2px(context, 40)));
        mLyKvml.addFuncView(FUNC_TYPE_EMOTION, emoticonView);

        initEditView();

        // The soft keyboard counts as up while it hides more than a quarter of the window; the
        // panels then take its height so that they open in its place.
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            getWindowVisibleDisplayFrame(visible);
            int height = getRootView().getHeight() - visible.bottom;
            boolean pop = height > getRootView().getHeight() / 4;
            if (pop == mSoftKeyboardPop) return;
            mSoftKeyboardPop = pop;
            if (pop) {
                setFuncViewHeight(height);
            } else {
                OnSoftClose();
            }
        });
    }

    protected void inflateKeyboardBar() {
        mInflater.inflate(R.layout.xhs_keyboard_bar, this);
    }

    protected void initEditView() {
        // Touching the text field gives the place of an open panel to the soft keyboard.
        mEtChat.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && mLyKvml.getCurrentFuncKey() != FuncLayout.DEF_KEY) {
                mLyKvml.hideAllFuncView();
                onFuncChange(FuncLayout.DEF_KEY);
            }
            return false;
        });
    }

    public EmoticonsEditText getEtChat() {
        return mEtChat;
    }

    public Button getBtnSend() {
        return mBtnSend;
    }

    public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener listener) {
        mLyKvml.addOnKeyBoardListener(listener);
    }

    public void setAdapter(PageSetAdapter adapter) {
        mEmoticonsPager.setAdapter(adapter);
    }

    public void setFuncViewHeight(int height) {
        mLyKvml.getLayoutParams().height = height;
        mLyKvml.requestLayout();
    }

    /**
     * Opens the panel of the key in place of the soft keyboard, or, when it is already open,
     * closes it and brings the soft keyboard back.
     */
    public void toggleFuncView(int key) {
        if (mLyKvml.getCurrentFuncKey() == key) {
            mLyKvml.hideAllFuncView();
            mEtChat.requestFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEtChat, 0);
        } else {
            EmoticonsKeyboardUtils.closeSoftKeyboard(getContext());
            mLyKvml.showFuncView(key);
        }
        onFuncChange(mLyKvml.getCurrentFuncKey());
    }

    public void reset() {
        EmoticonsKeyboardUtils.closeSoftKeyboard(getContext());
        mLyKvml.hideAllFuncView();
    }

    public void onFuncChange(int key) {
        checkVoice();
    }

    public void OnSoftClose() {
    }

    /** A panel needs the text field, so opening one leaves voice mode. */
    protected void checkVoice() {
        if (mBtnVoice.getVisibility() == VISIBLE) showText();
    }

    protected void showText() {
        mEtChat.setVisibility(VISIBLE);
        mBtnFace.setVisibility(VISIBLE);
        mBtnVoice.setVisibility(GONE);
    }

    protected void showVoice() {
        mEtChat.setVisibility(GONE);
        mBtnFace.setVisibility(GONE);
        mBtnVoice.setVisibility(VISIBLE);
        reset();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_voice_or_text) {
            if (mEtChat.getVisibility() == VISIBLE) {
                showVoice();
            } else {
                showText();
            }
        } else if (id == R.id.btn_face) {
            toggleFuncView(FUNC_TYPE_EMOTION);
        } else if (id == R.id.btn_multimedia) {
            toggleFuncView(FUNC_TYPE_APPS);
        }
    }
}
