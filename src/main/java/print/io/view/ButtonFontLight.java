package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button in the app's light typeface. */
public class ButtonFontLight extends Button {
    public ButtonFontLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super, so the layout's textStyle is kept with the light typeface.
        Fonts.setLight(this);
    }
}
