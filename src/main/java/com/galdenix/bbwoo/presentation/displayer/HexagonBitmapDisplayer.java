/*
 * Draws a loaded image clipped to a pointy-topped regular hexagon, with an optional outline and
 * rounded corners, for the image-loader library. display wraps each bitmap in a HexagonDrawable
 * and hands it to the ImageView wrapper. The drawable's bounds callback stretches the bitmap
 * shader over the whole drawable, and draw then fills a hexagon path with that shader. The hexagon
 * is centred and as large as fits: spare space goes above and below it in tall views and to its
 * left and right in wide ones. The displayer's stroke and corner settings are passed into every
 * drawable it creates.
 */
package com.galdenix.bbwoo.presentation.displayer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class HexagonBitmapDisplayer implements BitmapDisplayer {

    /**
     * Outline color; null means the drawable creates no stroke paint and draws only the filled
     * hexagon.
     */
    protected final Integer strokeColor;
    protected final float strokeWidth;
    /**
     * Corner radius in pixels; with 0, each corner arc's oval collapses onto its vertex, which
     * gives sharp corners.
     */
    protected final int cornerRadius;

    /**
     * Plain hexagon: no outline, zero stroke width and sharp corners.
     */
    public HexagonBitmapDisplayer() {
        this(null);
    }

    public HexagonBitmapDisplayer(Integer strokeColor) {
        // Delegates with stroke width 0, which Android's Paint draws as a one-pixel hairline when
        // a color is given, and with sharp corners.
        this(strokeColor, 0, 0);
    }

    public HexagonBitmapDisplayer(Integer strokeColor, float strokeWidth, int cornerRadius) {
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Only ImageView targets are accepted; any other ImageAware fails at once and is not
        // drawn.
        if (!(imageAware instanceof ImageViewAware)) {
            throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
        }
        imageAware.setImageDrawable(new HexagonDrawable(bitmap, strokeColor, strokeWidth, cornerRadius));
    }

    /**
     * Fills a hexagon path with a clamped bitmap shader; mRect tracks the drawable's current size
     * and mBitmapRect the bitmap's own size.
     */
    public static class HexagonDrawable extends Drawable {

        protected final RectF mRect = new RectF();
        protected final RectF mBitmapRect;
        protected final BitmapShader bitmapShader;
        protected final Paint paint;
        protected final Paint strokePaint;
        protected final float strokeWidth;
        protected float cornerRadius;

        public HexagonDrawable(Bitmap bitmap, Integer strokeColor, float strokeWidth, int radius) {
            // CLAMP repeats edge pixels wherever the shader is sampled outside the mapped bitmap.
            this.bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            if (strokeColor == null) {
                strokePaint = null;
            } else {
                strokePaint = new Paint();
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(strokeColor);
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setAntiAlias(true);
            }

            this.strokeWidth = strokeWidth;
            this.cornerRadius = radius;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Coordinates start at 0,0, so the path and the shader are laid out from the canvas
            // origin, not from bounds.left and bounds.top.
            mRect.set(0, 0, bounds.width(), bounds.height());

            Matrix shaderMatrix = new Matrix();
            // FILL scales width and height independently, so the aspect ratio is not kept; a
            // 100x100 bitmap in 200x100 bounds is scaled 2x across and 1x down.
            shaderMatrix.setRectToRect(mBitmapRect, mRect, Matrix.ScaleToFit.FILL);
            bitmapShader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            /* 控件偏窄时六边形上下的留白 */
            float headHeight = 0;
            // A pointy-topped regular hexagon is cos30≈0.866 times as wide as it is tall. For a
            // 100x200 view, 200*0.866=173.2 exceeds 100, so the hexagon is 100/0.866≈115.5 tall
            // and headHeight=(200-115.5)/2≈42.3 pads the top and the bottom.
            if (mRect.width() < mRect.height()*Math.cos(Math.PI / 6)) {
                headHeight = (float)((mRect.height() - mRect.width()/Math.cos(Math.PI / 6)) / 2);
            }
            /* 控件偏宽时六边形左右的留白 */
            float filletWidth = 0;
            // For a 200x100 view, 100*0.866=86.6 is less than 200, so
            // filletWidth=(200-86.6)/2≈56.7 pads each side; at exactly a 0.866 ratio both pads
            // stay 0.
            if (mRect.width() > mRect.height()*Math.cos(Math.PI / 6)) {
                filletWidth = (float)((mRect.width() - mRect.height()*Math.cos(Math.PI / 6)) / 2);
            }
        // The path runs clockwise from the top vertex. Each corner is a 60° arc of radius
        // cornerRadius, and each lineTo draws an edge to the start of the next arc. The side
        // length is s=(W/2-filletWidth)/cos30, so the vertices sit at y=0, s*sin30, 1.5s and 2s,
        // each plus headHeight.
        Path path = new Path();
            // Starts where the top corner's arc begins; that arc's centre is r/cos30 below the top
            // vertex, so the circle touches both adjoining edges.
            path.moveTo((float)(mRect.width()/2 - cornerRadius*Math.tan(Math.PI / 6)*Math.cos(Math.PI / 6)), (float)(cornerRadius*Math.tan(Math.PI / 6)*Math.sin(Math.PI / 6) + headHeight));
            /* 盒子最上端第一个点圆弧 */
            path.arcTo(new RectF(mRect.width()/2 - cornerRadius, /*头部高度是加在每个点不加在盒子上，所以这里的圆弧是起点是在头部高度之下的*/
                    (float)(cornerRadius/Math.cos(Math.PI / 6)- cornerRadius + headHeight),
                    mRect.width()/2 + cornerRadius,
                    (float)(cornerRadius/Math.cos(Math.PI / 6) + cornerRadius + headHeight)),
                    8*30f, 60f);
            // (W/2-filletWidth)*tan30 equals s*sin30, the y of the upper-right vertex; the arc
            // then sweeps from 300° to 360°, with angles measured clockwise from the x axis.
            path.lineTo((float)(mRect.width() - filletWidth - cornerRadius*Math.tan(Math.PI / 6)*Math.cos(Math.PI / 6)), (float)((mRect.width()/2 - filletWidth)* Math.tan(Math.PI / 6)-cornerRadius*Math.tan(Math.PI / 6)*Math.sin(Math.PI / 6)+headHeight));
        /* 盒子从上往下第二个点右上角圆弧 */
            path.arcTo(new RectF(mRect.width() - filletWidth - cornerRadius * 2, /*头部高度是加在每个点不加在盒子上，所以这里的圆弧是起点是在头部高度之下的*/
                            (float) ((mRect.width()/2 - filletWidth)* Math.tan(Math.PI / 6)+cornerRadius*Math.tan(Math.PI / 6)- cornerRadius + headHeight),
                    mRect.width() - filletWidth,
                            (float)((mRect.width()/2 - filletWidth)* Math.tan(Math.PI / 6)+cornerRadius*Math.tan(Math.PI / 6) + cornerRadius + headHeight)),
                    10*30f, 60f);

            /* 盒子从上往下第三个点右侧圆弧 */
        path.lineTo((float)(mRect.width() - filletWidth), (float)((1 + Math.sin(Math.PI / 6))* (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6))-cornerRadius*Math.tan(Math.PI / 6)+ headHeight));
        // Lower-right corner at y=1.5s; cos30*s*2+filletWidth equals W-filletWidth, the right edge
        // of the hexagon.
        path.arcTo(new RectF((float)(Math.cos(Math.PI / 6)*(float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6))*2 + filletWidth - cornerRadius * 2),
                (float)((1 + Math.sin(Math.PI / 6))* (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) - (1 + Math.tan(Math.PI / 6))*cornerRadius + headHeight),
                (float)(filletWidth + Math.cos(Math.PI / 6)*(float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6))*2),
            (float)( (1 + Math.sin(Math.PI / 6))* (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) - (-1 + Math.tan(Math.PI / 6))*cornerRadius + headHeight)),
                    0, 60f);

                    /* 盒子从上往下第四个点最下端圆弧 */
            path.lineTo((float)(mRect.width()/2  + cornerRadius*Math.tan(Math.PI / 6)*Math.cos(Math.PI / 6)),(float)((float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6))*2 - cornerRadius*Math.tan(Math.PI / 6)*Math.sin(Math.PI / 6) + headHeight));
            // Bottom corner: its arc centre is r/cos30 above the bottom vertex at y=2s, mirroring
            // the top corner.
            path.arcTo(new RectF(mRect.width()/2 - cornerRadius,
                    (float)((Math.sin(Math.PI / 6)*2 + 1) * (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) + headHeight - cornerRadius/Math.cos(Math.PI / 6) - cornerRadius),
                    mRect.width()/2 + cornerRadius,
                    (float)((Math.sin(Math.PI / 6)*2 + 1) * (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) + headHeight - cornerRadius/Math.cos(Math.PI / 6) + cornerRadius)),
                    60f, 60f);
            /* 盒子从上往下第五个点左侧圆弧 */
            path.lineTo((float)(filletWidth  + cornerRadius*(1 - Math.sin(Math.PI / 6))),(float)((Math.sin(Math.PI / 6) + 1)* (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6))
                    + cornerRadius * Math.tan(Math.PI / 6) * Math.sin(Math.PI / 6) + headHeight));
            // The left-side arcs lie against x=filletWidth, mirroring the right side; start angles
            // of 120° and 180° continue the clockwise sweep.
            path.arcTo(new RectF(filletWidth,
                    (float)((Math.sin(Math.PI / 6) + 1) * (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) - cornerRadius * (Math.tan(Math.PI / 6) + 1) + headHeight),
                    (float)(filletWidth + cornerRadius*2),
                  (float)((Math.sin(Math.PI / 6) + 1) * (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) - cornerRadius * (Math.tan(Math.PI / 6) - 1) + headHeight)),
                    120f, 60f);

            /* 盒子从上往下第六个点左上角圆弧 */
            path.lineTo(filletWidth,(float)(Math.sin(Math.PI / 6)* (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) + cornerRadius * Math.tan(Math.PI / 6) + headHeight));
            path.arcTo(new RectF(filletWidth,
                    (float)(Math.sin(Math.PI / 6)* (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) + cornerRadius*(Math.tan(Math.PI / 6) - 1) + headHeight),
                    filletWidth + cornerRadius * 2,
                    (float)(Math.sin(Math.PI / 6)* (float)((mRect.width()/2 - filletWidth)/Math.cos(Math.PI / 6)) + cornerRadius * (Math.tan(Math.PI / 6) + 1) + headHeight)),
                    180f, 60f);
            // close draws the last edge, from the end of the upper-left arc back to the start
            // point on the top arc.
            path.close();
            canvas.drawPath(path, paint);
            // The stroke is centred on the same path, so half its width falls outside the filled
            // hexagon.
            if (strokePaint != null) {
                canvas.drawPath(path, strokePaint);
            }
        }

        /**
         * Empty body: alpha set on this drawable has no effect on drawing.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        /**
         * Empty body: a color filter set here is not applied to either paint.
         */
        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because pixels outside the hexagon are left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
