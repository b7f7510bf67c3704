/*
 * Single-method contract that receives an Android MotionEvent and returns a boolean.
 */
package unnamed;

import android.view.MotionEvent;

public interface TouchListener2 {
    public boolean onTouchEvent(MotionEvent event);
}
