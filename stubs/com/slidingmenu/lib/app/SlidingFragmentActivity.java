// Stand-in for com.slidingmenu.lib.app.SlidingFragmentActivity (the SlidingMenu library, which no registry serves):
// a FragmentActivity whose window holds a SlidingMenu. setContentView fills the menu's content part and
// setBehindContentView its behind part, so either can be replaced without losing the other; findViewById looks in
// the content first, then in the behind view.
package com.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;

    /** Usable before any content is set; the menu joins the window with the first setContentView/setBehindContentView. */
    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    private SlidingMenu attachedMenu() {
        SlidingMenu menu = getSlidingMenu();
        if (menu.getParent() == null) {
            super.setContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return menu;
    }

    @Override
    public void setContentView(int layoutResID) {
        attachedMenu().setContent(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        attachedMenu().setContent(view, params);
    }

    public void setBehindContentView(int layoutResID) {
        attachedMenu().setMenu(layoutResID);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // The menu keeps the content before the behind view, so this finds a content view first.
        T view = super.findViewById(id);
        if (view == null && slidingMenu != null) {
            view = slidingMenu.findViewById(id);
        }
        return view;
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    /** Only the content slides here; the action bar never does, whatever the flag. */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }
}
