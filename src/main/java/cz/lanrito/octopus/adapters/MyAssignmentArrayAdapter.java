/*
 * Builds ListView rows for Assignment objects. Each row shows the folder colour, the name parsed
 * as HTML, the start and end times (dates only for all-day assignments) and a bold,
 * comma-separated list of user names. Row views are looked up once and cached in an
 * AssignmentHolder stored as the view's tag. Clicking the row container or its subContainer stores
 * the assignment in OctopusApplication.get().currentAssignment and then starts
 * AssignmentDetailsActivity, so the details screen gets the assignment through that shared field
 * and not through intent extras.
 */
package cz.lanrito.octopus.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.AssignmentDetailsActivity;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.FileLinkClickListener;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class MyAssignmentArrayAdapter extends ArrayAdapter<Assignment> {
    private List<Assignment> mAssignments;
    private int mLayoutResource;
    private DatabaseHandler mDatabaseHandler;
    private LayoutInflater mLayoutInflater;
    private FileLinkClickListener mFileLinkClickListener;
    private Activity mActivity;

    /**
     * The activity is kept as well as the context, because the click handler starts the details
     * activity from it.
     */
    public MyAssignmentArrayAdapter(Activity activity, int resource,
                              DatabaseHandler dbHandler, List<Assignment> assignments,
                              FileLinkClickListener clickListener) {
        super(activity, resource, assignments);
        this.mActivity = activity;
        this.mAssignments = assignments;
        this.mLayoutResource = resource;
        this.mDatabaseHandler = dbHandler;
        this.mFileLinkClickListener = clickListener;
        this.mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        AssignmentHolder assignmentHolder;

        // Only a newly inflated row needs its child views looked up; a recycled row gets them back
        // from the tag set here.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mLayoutResource, null);
            assignmentHolder = new AssignmentHolder();
            assignmentHolder.container = (LinearLayout) convertView.findViewById(R.id.wire_layout);
            assignmentHolder.nameView = (TextView) convertView.findViewById(R.id.assigment_name);
            assignmentHolder.dateFromView = (TextView) convertView.findViewById(R.id.assigment_from);
            assignmentHolder.dateToView = (TextView) convertView.findViewById(R.id.assigment_to);
            assignmentHolder.folderColor = (LinearLayout) convertView.findViewById(R.id.folder_background_color);
            assignmentHolder.textUsers = (TextView) convertView.findViewById(R.id.assignment_users);
            assignmentHolder.subContainer = (LinearLayout) convertView.findViewById(R.id.subContainer);
            convertView.setTag(assignmentHolder);
        } else {
            assignmentHolder = (AssignmentHolder) convertView.getTag();
        }

        final Assignment assignment = mAssignments.get(position);

        if (assignment != null) {

            // One listener object serves both the outer container and the subContainer, so a click
            // anywhere on the row opens the same assignment.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, AssignmentDetailsActivity.class);
                    // The shared field is set before startActivity, so it already holds this row's
                    // assignment when the details screen opens.
                    OctopusApplication.get().currentAssignment = assignment;
                    mActivity.startActivity(intent);
                }
            };
            assignmentHolder.container.setOnClickListener(onClickListener);
            assignmentHolder.subContainer.setOnClickListener(onClickListener);

            // The folder colour must be a string that Color.parseColor accepts, such as "#RRGGBB";
            // any other value makes it throw IllegalArgumentException.
            assignmentHolder.folderColor.setBackgroundColor(Color.parseColor(assignment.getFolderBackgroundColor()));
            assignmentHolder.nameView.setText(Html.fromHtml(assignment.getName()));

            String from = Utility.convertTimestampToLocaleString(getContext(), assignment.getFrom());
            String to = Utility.convertTimestampToLocaleString(getContext(), assignment.getTo());

            // For all-day assignments the date-only strings replace the locale date-time strings
            // computed just above.
            if (assignment.isAllDay()) {
                from = Utility.convertTimestampToDateString(getContext(), assignment.getFrom());
                to = Utility.convertTimestampToDateString(getContext(), assignment.getTo());
            }

            assignmentHolder.dateFromView.setText(from);
            assignmentHolder.dateToView.setText(to);

            if (assignment.getUsers() != null && (assignment.getUsers().size() > 0)) {
                ArrayList<User> users = assignment.getUsers();

                StringBuilder html = new StringBuilder();
                html.append(getContext().getString(R.string.users));
                html.append(" ");

                // A comma goes after every user except the last. For example, users A, B and C
                // give the users label, a space, then "<b>A, B, C</b>", which Html.fromHtml shows
                // in bold.
                int positionUser = 0;
                int allUsers = users.size();

                html.append("<b>");
                for (User user : users) {
                    html.append(user.getLongName());
                    if (!(positionUser == (allUsers - 1))) {
                        html.append(", ");
                    }
                    positionUser++;
                }
                html.append("</b>");

                assignmentHolder.textUsers.setText(Html.fromHtml(html.toString()));
            } else {
                // A row with no users clears the text, so a recycled row does not keep the names
                // of an earlier assignment.
                assignmentHolder.textUsers.setText("");
            }
        }

        return convertView;
    }

    static class AssignmentHolder {
        LinearLayout container;
        TextView nameView;
        TextView dateFromView;
        TextView dateToView;
        LinearLayout folderColor;
        TextView textUsers;
        boolean hasAttachments;
        LinearLayout subContainer;
    }
}
