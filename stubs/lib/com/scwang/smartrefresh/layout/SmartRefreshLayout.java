// Stand-in for SmartRefreshLayout v1: wraps one content view; pulling down at its top refreshes,
// pulling up at its bottom loads more. A plain arc shows the pull and the running state.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.SmartUtil;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private final int triggerHeight = SmartUtil.dp2px(60);
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshing;
    private boolean loading;
    private boolean noMoreData;
    /** 1 while pulling down, -1 while pulling up, 0 otherwise. */
    private int direction;
    private float downY;
    private float offset;
    private ValueAnimator animator;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(SmartUtil.dp2px(2));
        paint.setColor(Color.GRAY);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public boolean autoRefresh() {
        if (refreshing || loading) return false;
        startRefresh();
        return true;
    }

    /**
     * The success flag is ignored here; in the library it lets the header show a failed refresh.
     */
    public void finishRefresh(boolean success) {
        refreshing = false;
        animateTo(0);
    }

    /**
     * Only noMoreData takes effect; success is ignored, while the library hands it to the footer.
     */
    public void finishLoadMore(int delayed, boolean success, boolean noMoreData) {
        postDelayed(() -> {
            loading = false;
            this.noMoreData = noMoreData;
            animateTo(0);
        }, delayed);
    }

    @Override
    public void finishLoadMore() {
        finishLoadMore(0, true, false);
    }

    private void startRefresh() {
        refreshing = true;
        noMoreData = false;
        animateTo(triggerHeight);
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        loading = true;
        animateTo(-triggerHeight);
        loadMoreListener.onLoadMore(this);
    }

    private int dragDirection(float dy) {
        View content = getChildAt(0);
        if (content == null || refreshing || loading) return 0;
        if (dy > touchSlop && !content.canScrollVertically(-1)) return 1;
        if (dy < -touchSlop && !content.canScrollVertically(1) && loadMoreListener != null && !noMoreData) return -1;
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            direction = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && direction == 0) {
            direction = dragDirection(ev.getY() - downY);
        }
        return direction != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (direction == 0) direction = dragDirection(dy);
                if (direction != 0) {
                    if (animator != null) animator.cancel();
                    moveTo(direction * Math.min(Math.max(direction * dy / 2, 0), 2 * triggerHeight));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (direction * offset >= triggerHeight) {
                    if (direction > 0) startRefresh(); else startLoadMore();
                } else if (direction != 0) {
                    animateTo(0);
                }
                direction = 0;
                break;
        }
        return true;
    }

    private void animateTo(float target) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(offset, target).setDuration(250);
        animator.addUpdateListener(a -> moveTo((Float) a.getAnimatedValue()));
        animator.start();
    }

    private void moveTo(float y) {
        offset = y;
        View content = getChildAt(0);
        if (content != null) content.setTranslationY(y);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            width += content.getMeasuredWidth();
            height += content.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        if (content != null) {
            content.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + content.getMeasuredWidth(), getPaddingTop() + content.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (offset == 0) return;
        boolean busy = refreshing || loading;
        float radius = triggerHeight / 6f;
        float cx = getWidth() / 2f;
        float cy = offset > 0 ? offset / 2 : getHeight() + offset / 2;
        float start = busy ? (SystemClock.uptimeMillis() / 3) % 360 : -90;
        float sweep = busy ? 270 : 300 * Math.min(1, Math.abs(offset) / triggerHeight);
        canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), start, sweep, false, paint);
        if (busy) postInvalidateOnAnimation();
    }
}
