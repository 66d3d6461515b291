package print.io.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width by the drawable's aspect ratio, or by a 4:3
 * landscape ratio while it has no drawable with a size.
 */
public class ImageViewAspectRatio extends ImageView {
    /**
     * Height per width while no drawable has a size. A view 400 wide gets 300 high.
     */
    private static final float DEFAULT_HEIGHT_PER_WIDTH = 0.75f;

    public ImageViewAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super settles the width first. Only the height is then replaced, whatever the height
        // spec was.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        Drawable drawable = getDrawable();
        float ratio = DEFAULT_HEIGHT_PER_WIDTH;
        // Drawables without an intrinsic size report -1 or 0 and get the default ratio.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // A 1200x800 drawable in a view 300 wide gives a height of 200.
            ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        }
        setMeasuredDimension(width, Math.round(width * ratio));
    }
}
