/*
 * Lays out label views left to right and starts a new line when the next one no longer fits the
 * remaining width, and lets the user select labels by tapping them. onMeasure measures every child
 * and, unless the height is fixed, sizes itself with the wrapping walk in getDesiredHeight;
 * onLayout places children with a matching walk. setLabels inflates one view per string and styles
 * it from the shared selectedList of indices. Its click handler updates that set in radio or
 * multi-select mode, then notifies the listener. setStaticLabels shows plain labels with no
 * selection handling.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.HashSet;

public class WrappedLabelLayout extends ViewGroup {

    /**
     * Item layouts: setLabels inflates unselectedLayout for every label, and setStaticLabels
     * inflates selectedLayout.
     */
    private int selectedLayout;
    private int unselectedLayout;
    /**
     * Background drawables that setLabelSelected and setLabelUnselected apply to a label's
     * TextView.
     */
    private int selectedStyle;
    private int unselectedStyle;
    private OnSelectedListener selectedListener;
    /**
     * When true, a tap selects only the tapped label and tapping it again does nothing; when
     * false, each tap toggles the tapped label.
     */
    private boolean radioMode = false;
    private int labelTextColor;
    /**
     * Indices of selected labels in the array given to setLabels; setLabels reads it but never
     * clears it, so it can be filled before the labels are built.
     */
    private HashSet<Integer> selectedList = new HashSet<>();

    public WrappedLabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each attribute falls back to a built-in drawable, layout or color when unset, as all are
        // for a layout built in code.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.WrappedLabelLayout, 0, 0);
        unselectedStyle = typedArray.getResourceId(R.styleable.WrappedLabelLayout_unselectedStyle,
                R.drawable.layout_border_white_cc);
        selectedStyle = typedArray.getResourceId(R.styleable.WrappedLabelLayout_selectedStyle,
                R.drawable.layout_border_main_color_bc);
        unselectedLayout = typedArray.getResourceId(R.styleable.WrappedLabelLayout_unselectedLayout,
                R.layout.l_button_grid_item);
        selectedLayout = typedArray.getResourceId(R.styleable.WrappedLabelLayout_selectedLayout,
                R.layout.l_button_grid_selected_item);
        labelTextColor = typedArray.getColor(R.styleable.WrappedLabelLayout_labelTextColor,
                getResources().getColor(R.color.gray_787878));
    }

    public WrappedLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrappedLabelLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int ll, int tt, int rr, int bb) {

        // Child positions passed to View.layout are relative to this view, so the bounds given
        // here are not needed.
        layoutHorizontal();
    }

    private void layoutHorizontal() {
        int count = getChildCount();
        int aviWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int curTop;
        int curLeft;
        int curWidth = aviWidth;
        int curHeight = 0;
        curTop = getPaddingTop();
        curLeft = getPaddingLeft();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            // GONE children take no space and do not end the line.
            if (childView == null || childView.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            // A child exactly as wide as the remaining space still fits; at the start of a line
            // curHeight is 0, so an oversized child there stays at the current top and overflows
            // instead of leaving a blank line.
            if (curWidth < childWidth) {
                curTop += curHeight;
                curLeft = getPaddingLeft();
                curWidth = aviWidth;
                curHeight = 0;
            }
            setChildFrame(childView, curLeft, curTop, childWidth, childHeight);
            curLeft += childWidth;
            curWidth -= childWidth;
            curHeight = Math.max(curHeight, childHeight);
        }

    }

    private void setChildFrame(View childView, int curLeft, int curTop, int childWidth,
            int childHeight) {

        childView.layout(curLeft, curTop, curLeft + childWidth, curTop + childHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Every child is measured first because getDesiredHeight reads their measured sizes.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }
        // A fixed height is kept as given; otherwise the content height is passed as EXACTLY, so
        // under AT_MOST it is not capped by the parent's limit.
        if (heightMode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
            int height = getDesiredHeight(sizeWidth);
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Runs the same wrapping walk on measured sizes, adding each finished line's tallest child to
     * the vertical padding, and adds the last line on return. With width 300, padding 10 on every
     * side and the three children above, the result is 20 + 50 + 40 = 110.
     */
    private int getDesiredHeight(int aviWidth) {
        int count = getChildCount();
        int lineWidth = aviWidth - getPaddingLeft() - getPaddingRight();
        int curWidth = lineWidth;
        int curHeight = getPaddingTop() + getPaddingBottom();
        int lineHeight = 0;
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            if (curWidth < childWidth) {
                curWidth = lineWidth;
                curHeight += lineHeight;
                lineHeight = 0;
            }
            curWidth -= childWidth;
            lineHeight = Math.max(childHeight, lineHeight);
        }
        return curHeight + lineHeight;
    }

    /**
     * set label array
     */
    public void setLabels(String[] labels) {
        // When CommonLib.empty reports the array empty, the labels already shown stay in place.
        if (CommonLib.empty(labels)) {
            return;
        }
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < labels.length; i++) {
            // index is both the label's position in the array and, since views are added in order
            // after removeAllViews, its child index, which the radio branch relies on in
            // getChildAt.
            final int index = i;
            String name = labels[i];
            View labelView = inflater.inflate(unselectedLayout, null);
            final TextView tv = labelView.findViewById(R.id.wrap_labels_item_text);
            tv.setText(name);
            if (selectedList.contains(index)) {
                tv.setSelected(true);
                setLabelSelected(tv);
            } else {
                tv.setSelected(false);
                setLabelUnselected(tv);
            }
            tv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (radioMode) {

                        // The previous radio choice is read only when exactly one index is
                        // selected; otherwise currentIndex stays -1 and no other view is restyled.
                        int currentIndex = -1;
                        if (selectedList.size() == 1) {
                            for (Integer temp : selectedList) {
                                currentIndex = temp;
                            }
                        }
                        // Tapping the label that is already selected changes nothing, but the
                        // listener below is still called.
                        if (currentIndex != index) {
                            if (currentIndex >= 0) {
                                TextView currentTextView = getChildAt(currentIndex).findViewById(R.id.wrap_labels_item_text);
                                setLabelUnselected(currentTextView);
                            }
                            selectedList.clear();
                            selectedList.add(index);
                            setLabelSelected(tv);
                        }
                    } else {
                        // In multi-select mode the TextView's selected state decides, and the set
                        // follows it.
                        tv.setSelected(!tv.isSelected());
                        if (tv.isSelected()) {
                            setLabelSelected(tv);
                            selectedList.add(index);
                        } else {
                            setLabelUnselected(tv);
                            selectedList.remove(index);
                        }
                    }
                    
                    // Called after every tap in either mode, after selectedList has been updated.
                    if (selectedListener != null) {
                        selectedListener.onSelected();
                    }
                }
            });
            addView(labelView);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.selectedListener = listener;
    }

    public void setRadioMode(boolean isRadio) {
        this.radioMode = isRadio;
    }

    /**
     * Shows each string in a selectedLayout view with no click handling or restyling; a null array
     * keeps the existing views, while an empty one clears them.
     */
    public void setStaticLabels(String[] labels) {
        if (labels == null) {
            return;
        }
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < labels.length; i++) {
            String name = labels[i];
            View labelView = inflater.inflate(selectedLayout, null);
            TextView tv = labelView.findViewById(R.id.wrap_labels_item_text);
            tv.setText(name);
            addView(labelView);
        }
    }

    /**
     * Copies the indices into the existing set; labels already built are not restyled, so the
     * change shows on the next setLabels.
     */
    public void setSelectedList(HashSet<Integer> selectedSet) {
        selectedList.clear();
        selectedList.addAll(selectedSet);
    }
    
    /**
     * Returns the live set, not a copy, so changes made through it affect later taps and setLabels
     * calls.
     */
    public HashSet<Integer> getSelectedList() {
        return selectedList;
    }
    
    private void setLabelSelected(TextView tv) {
        tv.setTextColor(getResources().getColor(android.R.color.white));
        tv.setBackgroundResource(selectedStyle);
    }
    
    private void setLabelUnselected(TextView tv) {
        tv.setTextColor(labelTextColor);
        tv.setBackgroundResource(unselectedStyle);
    }
    
    public interface OnSelectedListener {
        void onSelected();
    }

}
