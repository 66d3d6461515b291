package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The photo grid of the image upload screen; a plain GridView (no item animation). */
public class GridViewAnim extends GridView {
    public GridViewAnim(Context context, AttributeSet attrs) {
        // Nothing is added: it measures, scrolls and lays out as a GridView does.
        super(context, attrs);
    }
}
