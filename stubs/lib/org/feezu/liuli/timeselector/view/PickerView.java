// Stand-in for the time selector library's PickerView: a vertical wheel of strings; a drag or fling
// that settles on another row reports its text.
package org.feezu.liuli.timeselector.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View {
    private static final int VISIBLE_ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> data = new ArrayList<>();
    private boolean canScroll = true;
    private onSelectListener selectListener;
    /** Row shown at the centre, fractional while moving. */
    private float position;
    private int selected;
    private float lastY;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff333333);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> data) {
        this.data = data;
        setSelected(0);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setSelected(int selected) {
        this.selected = selected;
        position = selected;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        selectListener = listener;
    }

    private float itemHeight() {
        return Math.max(1, getHeight() / (float) VISIBLE_ROWS);
    }

    private void moveTo(float p) {
        // Position is clamped at the first and last rows, so this wheel never loops, while the
        // library's PickerView can wrap around (looping is on by default there).
        position = Math.max(0, Math.min(data.size() - 1, p));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        for (int i = 0; i < data.size(); i++) {
            float y = centerY + (i - position) * itemHeight;
            float d = Math.abs(y - centerY) / centerY;
            if (d >= 1) continue;
            paint.setTextSize(itemHeight * (0.6f - 0.25f * d));
            paint.setAlpha((int) (255 * (1 - 0.8f * d)));
            canvas.drawText(data.get(i), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canScroll || data.isEmpty()) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) animator.cancel();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                moveTo(position - (event.getY() - lastY) / itemHeight());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float fling = velocityTracker.getYVelocity() * 0.3f / itemHeight();
                velocityTracker.recycle();
                velocityTracker = null;
                int target = Math.max(0, Math.min(data.size() - 1, Math.round(position - fling)));
                animator = ValueAnimator.ofFloat(position, target).setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(a -> {
                    moveTo((Float) a.getAnimatedValue());
                    if (a.getAnimatedFraction() == 1 && target != selected) {
                        selected = target;
                        if (selectListener != null) selectListener.onSelect(data.get(target));
                    }
                });
                animator.start();
                break;
        }
        lastY = event.getY();
        return true;
    }

    public interface onSelectListener {
        void onSelect(String text);
    }
}
