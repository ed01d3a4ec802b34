/*
 * Loads bitmaps from URIs into ImageViews off the main thread, using one LRU cache for the whole
 * process, sized in kilobytes. loadBitmap checks the cache first. On a miss it cancels any older
 * task bound to the same view, installs a URIAsyncDrawable pointing at a new task, and executes
 * that task. The task downloads and caches the bitmap, and onPostExecute shows it only if the view
 * still points to that task, so a reused view never receives an outdated image.
 */
package com.calravel.wakemeup.bitmapmanage;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.calravel.wakemeup.RequestCalravel;

import java.lang.ref.WeakReference;

public class URIBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Weak, so a pending download does not keep a discarded view alive; onPostExecute skips a view
     * that has been collected.
     */
    private final WeakReference<ImageView> imageViewReference;
    private static String TAG = URIBitmapWorkerTask.class.getSimpleName();
    /**
     * Stays null until doInBackground starts, so a task still queued never matches a new request
     * in cancelPotentialWork and is cancelled instead.
     */
    public String data = null;
    /**
     * When true, the result is cropped with RequestCalravel.getCircleBitmap before display, while
     * the cached copy stays uncropped.
     */
    public Boolean IS_CIRCLE = false;

    public URIBitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        // The cache is static, so only the first task constructed creates it; until then
        // getBitmapFromMemCache returns null.
        if (mMemoryCache == null) {
            createLru();
        }
    }

    private static LruCache<String, Bitmap> mMemoryCache;

    /**
     * Sizes the cache to one eighth of the heap limit, both in kilobytes to match sizeOf: a 64 MB
     * heap gives 65536 KB and a budget of 8192 KB.
     */
    private void createLru() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // An entry costs its pixel bytes in KB, so a 100x100 ARGB_8888 bitmap (40000
                // bytes) counts as 39.
                return bitmap.getByteCount() / 1024;
            }
        };

    }

    /**
     * Runs before every load and empties the whole cache when the ratio of the memory class to the
     * heap limit is not below 0.8.
     */
    private static void manageMemory(Context pContext) {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        /**
         * Manage memory, clear cache if necessary
         */
        ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        if (!((memoryClass / maxMemory) < 0.8)) {
            Log.v(TAG, "clear memory cache");
            mMemoryCache.evictAll();
        }
    }

    public static void loadBitmap(Context pContext, String uri, ImageView imageView, Boolean pIsCircle) {
        manageMemory(pContext);
        // A cache hit is shown at once with no task; the cached copy is uncropped, so the circle
        // crop is redone on each hit.
        Bitmap bitmap = getBitmapFromMemCache(uri);

        if (bitmap != null) {
            if (pIsCircle) {
                imageView.setImageBitmap(RequestCalravel.getCircleBitmap(bitmap));
            } else {
                imageView.setImageBitmap(bitmap);
            }
        } else {
            // False means this view already has a task for the same URI, so nothing new is
            // started.
            if (cancelPotentialWork(uri, imageView)) {
                URIBitmapWorkerTask task = new URIBitmapWorkerTask(imageView);
                task.IS_CIRCLE = pIsCircle;
                // The view's current bitmap stays visible as the placeholder while the new one
                // loads; a view without one shows nothing meanwhile.
                final Bitmap asyncBitmap = imageView.getDrawable() instanceof BitmapDrawable
                        ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                final URIAsyncDrawable asyncDrawable = new URIAsyncDrawable(pContext.getResources(), asyncBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                // The drawable is installed before execute, so when onPostExecute runs the view
                // already points to this task.
                task.execute(uri);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        data = params[0];
        Bitmap bitmap = null;
        try {
            bitmap = RequestCalravel.getBitmapFromURL(data);
            // Caches the uncropped bitmap under the URI before any crop, so later hits can be
            // shown either way.
            addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
            if (IS_CIRCLE) {
                bitmap = RequestCalravel.getCircleBitmap(bitmap);
            }
        } catch (java.lang.OutOfMemoryError e) {
            mMemoryCache.evictAll();
        }
        return bitmap;
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a key is kept; a later download of the same URI does not
        // replace it.
        if ((key != null) && (getBitmapFromMemCache(key) == null)) {
            try {
                // LruCache.put throws NullPointerException for a null value, so a failed download
                // is left uncached without an error.
                mMemoryCache.put(key, bitmap);
            } catch (NullPointerException e) {
            }
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return (mMemoryCache != null && key != null) ? mMemoryCache.get(key) : null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final URIBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // Only the task the view's current URIAsyncDrawable points to may set the bitmap; a
            // task whose view was reused for another URI drops its result.
            if (this == bitmapWorkerTask && imageView != null) {

                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Returns null when the view is null, shows another kind of drawable, or its task has been
     * collected.
     */
    public static URIBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof URIAsyncDrawable) {
                final URIAsyncDrawable asyncDrawable = (URIAsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;

    }

    private static boolean cancelPotentialWork(String uri, ImageView imageView) {
        final URIBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData != null && bitmapData.equals(uri)) {
                // The same work is already in progress
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
}
