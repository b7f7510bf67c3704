/*
 * Receives a MotionEvent and returns a boolean; callers decide what the result means.
 */
package unnamed;

import android.view.MotionEvent;

public interface TouchListener {
    boolean onTouch(MotionEvent motionEvent);
}
