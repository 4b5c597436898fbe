/*
 * Shows an assignment's attachments in a horizontal list and lets the user open or delete them.
 * After init inflates the layout and binds attRv and addAttBtn, setAssignment stores the handlers
 * and builds a fresh adapter. That adapter is filled from the assignment's file links and from the
 * attachments of any wires given earlier through setWires. Links that already have a local path
 * are added at once, and the others appear only after their download completes. Opening and
 * deleting go through the activity given to setActivityForView, and a delete updates the database,
 * the in-memory assignment, the list and the server in that order.
 */
package cz.lanrito.octopus.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.AssignmentDetailsActivity;
import cz.lanrito.octopus.adapters.AssignmentAttRecyclerAdapter;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.network.DownloadFileCompletedListener;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.network.UploadCompletedListener;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.UploadedFile;
import cz.lanrito.octopus.objects.Wire;

import java.io.File;
import java.util.ArrayList;

public class AssignmentsDetailAttachmentsRowView extends RelativeLayout{

    private static final String TAG = "AttachmentsRowView";

    RecyclerView attRv;
    Button addAttBtn;

    /**
     * Context for the layout manager: the AttributeSet-only constructor stores its own context,
     * and the others store the extra c argument rather than the one passed to the superclass.
     */
    Context context;
    AssignmentDetailsActivity assignmentDetailsActivity;
    Assignment currentAssignment;
    AssignmentAttRecyclerAdapter adapter;

    /**
     * Set only through setAssignment; createAdapter uses the network handler for downloads and
     * both handlers on delete, so a row that never had setAssignment has them null.
     */
    NetworkHandler mNetworkHandler;
    DatabaseHandler mDbHandler;
    /**
     * Must be set through setWires before setAssignment, because createAdapter reads it only once,
     * at its end; null means no wire attachments are added.
     */
    ArrayList<Wire> wires;

    public AssignmentsDetailAttachmentsRowView(Context context,
                                               Context c) {
        super(context);
        this.context = c;
        init();
    }

    public AssignmentsDetailAttachmentsRowView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        init();
    }

    public AssignmentsDetailAttachmentsRowView(Context context,
                                               AttributeSet attrs, int defStyle, Context c) {
        super(context, attrs, defStyle);
        this.context = c;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AssignmentsDetailAttachmentsRowView(Context context, AttributeSet attrs,
                                               int defStyleAttr, int defStyleRes, Context c) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = c;
        init();
    }

    public void setAssignment(Assignment a,
                              boolean isSuperOrOwner,
                              NetworkHandler networkHandler,
                              DatabaseHandler dbHandler) {

        this.currentAssignment = a;
        this.mNetworkHandler = networkHandler;
        this.mDbHandler = dbHandler;

        // Each call replaces the adapter, so the list is rebuilt from scratch rather than appended
        // to.
        setUpScreen(a, isSuperOrOwner);
    }

    public void setActivityForView(AssignmentDetailsActivity assignmentDetailsActivity) {
        this.assignmentDetailsActivity = assignmentDetailsActivity;
    }

    /**
     * Every constructor calls this, so attRv exists before createAdapter configures it.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.assignment_details_attachments_row_view, this, true);
        ButterKnife.bind(this);

    }

    public void setUpScreen(Assignment a, boolean isSuperUserOrOwner) {
        currentAssignment = a;
        createAdapter(isSuperUserOrOwner);
    }

    public AssignmentAttRecyclerAdapter getAttAdapter() {
        return adapter;
    }

    public void setWires(ArrayList<Wire> wires) {
        this.wires = wires;
    }

    /**
     * Appends every attachment of the wire to the current adapter and skips a null or empty list;
     * the adapter must already exist, so this runs after createAdapter has built it.
     */
    public void getWireAttachments(Wire w) {

        if (w.getAttachments() != null && w.getAttachments().size() > 0)
            for (int i = 0; i < w.getAttachments().size(); i++) {
                adapter.addFilelink(w.getAttachments().get(i));
            }

    }

    void createAdapter(boolean isSuperUserOrOwner) {

        // The callback's second argument picks the action: false opens the file link at its stored
        // path, true deletes it.
        adapter = new AssignmentAttRecyclerAdapter(isSuperUserOrOwner, new ArrayList<>(), (fileLink, isDelete) -> {
            if (!isDelete) {
                assignmentDetailsActivity.openAttachment(fileLink, fileLink.getPath());
            } else {
                // Local removal comes first and is not rolled back: the database row, the
                // assignment's list and the stored assignment change before the server is asked to
                // delete, and a server failure is only logged.
                mDbHandler.removeAssignmentAttachment(fileLink.getId(), currentAssignment.getId());
                currentAssignment.getFileLinks().remove(fileLink);
                mDbHandler.updateAssignment(currentAssignment);

                // Removing from the adapter here updates the list at once, without waiting for the
                // server reply.
                adapter.removeFileLink(fileLink);

                try {
                    mNetworkHandler.deleteFile(fileLink.getId(), new UploadCompletedListener() {
                        @Override
                        public void onUploadCompleted(UploadedFile attachment) {
                            Log.d(TAG, "File deleted.");
                        }

                        @Override
                        public void onUploadFailed(Exception e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }, "NetworkHandler");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The activity is told right after the delete request is sent, not when it
                // completes, since the listener only logs.
                assignmentDetailsActivity.setAttachments(true);
            }
        });

        // Nested scrolling is off so the row scrolls with its parent, and fixed size lets the
        // RecyclerView skip re-measuring itself when items change.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        attRv.setNestedScrollingEnabled(false);
        attRv.setHasFixedSize(true);
        attRv.setLayoutManager(layoutManager);
        attRv.setAdapter(adapter);

        // A null file link list adds nothing from the assignment, but wire attachments below are
        // still added.
        if (currentAssignment.getFileLinks() != null) {
            for (int i = 0; i < currentAssignment.getFileLinks().size(); i++) {
                FileLink att = currentAssignment.getFileLinks().get(i);
                // Attachments without a local path are downloaded first and added once available
                if (att.getPath() == null || att.getPath().isEmpty()) {
                    // Downloaded links are added in completion order, so they can land after later
                    // links that already had a path; links A without a path and B with one show as
                    // B, then A.
                    mNetworkHandler.downloadFileLink(att, new DownloadFileCompletedListener() {
                        @Override
                        public void onComplete(final File file) {
                            try {
                                Uri uri = Uri.fromFile(file);
                                // fetch loads the file into Picasso's cache without showing it;
                                // the path is then stored on the link as a file URI string, so a
                                // later rebuild with the same object adds it directly.
                                Picasso.get().load(uri).fetch();
                                att.setPath(uri.toString());
                                adapter.addFilelink(att);
                            } catch (Exception e) {
                                Log.e("DownloadFile", "Exception: " + e.getMessage());
                            }
                        }

                        @Override
                        public void onError() {
                            Log.e("DownloadFile", "Error occurred");
                        }
                    }, result -> {
                    });
                } else adapter.addFilelink(att);
            }
        }

        // Wire attachments follow the assignment's links that already had a path, since they are
        // added synchronously.
        if (wires != null)
            for (int i = 0; i < wires.size(); i++) {
                getWireAttachments(wires.get(i));
            }
    }
}
