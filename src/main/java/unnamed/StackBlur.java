/*
 * Blurs a bitmap with the stack blur method at a fixed radius of 15, after shrinking each side to
 * 40 percent. A horizontal pass writes each row's weighted channel averages into the red, green
 * and blue arrays. A vertical pass then averages those down each column and writes the result,
 * with the original alpha, back into the pixels. Each pass slides a 31-entry weighted window along
 * the line and updates running sums instead of re-adding the window, so the cost does not grow
 * with the radius. On an exception it returns a randomly chosen cover asset instead.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;


public class StackBlur {

    public static Bitmap blur(Bitmap sentBitmap) {
        if (sentBitmap == null) {
            return null;
        }
        // Downscale before blurring
        sentBitmap = Bitmap.createScaledBitmap(sentBitmap, Math.round(sentBitmap.getWidth() * 0.4f), Math.round(sentBitmap.getHeight() * 0.4f), false);
        // A mutable copy is needed because setPixels at the end writes into it.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        try {
            int bitmap_width = bitmap.getWidth();
            int bitmap_height = bitmap.getHeight();
            int[] pix = new int[(bitmap_width * bitmap_height)];
            Log.e("pix", bitmap_width + " " + bitmap_height + " " + pix.length);
            bitmap.getPixels(pix, 0, bitmap_width, 0, 0, bitmap_width, bitmap_height);
            int w = bitmap_width - 1;
            int h = bitmap_height - 1;
            int wh = bitmap_width * bitmap_height;
            int[] red = new int[wh];
            int[] green = new int[wh];
            int[] blue = new int[wh];
            int[] vmin = new int[Math.max(bitmap_width, bitmap_height)];
            // Weights rise from 1 to 16 and fall back to 1 across the 31 entries, summing to 16 ×
            // 16 = 256, the divisor of the weighted average.
            int divsum = ((15 + 1) * (15 + 1));
            // dv[n] = n / 256 turns a weighted sum into an average by lookup. The largest possible
            // sum is 255 × 256 = 65280, so 65536 entries cover every value.
            int[] dv = new int[(65536)];
            int n = 0;
            while (n < 65536) {
                dv[n] = n / divsum;
                n++;
            }

            // Ring buffer of 31 = 2 × 15 + 1 entries, one RGB triple per pixel in the window.
            int[][] stack = new int[31][3];

            int rsum;
            int gsum;
            int bsum;
            int x;
            int y;
            int i;
            int p;
            int yp;
            int yi = 0; // Used for indexing into 1D array
            int yw = 0; // Offset of the current row in the pixel array
            int rbs; // weight of the current stack entry
            int r1 = 15 + 1;
            int routsum, goutsum, boutsum; // outgoing sums
            int rinsum, ginsum, binsum; // incoming sums
            int stackpointer;
            for (y = 0; y < bitmap_height; y++) {
                bsum = 0;
                gsum = 0;
                rsum = 0;
                boutsum = 0;
                goutsum = 0;
                routsum = 0;
                binsum = 0;
                ginsum = 0;
                rinsum = 0;
                // Fills the window for the row's first pixel. Positions left of the row clamp to
                // the first pixel, so that pixel fills 16 entries, and positions past the end
                // clamp to the last column.
                for (i = -15; i <= 15; i++) {
                    p = pix[yi + Math.min(w, Math.max(i, 0))];
                    int[] sir = stack[i + 15];
                    sir[0] = (p & 0xff0000) >> 16; // Extract red from the pixel
                    sir[1] = (p & 0x00ff00) >> 8; // Extract green from the pixel
                    sir[2] = p & 0x0000ff;  // Extract blue from the pixel
                    rbs = r1 - Math.abs(i);
                    rsum += sir[0] * rbs;
                    gsum += sir[1] * rbs;
                    bsum += sir[2] * rbs;
                    // Entries right of the center feed the incoming sums; the rest, center
                    // included, feed the outgoing ones.
                    if (i > 0) {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    } else {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    }
                }
                stackpointer = 15;

                for (x = 0; x < bitmap_width; x++) {

                    red[yi] = dv[rsum];
                    green[yi] = dv[gsum];
                    blue[yi] = dv[bsum];

                    // After one output is written, the sum loses one step of every left-side
                    // entry, the leftmost entry leaves the ring, and the pixel 16 places to the
                    // right enters it.
                    rsum -= routsum;
                    gsum -= goutsum;
                    bsum -= boutsum;

                    int[] stackIn = stack[(stackpointer - 15 + 31) % 31];

                    routsum -= stackIn[0];
                    goutsum -= stackIn[1];
                    boutsum -= stackIn[2];

                    // The entering pixel's column, clamped to the last column, is the same for
                    // every row, so it is worked out on the first row only.
                    if (y == 0) {
                        vmin[x] = Math.min(x + 15 + 1, w);
                    }
                    p = pix[yw + vmin[x]];

                    stackIn[0] = (p & 0xff0000) >> 16;
                    stackIn[1] = (p & 0x00ff00) >> 8;
                    stackIn[2] = p & 0x0000ff;

                    rinsum += stackIn[0];
                    ginsum += stackIn[1];
                    binsum += stackIn[2];

                    rsum += rinsum;
                    gsum += ginsum;
                    bsum += binsum;

                    // Advancing the pointer moves the new center entry from the incoming half to
                    // the outgoing half.
                    stackpointer = (stackpointer + 1) % 31;
                    stackIn = stack[stackpointer % 31];

                    routsum += stackIn[0];
                    goutsum += stackIn[1];
                    boutsum += stackIn[2];

                    rinsum -= stackIn[0];
                    ginsum -= stackIn[1];
                    binsum -= stackIn[2];

                    yi++;
                }
                yw += bitmap_width;
            }
            for (x = 0; x < bitmap_width; x++) {
                bsum = 0;
                gsum = 0;
                rsum = 0;
                boutsum = 0;
                goutsum = 0;
                routsum = 0;
                binsum = 0;
                ginsum = 0;
                rinsum = 0;
                // Starts 15 rows above the top; Math.max clamps those rows to row 0.
                yp = -15 * bitmap_width;
                for (i = -15; i <= 15; i++) {
                    yi = Math.max(0, yp) + x;
                    int[] sir = stack[i + 15];
                    sir[0] = red[yi];
                    sir[1] = green[yi];
                    sir[2] = blue[yi];
                    rbs = r1 - Math.abs(i);
                    rsum += red[yi] * rbs;
                    gsum += green[yi] * rbs;
                    bsum += blue[yi] * rbs;
                    // In this pass the names swap roles: routsum gathers the entries below the
                    // center and is added, while rinsum gathers those at and above it and is
                    // subtracted.
                    if (i > 0) {
                        routsum += sir[0];
                        goutsum += sir[1];
                        boutsum += sir[2];
                    } else {
                        rinsum += sir[0];
                        ginsum += sir[1];
                        binsum += sir[2];
                    }
                    // Stops advancing once the window reaches the bottom row, so a short image
                    // repeats its last row.
                    if (i < h) {
                        yp += bitmap_width;
                    }
                }
                yi = x;
                stackpointer = 15;
                for (y = 0; y < bitmap_height; y++) {
                    // Preserve alpha channel: ( 0xff000000 & pix[yi] )
                    pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                    rsum -= rinsum;
                    gsum -= ginsum;
                    bsum -= binsum;
                    int[] stackIn = stack[((stackpointer - 15) + 31) % 31];
                    rinsum -= stackIn[0];
                    ginsum -= stackIn[1];
                    binsum -= stackIn[2];
                    if (x == 0) {
                        // Holds the row offset of the pixel 16 rows down, clamped to the last row;
                        // it is computed on the first column and reused for the others.
                        vmin[y] = Math.min(y + 15 + 1, h) * bitmap_width;
                    }
                    p = x + vmin[y];
                    stackIn[0] = red[p];
                    stackIn[1] = green[p];
                    stackIn[2] = blue[p];
                    routsum += stackIn[0];
                    goutsum += stackIn[1];
                    boutsum += stackIn[2];
                    rsum += routsum;
                    gsum += goutsum;
                    bsum += boutsum;
                    stackpointer = (stackpointer + 1) % 31;
                    stackIn = stack[stackpointer];
                    rinsum += stackIn[0];
                    ginsum += stackIn[1];
                    binsum += stackIn[2];
                    routsum -= stackIn[0];
                    goutsum -= stackIn[1];
                    boutsum -= stackIn[2];
                    yi += bitmap_width;
                }
            }
            Log.e("pix", bitmap_width + " " + bitmap_height + " " + pix.length);
            bitmap.setPixels(pix, 0, bitmap_width, 0, 0, bitmap_width, bitmap_height);
            return bitmap;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return ImageLoader.loadAsset(DataHolder.getAppContext(), DataHolder.getRandomCoverName());
        }
    }
}
