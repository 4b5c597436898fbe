/*
 * Shows one assignment as three stacked row views (top, attachments, bottom) in the bound
 * container, switches between view and edit mode from the action bar, and adds file attachments.
 * onCreate takes the assignment from the application object, or else from an "assignmentId" extra,
 * and fetches it from the network; the response replaces currentAssignment and calls initView,
 * which adds and fills the rows. Leaving edit mode saves the assignment to the database and sends
 * it to the server. An attachment that is picked or captured is uploaded in two steps: the first
 * returns its ids, then it is added to the assignment and stored, then its content is posted to a
 * URL built from its global id.
 */
package cz.lanrito.octopus.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.network.UploadCompletedListener;
import cz.lanrito.octopus.network.UploadFileCompletedListener;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.UploadedFile;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.OctopusFileProvider;
import cz.lanrito.octopus.utils.StorageUtility;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.widgets.AssignmentsDetailAttachmentsRowView;
import cz.lanrito.octopus.widgets.AssignmentsDetailBottomRowView;
import cz.lanrito.octopus.widgets.AssignmentsDetailTopRowView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentDetailsActivity extends BaseActivity
{
	private static final String TAG = "AssignmentsDetail";

    /**
     * Request codes for onActivityResult; each result is matched only against these values.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int FILE_SELECT_CODE = 1;

	AssignmentsDetailAttachmentsRowView assignmentsDetailAttRow;
	AssignmentsDetailTopRowView assignmentsDetailTopRow;
	AssignmentsDetailBottomRowView	assignmentsDetailBottomRowView;
    /**
     * Attachment currently being added. The upload callbacks read this field when they complete,
     * so it is not captured per upload.
     */
    FileLink attachment;

    /**
     * Created during construction on the main thread, so posted toasts run on that thread.
     */
    private final Handler mHandler = new Handler();
    private NetworkHandler networkHandler;
    private DatabaseHandler mDbHandler;
	/**
	 * Set by ButterKnife.bind in onCreate. It must be bound before initView adds rows to it.
	 */
	LinearLayout container;

	/**
	 * Starts as the application's shared assignment and is replaced by the freshly parsed copy
	 * when a fetch succeeds.
	 */
	private Assignment currentAssignment;
	/**
	 * True while the file chooser is open, so a second addAttachment call is ignored until the
	 * FILE_SELECT_CODE result arrives.
	 */
	private boolean mDialogOpened;
	/**
	 * Holds the whole options menu, not a single item, so the home button can look up the edit
	 * item later.
	 */
	Menu editItem;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assignment_details);
	    // Binding must come before any network callback reaches initView, because initView uses
	    // container.
	    ButterKnife.bind(this);
		Utility.setCloseKeyboardBehavior(findViewById(R.id.scrollView3));

	    networkHandler = OctopusApplication.get().getNetworkHandler();
	    mDbHandler = ((OctopusApplication) this.getApplication()).getDatabaseHandler();

	    currentAssignment = OctopusApplication.get().currentAssignment;

//Create the detail row views
	    assignmentsDetailTopRow = new AssignmentsDetailTopRowView(AssignmentDetailsActivity.this, this);
	    // The attachments row also gets the activity itself, so it can call back into methods such
	    // as openAttachment and addAttachment.
	    assignmentsDetailAttRow = new AssignmentsDetailAttachmentsRowView(AssignmentDetailsActivity.this, this);
	    assignmentsDetailBottomRowView = new AssignmentsDetailBottomRowView(AssignmentDetailsActivity.this, this);
	    assignmentsDetailAttRow.setActivityForView(AssignmentDetailsActivity.this);

