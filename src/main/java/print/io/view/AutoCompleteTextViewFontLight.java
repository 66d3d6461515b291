/*
 * Applies the light typeface from Fonts at construction, keeping any textStyle from the layout; in
 * the layout editor the default font stays.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/** An AutoCompleteTextView in the app's light typeface. */
public class AutoCompleteTextViewFontLight extends AutoCompleteTextView {
    public AutoCompleteTextViewFontLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fonts.setLight(this);
    }
}
