/*
 * Counts how many holders use this drawable and recycles its bitmap once the count drops to zero,
 * provided it was marked in use at least once.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

    private int useCount = 0;
    private boolean recycled = false;
    private boolean hasBeenUsed = false;
    private Throwable recycleStackTrace;

    /**
     * Count changes are synchronized on this object; two calls with true give 2, one false leaves
     * 1 and keeps the bitmap, a second false gives 0 and recycles it.
     */
    public void setInUse(boolean usingBitmapDrawable) {
        synchronized (this) {
            if (usingBitmapDrawable) {
                useCount++;
                hasBeenUsed = true;
            }
            else {
                useCount--;
                recycleIfUnused();
            }
        }
    }

    public boolean isInUse() {
        if (useCount > 0)
            return true;
        else
            return false;
    }

    public void recycleIfUnused() {
        if (hasBeenUsed && !recycled && !isInUse()) {
            // kept so a later draw failure can show where the bitmap was recycled
            this.recycleStackTrace = new Throwable("Recycled Bitmap Method Stack");
            // The bitmap's own isRecycled check keeps a later pass from recycling it again.
            if (getBitmap() != null && !getBitmap().isRecycled()) {
                getBitmap().recycle();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);

        } catch (RuntimeException e) {
            // If drawing fails after recycling, the saved trace shows where recycling happened
            // before the original exception is rethrown.
            if (recycleStackTrace != null) {
                recycleStackTrace.printStackTrace();
            }
            throw e;
        }
    }

}
