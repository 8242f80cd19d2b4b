/*
 * Shows a step-by-step overlay guide, one GuideView page at a time, by inflating that page's
 * layout into this container. Each page places a highlight view, then places a tip and an arrow
 * around the guide rectangle once the tip has been measured. Tapping the action button closes the
 * guide. Tapping anywhere else moves to the next page, or closes the guide after the last page.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.GuideView;
import com.galdenix.bbwoo.util.CommonLib;
import com.galdenix.bbwoo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class UserGuide extends RelativeLayout {

	private List<GuideView> wizard = new ArrayList<GuideView>();

	public void setWizard(List<GuideView> usageWizard) {
		this.wizard = usageWizard;
	}

	public UserGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserGuide(Context context) {
		super(context);
	}

	public void show(final int page) {
		// A page at or past the end of the list does nothing, and the view's visibility stays as
		// it was.
		if (page < wizard.size()) {
			setVisibility(View.VISIBLE);
			removeAllViews();

			final GuideView guideView = wizard.get(page);

			LayoutInflater.from(this.getContext()).inflate(guideView.getLayoutId(), this);
			View highlightView = findViewById(R.id.user_guide_view);
			highlightView.setTranslationX(guideView.getGuideViewLeft());
			// The top is moved up by the status bar height.
			highlightView.setTranslationY(guideView.getGuideViewTop() - ViewUtil.getStatusBarHeight(getContext()));

			final View tipView = findViewById(R.id.user_guide_tip);

			final View arrowView = findViewById(R.id.user_guide_arrow);
			ViewTreeObserver tipViewObserver = tipView.getViewTreeObserver();
			// Position the tip and arrow once the tip has been measured
			tipViewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// This centres the tip over the guide rectangle. For example, with a left of
					// 100, a tip width of 300 and a guide width of 100, the translation is 100 -
					// 100 = 0. The tip then sits 50dp above its own height over the top.
					tipView.setTranslationX(guideView.getGuideViewLeft() - Math.abs(tipView.getMeasuredWidth() - guideView.getGuideViewWidth()) / 2);
					tipView.setTranslationY(guideView.getGuideViewTop() - tipView.getMeasuredHeight() - CommonLib.dip2px(getContext(), 50));
					// The listener removes itself so that later layout passes do not move the tip
					// again.
					tipView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					arrowView.setTranslationX(guideView.getGuideViewLeft() + CommonLib.dip2px(getContext(), 85) / 2);
					arrowView.setTranslationY(guideView.getGuideViewTop() - CommonLib.dip2px(getContext(), 53));
				}
			});

			findViewById(R.id.user_guide_action).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					removeAllViews();
					setVisibility(View.GONE);
				}
			});

			// The listener captures this page, and each call to show replaces it, so every tap
			// moves on from the page currently shown.
			setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if (page < wizard.size() - 1) {
						show(page + 1);
					} else {
						removeAllViews();
						setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
