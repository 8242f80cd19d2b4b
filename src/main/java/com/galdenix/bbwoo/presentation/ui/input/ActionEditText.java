/*
 * An edit text that reports a tap on its right-hand compound drawable to a single registered
 * listener, and fades itself while pressed.
 */
package com.galdenix.bbwoo.presentation.ui.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class ActionEditText extends AppCompatEditText {

    private ActionListener mListener;

    /**
     * Indexes into the four-element array returned by getCompoundDrawables, which is ordered left,
     * top, right, bottom.
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;

    public ActionEditText(Context context) {super(context);}

    public ActionEditText(Context context, AttributeSet set) { super(context, set); }

    public ActionEditText(Context context, AttributeSet set, int defStyleAttr) { super(context, set, defStyleAttr); }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The pressed state drops opacity to 70 percent; any other state restores full opacity.
        setAlpha(isPressed() ? 0.7f : 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
            Drawable drawable = getCompoundDrawables()[DRAWABLE_RIGHT];
            // Hit test on the x coordinate from the left edge: with a width of 400 and drawable
            // bounds 48 wide, touches at x >= 352 count. Returning false skips super, so the edit
            // text does not start its own handling of this gesture.
            if (drawable != null && event.getX() >= (getWidth() - drawable.getBounds().width())) {
                mListener.onAction(this);
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnDrawableClickListener(ActionListener listener) {
        mListener = listener;
    }

    public interface ActionListener {
        public void onAction(View view);
    }
}
