/*
 * Static helpers for screen width in pixels, dp-to-pixel rounding, and a two-pass decode that
 * reads a whole stream into memory, measures the image, then decodes it at a reduced sample size.
 */
package com.seldelia.batex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen size, dp conversion and down-sampled bitmap decoding.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int DPtoPX(Resources resources, int dp) {
        // Rounds to the nearest pixel; for example, 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Decodes the stream at the largest power-of-two sample size that keeps the bitmap at least
     * reqWidth x reqHeight; null when the stream cannot be read or decoded.
     */
    public static Bitmap decodeSampledBitmap(InputStream inputStream, int reqWidth, int reqHeight) {
        byte[] bytes;
        try {
            // The whole stream is buffered because it is decoded twice and a stream can be read
            // only once; the stream is not closed here.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills just outWidth and outHeight; for data that does not decode
        // they stay -1, the loop never runs, and the second decode gives null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int inSampleSize = 1;
        // Doubles while the halved size still meets both targets; for example, a 4000x3000 image
        // asked for at 1000x700 stops at 4 (1000x750). Targets of zero or less keep 1.
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
