/*
 * Slides a view's x back to 0 over 400 ms with an ObjectAnimator, ignoring null views.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

public class ViewAnimUtils {
    public static void animateResetX(View v) {
        if (v == null) return;
        final ObjectAnimator animator = ObjectAnimator.ofFloat(v, "x", 0);
        animator.setDuration(400);
        animator.start();
    }
}
