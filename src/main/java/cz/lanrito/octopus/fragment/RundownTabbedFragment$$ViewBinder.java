/*
 * Fills the rundown fragment's view fields and click handlers from its inflated layout, and clears
 * those fields again. bind looks up each view by id in source, casts it into the matching field of
 * target, and attaches a click listener to the three delay labels and the stop button that
 * forwards to autoScrollEvents. unbind sets the eight view fields back to null. bind must run
 * after the layout is inflated and before any field is read; after unbind the fields are null.
 */
package cz.lanrito.octopus.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.lanrito.octopus.R;

public class RundownTabbedFragment$$ViewBinder<T extends RundownTabbedFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from source, and the quoted text names the
    // field in that error.
    view = finder.findRequiredView(source, R.id.extended_rundown_title, "field 'mExtendedTitleLayout'");
    target.mExtendedTitleLayout = finder.castView(view, R.id.extended_rundown_title, "field 'mExtendedTitleLayout'");
    view = finder.findRequiredView(source, R.id.mLinTimerIcons, "field 'mLinTimerIcons'");
    target.mLinTimerIcons = finder.castView(view, R.id.mLinTimerIcons, "field 'mLinTimerIcons'");
    view = finder.findRequiredView(source, R.id.extended_rundown_title_textview, "field 'mExtendedTitleLayoutTextview'");
    target.mExtendedTitleLayoutTextview = finder.castView(view, R.id.extended_rundown_title_textview, "field 'mExtendedTitleLayoutTextview'");
    view = finder.findRequiredView(source, R.id.seekBarSpeed, "field 'seekBarSpeed'");
    target.seekBarSpeed = finder.castView(view, R.id.seekBarSpeed, "field 'seekBarSpeed'");
    view = finder.findRequiredView(source, R.id.relAutoscrollSpeed, "field 'relAutoscrollSpeed'");
    target.relAutoscrollSpeed = finder.castView(view, R.id.relAutoscrollSpeed, "field 'relAutoscrollSpeed'");
    view = finder.findRequiredView(source, R.id.txtOff, "field 'txtOff' and method 'autoScrollEvents'");
    target.txtOff = finder.castView(view, R.id.txtOff, "field 'txtOff'");
    // The same view that was just cast is reused, so the field and the listener refer to one
    // widget; the debouncing listener drops rapid repeated clicks.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.autoScrollEvents(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.txtSeconds5, "field 'txtSeconds5' and method 'autoScrollEvents'");
    target.txtSeconds5 = finder.castView(view, R.id.txtSeconds5, "field 'txtSeconds5'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.autoScrollEvents(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.txtSeconds10, "field 'txtSeconds10' and method 'autoScrollEvents'");
    target.txtSeconds10 = finder.castView(view, R.id.txtSeconds10, "field 'txtSeconds10'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.autoScrollEvents(p0);
        }
      });
    // btnStop gets only a click handler and no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btnStop, "method 'autoScrollEvents'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.autoScrollEvents(p0);
        }
      });
  }

  /**
   * Only the fields are nulled; the click listeners stay on the views and go away with them.
   */
  @Override public void unbind(T target) {
    target.mExtendedTitleLayout = null;
    target.mLinTimerIcons = null;
    target.mExtendedTitleLayoutTextview = null;
    target.seekBarSpeed = null;
    target.relAutoscrollSpeed = null;
    target.txtOff = null;
    target.txtSeconds5 = null;
    target.txtSeconds10 = null;
  }
}
