/*
 * Connects the edit-story screen to its layout through ButterKnife. bind looks up each required
 * view in the source by resource id and casts it into the matching field of the target activity.
 * It also attaches debounced click listeners that forward to the activity's addSectionClick and
 * toolbarClick methods. unbind clears the same seven fields and leaves the click listeners on
 * their views.
 */
package cz.lanrito.octopus.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.lanrito.octopus.R;

/**
 * The type parameter lets one binder serve the activity or any subclass of it, because every field
 * and method is reached through target.
 */
public class EditStoryActivity$$ViewBinder<T extends cz.lanrito.octopus.activity.EditStoryActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws instead of returning null when the id is absent, and the quoted text
    // names the field in that error. Each following pair of calls uses the same lookup-then-cast
    // pattern.
    view = finder.findRequiredView(source, R.id.new_story_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.new_story_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.script_content, "field 'mScriptContent'");
    target.mScriptContent = finder.castView(view, R.id.script_content, "field 'mScriptContent'");
    view = finder.findRequiredView(source, R.id.my_story_scroll, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, R.id.my_story_scroll, "field 'mScrollView'");
    view = finder.findRequiredView(source, R.id.new_story_attachments_list_linear_view, "field 'mAttachmentsList'");
    target.mAttachmentsList = finder.castView(view, R.id.new_story_attachments_list_linear_view, "field 'mAttachmentsList'");
    view = finder.findRequiredView(source, R.id.button_add_section, "field 'addSectionButton' and method 'addSectionClick'");
    target.addSectionButton = finder.castView(view, R.id.button_add_section, "field 'addSectionButton'");
    // The debouncing listener drops a click that arrives before an earlier click has been handled,
    // so a fast double tap reaches addSectionClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.addSectionClick();
      }
    });
    view = finder.findRequiredView(source, R.id.linFormatToolbar, "field 'linFormatToolbar'");
    target.linFormatToolbar = finder.castView(view, R.id.linFormatToolbar, "field 'linFormatToolbar'");
    view = finder.findRequiredView(source, R.id.txtDuration, "field 'txtDuration'");
    target.txtDuration = finder.castView(view, R.id.txtDuration, "field 'txtDuration'");
    // The six formatting buttons bind no field. Each listener passes the clicked view, and
    // toolbarClick tells the buttons apart by its id.
    view = finder.findRequiredView(source, R.id.relBold, "method 'toolbarClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.relItalic, "method 'toolbarClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.relUnderline, "method 'toolbarClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.relIgnore, "method 'toolbarClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.relDontCount, "method 'toolbarClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.relRemove, "method 'toolbarClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.toolbarClick(p0);
      }
    });
  }

  /**
   * Only the fields are cleared. The listeners set in bind still capture target until their views
   * are released.
   */
  @Override public void unbind(T target) {
    target.mName = null;
    target.mScriptContent = null;
    target.mScrollView = null;
    target.mAttachmentsList = null;
    target.addSectionButton = null;
    target.linFormatToolbar = null;
    target.txtDuration = null;
  }
}
