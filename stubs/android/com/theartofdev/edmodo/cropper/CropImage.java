// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), not the real library.
// CropImage.activity() builds the Intent for CropImageActivity (aspect ratio, minimum result size)
// and starts it for CROP_IMAGE_ACTIVITY_REQUEST_CODE from a Fragment. getActivityResult reads the
// result the activity sets: the Uri of the cropped JPEG, or the error it failed with.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Unlike the library, the builder takes no source Uri, so CropImageActivity is always started
 * without one and asks the user to pick an image. The ActivityResult here holds only the result
 * Uri and the error; the library's result also reports the original Uri, the crop rectangle and
 * the rotation.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_MIN_WIDTH = "com.theartofdev.edmodo.cropper.MIN_WIDTH";
    static final String EXTRA_MIN_HEIGHT = "com.theartofdev.edmodo.cropper.MIN_HEIGHT";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** Returns null when there is no result Intent (the crop was cancelled). */
    @SuppressWarnings("deprecation")
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        return new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {
        private int aspectX;
        private int aspectY;
        private int minWidth;
        private int minHeight;

        ActivityBuilder() {
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("Aspect ratio values must be positive");
            }
            aspectX = aspectRatioX;
            aspectY = aspectRatioY;
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
            minWidth = minCropResultWidth;
            minHeight = minCropResultHeight;
            return this;
        }

        @SuppressWarnings("deprecation")
        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_MIN_WIDTH, minWidth)
                    .putExtra(EXTRA_MIN_HEIGHT, minHeight);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
