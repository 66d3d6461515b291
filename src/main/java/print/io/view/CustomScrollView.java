/*
 * Extends ScrollView only to pass each onScrollChanged call on to one optional listener, so other
 * code can follow the scroll position. The listener gets the same new and old offsets the
 * framework reports.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that reports each scroll position change to a listener. */
public class CustomScrollView extends ScrollView {
    public interface OnScrollViewChangedListener {
        void onScrollViewChanged(int x, int y, int oldx, int oldy);
    }

    /**
     * Null until set; a new listener replaces the old one.
     */
    private OnScrollViewChangedListener scrollViewChangedListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewChangedListener(OnScrollViewChangedListener listener) {
        scrollViewChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, only the normal ScrollView handling runs.
        if (scrollViewChangedListener != null) {
            scrollViewChangedListener.onScrollViewChanged(x, y, oldx, oldy);
        }
    }
}