//Load the assignment and fill the views
	    if (currentAssignment != null) {
		    // Without storage permission there is no fetch here. If the permission is then
		    // granted, onRequestPermissionsResult calls initView with the application's copy as it
		    // stands.
		    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			    // If the assignment has no file link list, nothing is fetched and initView is not
			    // called, so the container stays empty.
			    if (currentAssignment.getFileLinks() != null) {
				    try {
					    networkHandler.getAssignment(currentAssignment.getGlobalId(), new JSONObjectResponse() {
						    @Override
						    public void onResponse(long id, JSONObject result) {
							    try {
								    Assignment assignment = new Assignment();
								    // The assignment is read from the "result" object of the
								    // response. If parsing fails, the stack trace is printed and
								    // the screen is left empty.
								    assignment.parseJson(result.getJSONObject("result"));
								    currentAssignment = assignment;
								    initView();
							    } catch (Exception e) {
								    e.printStackTrace();
							    }
						    }

						    @Override
						    public void onError(long id, VolleyError volleyError) {
							    // String.valueOf keeps a null error message from reaching Log.d as
							    // null.
							    Log.d(TAG, String.valueOf(volleyError.getMessage()));
						    }
					    }, "Assignments");
				    } catch (Exception e) {
					    Log.d(TAG, e.getMessage());
				    }
			    }
		    } else {
			    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
		    }
	    }
	    else {
		    // When there is no shared assignment and no "assignmentId" extra, nothing is loaded or
		    // shown.
		    if (getIntent().hasExtra("assignmentId")) {
			    try {
				    networkHandler.getAssignment(getIntent().getStringExtra("assignmentId"), new JSONObjectResponse() {
					    @Override
					    public void onResponse(long id, JSONObject result) {
						    try {
							    Assignment assignment = new Assignment();
							    assignment.parseJson(result.getJSONObject("result"));
							    currentAssignment = assignment;
							    initView();
						    } catch (Exception e) {
							    Log.e(TAG, e.getMessage());
						    }
					    }

					    @Override
					    public void onError(long id, VolleyError volleyError) {
						    Log.e(TAG, String.valueOf(volleyError.getMessage()));
					    }
				    }, "AssignmentsDetail");
			    } catch (Exception e) {
				    Log.e(TAG, e.getMessage());
			    }
		    }
	    }

    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request 1234 is handled. The 2345 request from addAttachment matches no case, so
		// the chooser opens only on a later addAttachment call.
		switch (requestCode) {
			case 1234: {
				// An empty result array, as when the request is cancelled, counts as denied and
				// closes the activity.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initView();
				} else {
					AlertUtils.shortToast(R.string.storage_permission_denied);
					finish();
				}
			}
		}
	}

	/**
	 * Run at most once. Adding a view that already has a parent throws IllegalStateException. The
	 * rows are stacked in the order top, attachments, bottom.
	 */
	private void initView() {
		container.addView(assignmentsDetailTopRow);
		container.addView(assignmentsDetailAttRow);
		container.addView(assignmentsDetailBottomRowView);

		assignmentsDetailTopRow.setUpScreen(currentAssignment);
		assignmentsDetailBottomRowView.setAssignment(currentAssignment, false, networkHandler, mDbHandler);
		setAttachments(false);
	}

	/**
	 * The first call with a file link list sets up the attachments row, passing the assignment and
	 * the wires stored in the application map under its global id. Later calls, once the row has
	 * an adapter, only switch the adapter's edit mode. A null list does nothing.
	 */
	public void setAttachments(boolean edit){
		if(currentAssignment.getFileLinks()!=null) {
			if (assignmentsDetailAttRow.getAttAdapter() == null) {
				assignmentsDetailAttRow.setAssignment(currentAssignment, edit, networkHandler, mDbHandler);
				assignmentsDetailAttRow.setWires(OctopusApplication.get().assignedWires.get(currentAssignment.getGlobalId()));
			}
			else{
				assignmentsDetailAttRow.getAttAdapter().setEditMode(edit);
			}
		}
	}

	/**
	 * Opens an existing local attachment in another app. goodPath is parsed as a Uri and only its
	 * path part is used, and a missing file returns silently.
	 */
	public void openAttachment(FileLink fileLink, String goodPath) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        File file = new File(Uri.parse(goodPath).getPath());
        if (file.exists() == false) {
            return;
        }

        // The file is exposed through a provider URI, and the read grant flag lets the receiving
        // app open it.
        Uri data = OctopusFileProvider.getOutputUri(this, file);
        String mime = fileLink.getMimeType();

        intent.setDataAndType(data, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException activityException) {
            // When no app can handle the MIME type, the user sees a toast, posted through
            // mHandler.
            mHandler.post(() -> {
                AlertUtils.shortToast(R.string.no_activity_found);
            });

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The error logger gets the menu directly here, without calling the base class's
        // onCreateOptionsMenu.
        getErrorLogger().setMenu(menu);

        getMenuInflater().inflate(R.menu.my_assignments_details, menu);

		editItem = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if(id == R.id.my_assignments_edit){
			// The visibility of the name edit text serves as the mode flag. GONE means view mode,
			// so the tap enters edit mode; otherwise the tap leaves edit mode and saves.
			if (assignmentsDetailTopRow.getAssignmentNameEditText().getVisibility() == View.GONE) {
				loadEditLayout(item);
			} else {
				loadViewLayout(item);
			}
			return true;
		}
		else if(id == android.R.id.home){
			// In edit mode, home leaves edit mode through the stored edit item instead of
			// navigating. In view mode it returns false, so it is not handled here.
			if(assignmentsDetailTopRow.getAssignmentNameEditText().getVisibility() == View.VISIBLE){
				MenuItem menuItem = editItem.findItem(R.id.my_assignments_edit);
				loadViewLayout(menuItem);
				return true;
			}
			return false;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Switches the action bar to edit mode: no up arrow, an empty title and a close logo. The edit
	 * item's icon becomes an arrow, and attachments become editable.
	 */
	public void loadEditLayout(MenuItem item){
		getActionBar().setDisplayHomeAsUpEnabled(false);
		setTitle("");
		getActionBar().setLogo(android.R.drawable.ic_menu_close_clear_cancel);
		assignmentsDetailTopRow.loadEditLayout();

		item.setIcon(R.drawable.arrow_right);
		setAttachments(true);
	}

	/**
	 * Restores the view-mode action bar from currentAssignment, then saves the assignment locally
	 * and sends it with the top row's description text. A successful reply is ignored, and
	 * failures go to the error logger.
	 */
	public void loadViewLayout(MenuItem item){
		assignmentsDetailTopRow.loadViewLayout(currentAssignment);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(currentAssignment.getName());
		getActionBar().setLogo(R.drawable.ic_action_actionbar_logo);
		item.setIcon(R.drawable.ic_action_content_edit);
		item.setIcon(R.drawable.ic_action_content_edit);
		setAttachments(false);

		mDbHandler.updateAssignment(currentAssignment);

		try {
			networkHandler.updateAssignment(currentAssignment, false,
					assignmentsDetailTopRow.getDescriptionString(), new JSONObjectResponse() {
						@Override
						public void onResponse(long id, JSONObject result) {
						}

						@Override
						public void onError(long id, VolleyError volleyError) {
							getErrorLogger().addException(volleyError);
							getErrorLogger().checkExceptions();
						}
					}, "AssignmentsDetail");

		} catch (JSONException e) {
			getErrorLogger().addException(e);
			getErrorLogger().checkExceptions();
		}
	}

    public void addAttachment() {
        if (mDialogOpened) {
            return;
        }

	    // Without permission this only requests it (code 2345). The chooser does not open in the
	    // same call.
	    if (Utility.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.setType("*/*");
		    intent.addCategory(Intent.CATEGORY_OPENABLE);

		    try {
			    // Accepts any MIME type that can be opened as a stream. The flag is set only after
			    // the launch succeeds, so if no file manager is found it stays false.
			    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_upload_file)), FILE_SELECT_CODE);
			    mDialogOpened = true;
		    } catch (ActivityNotFoundException e) {
			    AlertUtils.shortToast(R.string.install_file_manager);
		    }
	    }
	    else{
		    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2345);
	    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Resolves the picked content Uri to a path, size and MIME type. A null result
                    // adds nothing.
                    StorageUtility.StorageFileInfo path = StorageUtility.getPath(this, data.getData());
                    if (path != null) {
                        String filePath = path.filePath;
                        attachment = new FileLink();
                        attachment.setPath(filePath);
                        attachment.setSize(path.fileSize);
                        // The name is the last path segment, for example
                        // "/sdcard/Download/report.pdf" gives "report.pdf".
                        attachment.setName(path.filePath.split("/")[path.filePath.split("/").length - 1]);

                        // Without a MIME type the file is rejected with a toast and nothing is
                        // uploaded.
                        if (path.fileType != null) {
                            // The type is the major MIME part in upper case, for example
                            // "image/png" gives "IMAGE".
                            String fileType = path.fileType.split("/")[0].toUpperCase();
                            attachment.setType(fileType);

                            if (!Utility.isEmptyString(path.fileType)) {
                                attachment.setMimeType(path.fileType);
                            }

	                        File attachmentFile = new File(attachment.getPath());

	                        try {
		                        // The first upload returns an UploadedFile whose ids are copied
		                        // onto the attachment. The attachment is then added to the
		                        // assignment and saved before its content is posted to
		                        // "UploadedFile/<globalId>/Content". A content failure is only
		                        // logged, so the attachment stays listed.
		                        networkHandler.uploadFile(attachmentFile, new UploadCompletedListener() {
			                        @Override
			                        public void onUploadCompleted(UploadedFile att) {
									    attachment.setGlobalId(att.getGlobalId());
									    attachment.setId(att.getId());

									    currentAssignment.getFileLinks().add(attachment);
									    mDbHandler.saveAssignmentAttachment(currentAssignment.getGlobalId(), attachment);

			                            setAttachments(true);

			                            String url = networkHandler.createURL("UploadedFile/" + attachment.getGlobalId() + "/Content");
			                            networkHandler.uploadFile(url, attachmentFile, new UploadFileCompletedListener() {
				                            @Override
				                            public void onUploadCompleted(String response) {
					                            Log.d(TAG, response);
				                            }

				                            @Override
				                            public void onUploadFailed(Exception e) {
					                            Log.e(TAG, e.getMessage());
				                            }
			                            });
							        }

			                        @Override
			                        public void onUploadFailed(Exception e) {
								        Log.e(TAG, e.getMessage());
			                        }
		                        }, "NetworkHandler");
	                        } catch (JSONException e) {
		                        Log.e(TAG, e.getMessage());
	                        }

                        } else {
                            AlertUtils.shortToast(R.string.err_invalid_image);
                        }
                    }
                }
                // Cleared for every result code, including cancel, so addAttachment works again.
                mDialogOpened = false;
                break;
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (data.getData() != null) {
                        FileLink tempDocument = new FileLink();

                        // Map the provider path onto the real external storage path
                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String fakePath = data.getData().getPath();
                        String goodPath = fakePath.replace("external_files", storagePath);

                        tempDocument.setPath(goodPath);
                        tempDocument.setMimeType("image/jpeg");

                        File f = new File(goodPath);
                        // The size is set only if the mapped file exists, and is otherwise left as
                        // FileLink's default. Unlike the chooser path, no name or type is set
                        // here.
                        if (f.exists()) {
                            tempDocument.setSize(f.length());
                        }

                        attachment = tempDocument;
	                    setAndSaveAtt();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    AlertUtils.shortToast(R.string.image_capture_failed);
                }
                break;
            case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (data.getData() != null) {
                        FileLink tempDocument = new FileLink();

                        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String fakePath = data.getData().getPath();
                        String goodPath = fakePath.replace("external_files", storagePath);

                        tempDocument.setPath(goodPath);
                        // Handled the same way as the image capture, except that the MIME type is
                        // fixed to "video/mpeg".
                        tempDocument.setMimeType("video/mpeg");

                        File f = new File(goodPath);
                        if (f.exists()) {
                            tempDocument.setSize(f.length());
                        }

                        attachment = tempDocument;
	                    setAndSaveAtt();
                    }
                } else if (resultCode != RESULT_CANCELED) {
                    AlertUtils.shortToast(R.string.video_capture_failed);
                }
                break;
        }

    }

	/**
	 * Runs the same two-step upload as the chooser path for a captured file held in attachment,
	 * but ignores both upload failures without logging them. The file is final so the callbacks
	 * can use it.
	 */
	public void setAndSaveAtt(){
		final File file = new File(attachment.getPath());

		try {
			networkHandler.uploadFile(file, new UploadCompletedListener() {
				@Override
				public void onUploadCompleted(UploadedFile att) {
					attachment.setGlobalId(att.getGlobalId());
					attachment.setId(att.getId());

					currentAssignment.getFileLinks().add(attachment);
					mDbHandler.saveAssignmentAttachment(currentAssignment.getGlobalId(), attachment);

					setAttachments(true);

					String url = networkHandler.createURL("UploadedFile/" + attachment.getGlobalId() + "/Content");
					networkHandler.uploadFile(url, file, new UploadFileCompletedListener() {
						@Override
						public void onUploadCompleted(String response) {
						}

						@Override
						public void onUploadFailed(Exception e) {
						}
					});
				}

				@Override
				public void onUploadFailed(Exception e) {
				}
			}, "NetworkHandler");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
