/*
 * Connects a notification row's views to its holder: the message text, the sender/time line and
 * the urgent marker, each looked up by id. unbind sets all three fields back to null.
 */
package cz.lanrito.octopus.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.R;

public class NotificationsAdapter$NotificationsViewHolder$$ViewBinder<T extends NotificationsAdapter.NotificationsViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.txtNotificationText, "field 'txtNotificationText'");
        target.txtNotificationText = (TextView) finder.castView(view, R.id.txtNotificationText, "field 'txtNotificationText'");
        view = (View) finder.findRequiredView(source, R.id.txtNotificationFrom, "field 'txtNotificationFrom'");
        target.txtNotificationFrom = (TextView) finder.castView(view, R.id.txtNotificationFrom, "field 'txtNotificationFrom'");
        view = (View) finder.findRequiredView(source, R.id.viewUrgent, "field 'viewUrgent'");
        // There is no cast here because the holder field is declared as a plain View.
        target.viewUrgent = view;
    }

    @Override public void unbind(T target) {
        target.txtNotificationText = null;
        target.txtNotificationFrom = null;
        target.viewUrgent = null;
    }
}
