/*
 * Makes an ImageView square: ImageView measures first, then its measured width is reused as the
 * height, overriding whatever height the parent allowed.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView as high as it is wide. */
public class ImageViewSquare extends ImageView {
    public ImageViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
