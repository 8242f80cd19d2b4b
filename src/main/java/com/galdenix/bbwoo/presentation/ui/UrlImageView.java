/*
 * An ImageView that loads URLs through the shared ImageLoader and can draw a circular progress
 * ring while the image downloads. It remembers the last URL, options and progress flag so that a
 * load cancelled during a temporary detach can be restarted. A full detach only cancels the load.
 * Both cancels happen only while mClearWhenDetached is true, which is the default.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.ui.progress.CircularLoadingDrawable;
import com.galdenix.bbwoo.util.CommonLib;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class UrlImageView extends AppCompatImageView {

	private boolean mClearWhenDetached = true;
	private ImageLoadingProgressListener listener;
	private String uri;
	private DisplayImageOptions options;
	private boolean showProgress;
	/**
	 * Set when a temporary detach cancelled a load still under way.
	 */
	private boolean loadCancelled;
	private String photoId;
	
	private int index = 0;

	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLoadingListener();
	}

	public UrlImageView(Context context) {
		this(context, null, 0);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setClearTaskWhenDetached(boolean clearWhenDetached) {
		mClearWhenDetached = clearWhenDetached;
	}

	/**
	 * The progress callback draws a new CircularLoadingDrawable on each update, with the same
	 * colour for the filled and empty parts. For example 512 of 2048 bytes gives a progress of
	 * 0.25. The cast holds because this listener is passed only for this view.
	 */
	private void initLoadingListener() {
		listener = new ImageLoadingProgressListener() {

			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				int fillColor = UrlImageView.this.getResources().getColor(R.color.brown);
				int emptyColor = fillColor;
				float progress = (float) current / total;

				CircularLoadingDrawable dr = new CircularLoadingDrawable(view.getWidth(), view.getHeight(), emptyColor, fillColor, progress);
				((UrlImageView) view).setImageDrawable(dr);
			}

		};
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mClearWhenDetached) {
			ImageLoader.getInstance().cancelDisplayTask(this);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onStartTemporaryDetach() {
		// Temporary detach happens when a list recycles rows, so the same cancel rule applies
		// here. A load cancelled while under way starts again when the row is back.
		if (mClearWhenDetached) {
			// This must be read before the cancel, because cancelling drops the loader's record of
			// the view's pending URI.
			loadCancelled = ImageLoader.getInstance().getLoadingUriForView(this) != null;
			ImageLoader.getInstance().cancelDisplayTask(this);
		}
		super.onStartTemporaryDetach();
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		// The reload uses the stored URI, options and progress flag, and the flag is cleared
		// afterwards so the next temporary detach starts fresh.
		if (loadCancelled) setImageURI(uri, options, showProgress);
		loadCancelled = false;
	}
	
	public void setIndex(int index){
		this.index = index;
	}
	
	public int getIndex(){
		return index;
	}

	public void setImageURI(String url) {
		setImageURI(url, null);
	}

	public void setImageURI(String url, DisplayImageOptions options) {
		setImageURI(url, options, false);
	}

	/**
	 * An empty URL returns before any state is stored, so a later reload still uses the previous
	 * URL. The progress flag chooses the displayImage overload that takes the progress listener,
	 * with no loading listener.
	 */
	public void setImageURI(String url, DisplayImageOptions options, boolean showProgress) {
		if (CommonLib.empty(url))
			return;
		
		this.uri = url;
		this.options = options;
		this.showProgress = showProgress;
		
		if (showProgress) {
			ImageLoader.getInstance().displayImage(url, this, options, null, listener);
		} else {
			ImageLoader.getInstance().displayImage(url, this, options);
		}		
	}
	
	public String getImageURI() {
		return this.uri;
	}
	
	/**
	 * This needs existing layout params, which it changes in place.
	 */
	public void setWidth(int width) {
		getLayoutParams().width = width;
		requestLayout();
	}
	
	public void setHeight(int height) {
		getLayoutParams().height = height;
		requestLayout();
	}
	
	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}
	
}
