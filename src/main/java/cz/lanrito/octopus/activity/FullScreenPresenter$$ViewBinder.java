/*
 * Binds the full-screen presenter layout to a FullScreenPresenter instance. bind looks up each
 * required view by id in source, stores seven of them in the target's fields and attaches a
 * debouncing click listener to nine. Four of those listeners forward to clickFunctions and five
 * forward to click, so the target's switch statements decide what each tap does. unbind later
 * nulls the stored fields so the target no longer holds those views.
 */
package cz.lanrito.octopus.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.lanrito.octopus.R;

/**
 * T is the concrete activity type, so field writes and method calls reach the target without
 * casts.
 */
public class FullScreenPresenter$$ViewBinder<T extends cz.lanrito.octopus.activity.FullScreenPresenter> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // A single local is reused for every lookup. Each view is attached to its listener before the
    // next lookup overwrites it.
    View view;
    // findRequiredView throws if the id is absent from source. The quoted description names the
    // field in that error, so a missing view fails binding instead of leaving the field null.
    view = finder.findRequiredView(source, R.id.mLinTimerIcons, "field 'mLinTimerIcons'");
    target.mLinTimerIcons = finder.castView(view, R.id.mLinTimerIcons, "field 'mLinTimerIcons'");
    view = finder.findRequiredView(source, R.id.relAutoscrollSpeed, "field 'relAutoscrollSpeed'");
    target.relAutoscrollSpeed = finder.castView(view, R.id.relAutoscrollSpeed, "field 'relAutoscrollSpeed'");
    view = finder.findRequiredView(source, R.id.seekBarSpeed, "field 'seekBarSpeed'");
    target.seekBarSpeed = finder.castView(view, R.id.seekBarSpeed, "field 'seekBarSpeed'");
    // The description names both the field and the handler because this one view feeds both of
    // them.
    view = finder.findRequiredView(source, R.id.txtOff, "field 'txtOff' and method 'clickFunctions'");
    target.txtOff = finder.castView(view, R.id.txtOff, "field 'txtOff'");
    // ButterKnife's debouncing listener drops a click that arrives before the previous one has
    // been handled, so double taps do not run clickFunctions twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFunctions(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.txtSeconds5, "field 'txtSeconds5' and method 'clickFunctions'");
    target.txtSeconds5 = finder.castView(view, R.id.txtSeconds5, "field 'txtSeconds5'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFunctions(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.txtSeconds10, "field 'txtSeconds10' and method 'clickFunctions'");
    target.txtSeconds10 = finder.castView(view, R.id.txtSeconds10, "field 'txtSeconds10'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFunctions(p0);
      }
    });
    // imgRefresh is the only view that goes to click and is also stored in a field, because the
    // activity swaps its drawable while a refresh runs.
    view = finder.findRequiredView(source, R.id.imgRefresh, "field 'imgRefresh' and method 'click'");
    target.imgRefresh = finder.castView(view, R.id.imgRefresh, "field 'imgRefresh'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    // Views from here on are only looked up for their listeners and are never stored on the
    // target.
    view = finder.findRequiredView(source, R.id.imgAutoScroll, "method 'click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.imgTimer, "method 'click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.imgFullScreen, "method 'click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.imgTextSize, "method 'click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    // btnStop shares clickFunctions with the delay buttons, and the target tells them apart by
    // view id.
    view = finder.findRequiredView(source, R.id.btnStop, "method 'clickFunctions'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFunctions(p0);
      }
    });
  }

  /**
   * unbind clears only the seven stored fields. The click listeners attached in bind stay on their
   * views.
   */
  @Override
  public void unbind(T target) {
    target.mLinTimerIcons = null;
    target.relAutoscrollSpeed = null;
    target.seekBarSpeed = null;
    target.txtOff = null;
    target.txtSeconds5 = null;
    target.txtSeconds10 = null;
    target.imgRefresh = null;
  }
}
