/*
 * Binds AddTimeLogDialog's title and text fields to their views and routes taps on the cancel and
 * OK views to cancel() and ok(). The debouncing listeners drop rapid repeat taps. findRequiredView
 * fails when a view id is missing from the layout instead of leaving the field null. unbind clears
 * only the two fields; the click listeners stay on the views.
 */
package cz.lanrito.octopus.modules;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.lanrito.octopus.R;

public class AddTimeLogDialog$$ViewBinder<T extends AddTimeLogDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txtTitle, "field 'txtTitle'");
    target.txtTitle = finder.castView(view, R.id.txtTitle, "field 'txtTitle'");
    view = finder.findRequiredView(source, R.id.etText, "field 'etText'");
    target.etText = finder.castView(view, R.id.etText, "field 'etText'");
    view = finder.findRequiredView(source, R.id.txtCancel, "method 'cancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.cancel();
      }
    });
    view = finder.findRequiredView(source, R.id.txtOk, "method 'ok'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.ok();
      }
    });
  }

  @Override public void unbind(T target) {
    target.txtTitle = null;
    target.etText = null;
  }
}
