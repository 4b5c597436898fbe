/*
 * Lists notifications in a RecyclerView. Each row shows the text, a line saying how long ago the
 * notification was modified and by whom, and an urgent marker that appears only for urgent items.
 * Tapping a row opens a screen chosen by the object type and passes the object's global id as an
 * extra; for stories and assignments it first updates shared app state. The list only grows,
 * through addNotification. The holder keeps the adapter's context both to start activities and to
 * choose the locale used for date parsing.
 */
package cz.lanrito.octopus.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.AssignmentDetailsActivity;
import cz.lanrito.octopus.activity.StoryActivity;
import cz.lanrito.octopus.activity.WireDetailActivity;
import cz.lanrito.octopus.objects.Notification;
import cz.lanrito.octopus.utils.Common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationsViewHolder> {

    private List<Notification> notifications;
    private Context context;
    private LayoutInflater inflater;

    public NotificationsAdapter(Context context) {
        this.context = context;
        notifications = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }


    /**
     * A null notification is ignored; notifyDataSetChanged then rebinds every row, not only the
     * new one.
     */
    public void addNotification(Notification notification) {
        if (notification == null) return;
        if (notifications == null) notifications = new ArrayList<>();
        notifications.add(notification);
        notifyDataSetChanged();
    }


    @Override
    public NotificationsViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        View view = inflater.inflate(R.layout.list_item_notification, viewGroup, false);
        return new NotificationsViewHolder(view, context);
    }


    @Override
    public void onBindViewHolder(final NotificationsViewHolder notificationsViewHolder, final int i) {
        notificationsViewHolder.bindUI(notifications.get(i));

    }

    @Override
    public int getItemCount() {
        if (notifications == null) return 0;
        return notifications.size();
    }

    /**
     * The holder is static and so cannot reach the adapter, which is why the context is passed in
     * explicitly.
     */
    public static class NotificationsViewHolder extends RecyclerView.ViewHolder {

        TextView txtNotificationText;
        TextView txtNotificationFrom;
        View viewUrgent;

        private Context context;

        public NotificationsViewHolder(final View itemView, Context context) {
            super(itemView);
            this.context = context;
            ButterKnife.bind(this, itemView);

        }


        public void bindUI(final Notification notification){
            if (notification == null) return;


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The type is compared case-insensitively; a null type or any other value
                    // makes the tap do nothing.
                    if (notification.getObjectType() != null) {

                        if (notification.getObjectType().equalsIgnoreCase("story")) {
                            // The story id is stored in the shared Common instance as well as
                            // passed in the intent.
                            Common.get().selectedStoryId = notification.getObjectGlobalId();
                            startActivity(StoryActivity.class, "story_globalId", notification.getObjectGlobalId());

                        } else if(notification.getObjectType().equalsIgnoreCase("assignment")) {
                            // The application's current assignment is cleared before the details
                            // screen is opened by id.
                            OctopusApplication.get().currentAssignment = null;
                            startActivity(AssignmentDetailsActivity.class, "assignmentId", notification.getObjectGlobalId());

                        } else if(notification.getObjectType().equalsIgnoreCase("wire")) {
                            startActivity(WireDetailActivity.class, "navigate_to_single_wire", notification.getObjectGlobalId());

                        }


                    }

                }
            });



            txtNotificationText.setText(notification.getText());
            // Without a sender or user this line is cleared.
            if (notification.getSender() != null && notification.getSender().getUser() != null)
                txtNotificationFrom.setText(calculateTimeDifference(notification.getModified()) + " from " + notification.getSender().getUser().getUserName());
            else txtNotificationFrom.setText("");

            // GONE, unlike INVISIBLE, also removes the marker's space from the layout.
            if (notification.isUrgent()) viewUrgent.setVisibility(View.VISIBLE);
            else viewUrgent.setVisibility(View.GONE);

        }

        /**
         * The extra is added only when both key and value are non-null; otherwise a plain intent
         * starts the activity.
         */
        private void startActivity(Class activity, String key, String value){

            Intent intent = new Intent(context, activity);
            if (key != null && value != null) intent.putExtra(key, value);
            context.startActivity(intent);

        }
        
        /**
         * The difference is taken as an absolute value, so a future time also reads "ago". A null
         * or unparsable string is caught and gives "". For example, 90 minutes is 5,400,000 ms, or
         * 5400 s, which is above 3600, and toHours truncates it to "1 hours ago".
         */
        private String calculateTimeDifference(String dateString) {
            try {
                // XXX reads the offset as the app writes it, "+01:00" or "Z".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", context.getResources().getConfiguration().locale);
                Date date = format.parse(dateString);
                Date now = new Date();

                long timeInMillis = Math.abs(now.getTime() - date.getTime());

                // The comparisons are strict: exactly 86400 s still gives "24 hours ago", and
                // exactly 60 s gives "60 seconds ago".
                if (timeInMillis / 1000 > 24 * 60 * 60) {
                    return TimeUnit.MILLISECONDS.toDays(timeInMillis) + " days ago";
                } else if (timeInMillis / 1000 > 60 * 60) {
                    return TimeUnit.MILLISECONDS.toHours(timeInMillis) + " hours ago";
                } else if (timeInMillis / 1000 > 60) {
                    return TimeUnit.MILLISECONDS.toMinutes(timeInMillis) + " minutes ago";
                } else return timeInMillis / 1000 + " seconds ago";

            } catch (Exception e) {
                return "";
            }
        }
    }
}
