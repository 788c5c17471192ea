package com.garnelin.appcommon.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.soundcloud.android.crop.Crop;

/**
 * Picks an image and crops it with the android-crop activity. Results come back to the Activity
 * with request code 9162 (pick) or 6709 (crop); a failed crop returns result code 404.
 */
public class ImageCropper {

    private final Uri source;
    private Uri output;
    private int aspectX;
    private int aspectY;

    public ImageCropper(Uri source) {
        this.source = source;
    }

    /**
     * Starts the image picker for request code 9162.
     */
    public static void pickImage(Activity activity) {
        Crop.pickImage(activity);
    }

    public ImageCropper setOutput(Uri output) {
        this.output = output;
        return this;
    }

    /**
     * The default crop is a square.
     */
    public ImageCropper withDefaults() {
        return setAspect(1, 1);
    }

    public ImageCropper setAspect(int x, int y) {
        this.aspectX = x;
        this.aspectY = y;
        return this;
    }

    /**
     * Starts the crop activity for request code 6709.
     */
    public void start(Activity activity) {
        Crop.of(source, output).withAspect(aspectX, aspectY).start(activity);
    }

    /**
     * The cropped image's URI from a RESULT_OK crop result.
     */
    public static Uri getResult(Intent result) {
        return Crop.getOutput(result);
    }

    /**
     * The error of a crop that ended with result code 404.
     */
    public static Throwable getError(Intent result) {
        return Crop.getError(result);
    }
}
