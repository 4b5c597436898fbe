/*
 * Edits one personal story (its name, script sections and attachments), keeps it in the local
 * database and, on request, uploads it to the server. onCreate loads a stored story by the "id"
 * extra or starts a blank one with one section, and for a new story it may start a photo or video
 * capture at once. Editor events arrive over the bus between onResume and onPause and keep the
 * story's script JSON and duration label current. saveStory writes the story and any attachments
 * without a database row, and onStop calls it unless mSkipSave is set or the story is still empty.
 * A send starts one upload per attachment; checkUpload counts their callbacks and, after the last
 * one, the story itself is uploaded to a preset or user-chosen folder.
 */
package cz.lanrito.octopus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.dialogs.OkCancelDialog;
import cz.lanrito.octopus.listeners.AttachmentDeletedListener;
import cz.lanrito.octopus.listeners.DialogActionListener;
import cz.lanrito.octopus.modules.AttachmentsLinearView;
import cz.lanrito.octopus.modules.MyStoryFolderSelectDialog;
import cz.lanrito.octopus.modules.WaitDialog;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.network.UploadCompletedListener;
import cz.lanrito.octopus.network.UploadFileCompletedListener;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.MyStoryFolder;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.Script.FormatSelectedListener;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.UploadedFile;
import cz.lanrito.octopus.objects.events.TextChangedEvent;
import cz.lanrito.octopus.objects.events.TextSelectedEvent;
import cz.lanrito.octopus.objects.script.FormattingUtils.TextFormat;
import cz.lanrito.octopus.objects.script.ScriptSection;
import cz.lanrito.octopus.objects.script.Subsection;
import cz.lanrito.octopus.objects.script.TextSubsection;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.AudioRecorder;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.IntentHelper;
import cz.lanrito.octopus.utils.StorageUtility;
import cz.lanrito.octopus.utils.StorageUtility.StorageFileInfo;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.utils.Utils;
import cz.lanrito.octopus.widgets.AudioRecorderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewStoryActivity extends BaseActivity
		implements AttachmentDeletedListener, AudioRecorder.IAudioRecorderDelegate {
	/**
	 * Also used as the tag for the uploads started here, so onStop's cancelTask(TAG, ...) reaches
	 * them.
	 */
	private static final String TAG = "NewStoryActivity";

	/**
	 * Intent actions. Photo and video start a capture from onCreate, but only for a story opened
	 * without an "id" extra; audio starts recording once the menu exists.
	 */
	public static final String ACTION_PHOTO = "com.octopus.extra.PHOTO";

	public static final String ACTION_VIDEO = "com.octopus.extra.VIDEO";

	public static final String ACTION_AUDIO = "com.octopus.extra.AUDIO";

	/**
	 * Request codes for startActivityForResult, told apart again in onActivityResult.
	 */
	private static final int FILE_SELECT_CODE = 1;

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

	/**
	 * When true, onStop skips its autosave. Back, home, cancel, delete and the file chooser set
	 * it; it is cleared when the chooser returns or the cancel dialog is declined.
	 */
	private boolean mSkipSave;

	private Bus bus;

	/**
	 * Stops addAttachment from opening a second file chooser before onActivityResult clears the
	 * flag.
	 */
	private boolean mDialogOpened;

	@Bind(R.id.new_story_name)
	TextView mName;

	@Bind(R.id.script_content)
	LinearLayout mScriptContent;

	@Bind(R.id.my_story_scroll)
	ScrollView mScrollView;

	@Bind(R.id.new_story_attachments_list_linear_view)
	AttachmentsLinearView mAttachmentsList;

	@Bind(R.id.button_add_section)
	ImageButton addSectionButton;

	@Bind(R.id.linFormatToolbar)
	LinearLayout linFormatToolbar;

	@Bind(R.id.txtDuration)
	TextView txtDuration;
	@Bind(R.id.txtAttachments)
	TextView txtAttachments;
	@Bind(R.id.viewSeparator)
	View viewSeparator;

	/**
	 * Built with this activity, which implements the recorder delegate; state changes and finished
	 * recordings come back through onRecorderStateChanged and onRecorderRecordSuccess.
	 */
	private AudioRecorder mAudioRecorder;

	private AudioRecorderView mAudioRecorderView;

	/**
	 * Next element id for a new section, kept above the ids already in the script so each new
	 * section gets a fresh one.
	 */
	private int mCurrentElid = 1;

	private NetworkHandler mNetworkHandler;

	private DatabaseHandler mDatabaseHandler;

	/**
	 * List of attachments
	 */
	private final ArrayList<Attachment> mAttachments = new ArrayList<>();

	private MyStory mStory;

	private Script mScript;

	/**
	 * Pick which capture processMediaIntent starts; the photo branch is checked first.
	 */
	private boolean mTakePhoto = true;

	private boolean mTakeVideo;

	/**
	 * Output location of the capture in progress, read back in onActivityResult because capture
	 * results carry no file.
	 */
	private Uri fileUri;

	/**
	 * True until the story has a database row, so saveStory inserts instead of updating; the
	 * conflict dialog sets it again to save a copy as a new row.
	 */
	private boolean newStory;

	/**
	 * True while a send is in progress; the send menu item only starts a conflict check when it is
	 * false.
	 */
	private boolean mStoryUpload;

	/**
	 * Tracks whether mWaitDialog is showing, so each place that ends a send dismisses it at most
	 * once.
	 */
	private boolean mDialogVisible;

	private WaitDialog mWaitDialog;

	/**
	 * Static, so every instance of this activity shares the lock; it guards
	 * mNumUploadedAttachments, which upload callbacks update.
	 */
	private static final Object mUploadCounterLock = new Object();

	/**
	 * Counts attachments whose upload has ended, in success or failure. It goes back to zero once
	 * it reaches the total, and in onStop, which cancels uploads in flight.
	 */
	private int mNumUploadedAttachments;

	/**
	 * Set in onCreateOptionsMenu and null before it runs.
	 */
	private Menu mMenu;

	private MenuItem mMenuItemSend;

	private MenuItem mMenuItemRecord;
	/**
	 * Set after the conflict dialog has saved a copy; from then on saveStory returns at once, so
	 * the onStop that follows finish does not write over the copy.
	 */
	private boolean skipCopySaved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_story);


		// Must come after setContentView, because the finder looks the views up in the content
		// that was just set.
		ButterKnife.bind(this);

		OctopusApplication application = (OctopusApplication) getApplication();
		mDatabaseHandler = application.getDatabaseHandler();
		mNetworkHandler = application.getNetworkHandler();
		mAttachmentsList.setDeletedListener(this);

		// mutate gives this button its own drawable state, so the tint does not spread to other
		// views that share the same drawable.
		addSectionButton.getDrawable().mutate().
				setColorFilter(ContextCompat.getColor(this, R.color.blue_button_active), PorterDuff.Mode.SRC_ATOP);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View player = inflater.inflate(R.layout.popup_audio_recorder, null);
		mAudioRecorder = new AudioRecorder(this, AudioRecorder.PlayerParentType.MY_STORY);
		mAudioRecorderView = new AudioRecorderView(findViewById(R.id.my_item_main_layout), player);

		Intent intent = getIntent();

		// With a preset folder, later sends upload straight to it and skip both the folder picker
		// and the conflict check.
		if (intent.hasExtra("folder_id")) {
			folderId = intent.getStringExtra("folder_id");
			folderName = intent.getStringExtra("folder_name");
		}

		if (intent.hasExtra("id")) {
			Long id = intent.getLongExtra("id", 0);
			// An id with no stored story falls through to the else branch, which starts a blank
			// story just like the no-id case.
			mStory = mDatabaseHandler.getMyStoryById(id);
			if (mStory != null) {
				newStory = false;
				txtDuration.setText(getString(R.string.story_duration) + " " + mStory.getStoryDuration(this));

				mName.setText(mStory.getName());

				mScript = mStory.getScript(this);
				Script script = mStory.getScript(this);

				if (script != null) {
					ArrayList<ScriptSection> sections = script.getSections();

					// Finds the largest elid and then goes one past it. Example: elids 2, 5 and 3
					// leave mCurrentElid at 5, and 6 after the increment.
					if (sections != null && sections.size() > 0) {
						mCurrentElid = sections.get(0).getElid();

						for (ScriptSection section : sections) {
							if (section.getElid() > mCurrentElid) {
								mCurrentElid = section.getElid();
							}
						}

						mCurrentElid++;
					}
				}
			}
			else {
				mStory = new MyStory();
				mScript = new Script(NewStoryActivity.this);
				mScript.addNewSection(mCurrentElid);
				mCurrentElid++;

				newStory = true;
			}

			// Attachments come from the stored story first; reloadAttachments then adds any links
			// not already present.
			mAttachments.clear();
			for (Attachment attachment : mStory.getAttachments()) {
				mAttachments.add(attachment);
			}

			reloadAttachments();
		}
		else {
			mStory = new MyStory();
			mScript = new Script(NewStoryActivity.this);
			mScript.addNewSection(mCurrentElid);
			newStory = true;
			mCurrentElid++;

			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_PHOTO)) {
					mTakePhoto = true;
					mTakeVideo = false;
					processMediaIntent();
				}
				else if (action.equals(ACTION_VIDEO)) {
					mTakePhoto = false;
					mTakeVideo = true;
					processMediaIntent();
				}
			}
		}


		// Built once here and reused for every send.
		mWaitDialog = new WaitDialog();
		mWaitDialog.setTitle(getResources().getString(R.string.my_story_sychronization_title));
		mWaitDialog.setDialogText(getResources().getString(R.string.my_wire_synchronization_content));
		mWaitDialog.setModal();

		refreshView();
	}

	/**
	 * Set from the latest TextSelectedEvent; toolbar clicks pass the chosen format to it.
	 */
	private FormatSelectedListener formatListener;

	@Subscribe
	public void textSelectedEvent(TextSelectedEvent event) {
		// Shows the format toolbar whenever text is selected and remembers which editor should
		// receive the format.
		if (linFormatToolbar.getVisibility() != View.VISIBLE) {
			linFormatToolbar.setVisibility(View.VISIBLE);
		}

		formatListener = event.getFormatSelectedListener();
	}

	@OnClick(R.id.button_add_section)
	public void addSectionClick() {
		onButtonPressedSectionAdd();
	}

	/**
	 * Formats currently toggled on from the toolbar; a second click on the same button sends
	 * NORMAL and removes that format.
	 */
	private ArrayList<TextFormat> formatAdded = new ArrayList<>();

	/**
	 * Each format button toggles: the first click sends its format and records it, the next click
	 * sends NORMAL. Example: Bold, Italic, Bold sends BOLD, ITALIC, NORMAL and leaves only ITALIC
	 * recorded. The remove button only hides the toolbar and leaves formatAdded unchanged.
	 */
	@OnClick({R.id.relBold, R.id.relItalic, R.id.relUnderline, R.id.relIgnore, R.id.relDontCount, R.id.relRemove})
	public void toolbarClick(View view) {
		switch (view.getId()) {
			case R.id.relBold:
				if (!formatAdded.contains(TextFormat.BOLD)) {
					formatListener.formatSelected(TextFormat.BOLD);
					formatAdded.add(TextFormat.BOLD);
				}
				else {
					formatListener.formatSelected(TextFormat.NORMAL);
					formatAdded.remove(TextFormat.BOLD);
				}
				break;

			case R.id.relItalic:
				if (!formatAdded.contains(TextFormat.ITALIC)) {
					formatListener.formatSelected(TextFormat.ITALIC);
					formatAdded.add(TextFormat.ITALIC);
				}
				else {
					formatListener.formatSelected(TextFormat.NORMAL);
					formatAdded.remove(TextFormat.ITALIC);
				}
				break;

			case R.id.relUnderline:
				if (!formatAdded.contains(TextFormat.UNDERLINE)) {
					formatListener.formatSelected(TextFormat.UNDERLINE);
					formatAdded.add(TextFormat.UNDERLINE);
				}
				else {
					formatListener.formatSelected(TextFormat.NORMAL);
					formatAdded.remove(TextFormat.UNDERLINE);
				}
				break;

			case R.id.relIgnore:
				if (!formatAdded.contains(TextFormat.DONT_COUNT)) {
					formatListener.formatSelected(TextFormat.DONT_COUNT);
					formatAdded.add(TextFormat.DONT_COUNT);
				}
				else {
					formatListener.formatSelected(TextFormat.NORMAL);
					formatAdded.remove(TextFormat.DONT_COUNT);
				}
				break;

			case R.id.relDontCount:
				if (!formatAdded.contains(TextFormat.IGNORE)) {
					formatListener.formatSelected(TextFormat.IGNORE);
					formatAdded.add(TextFormat.IGNORE);
				}
				else {
					formatListener.formatSelected(TextFormat.NORMAL);
					formatAdded.remove(TextFormat.IGNORE);
				}
				break;

			case R.id.relRemove:
				linFormatToolbar.setVisibility(View.GONE);
				break;
		}
	}

	@Subscribe
	public void textChanged(TextChangedEvent event) {
		try {
			// Rebuilds the script JSON on each edit so the duration reflects the current text; any
			// failure is swallowed and the label keeps its old value.
			mStory.setScriptJSON(mScript.toJSON().toString());
			txtDuration.setText(getString(R.string.story_duration) + " " + mStory.getStoryDuration(this));

		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the editor views of all script sections
	 */
	private void refreshView() {
		// Clears first so that no section is shown twice; the section order follows the script.
		mScriptContent.removeAllViews();
		for (ScriptSection section : mScript.getSections()) {
			// Each editor's remove callback leads to onButtonPressedSectionRemove, which rebuilds
			// the whole view again.
			mScriptContent.addView(section.getEditorView(new Script.ScriptSectionListener() {
				@Override
				public void onScriptSectionRemoved(ScriptSection item) {
					onButtonPressedSectionRemove(item);
				}
			}));
		}
		// Enables every EditText after the rebuild, including ones nested inside section layouts.
		toggleEditTexts(mScriptContent, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getErrorLogger().setMenu(menu);
		getMenuInflater().inflate(R.menu.new_story, menu);

		mMenu = menu;
		// The menu items are only available after this runs, which is why recording for an audio
		// action starts here and not in onCreate.
		mMenuItemSend = menu.findItem(R.id.action_send_my_story);
		mMenuItemRecord = menu.findItem(R.id.action_record);

		menu.findItem(R.id.action_send_my_story).setVisible(true);

		if (ACTION_AUDIO.equals(getIntent().getAction())) {
			recordAudio();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home saves here and sets mSkipSave, so the onStop that follows does not save a
				// second time; an empty story is not saved at all.
				mSkipSave = true;
				if (!ignoreEmptyStory()) {
					try {
						saveStory(false, false);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.action_add_new_camera_content:
				showTakeDialog();
				break;

			case R.id.action_add_attachment_my_story:
				addAttachment();
				break;

			case R.id.action_record:
				recordAudio();
				break;

			case R.id.action_delete_my_story:
				// The story is deleted only after the user confirms; skipSave stops onStop from
				// writing the deleted story back to the database.
				OkCancelDialog dialog = new OkCancelDialog();
				Bundle args = new Bundle();
				args.putInt("title", R.string.new_story_delete_title);
				args.putInt("message", R.string.new_wire_delete_message);
				dialog.setArguments(args);
				dialog.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mStory != null) {
							mDatabaseHandler.deleteMyStory(mStory);
							skipSave();
							Toast.makeText(NewStoryActivity.this, R.string.new_story_deleted, Toast.LENGTH_SHORT).show();
							NewStoryActivity.this.setResult(1);
							NewStoryActivity.this.finish();
						}
					}
				});
				dialog.show(getFragmentManager(), "DeleteDialog");
				break;

			case R.id.action_cancel_my_story:
				// Set before the dialog opens; declining clears it again, and confirming finishes
				// without saving.
				mSkipSave = true;
				CancelMyStoryDialog cancelMyStoryDialog = new CancelMyStoryDialog();
				cancelMyStoryDialog.setDialogActionListener(new DialogActionListener() {
					@Override
					public void onPositiveButton() {

					}

					@Override
					public void onNegativeButton() {
						mSkipSave = false;
					}
				});
				cancelMyStoryDialog.show(getFragmentManager(), "CancelDialog");
				break;

			case R.id.action_save_my_story:
				if (!ignoreEmptyStory()) {
					try {
						// With a preset folder the save button sends the story and leaves the
						// switch before finish, so the activity stays open until the upload ends.
						// Otherwise the story is saved with a toast and the activity finishes.
						if (folderId != null) {
							IntentHelper.storyCreated = true;
							mStory.setName(mName.getText().toString());
							mStory.setModified(Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
							mStory.setScriptVersion(1);

							sendMyStory();
							break;
						}
						else {
							saveStory(true, false);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					finish();
				}
				break;

			case R.id.action_send_my_story:
				if (!ignoreEmptyStory()) {
					// With a preset folder the story is uploaded at once. Otherwise a conflict
					// check runs when no send is in progress, the story is saved locally, and the
					// send item stays disabled until the send ends or fails.
					if (folderId != null) {
						IntentHelper.storyCreated = true;
						mStory.setName(mName.getText().toString());
						mStory.setModified(Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));
						mStory.setScriptVersion(1);

						sendMyStory();
					}
					else {
						if (!mStoryUpload) {
							checkStoryConflict();
						}

						try {
							saveStory(false, false);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}

						item.setEnabled(false);
					}
				}
				break;

			case R.id.action_presenter:
				goFullPresenterMode();
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void goFullPresenterMode() {
		// Hands the story to the full-screen presenter through the shared Common holder, with HTML
		// tags removed from the script JSON; the intent carries only ids and flags.
		Story story = new Story();
		story.setName(mStory.getName());
		story.setScript(mStory.getScript(this));
		String scriptJson = Utils.removeHtmlTags(mStory.getScriptJSON());
		story.setScriptJSON(scriptJson);
		Common.get().story = story;

		Intent intent = new Intent(this, FullScreenPresenter.class);
		intent.putExtra("presenter_fragment_item_id", mStory.getId());
		intent.putExtra("ARG_STORY_ID", mStory.getGlobalId());
		intent.putExtra("autoScrolling", false);
		intent.putExtra("storySelected", 0);

		startActivity(intent);
	}

	/**
	 * Uploads the attachments and then the story to the server
	 */
	private void sendMyStory() {
		// The send is marked in progress and the modal wait dialog is shown before any network
		// call starts.
		mStoryUpload = true;
		mWaitDialog.show(getFragmentManager(), "WaitDialog");
		mDialogVisible = true;
		mStory.setAttachments(mAttachments);

		// Each attachment falls into one of three cases, and every path through a case, success or
		// failure, ends in exactly one checkUpload call, so the counter reaches the total once all
		// attachments are done.
		if (mAttachments.size() > 0) {
			final int numAttachments = mAttachments.size();
			for (final Attachment currentAttachment : mAttachments) {
				final File f = new File(currentAttachment.getRealPath());

				// No global id yet: create the server file record first, store its id locally with
				// sync time 0, then upload the content to UploadedFile/<id>/Content.
				if (Utility.isEmptyString(currentAttachment.getGlobalId())) {
					try {
						mNetworkHandler.uploadFile(f, new UploadCompletedListener() {
							@Override
							public void onUploadCompleted(UploadedFile attachment) {
								currentAttachment.setGlobalId(attachment.getGlobalId());
								mDatabaseHandler.updateMyStoryAttachment(currentAttachment, mStory.getId(), 0);

								String uploadFileURL = mNetworkHandler.createURL("UploadedFile/" + attachment.getGlobalId() + "/Content");
								mNetworkHandler.uploadFile(uploadFileURL, f, new UploadFileCompletedListener() {
									@Override
									public void onUploadCompleted(String response) {
										if (!NetworkHandler.verifyResponse(response)) {
											getErrorLogger().addException(new Exception(response));
											checkUpload(numAttachments);
											return;
										}

										// A non-zero lastSync marks the content as uploaded, so
										// later sends put this attachment in the already-synced
										// case.
										long timestamp = System.currentTimeMillis();
										mDatabaseHandler.updateMyStoryAttachment(currentAttachment, mStory.getId(), timestamp);
										currentAttachment.setLastSync(timestamp);
										checkUpload(numAttachments);
									}

									@Override
									public void onUploadFailed(Exception e) {
										getErrorLogger().addException(e);
										checkUpload(numAttachments);
									}
								});
							}

							@Override
							public void onUploadFailed(Exception e) {
								getErrorLogger().addException(e);
								checkUpload(numAttachments);
							}
						}, TAG);

					} catch (JSONException e) {
						getErrorLogger().addException(e);
						checkUpload(numAttachments);
					}
				}
				else if (!Utility.isEmptyString(currentAttachment.getGlobalId()) && currentAttachment.getLastSync() == 0) {
					String uploadFileURL = mNetworkHandler.createURL(
							"UploadedFile/" + currentAttachment.getGlobalId() + "/Content");

					mNetworkHandler.uploadFile(uploadFileURL, f, new UploadFileCompletedListener() {
						@Override
						public void onUploadCompleted(String response) {
							if (!NetworkHandler.verifyResponse(response)) {
								getErrorLogger().addException(new Exception(response));
								checkUpload(numAttachments);
								return;
							}

							long timestamp = System.currentTimeMillis();
							mDatabaseHandler.updateMyStoryAttachment(currentAttachment,
									mStory.getId(), timestamp);
							currentAttachment.setLastSync(timestamp);
							checkUpload(numAttachments);
						}

						@Override
						public void onUploadFailed(Exception e) {
							getErrorLogger().addException(e);
							checkUpload(numAttachments);
						}
					});
				}
				else {
					// Already synced: there is nothing to upload, but the attachment still counts
					// toward the total.
					checkUpload(numAttachments);
				}
			}
		}
		else {
			// With no attachments there is nothing to wait for, so the send goes straight to the
			// folder step.
			showUploadStoryDialog();
		}
	}

	/**
	 * Read from the intent extras in onCreate; while set, sends use this folder without asking the
	 * user.
	 */
	private String folderId = null;
	private String folderName = null;

	/**
	 * Shows dialog to send a story to myStory folders
	 */
	private void showUploadStoryDialog() {
		// A preset folder is wrapped in a MyStoryFolder and uploaded without showing the picker.
		if (folderId != null) {
			MyStoryFolder folder = new MyStoryFolder();
			folder.setFolderId(folderId);
			folder.setFolderName(folderName);

			uploadMyStory(folder);
			return;
		}

		MyStoryFolderSelectDialog dialog = new MyStoryFolderSelectDialog();
		dialog.setErrorLogger(getErrorLogger());
		dialog.setCancelable(false);
		dialog.setDelegate(new MyStoryFolderSelectDialog.SendItemListener() {
			@Override
			public void onSendItem(final MyStoryFolder folder) {
				uploadMyStory(folder);
			}

			@Override
			public void onCanceled() {
				// Cancelling the picker ends the send: the wait dialog closes, the in-progress
				// flag clears and the send item is enabled again.
				if (mWaitDialog != null && mDialogVisible) {
					mWaitDialog.dismissAllowingStateLoss();
				}
				mDialogVisible = false;
				mStoryUpload = false;
				mMenuItemSend.setEnabled(true);
			}
		});

		try {
			// This can run from an upload callback after the activity has started finishing; the
			// dialog is then skipped, and a state-loss IllegalStateException is logged instead of
			// crashing.
			if (!isFinishing())
				dialog.show(getFragmentManager(), TAG);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Showing dialog after exit: " + e.getMessage());
		}
	}

	private void uploadMyStory(MyStoryFolder folder) {
		try {
			// A folder named private, in any letter case, is passed to the upload as null.
			if (folder.getFolderName().equalsIgnoreCase("private")) {
				folder = null;
			}

			mNetworkHandler.uploadMyStory(mStory, folder, false, new JSONObjectResponse() {
				@Override
				public void onResponse(long timestamp, JSONObject response) {
					mStoryUpload = false;
					try {
						// The server's result.globalId links the local story to its server copy,
						// and the status update records the sync time.
						String globalId = response.getJSONObject("result").getString("globalId");
						mStory.setGlobalId(globalId);
						mDatabaseHandler.updateMyStoryStatus(mStory,
								Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis()));

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mWaitDialog != null && mDialogVisible) {
									mWaitDialog.dismissAllowingStateLoss();
									mDialogVisible = false;
								}
								mMenuItemSend.setEnabled(true);
								// The activity finishes with result 1 only when the error logger
								// reports no recorded exceptions, including ones from attachment
								// uploads; otherwise it stays open.
								if (!getErrorLogger().checkExceptions()) {
									AlertUtils.shortToast(R.string.new_story_succ_synchronized);
									setResult(1);
									finish();
								}
							}
						});
					} catch (JSONException e) {
						// A response without result.globalId is logged along with the raw
						// response, and the send ends the same way as on a network error.
						mStoryUpload = false;
						getErrorLogger().addException(e, response.toString());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mMenuItemSend.setEnabled(true);
								if (mWaitDialog != null && mDialogVisible) {
									mWaitDialog.dismissAllowingStateLoss();
									mDialogVisible = false;
								}
								getErrorLogger().checkExceptions();
							}
						});
					}
				}

				@Override
				public void onError(long timestamp, VolleyError error) {
					mStoryUpload = false;
					getErrorLogger().addException(error);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMenuItemSend.setEnabled(true);
							if (mWaitDialog != null && mDialogVisible) {
								mWaitDialog.dismissAllowingStateLoss();
								mDialogVisible = false;
							}
							getErrorLogger().checkExceptions();
						}
					});
				}
			}, TAG);
		} catch (JSONException e) {
			// If building the request fails, the send ends the same way as on a network error.
			mStoryUpload = false;
			getErrorLogger().addException(e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mMenuItemSend.setEnabled(true);
					if (mWaitDialog != null && mDialogVisible) {
						mWaitDialog.dismissAllowingStateLoss();
						mDialogVisible = false;
					}
					getErrorLogger().checkExceptions();
				}
			});
		}
	}

	private void checkUpload(int attachmentsCount) {
		// Called once for each finished attachment. Under the shared lock it counts them, and on
		// the last one it starts the folder step and resets the count for the next send. Example:
		// with 3 attachments, the third call sees 3 == 3.
		synchronized (mUploadCounterLock) {
			mNumUploadedAttachments++;

			if (mNumUploadedAttachments == attachmentsCount) {
				showUploadStoryDialog();
				mNumUploadedAttachments = 0;
			}
		}
	}

	private void checkStoryConflict() {
		try {
			// A story that was never uploaded has no global id, so there is nothing to conflict
			// with and it is sent at once.
			if (mStory.getGlobalId() == null || mStory.getGlobalId().isEmpty()) {
				sendMyStory();
				return;
			}

			mNetworkHandler.getStory(mStory.getGlobalId(), new JSONObjectResponse() {
				@Override
				public void onResponse(long timestamp, JSONObject response) {
					try {
						MyStory newStory = new MyStory();
						newStory.parseJson(response.getJSONObject("result"));

						// A conflict needs both a newer server version and a positive local
						// version. Example: server 3 and local 2 shows the dialog; server 2 and
						// local 2 sends; a local version of 0 always sends.
						if (newStory.getScriptVersion() > mStory.getScriptVersion() &&
								mStory.getScriptVersion() > 0) {
							showConflictDialog();
						}
						else {
							sendMyStory();
						}
					} catch (JSONException e) {
						getErrorLogger().addException(e, response.toString());
						getErrorLogger().checkExceptions();
						mMenuItemSend.setEnabled(true);
					}
				}

				@Override
				public void onError(long timestamp, VolleyError error) {
					getErrorLogger().addException(error);
					getErrorLogger().checkExceptions();
					mMenuItemSend.setEnabled(true);
				}
			}, "MyStoriesListActivity");
		} catch (JSONException e) {
		}
	}

	private void showConflictDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewStoryActivity.this);
		alertDialog.setTitle(R.string.story_conflict);
		alertDialog.setMessage(R.string.conflict_description);

		// Keep copy clears the global id and saves the story as a new row, with a copy name and
		// script version 1, then finishes without sending; skipCopySaved stops any later save.
		alertDialog.setPositiveButton(R.string.keep_copy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				newStory = true;
				mStory.setGlobalId("");

				try {
					saveStory(true, true);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				skipCopySaved = true;
				finish();
			}
		});

		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel ends the send and enables the send item again, leaving the local story as
				// it was.
				mStoryUpload = false;
				mMenuItemSend.setEnabled(true);
				dialog.dismiss();
			}
		});

		alertDialog.create().show();
	}

	/**
	 * Saves story to local database (only local changes)
	 */
	private void saveStory(boolean showDialog, boolean copyStory) throws JSONException, ExecutionException {
		// Once a conflict copy has been saved, any further save is skipped.
		if (skipCopySaved) {
			return;
		}

		// An empty name is replaced by the default title, so the story is never stored without a
		// name.
		if (mName.getText().toString().isEmpty()) {
			mName.setText(getResources().getString(R.string.my_wire_default_title));
		}

		long timestamp = System.currentTimeMillis();

		// A copy gets a name derived from the current one and script version 1; the name field
		// itself keeps the old text.
		if (copyStory) {
			mStory.setScriptVersion(1);
			mStory.setName(Utils.getCopyName(mName.getText().toString()));
		}
		else {
			mStory.setName(mName.getText().toString());
		}
		mStory.setModified(Utility.convertUnixTimestampToStringTimestamp(timestamp));
		mStory.setScriptJSON(mScript.toJSON().toString());

		// A new story is inserted and gets its database id before processAttachments runs, because
		// the attachment rows are linked by that id; clearing newStory makes later saves update
		// the same row.
		if (newStory) {
			mStory.setCreated(Utility.convertUnixTimestampToStringTimestamp(timestamp));
			mStory.setScriptVersion(1);
			mStory.setId(mDatabaseHandler.saveMyStory(mStory));
			processAttachments();
			newStory = false;
		}
		else {
			mDatabaseHandler.updateMyStory(mStory);
			processAttachments();
		}

		if (showDialog) {
			AlertUtils.shortToast(R.string.new_story_saved);
		}
	}

	private void processAttachments() {
		for (Attachment attachment : mAttachments) {
			// Only attachments with an id of 0 or less have no row yet. Audio recordings first get
			// the new path returned by audioRecorderMoveToDocuments, and each one is then saved
			// with sync time 0 and takes its row id. Rows that already exist are left as they are.
			if (attachment.getId() <= 0) {
				if (AudioRecorder.isAudioRec(attachment.getRealPath())) {
					attachment.setRealPath(mAudioRecorder.audioRecorderMoveToDocuments(attachment, mStory));
				}

				attachment.setId(mDatabaseHandler.saveMyStoryAttachment(attachment, mStory.getId(), 0));
			}
		}
	}

	@Override
	public void onDeletedAttachment(Attachment attachment) {
		// A null attachment is ignored; otherwise it leaves both the in-memory list and its
		// database row.
		if (attachment != null) {
			mAttachments.remove(attachment);
			mDatabaseHandler.removeMyStoryAttachment(attachment.getId(), mStory.getId());
		}
	}

	@Override
	public void onPlayAttachment(Attachment attachment) {
		mAudioRecorder.audioRecorderPlay(attachment);
	}

	/**
	 * Lets dialogs such as CancelMyStoryDialog stop onStop from saving.
	 */
	public void skipSave() {
		mSkipSave = true;
	}

	/**
	 * Toggles enabled status for each EditText in ViewGroup
	 *
	 * @param vg ViewGroup
	 * @param enable True for enabled, false for disabled
	 */
	private void toggleEditTexts(ViewGroup vg, boolean enable) {
		// Recurses into nested groups so EditTexts at any depth are reached; other leaf views are
		// left alone.
		for (int i = 0; i < vg.getChildCount(); i++) {
			if (vg.getChildAt(i) instanceof ViewGroup) {
				toggleEditTexts(((ViewGroup) vg.getChildAt(i)), enable);
			}
			else if (vg.getChildAt(i) instanceof EditText) {
				((EditText) vg.getChildAt(i)).setEnabled(enable);
			}
		}
	}

	private void addAttachment() {
		if (mDialogOpened) {
			return;
		}

		// Without storage permission this asks with code 2345 and returns;
		// onRequestPermissionsResult calls it again once the permission is granted.
		if (!Utility.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					2345);
			return;
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Kept set while the chooser covers this activity so onStop does not save then;
		// onActivityResult clears it.
		mSkipSave = true;

		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.select_upload_file)), FILE_SELECT_CODE);
			// Set only after the chooser has started, so a failed start still allows another try.
			mDialogOpened = true;
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, getString(R.string.install_file_manager), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends one attachment per story link not yet in mAttachments, matched by global id, then
	 * rebuilds the list views from all of mAttachments.
	 */
	private void reloadAttachments() {
		mAttachmentsList.removeAllViews();

		if (mStory.getmLinks() != null && mStory.getmLinks().size() > 0) {
			for (int i = 0; i < mStory.getmLinks().size(); i++) {
				FileLink link = mStory.getmLinks().get(i);

				boolean added = false;
				for (Attachment present : mAttachments) {
					// A link whose global id matches any attachment already present is skipped, so
					// repeated reloads never add it twice.
					if (present.getGlobalId().equals(link.getGlobalId())) {
						added = true;
					}
				}
				if (added) {
					continue;
				}

				Attachment attachment = new Attachment();
				attachment.setId(link.getId());
				attachment.setLastSync(link.getLastSync());
				attachment.setMimeType(link.getMimeType() != null ? link.getMimeType() : "");
				attachment.setRealPath(link.getPath() != null ? link.getPath() : "");
				attachment.setSize(link.getSize());
				// The story's long id is narrowed to int for the wire id.
				attachment.setWireId((int) mStory.getId());
				attachment.setGlobalId(link.getGlobalId());

				mAttachments.add(attachment);
			}
		}

		for (Attachment attachment : mAttachments) {
			mAttachmentsList.addChild(attachment);
		}

		// The attachments heading and its separator are shown only when there is at least one
		// attachment.
		if (mAttachments == null || mAttachments.size() == 0) {
			txtAttachments.setVisibility(View.GONE);
			viewSeparator.setVisibility(View.GONE);
		}
		else {
			txtAttachments.setVisibility(View.VISIBLE);
			viewSeparator.setVisibility(View.VISIBLE);
		}
	}

	private void processMediaIntent() {
		// Asks for storage permission with code 1234 and returns; once it is granted, this runs
		// again with the same photo or video choice.
		if (!Utility.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					1234);
			return;
		}

		if (mTakePhoto) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			fileUri = Utility.getOutputMediaFileUri(1, this);

			// If no output uri could be made, no capture starts.
			if (fileUri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				// Lets the camera app read the output uri it was given.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
		else if (mTakeVideo) {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			fileUri = Utility.getOutputMediaFileUri(2, this);

			if (fileUri != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				// A quality value of 1 asks the camera app for high-quality video.
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	private void showTakeDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewStoryActivity.this);
		alertDialog.setTitle(R.string.take_dialog_title).
				setSingleChoiceItems(R.array.media_types, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 of media_types chooses photo and item 1 chooses video; the choice
						// is stored before processMediaIntent reads it.
						if (which == 0) {
							mTakePhoto = true;
							mTakeVideo = false;
							dialog.dismiss();
							processMediaIntent();
						}
						else if (which == 1) {
							mTakePhoto = false;
							mTakeVideo = true;
							dialog.dismiss();
							processMediaIntent();
						}
					}
				});

		alertDialog.create().show();
	}

	/**
	 * Returns true if the story has no name, a single empty text section
	 * and no attachments, so there is nothing worth saving.
	 *
	 * @return True if the story is empty and unused, false otherwise
	 */
	public boolean ignoreEmptyStory() {
		// A non-empty name alone is enough to make the story worth saving.
		if (!mName.getText().toString().isEmpty()) {
			return false;
		}

		// Otherwise the story counts as empty only with one section, no attachments, and a single
		// text subsection whose text is empty.
		if (mScript != null && mScript.getSections().size() == 1 && mAttachments.size() == 0) {
			ScriptSection section = mScript.getSections().get(0);

			if (section.getSubsections().size() == 1) {
				Subsection subsection = section.getSubsections().get(0);
				if (subsection instanceof TextSubsection &&
						Utility.isEmptyString(((TextSubsection) subsection).getText())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sets enables state to menu elements
	 *
	 * @param enable True for enabled, otherwise false
	 * @param exception MenuItem excepted.
	 */
	private void setInterfaceEnabled(boolean enable, MenuItem exception) {
		// Every item except the given one is switched, and disabled items are dimmed to alpha 64
		// out of 255. Each such item is expected to have an icon, because its alpha is set
		// directly.
		for (int i = 0; i < mMenu.size(); i++) {
			if (!mMenu.getItem(i).equals(exception)) {
				mMenu.getItem(i).setEnabled(enable);
				mMenu.getItem(i).getIcon().setAlpha(enable ? 255 : 64);
			}
		}
	}

	private void recordAudio() {
		// Without microphone permission this asks with code 3456 and returns; the grant result
		// calls it again.
		if (!Utility.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.RECORD_AUDIO },
					3456);
			return;
		}

		// The record item stays disabled until onRecorderStateChanged enables it again.
		mMenuItemRecord.setEnabled(false);

		// The same item starts recording when the recorder is idle, and stops recording or
		// playback otherwise.
		switch (mAudioRecorder.getState()) {
			case OFF:
				mAudioRecorder.audioRecorderRecord();
				break;

			case RECORDING:
			case PLAYING:
				mAudioRecorder.audioRecorderStop();
				break;

			default:
				break;
		}
	}

	@Override
	public void onRecorderStateChanged(AudioRecorder.PlayerStateType state) {
		// While recording or playing, all other menu items are disabled and the record item
		// becomes a red stop icon; OFF restores the items and the record icon. The popup view is
		// told the same state.
		switch (state) {
			case OFF:
				setInterfaceEnabled(true, mMenuItemRecord);
				mMenuItemRecord.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_record, null));
				mMenuItemRecord.setEnabled(true);
				break;

			case RECORDING:
			case PLAYING:
				setInterfaceEnabled(false, mMenuItemRecord);
				mMenuItemRecord.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_stop, null));
				mMenuItemRecord.getIcon().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
				mMenuItemRecord.setEnabled(true);
				break;

			default:
				break;
		}

		mAudioRecorderView.onAudioPlayerChanged(state);
	}

	@Override
	public void onRecorderRecordSuccess(File path) {
		Attachment attachment = new Attachment();
		// The size is read from the finished file on disk; the attachment only gets a database row
		// at the next saveStory.
		attachment.setRealPath(path.getAbsolutePath());
		attachment.setMimeType("audio/mp4");
		attachment.setSize(path.length());
		mAttachments.add(attachment);

		reloadAttachments();
	}

	private void onButtonPressedSectionAdd() {
		// The new section takes the current elid, and the counter then moves on so the next
		// section gets a fresh one.
		mScript.addNewSection(mCurrentElid);
		refreshView();

		// Scrolling is posted so it runs after the rebuilt views are laid out; scrolling at once
		// could stop short of the new section.
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		mCurrentElid++;
	}

	private void onButtonPressedSectionRemove(final ScriptSection item) {
		mScript.removeSection(item);
		refreshView();
	}

	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes this
	 * activity's attachments.
	 */
	public List<Attachment> onGetCurrentAttachments() {
		return mAttachments;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
				// Capture results bring no file back, so the file is found through the fileUri
				// stored in processMediaIntent.
				if (resultCode == RESULT_OK) {
					if (fileUri != null) {
						Attachment attachment = new Attachment();
						String folder = Environment.getExternalStorageDirectory().getAbsolutePath();

						// Map the provider path back to the external storage path
						String realPath = fileUri.getPath().replace("external_files", folder);
						attachment.setRealPath(realPath);
						attachment.setMimeType("video/mpeg");
						File f = new File(realPath);

						// The size is set only if a file exists at the mapped path.
						if (f.exists()) {
							attachment.setSize(f.length());
						}
						mAttachments.add(attachment);
						reloadAttachments();
					}
				} else if (resultCode != RESULT_CANCELED) {
					Toast.makeText(this, getString(R.string.video_capture_failed), Toast.LENGTH_SHORT).show();
				}
				break;

			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					if (fileUri != null) {
						Attachment attachment = new Attachment();

						String folder = Environment.getExternalStorageDirectory().getAbsolutePath();
						// Map the provider path back to the external storage path
						String realPath = fileUri.getPath().replace("external_files", folder);
						attachment.setRealPath(realPath);
						attachment.setMimeType("image/jpeg");
						File f = new File(realPath);

						if (f.exists()) {
							attachment.setSize(f.length());
						}
						mAttachments.add(attachment);
						reloadAttachments();
					}
				} else if (resultCode != RESULT_CANCELED) {
					Toast.makeText(this, getString(R.string.image_capture_failed), Toast.LENGTH_SHORT).show();
				}
				break;

			case FILE_SELECT_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// The chosen content uri is resolved to a file path, size and type; an empty
					// type leaves the mime type unset.
					StorageFileInfo path = StorageUtility.getPath(this, data.getData());

					String realPath = path.filePath;
					Attachment attachment = new Attachment();
					attachment.setRealPath(realPath);
					attachment.setSize(path.fileSize);

					if (!Utility.isEmptyString(path.fileType)) {
						attachment.setMimeType(path.fileType);
					}
					mAttachments.add(attachment);
					reloadAttachments();
				}
				// Reset for any result, including cancel, so the chooser can open again and onStop
				// saves again.
				mDialogOpened = false;
				mSkipSave = false;
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		bus = OctopusApplication.bus;
		// Registered only while resumed, so editor events reach this activity in the foreground;
		// onPause unregisters it.
		bus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (bus != null) {
			bus.unregister(this);
		}
	}

	@Override
	protected void onStop() {
		// Autosave when the screen is left, skipped when mSkipSave is set or the story is still
		// empty.
		if (!mSkipSave && !ignoreEmptyStory()) {
			try {
				saveStory(false, false);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		if (mNetworkHandler != null) {
			// Cancels requests tagged with TAG, then resets all send state (wait dialog, send
			// item, in-progress flag, counter) so a later send starts from zero.
			mNetworkHandler.cancelTask(TAG, false);
		}

		if (mWaitDialog != null && mDialogVisible) {
			mWaitDialog.dismissAllowingStateLoss();
			mDialogVisible = false;
		}

		if (mMenuItemSend != null) {
			mMenuItemSend.setEnabled(true);
		}

		mStoryUpload = false;
		synchronized (mUploadCounterLock) {
			mNumUploadedAttachments = 0;
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops any recording or playback before the activity goes away.
		mAudioRecorder.audioRecorderCancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Saves here and sets mSkipSave so the onStop that follows does not save again; result 1
		// is set on every back press, whether or not anything was saved.
		mSkipSave = true;
		if (!ignoreEmptyStory()) {
			try {
				saveStory(false, false);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		setResult(1);

		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request code reruns the action that asked for it: 1234 the media capture, 2345 the
		// file chooser, 3456 recording. A denied or empty result does nothing.
		if (requestCode == 1234 || requestCode == 2345) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 1234) {
					processMediaIntent();
				}
				else if (requestCode == 2345) {
					addAttachment();
				}
			}
		}
		else if (requestCode == 3456) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				recordAudio();
			}
		}
	}

	/**
	 * Confirming finishes the host activity with result 1 and without saving; cancelling tells the
	 * listener, which clears mSkipSave. The positive button casts getActivity, so the dialog must
	 * be shown from a NewStoryActivity.
	 */
	public static class CancelMyStoryDialog extends DialogFragment {
		private DialogActionListener mActionListener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.new_my_story_cancel_title);
			builder.setMessage(R.string.new_wire_delete_message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((NewStoryActivity) getActivity()).skipSave();
					AlertUtils.shortToast(R.string.new_my_story_not_saved_no_content);
					getActivity().setResult(1);
					getActivity().finish();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mActionListener != null) {
						mActionListener.onNegativeButton();
					}
					dialog.dismiss();
				}
			});

			return builder.create();
		}

		public void setDialogActionListener(DialogActionListener listener) {
			mActionListener = listener;
		}
	}
}
