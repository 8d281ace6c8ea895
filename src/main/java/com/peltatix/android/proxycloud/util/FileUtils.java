/*
 * Turns images into scaled bitmaps and Base64 JPEG text. loadScaledBitmap first decodes only the
 * image bounds, then decodes at a power-of-two sample size to limit memory use, and last resizes
 * the result exactly so that its longer side equals maxSize. The two Base64 entry points take the
 * target size from the photo quality preset and compress at JPEG quality 30. Other helpers create
 * a temporary picture file and turn a file into a FileProvider uri. Decode failures are logged and
 * returned as null rather than thrown.
 */
package com.peltatix.android.proxycloud.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.data.PreferenceStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    private static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        byte[] array = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(format, quality, byteArrayOutputStream);
            // The stream is in memory, so toByteArray holds the whole compressed image.
            array = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            Log.e("ImageUtils", "bitmapToArray: " + e.getMessage());
        }
        return array;
    }

    public static String encodeToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        byte[] array = compressToBytes(bitmap, format, quality);
        // Base64.DEFAULT wraps its output into lines, so the returned text contains newlines.
        return Base64.encodeToString(array, Base64.DEFAULT);
    }

    // Doubles the sample size while half the larger side still reaches maxSize
    private static int calculateSampleSize(int width, int height, int maxSize) {
        // Only the height is checked against maxSize, but the loop measures the longer side. For
        // 4000x3000 with maxSize 960, half the longer side is 2000: 2000/1 and 2000/2 = 1000 both
        // reach 960, so the size doubles to 4; 2000/4 = 500 stops the loop. The decode then comes
        // out near 1000x750 and is resized afterwards.
        int sampleSize = 1;
        if (height > maxSize) {
            int longerSide = width > height ? width : height;
            int halfLongerSide = longerSide / 2;
            while ((halfLongerSide / sampleSize) >= maxSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static File createImageFile(Context context) {
        String imageFileName = "PHOTO_" + System.currentTimeMillis();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            // createTempFile inserts random characters between the prefix and the suffix, so two
            // calls in the same millisecond still get different names; on failure the method
            // returns null.
            image = File.createTempFile(
                    imageFileName,
                    ".jpg",
                    directory
            );
        } catch (IOException e) {
            Log.e("ImageUtils", "Could not create tempFile: " + image);
        }
        return image;
    }

    private static Bitmap decodeScaled(Context context, Uri uri, int sample) {
        Bitmap result;

        BitmapFactory.Options options;

        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        result = decodeBitmap(context, uri, options);

        // RGB_565 uses 2 bytes per pixel instead of the default 4, so the second attempt needs
        // about half the memory.
        if (result == null) {
            // retry with RGB_565
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            options.inSampleSize = sample;
            result = decodeBitmap(context, uri, options);
        }

        if (result == null) {
            Crashlytics.log(Log.INFO, "ImageUtils", "scaledBitmap == null");
        }

        return result;
    }

    private static Bitmap decodeBitmap(Context context, Uri imageUri, BitmapFactory.Options options) {
        Bitmap scaledBitmap = null;

        try {
            final ContentResolver resolver = context.getContentResolver();
            // try-with-resources closes the stream even when decoding throws; open and read
            // failures are logged and give null.
            try (InputStream stream = resolver.openInputStream(imageUri)) {
                scaledBitmap = BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (FileNotFoundException e) {
            Crashlytics.log(Log.ERROR, "ImageUtils", "FileNotFoundException: " + imageUri.getPath());
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ImageUtils", "IOException: " + imageUri.getPath());
        }

        return scaledBitmap;
    }

    private static BitmapFactory.Options readBounds(Context context, Uri imageUri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills outWidth and outHeight without allocating
        // pixels, so the decoded bitmap is ignored and only the options are returned.
        options.inJustDecodeBounds = true;
        decodeBitmap(context, imageUri, options);
        return options;
    }

    public static class ImageSize {
        private int width;
        private int height;

        public ImageSize() {
        }

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Changes this instance and returns it so it can be chained after the constructor. The
         * sizes are given in portrait form, so callers use getHeight, which is 1280 for "hd" and
         * 960 otherwise, as the bound on the longer side.
         */
        public ImageSize useQualityPreset(Context context) {
            final boolean hd = PreferenceStore.getPhotoResolution(context).equals("hd");
            width = hd ? 720 : 540;
            height = hd ? 1280 : 960;
            return this;
        }
    }

    public static String uriToBase64(Context context, Uri uri) {
        ImageSize size = new ImageSize().useQualityPreset(context);
        final Bitmap bitmap = loadScaledBitmap(context, uri, size.getHeight());
        return bitmap != null ? encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 30) : null;
    }

    public static String bundleToBase64(Context context, Bundle bundle, String bitmapKey, String uriKey) {
        Bitmap bitmap = null;
        if (bundle.containsKey(bitmapKey)) {
            // The bitmap key is checked first and its bitmap is encoded as it is, without scaling;
            // if neither key is present, the result is null.
            bitmap = bundle.getParcelable(bitmapKey);
        } else if (bundle.containsKey(uriKey)) {
            Uri uri = bundle.getParcelable(uriKey);
            ImageSize size = new ImageSize().useQualityPreset(context);
            bitmap = uri != null ? FileUtils.loadScaledBitmap(context, uri, size.getHeight()) : null;
        }
        return bitmap != null ? encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 30) : null;
    }

    public static Uri getFileUri(Context context, File file) {
        Uri result = null;
        try {
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for the app; any exception gives null.
            result = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    file);
        } catch (Exception e) {
            Log.e("ImageUtils", "Could not get file uri: " + e.getMessage());
        }
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        // Scale according to max size
        final ImageSize size = computeScaledSize(bitmap, maxSize);

        final int scaledWidth;
        final int scaledHeight;

        // Squares take the portrait branch. For 4000x3000 with maxSize 960, the computed size is
        // 720x960, and the swap gives 960x720.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Swap width and height for landscape photos
            scaledWidth = size.getHeight();
            scaledHeight = size.getWidth();
        } else{
            scaledWidth = size.getWidth();
            scaledHeight = size.getHeight();
        }
        // Passing false turns off bilinear filtering during the resize. Images smaller than
        // maxSize are scaled up as well.
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
    }

    private static ImageSize computeScaledSize(Bitmap bitmap, int maxSize) {
        int newWidth;
        int newHeight;

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // Both branches store the shorter side in width and maxSize in height, whatever the
        // orientation; scaleBitmap swaps them for landscape images.
        if (originalWidth > originalHeight) {
            newHeight = maxSize;
            double ratio = (double) originalWidth / originalHeight;
            newWidth = (int) Math.round((newHeight / ratio));
        } else {
            newHeight = maxSize;
            double ratio = (double) originalHeight / originalWidth;
            newWidth = (int) Math.round((newHeight / ratio));
        }

        return new ImageSize(newWidth, newHeight);
    }

    public static Bitmap loadScaledBitmap(Context context, Uri uri, int maxSize) {
        Bitmap result;
        try {
            final BitmapFactory.Options options = readBounds(context, uri);

            // If decoding fails, scaledBitmap is null and scaleBitmap throws; the catch below
            // turns that into a null result.
            Bitmap scaledBitmap = decodeScaled(context,
                    uri,
                    calculateSampleSize(options.outWidth, options.outHeight, maxSize));

            // Scale the bitmap according to max size
            result = scaleBitmap(scaledBitmap, maxSize);
        } catch (Exception e) {
            Crashlytics.logException(e);
            result = null;
        }

        return result;
    }
}
