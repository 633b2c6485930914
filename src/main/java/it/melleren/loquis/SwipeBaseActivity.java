/*
 * Base activity that closes itself on a quick downward swipe anywhere on the screen. Every touch
 * goes to a GestureDetector in dispatchTouchEvent before any child view sees it. If the fling
 * qualifies, the event is consumed and finish is called; otherwise normal dispatch continues.
 */
package it.melleren.loquis;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SwipeBaseActivity extends AppCompatActivity {
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(new SwipeDetector());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Let the swipe detector consume the event before the views see it
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev))
            return true;

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event);
    }


    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Sideways drift over 250 px rules out the swipe; a fling from x 100 to x 400 drifts
            // 300 px and is rejected even if it moves downward.
            if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH)
                return false;

            // A fast downward swipe closes the activity
            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // For example, a fling from y 300 to y 400 at 500 px/s passes both the 50 px
                // distance check and the 200 px/s speed check.
                SwipeBaseActivity.this.finish();
                return true;
            }
            return false;
        }

    }
}
