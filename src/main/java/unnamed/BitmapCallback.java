package unnamed;

import android.graphics.Bitmap;

/** Receives a bitmap loaded by ImageLoader.loadBitmapAsync (null on failure) and its sample size. */
public interface BitmapCallback {
    /**
     * Implementations must check bmp for null before using it.
     */
    public void onBitmapLoaded(Bitmap bmp, int sampleSize);
}
