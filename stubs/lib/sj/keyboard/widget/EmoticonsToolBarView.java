// Stand-in for XhsEmoticonsKeyboard's EmoticonsToolBarView: the strip under the emoticon pages holding
// fixed tool items at its left or right end.
package sj.keyboard.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import sj.keyboard.data.PageSetEntity;
import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class EmoticonsToolBarView extends LinearLayout {
    private final View mSpace;

    public EmoticonsToolBarView(Context context) {
        super(context);
        mSpace = new View(context);
        addView(mSpace, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /** pageSetEntity keeps the library's signature: the app passes null. */
    public void addFixedToolItemView(boolean isRight, int resId, PageSetEntity pageSetEntity, OnClickListener listener) {
        ImageView item = new ImageView(getContext());
        item.setImageResource(resId);
        item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        item.setOnClickListener(listener);
        addView(item, isRight ? getChildCount() : indexOfChild(mSpace),
                new LayoutParams(EmoticonsKeyboardUtils.dip2px(getContext(), 48), LayoutParams.MATCH_PARENT));
    }
}
