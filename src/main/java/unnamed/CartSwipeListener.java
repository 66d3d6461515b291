/*
 * Handles touches on one shopping-cart row and calls back into the activity with that row's
 * position. A down records the start and stops parents from intercepting. Each move drags the row
 * by the raw x change since the last event, and once vertical travel passes 70 px it gives
 * intercepting back to the parent and toggles the swipe. An up toggles the swipe after more than
 * 10 px of horizontal travel, and otherwise, when not marked as scrolling, calls onClickEditItem.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import print.io.ActivityShoppingCart;

public class CartSwipeListener implements View.OnTouchListener {

    private float downY, downRawX, upRawX;
    private float lastRawX;

    private ActivityShoppingCart activity;
    private int position;
    private boolean isScrolling;

    public CartSwipeListener(ActivityShoppingCart activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen x is used because the row moves under the finger while dragged, and
                // view-relative x would shift with it.
                downRawX = event.getRawX();
                downY = event.getY();
                lastRawX = event.getRawX();
                isScrolling = false;
                activity.setDisallowIntercept(true);
                return true;
            case MotionEvent.ACTION_UP:
                upRawX = event.getRawX();
                float deltaRawX = downRawX - upRawX;
                // Example: down at raw x 300 and up at 285 gives 15, more than 10, so the swipe
                // toggles and no tap is reported.
                if (Math.abs(deltaRawX) > 10) {
                    activity.toggleSwipe(position);
                    return true;
                }
                if (!isScrolling) // onClick
                {
                    activity.onClickEditItem(position, true);
                    return  true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = lastRawX - event.getRawX();
                activity.dragSwipeLayout(dx, position);

                float mdx = downRawX - event.getRawX();
                // True only on a move where it was false and travel exceeds 10 px; any other move
                // sets it back to false.
                if (!isScrolling && Math.abs(mdx) > 10)
                    isScrolling = true;
                else
                    isScrolling = false;

                // Up-down swipe
                float deltaY = Math.abs(downY - event.getY());
                if (deltaY > 70) {
                    activity.setDisallowIntercept(false);
                    activity.toggleSwipe(position);
                }
                lastRawX = event.getRawX();
                return true;
            default:
                break;
        }

        return true;
    }
}
