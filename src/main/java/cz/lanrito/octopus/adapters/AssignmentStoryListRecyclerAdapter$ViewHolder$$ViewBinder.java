/*
 * Binds the message text view of an assignment story row to its view holder and clears it again on
 * unbind, so the holder's field is only usable between the two calls.
 */
package cz.lanrito.octopus.adapters;

import android.view.View;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class AssignmentStoryListRecyclerAdapter$ViewHolder$$ViewBinder<T extends AssignmentStoryListRecyclerAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The row layout must contain textViewMessage; ButterKnife reports an error when a required
    // view is missing.
    view = finder.findRequiredView(source, R.id.textViewMessage, "field 'textViewMessage'");
    target.textViewMessage = finder.castView(view, R.id.textViewMessage, "field 'textViewMessage'");
  }

  @Override public void unbind(T target) {
    target.textViewMessage = null;
  }
}
