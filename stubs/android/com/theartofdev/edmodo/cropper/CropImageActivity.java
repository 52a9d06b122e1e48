// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), not the real library.
// A cropper without a crop window: it takes the source image from the Intent's data Uri, or lets
// the user pick one with ACTION_GET_CONTENT, turns it upright from its EXIF orientation, cuts the
// centered region with the requested aspect ratio, scales it up if it is below the minimum size,
// writes it as a JPEG into the cache dir and returns its file Uri (RESULT_OK), or the error
// (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE). Picking nothing returns RESULT_CANCELED.
// Must be declared in AndroidManifest.xml.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops with no crop window. The library's activity shows an adjustable CropImageView and, with no
 * source Uri, a chooser that includes the camera. This one only asks ACTION_GET_CONTENT for an
 * image and always keeps the centered region of the requested aspect ratio, so the user has no say
 * in which part is kept.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 1;
    // Decoding is sampled down towards this size (never below the minimum result size).
    private static final int MAX_DECODE_SIZE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // the pick request is already running
        Uri source = getIntent().getData();
        if (source != null) {
            crop(source);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        try {
            File file = writeJpeg(cropCentered(decodeUpright(source)));
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                    new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, e));
        }
        finish();
    }

    private Bitmap decodeUpright(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not a readable image: " + source);
        }
        int minSide = Math.max(getIntent().getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0),
                getIntent().getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0));
        int sample = 1;
        while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= minSide
                && Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = open(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Not a readable image: " + source);

        int orientation;
        try (InputStream in = open(source)) {
            orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: degrees = 0;
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private Bitmap cropCentered(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = (int) ((long) height * aspectX / aspectY);
            } else {
                cropHeight = (int) ((long) width * aspectY / aspectX);
            }
        }
        cropWidth = Math.max(1, cropWidth);
        cropHeight = Math.max(1, cropHeight);
        Bitmap cropped = Bitmap.createBitmap(bitmap,
                (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

        // The library uses the minimum result size to keep the crop window from shrinking below
        // it. Here a smaller centered crop is instead scaled up, keeping its aspect: a 300x300
        // crop with a 500x500 minimum gives a scale of 1.67 and a 500x500 result.
        int minWidth = getIntent().getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0);
        int minHeight = getIntent().getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0);
        float scale = Math.max((float) minWidth / cropWidth, (float) minHeight / cropHeight);
        if (scale <= 1f) return cropped;
        return Bitmap.createScaledBitmap(cropped,
                Math.round(cropWidth * scale), Math.round(cropHeight * scale), true);
    }

    private File writeJpeg(Bitmap bitmap) throws IOException {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Could not encode the cropped image");
            }
        }
        return file;
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        return in;
    }
}
