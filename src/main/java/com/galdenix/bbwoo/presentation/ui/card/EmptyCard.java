/*
 * Card shown when there are no profiles: it inflates l_empty_card with 15 dp rounded corners and
 * no elevation on Lollipop and later, and its filter button calls setSearchFilterEvent on the
 * hosting activity.
 */
package com.galdenix.bbwoo.presentation.ui.card;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.activity.HomeActivity;
import com.galdenix.bbwoo.util.CommonLib;

public class EmptyCard extends CardView {

	public EmptyCard(Context context) {
		super(context);
		initView(context);
	}

	public EmptyCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public EmptyCard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.l_empty_card, this, true);
		setRadius(CommonLib.dip2px(context, 15));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setElevation(0f);
		}

		View filterButton = findViewById(R.id.card_filter_button);
		// The context is cast to HomeActivity, so this card works only inside that activity.
		filterButton.setOnClickListener(v -> ((HomeActivity) context).setSearchFilterEvent());
	}
}
