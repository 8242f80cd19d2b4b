package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.util.CommonLib;

/**
 * A row of dots, one per page of the bound pager, the current page's dot in the main colour.
 */
public class CircleIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener userListener;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (userListener != null) userListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            invalidate();
            if (userListener != null) userListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (userListener != null) userListener.onPageScrollStateChanged(state);
        }
    };

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = CommonLib.dip2px(context, 3);
        spacing = CommonLib.dip2px(context, 12);
    }

    /**
     * Binding again (after the pager's pages changed) redraws the dots. Binding reports the
     * current page as selected, so the listener starts from the page shown.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(pageListener);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageListener);
        requestLayout();
        pageListener.onPageSelected(viewPager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        userListener = listener;
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getCount() * spacing, widthMeasureSpec),
                resolveSize(2 * radius, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float x = (getWidth() - (count - 1) * spacing) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(getResources().getColor(i == viewPager.getCurrentItem() ? R.color.main_color : R.color.gray_bfbfbf));
            canvas.drawCircle(x + i * spacing, getHeight() / 2f, radius, paint);
        }
    }
}
