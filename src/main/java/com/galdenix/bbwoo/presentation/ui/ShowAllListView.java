/*
 * A ListView that measures its full height so it can sit inside a scrolling parent, or that caps
 * its height at an optional maxListHeight attribute.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.galdenix.bbwoo.R;

public class ShowAllListView extends ListView{

	private float maxHeight;
	
	public ShowAllListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShowAllListView(Context context) {
		this(context, null, 0);
	}
	
	public ShowAllListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShowAllListView);
		maxHeight = a.getDimension(R.styleable.ShowAllListView_maxListHeight, 0);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		
		// A huge AT_MOST height lets ListView measure every row. The value is shifted right by 2
		// because a MeasureSpec keeps its mode in the top two bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// With a cap, the parent's mode is kept and the size becomes the smaller of the two; for
		// example AT_MOST 800 with maxHeight 300 becomes AT_MOST 300.
		if(maxHeight > 0){
			expandSpec = MeasureSpec.makeMeasureSpec((mode == MeasureSpec.EXACTLY || mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) 
					&& (size <= maxHeight) ? size : (int) maxHeight, mode);
		}
		
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
}
