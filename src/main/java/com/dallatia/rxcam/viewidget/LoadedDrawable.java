/*
 * Bitmap drawable that remembers which image-loading worker produced it. It holds the worker
 * through a weak reference, so keeping the drawable does not keep the worker reachable.
 */
package com.dallatia.rxcam.viewidget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.dallatia.rxcam.activity.AsyncSnapShotGridActivity.AsyncLoadImageWorker;

import java.lang.ref.WeakReference;

public class LoadedDrawable extends BitmapDrawable {
    private final WeakReference<AsyncLoadImageWorker> loadImageTaskReference;

    public LoadedDrawable(AsyncLoadImageWorker loadImageTask, Bitmap bitmap) {
        super(bitmap);
        loadImageTaskReference = new WeakReference<AsyncLoadImageWorker>(loadImageTask);
    }

    public AsyncLoadImageWorker getLoadImageWorker() {
        // Returns null once the worker has been garbage-collected, so callers must check the
        // result before using it.
        return loadImageTaskReference.get();
    }
}
