// Stand-in for Genius' StackBlur: a Java blur (two box-blur passes each way, close to a stack blur).
package net.qiujuer.genius.blur;

import android.graphics.Bitmap;

import java.util.Arrays;

public class StackBlur {

    public static Bitmap blurNatively(Bitmap original, int radius, boolean canReuseInBitmap) {
        if (radius < 1) return original;
        Bitmap bitmap = canReuseInBitmap && original.isMutable() ? original : original.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Half the radius per box pass, so output only approximates the native stack blur and its
        // pixels will not match the library's exactly.
        int r = Math.max(1, radius / 2);
        for (int pass = 0; pass < 2; pass++) {
            blurRows(pixels, transposed, w, h, r);
            blurRows(transposed, pixels, h, w, r);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Box-blurs each row of src (w x h) and writes the result transposed into dst (h x w). */
    private static void blurRows(int[] src, int[] dst, int w, int h, int r) {
        int[] sum = new int[4];
        int size = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            Arrays.fill(sum, 0);
            for (int i = -r; i <= r; i++) {
                add(sum, src[row + Math.min(Math.max(i, 0), w - 1)], 1);
            }
            for (int x = 0; x < w; x++) {
                int color = 0;
                for (int k = 0; k < 4; k++) {
                    color |= (sum[k] / size) << (k * 8);
                }
                dst[x * h + y] = color;
                add(sum, src[row + Math.min(x + r + 1, w - 1)], 1);
                add(sum, src[row + Math.max(x - r, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        for (int k = 0; k < 4; k++) {
            sum[k] += sign * ((color >>> (k * 8)) & 0xff);
        }
    }
}
