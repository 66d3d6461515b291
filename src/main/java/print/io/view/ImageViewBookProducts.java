/*
 * Sizes an ImageView to a product's aspect ratio taken from its ProductBuildInfo. setBuildInfo
 * stores the info and asks for a new layout, and onMeasure then reshapes whatever size ImageView
 * itself measured.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import print.io.beans.productvariants.ProductBuildInfo;

/**
 * An ImageView measured to the aspect ratio of a build info: its rect (X1,Y1)-(X2,Y2), or its
 * Width x Height when the rect is empty. The width leads; the height follows.
 */
public class ImageViewBookProducts extends ImageView {

    private ProductBuildInfo buildInfo;

    public ImageViewBookProducts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBuildInfo(ProductBuildInfo buildInfo) {
        this.buildInfo = buildInfo;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (buildInfo == null) {
            return;
        }
        // The rect is tried first, e.g. X1=10, X2=310, Y1=0, Y2=200 gives 300x200; a zero or
        // negative span falls back to Width x Height.
        int aspectWidth = buildInfo.getX2() - buildInfo.getX1();
        int aspectHeight = buildInfo.getY2() - buildInfo.getY1();
        if (aspectWidth <= 0 || aspectHeight <= 0) {
            aspectWidth = buildInfo.getWidth();
            aspectHeight = buildInfo.getHeight();
        }
        // With neither source positive, ImageView's own measurement stands, and the divisions
        // below never see a zero divisor.
        if (aspectWidth <= 0 || aspectHeight <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        // Integer division truncates: a width of 500 at 300x200 gives a height of 333.
        int height = width * aspectHeight / aspectWidth;
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // When the parent bounds the height and the derived height is taller, the height is
        // clamped and the width is recomputed, e.g. a limit of 250 gives 250*300/200=375.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > maxHeight) {
            height = maxHeight;
            width = height * aspectWidth / aspectHeight;
        }
        setMeasuredDimension(width, height);
    }
}
