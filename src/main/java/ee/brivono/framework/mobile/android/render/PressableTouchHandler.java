package ee.brivono.framework.mobile.android.render;

import android.view.MotionEvent;

public abstract class PressableTouchHandler {

    boolean pressed = false;
    
    /**
     * @return very simply the state of the thing.
     */
    public boolean isPressed() {
        return pressed;
    }

    /**
     * onTouchEvent is the event to test and to handle.
     * 
     * @param x
     * @param y
     * @param action
     * @return true if it was handled, and false otherwise
     */
    public boolean onTouchEvent(float x, float y, int action) {
        // A press is armed only when the down lands on the element.
        if (action == MotionEvent.ACTION_DOWN) {
            if (hitTest(x, y)) {
                pressed = true;
            } else {
                pressed = false;
            }
        } else if (MotionEvent.ACTION_UP == action) {
            pressed = false;
            // The click depends only on where the release lands, not on the pressed flag.
            if (hitTest(x, y)) {
                onClick();
                return true;
            }
        } else if (pressed && !hitTest(x, y)) {
            pressed = false;
        }
        // Only a release that clicks reports the event as handled.
        return false;
    }
    
    // return whether the x, y coord is inside the element
    public abstract boolean hitTest(float x, float y) ;
    public abstract void onClick() ;
}
