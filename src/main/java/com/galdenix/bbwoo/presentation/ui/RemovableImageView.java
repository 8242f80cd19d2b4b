/*
 * Shows an image inside an inflated layout with a delete icon over it, and keeps an index, a photo
 * id and the last URI for the caller. The image resource and scale type come from XML attributes
 * when the view is inflated, and a URI can later replace the image through the shared ImageLoader.
 * The delete icon is shown only while a click listener is set. The width and height setters resize
 * the view through its existing layout params.
 */
package com.galdenix.bbwoo.presentation.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.presentation.displayer.CenterCropRoundBitmapDisplayer;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.util.CommonLib;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RemovableImageView extends RelativeLayout {

	private ImageView deleteIcon;
	private ImageView contentImageView;
	private int contentImageScaleType;
	private int contentImageRes;
	private int index = 0;
	private String uri;
	private String photoId;
	
	public RemovableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	public RemovableImageView(Context context) {
		this(context, null);
	}

	public RemovableImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Without attributes both fields stay 0, so getScaleType falls through to FIT_XY.
	 */
	private void initView(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typeArray = getContext().obtainStyledAttributes(attrs, R.styleable.RemovableImageView, 0, 0);

			// The defaults are empty_image and scale type 1 (CENTER_CROP).
			contentImageRes = typeArray.getResourceId(R.styleable.RemovableImageView_contentImage, R.drawable.empty_image);
			contentImageScaleType = typeArray.getInteger(R.styleable.RemovableImageView_contentScaleType, 1);
			// The TypedArray is recycled once both values are read, since it is a pooled resource.
			typeArray.recycle();
		}

		// The layout must be inflated before the lookups below, because both child ids belong to
		// it.
		LayoutInflater.from(context).inflate(R.layout.l_removable_image, this, true);

		contentImageView = findViewById(R.id.removable_image_img);
		contentImageView.setImageResource(contentImageRes);
		contentImageView.setScaleType(getScaleType(contentImageScaleType));
		deleteIcon = findViewById(R.id.removable_image_delete_icon);
	}
	
	public void setIndex(int index){
		this.index = index;
	}
	
	public int getIndex(){
		return index;
	}
	
	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public void setImageResource(int resId) {
		contentImageView.setImageResource(resId);
	}

	public void setImageUri(String imageUri) {
		DisplayImageOptions options = ImageLoaderHelper.getDisplayOptions(new CenterCropRoundBitmapDisplayer(0),
				R.drawable.empty_image, false);
		setImageUri(imageUri, options);
	}

	/**
	 * An empty URI returns at once, so the image and the stored uri stay as they were.
	 */
	public void setImageUri(String imageUri, DisplayImageOptions options) {
		if (CommonLib.empty(imageUri))
			return;
		
		uri = imageUri;
		ImageLoader.getInstance().displayImage(imageUri, contentImageView, options);
	}

	public void disableDeleteIcon() {
		deleteIcon.setVisibility(View.GONE);
	}

	public void setDeleteIconClickListener(OnClickListener listener) {
		// Passing null hides the icon and clears its listener in one call.
		deleteIcon.setVisibility(listener == null ? View.GONE : View.VISIBLE);
		deleteIcon.setOnClickListener(listener);
	}

	public ImageView getContentImageView() {
		return contentImageView;
	}
	
	/**
	 * This needs layout params already set, as it changes them in place and then asks for a new
	 * layout pass.
	 */
	public void setWidth(int width) {
		getLayoutParams().width = width;
		requestLayout();
	}
	
	public void setHeight(int height) {
		getLayoutParams().height = height;
		requestLayout();
	}
	
	/**
	 * Maps the XML integer: 1 gives CENTER_CROP, 2 gives CENTER, and anything else, such as 0 or
	 * 3, gives FIT_XY.
	 */
	private ImageView.ScaleType getScaleType(int scale) {
		ImageView.ScaleType type;
		switch (scale) {
		case 1:
			type = ImageView.ScaleType.CENTER_CROP;
			break;
		case 2:
			type = ImageView.ScaleType.CENTER;
			break;
		default:
			type = ImageView.ScaleType.FIT_XY;
			break;
		}

		return type;
	}
	
}
