/*
 * Binds AssignmentsDetailTopRowView's fields through ButterKnife. bind looks up each view by id in
 * the given source, casts it to the field's type and assigns it to the target's package-private
 * field. unbind sets the same fields back to null. ButterKnife.bind(this) in the view's init finds
 * this class by its $$ViewBinder name, so the layout must already be inflated when bind runs. A
 * new bound field in the view needs a matching lookup here and a null in unbind.
 */
package cz.lanrito.octopus.widgets;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class AssignmentsDetailTopRowView$$ViewBinder<T extends cz.lanrito.octopus.widgets.AssignmentsDetailTopRowView> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required. findRequiredView fails, quoting the field description, if an id is
   * absent from the source. castView fails the same way if the found view doesn't match the
   * field's type, for example if txtAssignmentNameEt in the layout were not an EditText.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txtAssignmentName, "field 'txtAssignmentName'");
    target.txtAssignmentName = finder.castView(view, R.id.txtAssignmentName, "field 'txtAssignmentName'");
    view = finder.findRequiredView(source, R.id.txtAssignmentNameEt, "field 'txtAssignmentNameEt'");
    target.txtAssignmentNameEt = finder.castView(view, R.id.txtAssignmentNameEt, "field 'txtAssignmentNameEt'");
    view = finder.findRequiredView(source, R.id.txtDescription, "field 'txtDescription'");
    target.txtDescription = finder.castView(view, R.id.txtDescription, "field 'txtDescription'");
    view = finder.findRequiredView(source, R.id.txtDescription2, "field 'txtDescription2'");
    target.txtDescription2 = finder.castView(view, R.id.txtDescription2, "field 'txtDescription2'");
    view = finder.findRequiredView(source, R.id.txtDescriptionEt, "field 'txtDescriptionEt'");
    target.txtDescriptionEt = finder.castView(view, R.id.txtDescriptionEt, "field 'txtDescriptionEt'");
    view = finder.findRequiredView(source, R.id.txtDescriptionEt2, "field 'txtDescriptionEt2'");
    target.txtDescriptionEt2 = finder.castView(view, R.id.txtDescriptionEt2, "field 'txtDescriptionEt2'");
    view = finder.findRequiredView(source, R.id.txtFrom, "field 'txtFrom'");
    target.txtFrom = finder.castView(view, R.id.txtFrom, "field 'txtFrom'");
    view = finder.findRequiredView(source, R.id.txtTo, "field 'txtTo'");
    target.txtTo = finder.castView(view, R.id.txtTo, "field 'txtTo'");
    view = finder.findRequiredView(source, R.id.chkAllDay, "field 'chkAllDay'");
    target.chkAllDay = finder.castView(view, R.id.chkAllDay, "field 'chkAllDay'");
    view = finder.findRequiredView(source, R.id.linAssignees, "field 'linAssignees'");
    target.linAssignees = finder.castView(view, R.id.linAssignees, "field 'linAssignees'");
    view = finder.findRequiredView(source, R.id.linCustomFields, "field 'linCustomFields'");
    target.linCustomFields = finder.castView(view, R.id.linCustomFields, "field 'linCustomFields'");
    view = finder.findRequiredView(source, R.id.txtFolder, "field 'txtFolder'");
    target.txtFolder = finder.castView(view, R.id.txtFolder, "field 'txtFolder'");
  }

  /**
   * Drops the target's references to the twelve views that bind filled. The views themselves stay
   * in the hierarchy.
   */
  @Override public void unbind(T target) {
    target.txtAssignmentName = null;
    target.txtAssignmentNameEt = null;
    target.txtDescription = null;
    target.txtDescription2 = null;
    target.txtDescriptionEt = null;
    target.txtDescriptionEt2 = null;
    target.txtFrom = null;
    target.txtTo = null;
    target.chkAllDay = null;
    target.linAssignees = null;
    target.linCustomFields = null;
    target.txtFolder = null;
  }
}
