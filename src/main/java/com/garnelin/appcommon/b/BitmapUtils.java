package com.garnelin.appcommon.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    /**
     * Decodes only the bounds and returns the smaller side in pixels. Data that cannot be decoded
     * yields -1.
     */
    public static int getImageSize(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        return Math.min(options.outWidth, options.outHeight);
    }

    /**
     * Compute sample size to use.
     * @param minSize Image size minimum the resulting image should have.
     *                If the image is smaller, the sample size is 1.
     *                &lt;1 to avoid down sampling at all.
     */
    public static int computeSampleSize(int size, int minSize) {
        int sampleSize = 1;
        if (minSize < 1 || size < 1)
            return 1;

        // Halves while the halved size stays at least 80% of minSize. For 1000 px and minSize 200,
        // the sizes go 500, then 250, and the result is 4.
        while (size >> 1 >= minSize * 0.8f) {
            size = size >> 1;
            sampleSize = sampleSize << 1;
        }

        return sampleSize;
    }

    public static Bitmap decodeSampled(byte[] bytes, int sampleSize) {
        BitmapFactory.Options options = null;

        // A sample size of 1 or less decodes at full resolution with default options.
        if (sampleSize > 1) {
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
