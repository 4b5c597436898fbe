/*
 * Binds the bottom row's name text and its wires, stories and links lists to the target's fields
 * by view id, checking each view's type through castView, and nulls all four again on unbind. A
 * required lookup fails when its id is missing from the inflated layout.
 */
package cz.lanrito.octopus.widgets;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class AssignmentsDetailBottomRowView$$ViewBinder<T extends cz.lanrito.octopus.widgets.AssignmentsDetailBottomRowView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.txtAssignmentName1, "field 'txtAssignmentName1'");
    target.txtAssignmentName1 = (TextView) finder.castView(view, R.id.txtAssignmentName1, "field 'txtAssignmentName1'");
    view = (View) finder.findRequiredView(source, R.id.linWires, "field 'linWires'");
    target.linWires = (RecyclerView) finder.castView(view, R.id.linWires, "field 'linWires'");
    view = (View) finder.findRequiredView(source, R.id.linStories, "field 'linStories'");
    target.linStories = (RecyclerView) finder.castView(view, R.id.linStories, "field 'linStories'");
    view = (View) finder.findRequiredView(source, R.id.linLinks, "field 'linLinks'");
    target.linLinks = (RecyclerView) finder.castView(view, R.id.linLinks, "field 'linLinks'");
  }

  @Override
  public void unbind(T target) {
    // Clearing every reference that bind set lets the views be released with the row.
    target.txtAssignmentName1 = null;
    target.linWires = null;
    target.linStories = null;
    target.linLinks = null;
  }
}
