/*
 * Shows one wire in detail, taking its global id from the launching intent. onResume looks the
 * wire up in the local database, falls back to a network request when it is not stored, and then
 * calls setupView, which builds the layout, marks the wire read and loads its folders into the
 * static mWireParents. The show-folder menu action and FolderPickDialog both read mWireParents and
 * mWireID to open WireListActivity for a folder. onStop cancels pending requests under the same
 * tag used when fetching the wire.
 */
package cz.lanrito.octopus.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.listeners.FileLinkClickListener;
import cz.lanrito.octopus.listeners.FileLinkClickListenerImpl;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireFolder;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.widgets.FileListLinearView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SingleWire extends BaseActivity {

    /**
     * Serves both as the log tag and as the request tag cancelled in onStop, so it must match the
     * "SingleWire" tag passed to getWire.
     */
    private static final String TAG = "SingleWire";

    private Wire mWire;
    /**
     * Static so the static FolderPickDialog can read it; it is only overwritten when the intent
     * carries the extra, otherwise a value from an earlier instance remains.
     */
    private static String mWireID;

    private FileListLinearView attachmentsLinearView;

    /**
     * Stays null until setupView has run at least once; read by the menu handler and by
     * FolderPickDialog.
     */
    private static ArrayList<WireFolder> mWireParents;

    private FileLinkClickListener fileLinkClickListener;

    private DatabaseHandler mDbHandler;
    private NetworkHandler mNetworkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_wire);

        if (getIntent().hasExtra("wire_globalId")) {
            mWireID = getIntent().getStringExtra("wire_globalId");
        }

        mDbHandler = ((OctopusApplication) getApplication()).getDatabaseHandler();
        mNetworkHandler = ((OctopusApplication) getApplication()).getNetworkHandler();

        // The refresh callback touches attachmentsLinearView, which is assigned only in setupView,
        // so it relies on the view having been built before an attachment click.
        this.fileLinkClickListener = new FileLinkClickListenerImpl(
                mNetworkHandler,
                mDbHandler,
                this,
                () ->
                        attachmentsLinearView.invalidate());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hands the menu to the error logger before inflating this screen's own items.
        getErrorLogger().setMenu(menu);
        getMenuInflater().inflate(R.menu.single_wire, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_folder:
                    // Folders are known only once the wire has been shown
                    if (mWireParents == null) {
                        return true;
                    }
                    // With exactly one folder the list opens directly, with the wire id so the
                    // list can jump back to this wire.
                    if (mWireParents.size() == 1) {
                        Intent intent = new Intent(getApplicationContext(), WireListActivity.class);
                        intent.putExtra("wirefolder_globalId", mWireParents.get(0).getGlobalId());
                        intent.putExtra("navigate_to_single_wire", mWireID);
                        startActivity(intent);
                    } else if (mWireParents.size() == 0) {
                        return true;
                    } else {
                        // Several folders let the user choose; the dialog builds its choices from
                        // the same static list.
                        DialogFragment dialog = new FolderPickDialog();
                        dialog.show(getFragmentManager(), "Dialog");
                    }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume refreshes read and favourite state after returning from
        // another screen.
        if (mWireID != null) {
            mWire = mDbHandler.getWire(mWireID);
            // Not stored locally, so the wire is fetched and the view is built later, inside the
            // response callback.
            if (mWire == null) {
                try {
                    mNetworkHandler.getWire(mWireID, new JSONObjectResponse() {
                        @Override
                        public void onResponse(long requestId, JSONObject response) {
                            try {
                                mWire = new Wire();
                                // The wire is parsed from the response's "result" object; any
                                // parse failure is only logged and the screen stays empty.
                                mWire.parseJson(response.getJSONObject("result"));
                                setupView();
                            } catch (Exception ex) {
                                Log.e("Wire", ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(long requestId, VolleyError error) {
                            // The error may be null, and its message may be null too, hence
                            // String.valueOf.
                            if (error != null) {
                                Log.e("SingleWire", String.valueOf(error.getMessage()));
                            }
                        }

                    }, "SingleWire");
                } catch (Exception ex) {
                    Log.e("SingleWire", ex.getMessage());
                }
            } else {
                setupView();
            }
        }
    }

    private void setupView() {
        ActionBar ab = getActionBar();
        // The action bar title changes only for a non-empty wire title, otherwise it keeps its
        // default.
        if (ab != null && mWire.getTitle() != null && !mWire.getTitle().isEmpty()) {
            ab.setTitle(mWire.getTitle());
        }

        // The wire is marked read on each setup, whether it came from the database or the network.
        mDbHandler.setWireRead(mWire.getGlobalId(), true);

        // Folders are looked up by the local id, while read and favourite flags use the global id.
        mWireParents = mDbHandler.getWireFoldersByWireId(mWire.getId());

        ScrollView singleWireScrollView = findViewById(R.id.single_wire_scroll);
        // A ScrollView holds one child and setupView runs on each resume, so the old layout is
        // removed first.
        singleWireScrollView.removeAllViews();

        View view = View.inflate(this, R.layout.layout_wire, null);

        TextView wire_title = view.findViewById(R.id.wire_title);
        TextView wire_date = view.findViewById(R.id.wire_date);
        TextView wire_source = view.findViewById(R.id.wire_source);
        TextView wire_folder = view.findViewById(R.id.wire_folder);
        TextView wire_description = view.findViewById(R.id.wire_description);

        ImageButton wire_expand_button = view.findViewById(R.id.wire_expand_button);
        ImageButton wire_collapse_button = view.findViewById(R.id.wire_collapse_button);
        ImageButton wire_collapse_button2 = view.findViewById(R.id.wire_collapse_button2);

        LinearLayout wire_expanded_layout = view.findViewById(R.id.wire_expanded_layout);
        LinearLayout attachmentsLayout = wire_expanded_layout.findViewById(R.id.wire_attachments_layout);
        this.attachmentsLinearView = wire_expanded_layout.findViewById(R.id.wire_attachments_list_linear_view);
        ImageView attachmentIcon = view.findViewById(R.id.wire_attachment_icon);
        // Attachments are listed only when there is at least one; the paperclip icon follows the
        // same rule.
        if (mWire.getAttachments() != null && mWire.getAttachments().size() > 0) {
            attachmentsLayout.setVisibility(View.VISIBLE);
            attachmentsLinearView.removeAllViews();
            attachmentIcon.setVisibility(View.VISIBLE);

            // The listener is set before children are added so every attachment row can use it.
            attachmentsLinearView.setFileLinkClickListener(this.fileLinkClickListener);

            for (FileLink attachment : mWire.getAttachments()) {
                attachmentsLinearView.addChild(attachment);
            }
        } else {
            attachmentsLayout.setVisibility(View.GONE);
            attachmentIcon.setVisibility(View.GONE);
        }

        // The title is rendered as HTML while the description is set as plain text.
        wire_title.setText(Html.fromHtml(mWire.getTitle()));
        wire_date.setText(Utility.convertTimestampToLocaleString(getApplicationContext(), mWire.getReceived()));
        wire_description.setText(mWire.getText());

        // A null or empty source hides the field rather than showing a blank line.
        if (mWire.getSource() == null || mWire.getSource().isEmpty()) {
            wire_source.setVisibility(View.GONE);
        } else {
            wire_source.setText(mWire.getSource());
        }
        // The folder line is built from the folders loaded above, so it shows no folders if the
        // wire has none.
        wire_folder.setText(Utility.mergeFolderNamesListToString(mWireParents));

        // Expanding shows the full description by lifting the line limit and removing the
        // ellipsis.
        wire_expand_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wire_expanded_layout.setVisibility(View.VISIBLE);
                wire_expand_button.setVisibility(View.GONE);
                wire_collapse_button.setVisibility(View.VISIBLE);
                wire_collapse_button2.setVisibility(View.VISIBLE);

                wire_description.setMaxLines(Integer.MAX_VALUE);
                wire_description.setEllipsize(null);
            }
        });
        // One collapse listener serves both collapse buttons; collapsed, the description is cut to
        // two lines ending in an ellipsis.
        View.OnClickListener collapse = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wire_expanded_layout.setVisibility(View.GONE);
                wire_expand_button.setVisibility(View.VISIBLE);
                wire_collapse_button.setVisibility(View.GONE);
                wire_collapse_button2.setVisibility(View.GONE);

                wire_description.setMaxLines(2);
                wire_description.setEllipsize(TextUtils.TruncateAt.END);
            }
        };
        wire_collapse_button.setOnClickListener(collapse);
        wire_collapse_button2.setOnClickListener(collapse);

        ToggleButton wire_favourite_button = view.findViewById(R.id.wire_favourite_button);
        wire_favourite_button.setChecked(mWire.isFavourite());

        // Each toggle stores the new flag in the database together with a timestamp built from the
        // current time.
        wire_favourite_button.setOnCheckedChangeListener((buttonView, isChecked) -> {
            String timestamp = Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis());
            mDbHandler.setWireFavorite(mWire.getGlobalId(), isChecked, timestamp);
        });

        // The layout starts expanded, matching the state the expand listener produces.
        wire_expanded_layout.setVisibility(View.VISIBLE);
        wire_expand_button.setVisibility(View.GONE);
        wire_collapse_button.setVisibility(View.VISIBLE);
        wire_collapse_button2.setVisibility(View.VISIBLE);

        singleWireScrollView.addView(view);
    }

    @Override
    public void onStop() {
        // mNetworkHandler is null only if onCreate did not reach its assignment.
        if (mNetworkHandler != null) {
            Log.d(TAG, "Cancelling requests...");
            mNetworkHandler.cancelTask(TAG, false);
        }

        super.onStop();
    }

    /**
     * Being static, the dialog has no reference to the activity's fields and relies on the static
     * folder list and wire id.
     */
    public static class FolderPickDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            CharSequence[] folders = new CharSequence[mWireParents == null ? 0 : mWireParents.size()];
            for (int i = 0; i < folders.length; i++) {
                folders[i] = mWireParents.get(i).getName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pick_wirefolder)
                    .setItems(folders, (dialog, which) -> {
                        Intent intent = new Intent(getActivity(), WireListActivity.class);
                        intent.putExtra("wirefolder_globalId", mWireParents.get(which).getGlobalId());
                        // The wire id is optional here; without it the list opens without
                        // navigating to a wire.
                        if (mWireID != null) {
                            intent.putExtra("navigate_to_single_wire", mWireID);
                        }
                        startActivity(intent);
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
