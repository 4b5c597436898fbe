/*
 * Fills a ViewHolder's attimage, attnmame and trans_back fields from its item view by resource id,
 * and clears them again in unbind.
 */
package cz.lanrito.octopus.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class AssignmentAttRecyclerAdapter$ViewHolder$$ViewBinder<T extends AssignmentAttRecyclerAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails if the row layout lacks the id; the quoted field name is the text used
   * in that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.attimage, "field 'attimage'");
    target.attimage = finder.castView(view, R.id.attimage, "field 'attimage'");
    view = finder.findRequiredView(source, R.id.attnmame, "field 'attnmame'");
    target.attnmame = finder.castView(view, R.id.attnmame, "field 'attnmame'");
    view = finder.findRequiredView(source, R.id.trans_back, "field 'trans_back'");
    target.trans_back = finder.castView(view, R.id.trans_back, "field 'trans_back'");
  }

  /**
   * Setting the fields to null lets the views be released once the holder is unbound.
   */
  @Override public void unbind(T target) {
    target.attimage = null;
    target.attnmame = null;
    target.trans_back = null;
  }
}
