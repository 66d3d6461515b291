// Stand-in for com.slidingmenu.lib.SlidingMenu (the SlidingMenu library, which no registry serves): a small working
// sliding menu. It holds the content ("above") view and the behind (menu) view. The behind view is GONE until toggle()
// shows it; the content then slides right so that behindOffset pixels of it stay in view. There is no swipe gesture,
// so the touch modes are only kept.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout content;
    private final FrameLayout behind;
    private int behindOffset;
    private int touchModeAbove;
    private int touchModeBehind;
    private boolean slidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
        // The content comes first, so a view lookup finds the content's views before the menu's.
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(int layoutResId) {
        content.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, content, true);
    }

    public void setContent(View view, ViewGroup.LayoutParams params) {
        content.removeAllViews();
        content.addView(view, params);
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
        ((LayoutParams) behind.getLayoutParams()).rightMargin = offset;
        behind.requestLayout();
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setTouchModeBehind(int mode) {
        touchModeBehind = mode;
    }

    /** With sliding disabled the menu never opens. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled) {
            showContent();
        }
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else if (slidingEnabled) {
            behind.setVisibility(View.VISIBLE);
            // The content jumps into place at once, while the library animates the slide.
            content.setTranslationX(Math.max(0, getWidth() - behindOffset));
        }
    }

    private void showContent() {
        behind.setVisibility(View.GONE);
        content.setTranslationX(0);
    }
}
