/*
 * Serves as a fragment base class with empty gesture callbacks (four swipe directions, long press,
 * pinch start, pinch zoom and pinch end); subclasses override the ones they need.
 */
package cz.lanrito.octopus.modules;

import androidx.fragment.app.Fragment;

/**
 * fragment with listener functions
 */
public class ViewFlipperFragment extends Fragment {

    public void onRightToLeftSwipe() {

    }

    public void onLeftToRightSwipe() {

    }

    public void onLongPress() {

    }

    public void onPinchToZoom(float scalingFactor) {

    }

    public void onTopToBottomSwipe() {

    }

    public void onBottomToTopSwipe() {

    }

    public void onPinchStart() {
    }

    public void onPinchEnd() {
    }
}
