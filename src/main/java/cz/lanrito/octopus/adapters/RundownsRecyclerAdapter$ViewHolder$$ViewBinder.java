/*
 * Looks up the four views of a rundowns list row by resource id and assigns them to the view
 * holder's fields. The unbind method clears those fields again. bind must run before the holder
 * uses any of these fields. If a view is missing, findRequiredView fails and its message names the
 * field in quotes.
 */
package cz.lanrito.octopus.adapters;

import android.view.View;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class RundownsRecyclerAdapter$ViewHolder$$ViewBinder<T extends RundownsRecyclerAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.arrow, "field 'arrow'");
    target.arrow = finder.castView(view, R.id.arrow, "field 'arrow'");
    view = finder.findRequiredView(source, R.id.text1, "field 'text1'");
    target.text1 = finder.castView(view, R.id.text1, "field 'text1'");
    view = finder.findRequiredView(source, R.id.today, "field 'today'");
    target.today = finder.castView(view, R.id.today, "field 'today'");
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = finder.castView(view, R.id.container, "field 'container'");
  }

  /**
   * Nulls every bound field so the holder no longer references the row's views after unbinding.
   */
  @Override public void unbind(T target) {
    target.arrow = null;
    target.text1 = null;
    target.today = null;
    target.container = null;
  }
}
