/*
 * Binds the container LinearLayout of an AssignmentDetailsActivity. bind finds the required view
 * by id and casts it into the target's field, and unbind sets that field back to null.
 */
package cz.lanrito.octopus.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class AssignmentDetailsActivity$$ViewBinder<T extends cz.lanrito.octopus.activity.AssignmentDetailsActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = (LinearLayout) finder.castView(view, R.id.container, "field 'container'");
  }

  @Override
  public void unbind(T target) {
    target.container = null;
  }
}
