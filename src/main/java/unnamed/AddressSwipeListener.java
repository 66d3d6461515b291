package unnamed;

import android.view.MotionEvent;
import android.view.View;

import print.io.ActivityChooseShippingAddress;

/**
 * Handles horizontal swipe, vertical scroll and tap for one address row, identified by position.
 */
public class AddressSwipeListener implements View.OnTouchListener {

    private ActivityChooseShippingAddress activity;

    private float downX;
    private float downY;
    private float upX;
    private float lastX;

    private int position;
    private boolean isScrolling;

    public AddressSwipeListener(ActivityChooseShippingAddress activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = event.getX();
                isScrolling = false;
                // Keeps the parent from taking over the gesture while it might still be a
                // horizontal swipe.
                activity.setInterceptTouchDisabled(true);
                return true;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                float deltaX = downX - upX;
                // A horizontal movement of more than 10 px between down and up counts as a swipe
                // toggle, not a tap.
                if (Math.abs(deltaX) > 10) {
                    activity.toggleSwipeAt(position);
                    return true;
                }
                if (!isScrolling) // onClick
                {
                    // Have to put the position as "tag" to be able to get position in the next call
                    v.setTag(position);
                    activity.onClick(v);
                    return  true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = lastX - event.getX();
                activity.moveSwipeLayout(dx, position);
                lastX = event.getX();

                float mdx = downX - event.getX();
                // Set once the horizontal travel exceeds 10 px, and kept until the next down, so a
                // drag that comes back near its start is not taken for a tap.
                if (isScrolling || Math.abs(mdx) > 10)
                    isScrolling = true;
                else
                    isScrolling = false;

                // Up-down swipe
                float deltaY = Math.abs(downY - event.getY());
                // More than 50 px of vertical travel hands the gesture back to the parent so it
                // can scroll.
                if (deltaY > 50) {
                    activity.toggleSwipeAt(position);
                    activity.setInterceptTouchDisabled(false);
                    return true;
                } else {
                    activity.setInterceptTouchDisabled(true);
                    return true;
                }
            default:
                break;
        }

        return true;
    }
}
