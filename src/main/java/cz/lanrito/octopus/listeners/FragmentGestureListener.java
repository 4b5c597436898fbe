/*
 * Turns raw touch events on a view into gesture callbacks on a ViewFlipperFragment: horizontal
 * swipes, two-finger pinch start, scale and end, and long press. onTouch keeps a small state
 * machine in mTouchState (IDLE, TOUCH, PINCH), records the down position and feeds a
 * VelocityTracker. It also posts a delayed runnable that fires the long press unless a move, a
 * second pointer, a lift or a cancel removes it first. The constructor takes the fling velocity,
 * double-tap and long-press timings from the system ViewConfiguration, replacing the defaults.
 */
package cz.lanrito.octopus.listeners;

import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import cz.lanrito.octopus.modules.ViewFlipperFragment;
import cz.lanrito.octopus.utils.Log;

/**
 * This class is a template for Gesture Support
 */
public class FragmentGestureListener implements View.OnTouchListener {

    private static int TOUCH = 1;
    private static int PINCH = 2;
    private static int IDLE  = 0;

    // Swipe support
    private static int MIN_DISTANCE = 200;
    /**
     * Swipe limits in pixels, measured between down and up: horizontal travel must exceed
     * MIN_DISTANCE and vertical drift must stay within MAX_OFF_PATH.
     */
    private static int MAX_OFF_PATH = 250;
    /**
     * Default only; the constructor replaces it with the system's scaled minimum fling velocity in
     * pixels per second.
     */
    private static int THRESHOLD_VELOCITY = 200;
    private static int DOUBLE_TAP_DELAY = 500;
    private static int DOUBLE_TAP_SLOP = 200;

    private int mTouchState;

    /**
     * Position of the first pointer at ACTION_DOWN; the swipe distance and the long-press
     * cancellation are both measured from it.
     */
    private float downX;
    private float downY;

    /**
     * Obtained on the first down, then cleared and reused for each later gesture.
     */
    private VelocityTracker vTracker = null;

    // pinch fields
    private float pinchInitDist = 0;
    /**
     * The pinch ratio is pinchCurrDist / pinchInitDist, e.g. fingers starting 200 px apart and
     * moving to 300 px report 1.5.
     */
    private float pinchCurrDist = 0;

    // calculated in onTouch
    private float   mCurrDistance;

    /**
     * Both posting and removing the long-press runnable go through this handler, created on the
     * constructing thread.
     */
    private Handler mLongClickHandler;
    private Runnable mLongClickRunnable;

    private int   mLongPressDelay;

    private ViewFlipperFragment fragment;


    public FragmentGestureListener(ViewFlipperFragment fragment) {
        this.fragment = fragment;

        ViewConfiguration configuration = ViewConfiguration.get(fragment.getActivity());
        this.THRESHOLD_VELOCITY = configuration.getScaledMinimumFlingVelocity();

        this.DOUBLE_TAP_DELAY = ViewConfiguration.getDoubleTapTimeout();
        this.DOUBLE_TAP_SLOP  = configuration.getScaledDoubleTapSlop();

        // Transform Double tap SLOP from dp to pixels
        DOUBLE_TAP_SLOP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DOUBLE_TAP_SLOP,
                fragment.getActivity().getResources().getDisplayMetrics());

        mLongClickHandler  = new Handler();
        // Runs only if no move, pointer change, lift or cancel removed it within the long-press
        // timeout after the down.
        mLongClickRunnable = new Runnable() {
            @Override
            public void run() {
                mTouchState = IDLE;
                onLongPress();
            }
        };

