/*
 * Shows a bitmap blurred with StackBlur and then rounded by the parent RoundedBitmapDisplayer, so
 * the blur runs on the decoded image before any rounding. The one-argument constructor keeps the
 * default blur radius of 60.
 */
package com.galdenix.bbwoo.presentation.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import net.qiujuer.genius.blur.StackBlur;

public class BlurRoundedBitmapDisplayer extends RoundedBitmapDisplayer {
	private int radius = 60;

	public BlurRoundedBitmapDisplayer(int roundPixels) {
		super(roundPixels);
	}

	public BlurRoundedBitmapDisplayer(int roundPixels, int radius) {
		super(roundPixels);
		this.radius = radius;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// The blurred copy, not the original, is handed to the parent, so the rounded corners are
		// drawn on the blurred pixels.
		Bitmap blurBitmap = StackBlur.blurNatively(bitmap, radius, false);
		super.display(blurBitmap, imageAware, loadedFrom);
	}
}
