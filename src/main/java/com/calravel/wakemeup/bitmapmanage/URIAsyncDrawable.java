/*
 * A placeholder drawable for ImageView loading. It shows a bitmap and keeps a weak reference to
 * the worker task loading the real image, so the loader can find that task from the view and then
 * match or cancel it.
 */
package com.calravel.wakemeup.bitmapmanage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class URIAsyncDrawable extends BitmapDrawable {
    private final WeakReference<URIBitmapWorkerTask> bitmapWorkerTaskReference;

    public URIAsyncDrawable(Resources res, Bitmap bitmap, URIBitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmap);
        bitmapWorkerTaskReference = new WeakReference<URIBitmapWorkerTask>(bitmapWorkerTask);
    }

    public URIBitmapWorkerTask getBitmapWorkerTask() {
        return bitmapWorkerTaskReference.get();
    }
}
