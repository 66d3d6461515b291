package print.io.view;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The typefaces of the font views: "Font" views use the regular weight and "FontLight" views the
 * light weight of one typeface (assets/fonts: DejaVu Sans and DejaVu Sans ExtraLight). Each is
 * loaded once; a textStyle set in a layout is kept.
 */
class Fonts {
    private static Typeface regular;
    private static Typeface light;

    static void setRegular(TextView view) {
        // In the layout editor no asset is loaded and the default typeface stays.
        if (view.isInEditMode()) {
            return;
        }
        // Loaded on first use and then shared by every view of this weight.
        if (regular == null) {
            regular = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/DejaVuSans.ttf");
        }
        set(view, regular);
    }

    static void setLight(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        if (light == null) {
            light = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/DejaVuSans-ExtraLight.ttf");
        }
        set(view, light);
    }

    private static void set(TextView view, Typeface typeface) {
        Typeface current = view.getTypeface();
        // Keeps bold or italic from the layout. A view with no typeface yet gets NORMAL.
        view.setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
    }
}