        mLongPressDelay    = ViewConfiguration.getLongPressTimeout();
    }




    public void onRightToLeftSwipe() {
        fragment.onRightToLeftSwipe();
    }

    public void onLeftToRightSwipe() {
        fragment.onLeftToRightSwipe();
    }

    public void onTopToBottomSwipe() {
        fragment.onTopToBottomSwipe();
    }

    public void onBottomToTopSwipe() {
        fragment.onBottomToTopSwipe();
    }

    public void onPinchStart() {
        fragment.onPinchStart();
    }

    public void onPinchEnd() {
        fragment.onPinchEnd();
    }

    public void onPinchToZoom(float percent) {
        fragment.onPinchToZoom(percent);
    }

    public void onLongPress() {
        fragment.onLongPress();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any pointer.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();

                // Instantiate tracker or clear it
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }
                //  Add the event
                vTracker.addMovement(event);

                // set Touch mode
                this.mTouchState = TOUCH;
                // post handler to handle long click
                this.mLongClickHandler.postDelayed(this.mLongClickRunnable, this.mLongPressDelay);

                // Returning true on down makes the view keep delivering the rest of this gesture
                // to this listener.
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                this.mLongClickHandler.removeCallbacks(this.mLongClickRunnable);

                // set mode
                this.mTouchState = PINCH;

                // Only pointers 0 and 1 are measured; a third finger plays no part in the
                // distance.
                this.pinchInitDist =  pointDistance(event.getX(0),event.getY(0),event.getX(1), event.getY(1));

                // Call the custom event start method
                onPinchStart();


                return true;
            }


            case MotionEvent.ACTION_POINTER_UP: {
                // remove long click callbacks
                this.mLongClickHandler.removeCallbacks(this.mLongClickRunnable);

                // Lifting one of two fingers goes back to TOUCH, so the remaining finger no longer
                // drives zoom.
                mTouchState = TOUCH;

                // Call the custom event end method.
                onPinchEnd();

                return true;

            }


            case MotionEvent.ACTION_UP: {

                // remove long click callbacks
                this.mLongClickHandler.removeCallbacks(this.mLongClickRunnable);

                // Change mode
                this.mTouchState = IDLE;

                // After a valid swipe, check using the stored values to decide if it is a horizontal swipe. If yes call the
                // right method.
                float _x = downX-event.getX();
                float _y = downY-event.getY();

                Log.d("UP", ""+ pointDistance(_x, _y, 0, 0));

                // A swipe needs both distance and speed. For example, going from x 600 down to x
                // 300 gives _x = 300 > 200, which counts as right-to-left if the last computed
                // horizontal velocity also exceeds the threshold.
                if(Math.abs(_x) > MIN_DISTANCE
                        && Math.abs(vTracker.getXVelocity()) > THRESHOLD_VELOCITY) {
                    // Check for valid swipes
                    if (Math.abs(_y) > MAX_OFF_PATH)
                        return false;

                    // left to right swipe
                    if (_x < 0) {
                        // _x is down minus up, so a negative value means the finger moved right.
                        onLeftToRightSwipe();
                    } else if(_x > 0) {
                        onRightToLeftSwipe();
                    } else{
                        return false;
                    }
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                this.vTracker.addMovement(event);
                // Velocity is computed in pixels per second on every move, and ACTION_UP reads the
                // last value computed here.
                this.vTracker.computeCurrentVelocity(1000);

                float _x = downX - event.getX();
                float _y = downY - event.getY();

                this.mCurrDistance = pointDistance(_x, _y, 0, 0);

                // Any nonzero offset from the down point cancels the pending long press, with no
                // slop tolerance.
                if(mCurrDistance != 0) {
                    this.mLongClickHandler.removeCallbacks(this.mLongClickRunnable);
                }

                if(mTouchState == PINCH) {
                    float _xP = event.getX(0) - event.getX(1);
                    float _yP = event.getY(0) - event.getY(1);
                    this.pinchCurrDist = pointDistance(_xP, _yP, 0, 0);

                    onPinchToZoom(this.pinchCurrDist/ this.pinchInitDist);
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
                this.mLongClickHandler.removeCallbacks(this.mLongClickRunnable);
                this.mTouchState = IDLE;
                return false;

            default:
                return false;
        }
        return false;
    }

    // Uses the Pythagorean theorem to determine the distance between
    // two points.
    public  float pointDistance(float x1, float y1, float x2, float y2) {
        // The differences are squared, so the abs calls leave the result unchanged; e.g. (3,4) to
        // (0,0) gives sqrt(9+16) = 5.
        float x2diff = Math.abs(x1-x2);
        x2diff *= x2diff;
        float y2diff = Math.abs(y1-y2);
        y2diff *= y2diff;

        return (float) Math.sqrt(x2diff+y2diff);
    }

}
