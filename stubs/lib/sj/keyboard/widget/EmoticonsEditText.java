// Stand-in for XhsEmoticonsKeyboard's EmoticonsEditText: an EditText that runs emoticon filters on new text
// and reports its size changes.
package sj.keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.interfaces.EmoticonFilter;

public class EmoticonsEditText extends EditText {
    // Created on first use: TextView's constructor already reports text changes.
    private List<EmoticonFilter> mFilters;
    private OnSizeChangedListener mOnSizeChangedListener;

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addEmoticonFilter(EmoticonFilter filter) {
        if (mFilters == null) mFilters = new ArrayList<>();
        mFilters.add(filter);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (mFilters == null) return;
        for (EmoticonFilter filter : mFilters) {
            filter.filter(getText(), start, start + lengthAfter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
