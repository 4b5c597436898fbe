/*
 * Scrolls one child in both directions; every position change goes through scrollTo, which clamps
 * it to the range left by the child's size minus the padded viewport. onInterceptTouchEvent
 * decides when a move becomes a drag of this view. onTouchEvent then scrolls by the finger's
 * deltas and, when the finger lifts, starts an OverScroller fling. computeScroll advances that
 * fling frame by frame. Both touch methods share the last motion position and the dragging flag.
 * The velocity tracker exists from the first touch event until endDrag.
 */
package cz.lanrito.octopus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scroll view that scrolls its single child both vertically and horizontally, with dragging and
 * flinging. The child is measured without limits in both directions. It reports its vertical
 * scroll position, so a SwipeRefreshLayout around it refreshes only at the top.
 */
public class TwoDimScrollView extends FrameLayout {

    /**
     * Drives flings only; drags call scrollBy directly, and computeScroll reads the fling's
     * current position.
     */
    private OverScroller mScroller;
    /**
     * Obtained lazily in onTouchEvent and released in endDrag, so it lives for one gesture.
     */
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    /**
     * Position of the previous handled event; each scroll step is the difference from it.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mIsBeingDragged = false;

    private boolean mLandscape = false;

    public TwoDimScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The table is laid out anew for the other screen width, so it starts again at its left edge.
     */
    public void setLandscape(boolean landscape) {
        // Repeating the same orientation does nothing, so the horizontal position survives
        // repeated calls.
        if (mLandscape != landscape) {
            mLandscape = landscape;
            scrollTo(0, getScrollY());
        }
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // UNSPECIFIED lets the child take whatever size it wants, so a wide table can measure
        // wider than the screen. The margins serve only as a size hint, and the widthUsed and
        // heightUsed values are ignored.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The child may have shrunk, so the position is brought back into the new range.
        scrollTo(getScrollX(), getScrollY());
    }

    private int getScrollRangeX() {
        // Example: a child 1200 px wide in a 400 px view with 20 px padding on each side gives
        // 1200 - 360 = 840. A child narrower than the viewport gives 0. A child must exist at
        // index 0.
        return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int getScrollRangeY() {
        return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public void scrollTo(int x, int y) {
        // Example with a range of 840: x = -50 becomes 0 and x = 900 becomes 840. View.scrollBy
        // goes through this method too, so drags are clamped as well. The super call is skipped
        // when nothing changes.
        x = Math.max(0, Math.min(x, getScrollRangeX()));
        y = Math.max(0, Math.min(y, getScrollRangeY()));
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // View.canScrollHorizontally and canScrollVertically compare these ranges with the scroll
        // offset and the view's own size. That is how a SwipeRefreshLayout parent learns whether
        // this view sits at its top.
        return getChildAt(0).getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getChildAt(0).getHeight();
    }

    @Override
    public void computeScroll() {
        // Returns true while a fling is still running. The invalidate requests another frame,
        // whose draw calls this method again until the fling ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag has begun, every further move goes straight to onTouchEvent without checking
        // again.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // A touch during a fling stops it and is taken as a drag.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Children keep taps and small moves; a move past the slop in a direction that
                // can scroll becomes a drag of this view.
                float deltaX = mLastMotionX - ev.getX();
                float deltaY = mLastMotionY - ev.getY();
                // Example: with a slop of 8, a finger moving 12 px left gives deltaX = 12, which
                // asks to scroll right. The move is taken only if canScrollHorizontally(1) holds;
                // at the right edge it stays with the children.
                if ((Math.abs(deltaX) > mTouchSlop && canScrollHorizontally(deltaX > 0 ? 1 : -1))
                        || (Math.abs(deltaY) > mTouchSlop && canScrollVertically(deltaY > 0 ? 1 : -1))) {
                    mIsBeingDragged = true;
                    // Resetting here means the slop distance itself is not scrolled.
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();
                    // Keeps the parent, such as a SwipeRefreshLayout, from taking the rest of this
                    // gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true sends this and later events of the gesture to onTouchEvent, and the
        // children receive a cancel.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Every event, the DOWN included, is added, so the velocity covers the whole gesture.
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    // Stops the fling where it is, so the touch holds the content in place.
                    mScroller.abortAnimation();
                }
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Casting to int drops any fraction of a pixel on each move. A touch that no child
                // took arrives here without the intercept check, so any move past the slop starts
                // a drag; scrollTo still clamps the result.
                int deltaX = (int) (mLastMotionX - ev.getX());
                int deltaY = (int) (mLastMotionY - ev.getY());
                if (!mIsBeingDragged && (Math.abs(deltaX) > mTouchSlop || Math.abs(deltaY) > mTouchSlop)) {
                    mIsBeingDragged = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mIsBeingDragged) {
                    mLastMotionX = ev.getX();
                    mLastMotionY = ev.getY();
                    scrollBy(deltaX, deltaY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // 1000 gives pixels per second, capped at the system's maximum fling speed.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityX = (int) mVelocityTracker.getXVelocity();
                    int velocityY = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > mMinimumVelocity || Math.abs(velocityY) > mMinimumVelocity) {
                        // The velocities are negated because a finger moving left (negative
                        // velocity) must raise the scroll x. The bounds 0..range stop the fling at
                        // the edges.
                        mScroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY,
                                0, getScrollRangeX(), 0, getScrollRangeY());
                        postInvalidateOnAnimation();
                    }
                }
                // The drag ends whether or not a fling started; a running fling continues without
                // the tracker.
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Consuming every event keeps the gesture coming here even when the DOWN landed on no
        // child.
        return true;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
