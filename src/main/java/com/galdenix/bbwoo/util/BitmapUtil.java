/*
 * Shrinks or rotates image files in place, and decodes scaled-down bitmaps. The file-changing
 * paths decode the image, transform it and pass it to compressToFile, which overwrites the same
 * file as a quality-90 JPEG. Size work first decodes only the bounds to choose an inSampleSize,
 * then decodes the pixels.
 */
package com.galdenix.bbwoo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil
{
    private static final String TAG = "BitmapUtil";

    /**
     * Default width and height limits for the one-argument upload overload.
     */
    private static final int MAX_BITMAP_WIDTH = 800;

    private static final int MAX_BITMAP_HEIGHT = 800;

    public static void compressBitmapFileForUpload(File imageFile) {
        compressBitmapFileForUpload(imageFile, MAX_BITMAP_WIDTH, MAX_BITMAP_HEIGHT);
    }

    /**
     * Scale is the larger source-to-limit ratio: 1600x1200 with limits 800x800 gives ratios 2.0
     * and 1.5, so scale is 2.0 and inSampleSize is 3. An image within both limits keeps scale 0.0
     * and inSampleSize 1, so it is decoded whole and still rewritten.
     */
    public static void compressBitmapFileForUpload(File imageFile, int destWidth, int destHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imageFile.getPath(), options);

            int oWidth = options.outWidth;
            double scaleWidth;
            int oHeight = options.outHeight;
            double scaleHeight;
            double scale = 0.0;
            Log.i(TAG, "source width: " + oWidth + " height: " + oHeight);

            if (oWidth > destWidth || oHeight > destHeight) {
                scaleWidth = oWidth * 1.0 / destWidth;
                scaleHeight = oHeight * 1.0 / destHeight;
                scale = scaleWidth > scaleHeight ? scaleWidth:scaleHeight;
                oHeight = (int)(oHeight / scale);
                oWidth = (int)(oWidth / scale);
            }
            options.inJustDecodeBounds = false;
            options.outHeight = oHeight;
            options.outWidth = oWidth;
            options.inSampleSize = (int)scale + 1;
            // An undecodable file yields null here, so compressToFile throws before writing and
            // the catch below logs it, leaving the file as it was.
            Bitmap srcBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);

            compressToFile(srcBitmap, imageFile);
        } catch (Exception e) {
            /** Just Ignore the exceptions!!! **/
            Log.e(TAG, "Compress bitmap failed: " + e.getMessage());
        }
    }

    /**
     * There is no size check here: a 400x300 source with an 800x800 target gives scale 0.5 and
     * inSampleSize 1. Returns null for an undecodable file and writes nothing to disk.
     */
    public static Bitmap compressBitmapFileToBitmap(File imageFile, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Bitmap srcBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);

        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        double scale = 0.0;
        double widthRatio = srcWidth * 1.0 / targetWidth;
        double heightRatio = srcHeight * 1.0 / targetHeight;
        scale = widthRatio > heightRatio?widthRatio:heightRatio;

        options.inJustDecodeBounds = false;
        options.outHeight = targetWidth;
        options.outWidth = targetHeight;
        options.inSampleSize = (int)scale + 1;
        srcBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);

        return srcBitmap;
    }

    /**
     * Only EXIF rotations of 90, 180 and 270 degrees are applied, and other tags leave the file
     * untouched. The re-encoded file carries no orientation tag, so a repeat call does nothing.
     */
    public static void rotateBitmapFile(File imageFile) {
        try {
            int degree = 0;
            ExifInterface exif = new ExifInterface(imageFile.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
                default: {
                    break;
                }
            }

            if (degree != 0) {
                Bitmap srcBitmap = BitmapFactory.decodeFile(imageFile.getPath());
                // Pixels that cannot be decoded leave the file as it is.
                if (srcBitmap == null) {
                    return;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // Rotating with createBitmap sizes the result to the rotated bounds, so a
                // 4000x3000 image turned 90 degrees becomes 3000x4000.
                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                        srcBitmap.getHeight(), matrix, true);
                compressToFile(srcBitmap, imageFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JPEG is encoded in memory before destFile is opened, and a null bitmap throws before the
     * try, to the caller.
     */
    private static void compressToFile(Bitmap srcBitmap, File destFile) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        srcBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bout);
        try {
            FileOutputStream fout = new FileOutputStream(destFile);
            fout.write(bout.toByteArray());
            fout.flush();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
