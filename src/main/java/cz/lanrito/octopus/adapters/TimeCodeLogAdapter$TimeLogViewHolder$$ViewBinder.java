/*
 * Binds four views of a time-log row to the holder's fields and wires three of them to holder
 * methods. The remove icon calls remove, the timestamp text calls timestampEdit, and the new-log
 * button calls newNote. All three use ButterKnife's debouncing listener, which drops a click that
 * arrives while an earlier one is still pending. unbind clears the fields but leaves the listeners
 * attached to the views.
 */
package cz.lanrito.octopus.adapters;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.lanrito.octopus.R;

public class TimeCodeLogAdapter$TimeLogViewHolder$$ViewBinder<T extends TimeCodeLogAdapter.TimeLogViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imgRemove, "field 'imgRemove' and method 'remove'");
    target.imgRemove = finder.castView(view, R.id.imgRemove, "field 'imgRemove'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.remove();
      }
    });
    view = finder.findRequiredView(source, R.id.txtTimestamp, "field 'txtTimestamp' and method 'timestampEdit'");
    target.txtTimestamp = finder.castView(view, R.id.txtTimestamp, "field 'txtTimestamp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.timestampEdit();
      }
    });
    // txtText is bound as a field only; unlike the other three views, it gets no click listener
    // from this binder.
    view = finder.findRequiredView(source, R.id.txtText, "field 'txtText'");
    target.txtText = finder.castView(view, R.id.txtText, "field 'txtText'");
    view = finder.findRequiredView(source, R.id.btnNewLog, "field 'btnNewLog' and method 'newNote'");
    target.btnNewLog = finder.castView(view, R.id.btnNewLog, "field 'btnNewLog'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.newNote();
      }
    });
  }

  @Override public void unbind(T target) {
    target.imgRemove = null;
    target.txtTimestamp = null;
    target.txtText = null;
    target.btnNewLog = null;
  }
}
