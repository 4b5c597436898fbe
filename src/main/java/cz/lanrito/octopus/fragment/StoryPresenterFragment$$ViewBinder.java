/*
 * Looks up the presenter's views by id in a source view and stores them in the fragment's fields:
 * scroll containers, flipper parts, page buffers, the prev and next buttons, and the delay overlay
 * with its timer text. It runs through ButterKnife's Finder, so each lookup needs the id to exist
 * and the view to have the cast type. Both buttons are routed to the fragment's single prevNext
 * handler. unbind clears the same fields again.
 */
package cz.lanrito.octopus.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.lanrito.octopus.R;

public class StoryPresenterFragment$$ViewBinder<T extends cz.lanrito.octopus.fragment.StoryPresenterFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView fails when the id is missing, and castView fails when the view does not
    // have the field's type. The string only labels those failures.
    target.mBuffer1 = (android.widget.LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.buffer1, "field 'mBuffer1'"), R.id.buffer1, "field 'mBuffer1'");
    target.mBuffer2 = (android.widget.LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.buffer2, "field 'mBuffer2'"), R.id.buffer2, "field 'mBuffer2'");
    target.mFlipperLayout = (android.widget.RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.viewFlip, "field 'mFlipperLayout'"), R.id.viewFlip, "field 'mFlipperLayout'");
    target.mScrollView = (android.widget.ScrollView) finder.castView((View) finder.findRequiredView(source, R.id.viewScroll, "field 'mScrollView'"), R.id.viewScroll, "field 'mScrollView'");
    target.mFlipper = (android.widget.ViewFlipper) finder.castView((View) finder.findRequiredView(source, R.id.viewFlipper, "field 'mFlipper'"), R.id.viewFlipper, "field 'mFlipper'");
    target.mScroller = (android.widget.LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.viewScrollLayout, "field 'mScroller'"), R.id.viewScrollLayout, "field 'mScroller'");
    target.mContainer = (android.widget.FrameLayout) finder.castView((View) finder.findRequiredView(source, R.id.presenter_layout, "field 'mContainer'"), R.id.presenter_layout, "field 'mContainer'");
    View view;
    // The button view is kept in a local variable because it is used twice: once stored in the
    // field and once given the click listener.
    view = (View) finder.findRequiredView(source, R.id.prev_script_btn, "field 'mPrev' and method 'prevNext'");
    target.mPrev = (android.widget.Button) finder.castView(view, R.id.prev_script_btn, "field 'mPrev'");
    // DebouncingOnClickListener drops a click that comes right after another one, so a double tap
    // turns into one prevNext call.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.prevNext(p0
          );
        }
      });
    view = (View) finder.findRequiredView(source, R.id.next_script_btn, "field 'mNext' and method 'prevNext'");
    target.mNext = (android.widget.Button) finder.castView(view, R.id.next_script_btn, "field 'mNext'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.prevNext(p0
          );
        }
      });
    target.relDelayOverlay = (android.widget.RelativeLayout) finder.castView((View) finder.findRequiredView(source, R.id.relDelayOverlay, "field 'relDelayOverlay'"), R.id.relDelayOverlay, "field 'relDelayOverlay'");
    target.txtTimer = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.txtTimer, "field 'txtTimer'"), R.id.txtTimer, "field 'txtTimer'");
  }

  @Override
  public void unbind(T target) {
    // Clears every field that bind set, so the fragment stops pointing at views that are gone.
    target.mBuffer1 = null;
    target.mBuffer2 = null;
    target.mFlipperLayout = null;
    target.mScrollView = null;
    target.mFlipper = null;
    target.mScroller = null;
    target.mContainer = null;
    target.mPrev = null;
    target.mNext = null;
    target.relDelayOverlay = null;
    target.txtTimer = null;
  }
}
