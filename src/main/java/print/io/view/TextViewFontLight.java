/*
 * A TextView whose two constructors, for code and for XML inflation, both pass the view to
 * Fonts.setLight right after it is built.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the app's light typeface. */
public class TextViewFontLight extends TextView {
    public TextViewFontLight(Context context) {
        super(context);
        Fonts.setLight(this);
    }

    public TextViewFontLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.setLight(this);
    }
}
