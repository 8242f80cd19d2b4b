/*
 * Renders a photo bubble whose message text holds the image reference. It builds an ImageView 120
 * dp wide whose height follows the image up to 300 dp and loads the image with rounded corners. A
 * tap opens the photo browser on this single image.
 */
package com.galdenix.bbwoo.presentation.ui.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdenix.bbwoo.R;
import com.galdenix.bbwoo.data.ChatRecord;
import com.galdenix.bbwoo.presentation.activity.base.BaseActivity;
import com.galdenix.bbwoo.presentation.image.ImageLoaderHelper;
import com.galdenix.bbwoo.presentation.image.PhotoUtil;
import com.galdenix.bbwoo.util.CommonLib;

import java.util.ArrayList;

public class PhotoMessageView extends BaseMessageView {

    public PhotoMessageView(Context context) {
        super(context);
    }

    public PhotoMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void renderContentView(final ChatRecord message, boolean ownerMessage) {

        final ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams ivLayoutParams = new RelativeLayout.LayoutParams(CommonLib.dip2px(getContext(),
                120),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A negative 4 dp end margin lets the image extend past the container's end edge.
        ivLayoutParams.setMarginEnd(CommonLib.dip2px(getContext(), -4));
        imageView.setLayoutParams(ivLayoutParams);
        // With the width fixed and the height set to wrap, adjustViewBounds scales the height to
        // the image's aspect. At 120 dp wide, a 1:2 image is 240 dp tall, while a 1:3 image would
        // be 360 dp and is capped at 300.
        imageView.setAdjustViewBounds(true);
        imageView.setMaxHeight(CommonLib.dip2px(getContext(), 300));

        // Photos are drawn without a bubble background.
        contentView.setBackground(null);
        contentView.removeAllViews();
        contentView.addView(imageView);

        // Loads with a corner radius of 5 as passed and uses empty_image as the placeholder.
        ImageLoaderHelper.showRoundCornerImage(getContext(),
                PhotoUtil.getImageUrl(message.getMessage(), PhotoUtil.IM, message.getSender()),
                imageView, 5, R.drawable.empty_image, false);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parallel single-element lists of views and URLs, opened at index 0.
                ArrayList<View> imageViews = new ArrayList<>();
                imageViews.add(imageView);
                ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.add(message.getMessage());
                CommonLib.openPhotoBrowser((BaseActivity) getContext(), message.getSender(), 0, imageViews, imageUrls,
                        PhotoUtil.IM, false);
            }
        });
    }
}
