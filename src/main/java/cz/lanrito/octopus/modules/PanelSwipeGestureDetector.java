package cz.lanrito.octopus.modules;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures on the divider of a two-pane screen. A tap calls onClick, a horizontal fling from
 * right to left calls panelClosed (the panel sits left of the divider) and one from left to right
 * calls panelOpened.
 */
public abstract class PanelSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * Raw pixels and pixels per second, as in FragmentGestureListener.
     */
    private static final int MIN_DISTANCE = 200;
    private static final int MAX_OFF_PATH = 250;
    private static final int THRESHOLD_VELOCITY = 200;

    public abstract void onClick();

    public abstract void panelClosed();

    public abstract void panelOpened();

    @Override
    public boolean onDown(MotionEvent e) {
        // Without consuming the down event the divider gets no further events of the gesture.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        onClick();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float distanceX = e2.getX() - e1.getX();
        float distanceY = e2.getY() - e1.getY();
        if (Math.abs(distanceX) < MIN_DISTANCE || Math.abs(distanceY) > MAX_OFF_PATH
                || Math.abs(velocityX) < THRESHOLD_VELOCITY) {
            return false;
        }
        if (distanceX < 0) {
            panelClosed();
        } else {
            panelOpened();
        }
        return true;
    }
}
