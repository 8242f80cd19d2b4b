// Stand-in for XhsEmoticonsKeyboard's FuncLayout: the panel area under the bar, showing one keyed func view
// at a time and telling listeners when it opens and closes.
package sj.keyboard.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FuncLayout extends FrameLayout {
    public static final int DEF_KEY = Integer.MIN_VALUE;
    private final SparseArray<View> mFuncViews = new SparseArray<>();
    private final List<OnFuncKeyBoardListener> mListeners = new ArrayList<>();
    private int mCurrentFuncKey = DEF_KEY;

    public FuncLayout(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void addFuncView(int key, View view) {
        mFuncViews.put(key, view);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addOnKeyBoardListener(OnFuncKeyBoardListener listener) {
        mListeners.add(listener);
    }

    public int getCurrentFuncKey() {
        return mCurrentFuncKey;
    }

    public void showFuncView(int key) {
        for (int i = 0; i < mFuncViews.size(); i++) {
            mFuncViews.valueAt(i).setVisibility(mFuncViews.keyAt(i) == key ? VISIBLE : GONE);
        }
        mCurrentFuncKey = key;
        setVisibility(VISIBLE);
        for (OnFuncKeyBoardListener listener : mListeners) listener.OnFuncPop(getLayoutParams().height);
    }

    public void hideAllFuncView() {
        if (mCurrentFuncKey == DEF_KEY) return;
        mCurrentFuncKey = DEF_KEY;
        setVisibility(GONE);
        for (OnFuncKeyBoardListener listener : mListeners) listener.OnFuncClose();
    }

    public interface OnFuncKeyBoardListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }
}
