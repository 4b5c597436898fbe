/*
 * Binds the attachments row's RecyclerView and add button to the target's fields by view id, with
 * castView checking each view's type, and clears both on unbind. A required lookup fails when its
 * id is missing from the inflated layout.
 */
package cz.lanrito.octopus.widgets;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class AssignmentsDetailAttachmentsRowView$$ViewBinder<T extends cz.lanrito.octopus.widgets.AssignmentsDetailAttachmentsRowView> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.attRv, "field 'attRv'");
    target.attRv = (RecyclerView) finder.castView(view, R.id.attRv, "field 'attRv'");
    view = (View) finder.findRequiredView(source, R.id.addAttBtn, "field 'addAttBtn'");
    target.addAttBtn = (Button) finder.castView(view, R.id.addAttBtn, "field 'addAttBtn'");
  }

  @Override
  public void unbind(T target) {
    // Dropping both references lets the views be released with the row.
    target.attRv = null;
    target.addAttBtn = null;
  }
}
