/*
 * Loads a bitmap off the main thread through the androidx loader framework, either by rescaling a
 * bitmap it was given or by decoding a scaled one from a content uri with FileUtils. Each
 * constructor sets one source, and loadInBackground tries the bitmap before the uri. The last
 * delivered result is cached, so a restart hands it back at once and reloads only when content
 * changed or nothing was delivered yet.
 */
package com.peltatix.android.proxycloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class BitmapLoader extends androidx.loader.content.AsyncTaskLoader<Bitmap> {

    private final int maxSize;
    private Bitmap deliveredBitmap;
    private Bitmap sourceBitmap;
    private Uri sourceUri;

    public BitmapLoader(Context context, Bitmap bitmap, int maxWidth, int maxHeight) {
        super(context);
        sourceBitmap = bitmap;
        // maxSize takes the maxHeight argument; FileUtils scales the longer side of the image to
        // this value.
        maxSize = maxHeight;
    }

    public BitmapLoader(Context context, Uri uri, int maxWidth, int maxHeight) {
        super(context);
        sourceUri = uri;
        maxSize = maxHeight;
    }

    // Remembers the delivered bitmap before passing it on
    @Override
    public void deliverResult(Bitmap data) {
        deliveredBitmap = data;
        super.deliverResult(data);
    }

    // Scales the source bitmap, or loads a scaled one from the uri
    @Override
    public Bitmap loadInBackground() {
        if (sourceBitmap != null) {
            return FileUtils.scaleBitmap(sourceBitmap, maxSize);
        } else if (sourceUri != null) {
            return FileUtils.loadScaledBitmap(getContext(), sourceUri, maxSize);
        }
        return null;
    }

    // Redelivers a remembered bitmap, then loads again when needed
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (deliveredBitmap != null) {
            deliverResult(deliveredBitmap);
        }
        if (takeContentChanged() || deliveredBitmap == null) {
            forceLoad();
        }
    }
}
