/*
 * Draws a vertical A to Z strip and turns touches on it into jumps in a ListView whose adapter
 * implements SectionIndexer. The y position of a touch picks a letter. That letter is shown in an
 * optional bubble TextView and the list scrolls to its section. Releasing hides the bubble and
 * restores the idle background. setListView must be called before the first touch, because the
 * touch handler reads the list and its indexer.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.util.CommonLib;

public class LetterSortSideBar extends View {
    private char[] letterList; // 需要显示的字母
    private Paint mPaint;
    private SectionIndexer sectionIndexer = null;    // 数据
    private ListView list;
    private TextView mDialogText;

    public LetterSortSideBar(Context context) {
        super(context);
        init();
    }


    public LetterSortSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LetterSortSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        letterList = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
                'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };


        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.gray_bfbfbf));
        mPaint.setTextSize(CommonLib.dip2px(getContext(), 16f));
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setBackgroundResource(R.color.white_alpha);
    }
    /**
     * Casts the adapter to SectionIndexer, so the adapter must implement it. A null adapter leaves
     * the indexer null, and it is read again at touch time.
     */
    public void setListView(ListView _list) {
        list = _list;
        sectionIndexer = (SectionIndexer) _list.getAdapter();
    }

    public void setTextView(TextView mDialogText) {
        this.mDialogText = mDialogText;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);
        // 获得所点击项的索引
        int itemNumber = (int) event.getY() / (getMeasuredHeight() / letterList.length);
        // Clamps touches dragged above or below the strip to the first or last letter.
        if (itemNumber >= letterList.length) {
            itemNumber = letterList.length - 1;
        } else if (itemNumber < 0) {
            itemNumber = 0;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            setBackgroundResource(R.color.white_overlay);
            // 显示当前按下的字母
            if (mDialogText != null) {
                mDialogText.setVisibility(View.VISIBLE);
                mDialogText.setText(String.valueOf(letterList[itemNumber]));
                mDialogText.setTextSize(34.0f);
            }
            if (sectionIndexer == null) {
                sectionIndexer = (SectionIndexer) list.getAdapter();
            }

            // 算出对应的字母位置在listview中的位置
            int position = sectionIndexer.getPositionForSection(letterList[itemNumber]);
            // The adapter receives the letter's character code as the section value, for example
            // 67 for C. A result of -1 means the letter has no position, so the list stays where
            // it is.
            if (position == -1) {
                return true;
            }
            // 利用ListView的setSelection函数定位的位置
            list.setSelection(position);
        } else {
            // Any other action, such as up or cancel, hides the bubble without scrolling.
            if (mDialogText != null) {
                mDialogText.setVisibility(View.INVISIBLE);
            }
        }

        // The pressed background set on down or move is undone only on ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP)
            setBackgroundResource(R.color.white_alpha);
        // Returns true for every action so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        int x = getMeasuredWidth() / 2; // 需要画的x坐标
        if (letterList.length > 0) {
            // Baselines sit at the bottom of each band. With 20 px bands, A is drawn at y = 20 and
            // Z at y = 520, centred by the paint's CENTER alignment.
            float perHeight = getMeasuredHeight() / letterList.length; // 获取每一个字母的高度
            for (int i = 0; i < letterList.length; i++) {
                String letter = String.valueOf(letterList[i]);
                canvas.drawText(letter, x, perHeight * (i + 1), mPaint);
            }
        }

        // Requests another draw after each pass, so the strip is redrawn continuously.
        invalidate();
        super.onDraw(canvas);
    }
}
