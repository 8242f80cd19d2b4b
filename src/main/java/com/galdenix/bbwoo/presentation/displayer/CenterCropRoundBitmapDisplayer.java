package com.galdenix.bbwoo.presentation.displayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a loaded bitmap scaled to cover the view, centred and cropped, with corners rounded by
 * the given radius in pixels (0 gives square corners).
 */
public class CenterCropRoundBitmapDisplayer implements BitmapDisplayer {

    protected final int cornerRadius;

    public CenterCropRoundBitmapDisplayer(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageDrawable(new CenterCropRoundDrawable(bitmap, cornerRadius));
    }

    /**
     * It has no intrinsic size, so an image view gives it the view's whole bounds.
     */
    public static class CenterCropRoundDrawable extends Drawable {

        protected final RectF mRect = new RectF();
        protected final int bitmapWidth;
        protected final int bitmapHeight;
        protected final BitmapShader bitmapShader;
        protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        protected final float cornerRadius;

        public CenterCropRoundDrawable(Bitmap bitmap, int cornerRadius) {
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(bitmapShader);
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            this.cornerRadius = cornerRadius;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mRect.set(bounds);
            float scale = Math.max(mRect.width() / bitmapWidth, mRect.height() / bitmapHeight);
            Matrix shaderMatrix = new Matrix();
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(mRect.left + (mRect.width() - bitmapWidth * scale) / 2,
                    mRect.top + (mRect.height() - bitmapHeight * scale) / 2);
            bitmapShader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(mRect, cornerRadius, cornerRadius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
