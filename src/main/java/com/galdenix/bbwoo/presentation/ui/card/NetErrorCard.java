/*
 * Card shown after a network failure: it inflates l_net_err_card with 15 dp rounded corners and no
 * elevation on Lollipop and later.
 */
package com.galdenix.bbwoo.presentation.ui.card;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.cardview.widget.CardView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.event.CardRefreshEvent;
import com.galdenix.bbwoo.util.CommonLib;

import org.greenrobot.eventbus.EventBus;

public class NetErrorCard extends CardView {

	public NetErrorCard(Context context) {
		super(context);
		initView(context);
	}

	public NetErrorCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.l_net_err_card, this, true);
		setRadius(CommonLib.dip2px(context, 15));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setElevation(0f);
		}
		// The refresh button posts a CardRefreshEvent on the default EventBus, so any subscriber
		// can reload the cards without a reference to this view.
		findViewById(R.id.card_refresh_button).setOnClickListener(v -> EventBus.getDefault().post(new CardRefreshEvent()));
	}
}
