/*
 * Edits a story's name, sectioned script and attachments, in one of two modes chosen by the
 * "screen_from" extra: a story stored locally, opened from My Stories, or a server story opened
 * from a story folder. onCreate binds the views and picks the setup path, and refreshView renders
 * the script sections into mScriptContent. Bus events from the section editors drive the format
 * toolbar and the duration label. Saving writes through DatabaseHandler. Sending uploads each
 * attachment with NetworkHandler, counts finished uploads under a shared lock, and then uploads
 * the story itself. onStop autosaves unless mSkipSave is set, and cancels the network requests
 * tagged with TAG.
 */
package cz.lanrito.octopus.stories;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.BaseActivity;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.dialogs.OkCancelDialog;
import cz.lanrito.octopus.listeners.AttachmentDeletedListener;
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
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.UploadedFile;
import cz.lanrito.octopus.objects.events.TextChangedEvent;
import cz.lanrito.octopus.objects.events.TextSelectedEvent;
import cz.lanrito.octopus.objects.script.FormattingUtils;
import cz.lanrito.octopus.objects.script.ScriptSection;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.AudioRecorder;
import cz.lanrito.octopus.utils.IntentHelper;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.utils.Utils;
import cz.lanrito.octopus.widgets.AudioRecorderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends BaseActivity implements
        AttachmentDeletedListener, AudioRecorder.IAudioRecorderDelegate {

	/**
	 * TAG also tags every network request made here, so onStop can cancel them all in one call.
	 */
	private static final String TAG = "EditorActivity";
	/**
	 * Values of the "screen_from" extra; -1 is the default when the extra is missing, and onCreate
	 * rejects it.
	 */
	public static final int SCREEN_UNKNOWN = -1;
	public static final int SCREEN_FROM_MY_STORIES = 0;
	public static final int SCREEN_FROM_STORY_FOLDERS = 1;
	/**
	 * Intent actions that start a capture when the editor opens: photo and video are handled in
	 * setupScreenMyStory, and audio in onCreateOptionsMenu once the record item exists.
	 */
	public static final String ACTION_PHOTO = "com.octopus.extra.PHOTO";
	public static final String ACTION_VIDEO = "com.octopus.extra.VIDEO";
	public static final String ACTION_AUDIO = "com.octopus.extra.AUDIO";

	private DatabaseHandler mDatabaseHandler;
	private NetworkHandler mNetworkHandler;
	private MenuItem mMenuItemSend;
	private MenuItem mMenuItemRecord;
	private Script mScript;
	private MyStory mStory;
	private WaitDialog mWaitDialog;
	/**
	 * Element id for the next new section; it starts at 1 and, for a loaded script, is moved to
	 * the highest existing elid plus one.
	 */
	private int mCurrentElid = 1;
	/**
	 * When true, onStop skips its autosave; up, back, cancel and delete set it, and it is also
	 * held while the file chooser is open.
	 */
	private boolean mSkipSave;
	private final ArrayList<Attachment> mAttachments = new ArrayList<>();
	/**
	 * Records whether this activity showed mWaitDialog, so each close path dismisses it only once.
	 */
	private boolean mDialogVisible;
	/**
	 * Which capture processMediaIntent should start; the choice is kept so that permission result
	 * 1234 can repeat the same capture.
	 */
	private boolean mTakePhoto = true;
	private boolean mTakeVideo;
	/**
	 * Uri returned by processMediaIntent, handed back to attachmentResult when the capture
	 * returns.
	 */
	private Uri fileUri;
	private AudioRecorder mAudioRecorder;
	private AudioRecorderView mAudioRecorderView;
	/**
	 * Completed-upload count shared by checkUpload and checkAttachmentUpload. It is reset to 0
	 * once it reaches the attachment count, and in onStop, which cancels uploads in flight.
	 */
	private int mNumUploadedAttachments;
	private Menu mMenu;
	private int screenFrom;
	/**
	 * Taken from the loaded server story and sent back unchanged with the update in uploadStory.
	 */
	private String storyScriptModified;
	/**
	 * Static, so the lock is shared by every instance of this activity; it guards
	 * mNumUploadedAttachments.
	 */
	private static final Object mUploadCounterLock = new Object();
	/**
	 * When folderId is set, sending goes straight into this folder without the folder dialog, and
	 * the save action sends instead of only saving locally.
	 */
	private String folderId = null;
	private String folderName = null;

	/**
	 * Assigned by the view binder during ButterKnife.bind.
	 */
	TextView mName;
	LinearLayout mScriptContent;
	ScrollView mScrollView;
	AttachmentsLinearView mAttachmentsList;
	ImageButton addSectionButton;
    LinearLayout linFormatToolbar;
    TextView txtDuration;
    TextView txtAttachments;
    View viewSeparator;

    /**
     * Set once the conflict copy has been saved; saveStory then returns at once, so later
     * autosaves cannot overwrite that copy.
     */
    private boolean skipCopySaved;
    /**
     * Taken from the latest TextSelectedEvent; it is null until a section reports a selection.
     */
    private Script.FormatSelectedListener formatListener;
    /**
     * Decides whether saveStory inserts a new row (true) or updates the existing one (false).
     */
    private boolean newStory;

    private Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Binding must come first, because every view field used below is null until it runs.
        ButterKnife.bind(this);

        Utility.setCloseKeyboardBehavior(findViewById(R.id.parent_layout));

        mDatabaseHandler = ((OctopusApplication) getApplication()).getDatabaseHandler();
		mNetworkHandler = ((OctopusApplication) getApplication()).getNetworkHandler();

		mAttachmentsList.setDeletedListener(this);

		// mutate() gives this button its own drawable state, so the color filter does not tint
		// other users of the same drawable.
		addSectionButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(this, R.color.blue_button_active), PorterDuff.Mode.SRC_ATOP);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_audio_recorder, null);
		mAudioRecorder = new AudioRecorder(EditorActivity.this, AudioRecorder.PlayerParentType.MY_STORY);
		mAudioRecorderView = new AudioRecorderView(findViewById(R.id.my_item_main_layout), view);

        Intent intent = getIntent();
        screenFrom = intent.getIntExtra("screen_from", SCREEN_UNKNOWN);
        if (screenFrom == SCREEN_UNKNOWN) {
            throw new IllegalArgumentException("You must provide a screen_from parameter");
        }
		// Any value other than 0 or 1 matches no case, so no setup runs and mStory stays null.
		switch (screenFrom) {
			case SCREEN_FROM_MY_STORIES:
				setTitle(R.string.title_activity_my_story);
				setupScreenMyStory(intent);
				break;
			case SCREEN_FROM_STORY_FOLDERS:
				setTitle(R.string.title_edit_story);
				setupScreenStoryFolder(intent);
				break;
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public Intent getParentActivityIntent() {
		// Builds the up-navigation intent from the class name in the "parent_activity" extra; if
		// no class has that name, the error is printed and null is returned.
		String parent = getIntent().getStringExtra("parent_activity");
		Intent intent = null;
		try {
			intent = new Intent(this, Class.forName(parent));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return intent;
	}

	private void setupScreenStoryFolder(Intent intent) {
		final String storyId = intent.getStringExtra("story_id");
		try {
			// The request is asynchronous: mStory, mScript and the views are only filled in when
			// the response arrives. The server Story is converted into a MyStory, so the same save
			// and upload code can be used in both modes.
			mNetworkHandler.getStoryWithFiles(storyId, new JSONObjectResponse() {
				@Override
				public void onResponse(long id, JSONObject obj) {
					try {
						Story story = new Story();
						story.parseJson(obj.getJSONObject("result"));

						// Kept for uploadStory, which sends it back with the edited story.
						storyScriptModified = story.getStoryScriptModified();

						mStory = new MyStory();
						mStory.setName(story.getName());
						mStory.setScriptJSON(story.getScriptJSON());
						mScript = story.getScript(EditorActivity.this);
						mStory.setGlobalId(storyId);
						mStory.setScript(mScript);
						mStory.setScriptVersion(story.getScriptVersion());
						mStory.setAttachments(Utils
								.convertLinksToAttachments(story.getLinks()));

						setupStoryFolder();
					} catch (Exception e) {
						AlertUtils.shortToast(R.string.err_load_story);
					}
				}

				@Override
				public void onError(long id, VolleyError error) {
					AlertUtils.shortToast(R.string.err_load_story);
				}
			}, TAG);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.getMessage());
		}

		// The wait dialog is only built here; sendMyStory shows it. It is built right away, before
		// the story response arrives.
		mWaitDialog = new WaitDialog();
		mWaitDialog.setTitle(getResources().getString(
				R.string.my_story_sychronization_title));
		mWaitDialog.setDialogText(getResources().getString(
				R.string.my_wire_synchronization_content));
		mWaitDialog.setModal();
	}

    private void setupScreenMyStory(Intent intent) {
        if (intent.hasExtra("folder_id")) {
            folderId = intent.getStringExtra("folder_id");
            folderName = intent.getStringExtra("folder_name");
        }
        // With an "id" extra the story is loaded from the database; if no row matches, a new story
        // with one section is created, just as when no id is given.
        if (intent.hasExtra("id")) {
            long id = intent.getLongExtra("id", 0);
            mStory = mDatabaseHandler.getMyStoryById(id);
            if (mStory != null) {
                newStory = false;
                txtDuration.setText(getString(R.string.story_duration) + " " + mStory.getStoryDuration(this));
                mName.setText(mStory.getName());
                mScript = mStory.getScript(this);
                // now use highest elid + 1 for next section
                Script temp = mStory.getScript(this);
                if (temp != null) {
                    ArrayList<ScriptSection> sections = temp.getSections();
                    if (sections != null && sections.size() > 0) {
                        mCurrentElid = sections.get(0).getElid();
                        for (ScriptSection section : sections) {
                            if (section.getElid() > mCurrentElid) {
                                mCurrentElid = section.getElid();
                            }
                        }
                        ++mCurrentElid;
                    }
                }
            } else {
                mStory = new MyStory();
                mScript = new Script(this);
                // we've got a new story, add a section to the script
                mScript.addNewSection(mCurrentElid);
                ++mCurrentElid;
                newStory = true;
            }
            // mAttachments is the editor's own working list, filled from the story's attachments;
            // saving and sending read from it.
            mAttachments.clear();
            mAttachments.addAll(mStory.getAttachments());
            StoryEditorDelegate.reloadAttachments(mStory, mAttachments,
                    mAttachmentsList, txtAttachments, viewSeparator);
        } else {
            mStory = new MyStory();
            mScript = new Script(this);
            // we've got a new story, add a section to the script
            mScript.addNewSection(mCurrentElid);
            newStory = true;
            ++mCurrentElid;
            // check for a photo or video capture action
            String filter = intent.getAction();
            if (filter != null) {
                if (filter.equals(ACTION_PHOTO)) {
                    mTakePhoto = true;
                    mTakeVideo = false;
                    fileUri = StoryEditorDelegate.processMediaIntent(mTakePhoto, mTakeVideo, fileUri, this);
                } else if (filter.equals(ACTION_VIDEO)) {
                    mTakePhoto = false;
                    mTakeVideo = true;
                    fileUri = StoryEditorDelegate.processMediaIntent(mTakePhoto, mTakeVideo, fileUri, this);
                }

            }
        }

        mWaitDialog = new WaitDialog();
        mWaitDialog.setTitle(getResources().getString(R.string.my_story_sychronization_title));
        mWaitDialog.setDialogText(getResources().getString(R.string.my_wire_synchronization_content));
        mWaitDialog.setModal();

        // Every branch above leaves mScript non-null, which refreshView needs.
        refreshView();
    }

	/**
	 * Runs from the getStoryWithFiles response once mStory and mScript hold the server story, and
	 * applies the same elid scan as the My Stories path.
	 */
	private void setupStoryFolder() {
		if (mStory != null) {
			txtDuration.setText(getString(R.string.story_duration) + " " + mStory.getStoryDuration(this));
			mName.setText(mStory.getName());
			mScript = mStory.getScript(this);
			// now use highest elid + 1 for next section
			Script temp = mStory.getScript(this);
			if (temp != null) {
				ArrayList<ScriptSection> sections = temp.getSections();
				if (sections != null && sections.size() > 0) {
					mCurrentElid = sections.get(0).getElid();
					for (ScriptSection section : sections) {
						if (section.getElid() > mCurrentElid) {
							mCurrentElid = section.getElid();
						}
					}
					++mCurrentElid;
				}
			}
		} else {
			// load error
			AlertUtils.shortToast(R.string.err_load_story);
		}
		mAttachments.clear();
		mAttachments.addAll(mStory.getAttachments());
		StoryEditorDelegate.reloadAttachments(mStory, mAttachments,
				mAttachmentsList, txtAttachments, viewSeparator);
		refreshView();
	}

    /**
     * Shows the format toolbar and remembers the listener of the section that reported the
     * selection, so toolbarClick formats text in that section.
     */
    @Subscribe
    public void textSelectedEvent(TextSelectedEvent event) {
        if(linFormatToolbar.getVisibility() != View.VISIBLE) {
            linFormatToolbar.setVisibility(View.VISIBLE);
        }

        formatListener = event.getFormatSelectedListener();
    }

    public void addSectionClick() {
        onButtonPressedSectionAdd();
    }

    /**
     * Format buttons forward a TextFormat to the last selected section's listener; relRemove only
     * hides the toolbar.
     */
    public void toolbarClick(View view) {
        switch (view.getId()) {
            case R.id.relBold:
                formatListener.formatSelected(FormattingUtils.TextFormat.BOLD);
                break;
            case R.id.relItalic:
                formatListener.formatSelected(FormattingUtils.TextFormat.ITALIC);
                break;
            case R.id.relUnderline:
                formatListener.formatSelected(FormattingUtils.TextFormat.UNDERLINE);
                break;
            case R.id.relIgnore:
                formatListener.formatSelected(FormattingUtils.TextFormat.DONT_COUNT);
                break;
            case R.id.relDontCount:
                formatListener.formatSelected(FormattingUtils.TextFormat.IGNORE);
                break;
            case R.id.relRemove:
                linFormatToolbar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Rebuilds the script JSON after each edit so that getStoryDuration reflects the new text; if
     * serialising fails, the old duration stays shown.
     */
    @Subscribe
    public void textChanged(TextChangedEvent event) {
        try {
            mStory.setScriptJSON(mScript.toJSON().toString());
            txtDuration.setText(getString(R.string.story_duration) + " " + mStory.getStoryDuration(this));
        } catch (Exception e) {
        }
    }

	/**
	 * Throws away all section views and builds them again from mScript, giving each one
	 * onButtonPressedSectionRemove as its remove callback, so it must run after every change to
	 * the section list.
	 */
	private void refreshView() {
		mScriptContent.removeAllViews();
		for (ScriptSection section : mScript.getSections()) {
			mScriptContent.addView(section.getEditorView(this::onButtonPressedSectionRemove));
		}
		StoryEditorDelegate.toggleEditTexts(mScriptContent, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getErrorLogger().setMenu(menu);
		int menuId;
		// My Stories uses the new_story menu and folder mode uses edit_story, but both are
		// expected to contain the send and record items looked up below.
		if (screenFrom == SCREEN_FROM_MY_STORIES) {
			menuId = R.menu.new_story;
		} else {
			menuId = R.menu.edit_story;
		}

		getMenuInflater().inflate(menuId, menu);
		mMenu = menu;
		mMenuItemSend = menu.findItem(R.id.action_send_my_story);
		mMenuItemRecord = menu.findItem(R.id.action_record);
		if (screenFrom == SCREEN_FROM_MY_STORIES) {
			mMenuItemSend.setVisible(true);
			// Recording for ACTION_AUDIO starts here rather than in onCreate, because recordAudio
			// needs mMenuItemRecord, which exists only after the menu is inflated.
			if (ACTION_AUDIO.equals(getIntent().getAction())) {
				recordAudio();
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// In My Stories, up saves a non-empty story and sets mSkipSave so onStop does not
				// save it a second time; finish is not called here, so navigation is left to the
				// super call at the end.
				if (screenFrom == SCREEN_FROM_MY_STORIES) {
					mSkipSave = true;
					if (!StoryEditorDelegate.shouldIgnoreEmptyStory(mName, mScript, mAttachments)) {
						saveStory(false, false);
					}
				} else {
					finish();
				}
				break;
			case R.id.action_add_new_camera_content:
				showTakeDialog();
				break;
			case R.id.action_save_my_story:
				if (screenFrom == SCREEN_FROM_MY_STORIES) {
					if (!StoryEditorDelegate.shouldIgnoreEmptyStory(mName, mScript, mAttachments)) {
						// With a target folder, Save sends the story straight into that folder at
						// version 1; without one, it saves locally with a toast and closes.
						if (folderId != null) {
							IntentHelper.storyCreated = true;
							mStory.setName(mName.getText().toString());
							mStory.setModified(Utility
									.convertUnixTimestampToStringTimestamp(System
											.currentTimeMillis()));
							mStory.setScriptVersion(1);
							sendMyStory();
						} else {
							saveStory(true, false);
							finish();
						}
					}
				} else {
					// Folder mode checks the server for a conflict first: no conflict updates the
					// story, a conflict opens the copy dialog, and a failed check does nothing.
					StoryEditorDelegate.checkStoryConflict(mStory, new IStoryConflictCheck() {
						@Override
						public void noConflict() {
							updateStoryFolder();
						}

						@Override
						public void conflictDetected() {
							showConflictDialog();
						}

						@Override
						public void checkFailed() {
						}
					});
				}
				break;
			case R.id.action_delete_my_story:
				OkCancelDialog dialog = new OkCancelDialog();
				Bundle args = new Bundle();
				args.putInt("title", R.string.new_story_delete_title);
				args.putInt("message", R.string.new_wire_delete_message);
				dialog.setArguments(args);
				dialog.setClickListener(
						(dialogInterface, which) -> {
							// Deletes only the local row and its attachments are not touched here;
							// result 1 tells the caller the list changed.
							if (mStory != null) {
								mDatabaseHandler.deleteMyStory(mStory);
								skipSave();
								AlertUtils.shortToast(R.string.new_story_deleted);
								setResult(1);
								finish();
							}
						});
				dialog.show(getFragmentManager(), "DeleteDialog");
				break;
			case R.id.action_send_my_story:
				if(!StoryEditorDelegate.shouldIgnoreEmptyStory(mName, mScript, mAttachments)) {
					// While an upload is running, the conflict check is skipped. The local save
					// and disabling Send happen at once in either case, before the asynchronous
					// check answers.
					if (!mStoryUpload){
						StoryEditorDelegate.checkStoryConflict(mStory, new IStoryConflictCheck() {
							@Override
							public void noConflict() {
								sendMyStory();
							}

							@Override
							public void conflictDetected() {
								showConflictDialog();
							}

							@Override
							public void checkFailed() {
								mMenuItemSend.setEnabled(true);
							}
						});
					}
					saveStory(false, false);
					item.setEnabled(false);
				}
				break;
			case R.id.action_cancel_my_story:
				if (screenFrom == SCREEN_FROM_MY_STORIES) {
					// mSkipSave is set before the dialog so that pausing under it does not
					// autosave; the negative button clears it again.
					mSkipSave = true;
					StoryEditorDelegate.showCancelStoryDialog(EditorActivity.this,
							(confirmDialog, which) -> {
								skipSave();
								AlertUtils.shortToast(R.string.new_my_story_not_saved_no_content);
								setResult(1);
								finish();
							},
							(cancelDialog, which) -> {
								mSkipSave = false;
								cancelDialog.dismiss();
							}
					);
				} else {
					finish();
				}
				break;
			case R.id.action_add_attachment_my_story:
				addAttachment();
				break;
			case R.id.action_presenter:
				StoryEditorDelegate.openFullPresenterMode(mStory, this);
				break;
			case R.id.action_record:
				recordAudio();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True from sendMyStory until the story upload answers, the folder dialog is canceled, a
	 * conflict copy is declined, or onStop runs.
	 */
	private boolean mStoryUpload;

	/**
	 * Uploads attachments first and then the story. Every branch of the loop below ends in one
	 * checkUpload call, whether it succeeds or fails. The count therefore reaches the attachment
	 * total and the story upload starts even when some files fail; those failures are only logged.
	 */
	private void sendMyStory() {
		mStoryUpload = true;
		if (!mWaitDialog.isAdded()) {
			mWaitDialog.show(getFragmentManager(), "WaitDialog");
			mDialogVisible = true;
		}
		mStory.setAttachments(mAttachments);

		if (mAttachments.size() > 0) {
			final int numAttachments = mAttachments.size();
			for (final Attachment att : mAttachments) {
				// Without a global id an attachment is uploaded in two steps: uploadFile first
				// creates the file record and returns its global id, then the content is posted to
				// UploadedFile/<id>/Content.
				final File f = new File(att.getRealPath());
				if (Utility.isEmptyString(att.getGlobalId())) {
					try {
						mNetworkHandler.uploadFile(
								f,
								new UploadCompletedListener() {

									@Override
									public void onUploadCompleted(
											final UploadedFile uploadedFile) {
										att.setGlobalId(uploadedFile.getGlobalId());
										// The new global id is stored with lastSync 0 before the
										// content is sent, so if the content upload fails, the
										// attachment stays marked unsynced and the last branch
										// sends only its content next time.
										mDatabaseHandler.updateMyStoryAttachment(
												att, mStory.getId(), 0);
										final String url = mNetworkHandler.createURL("UploadedFile/"
                                                    + uploadedFile.getGlobalId()
                                                    + "/Content");
										mNetworkHandler.uploadFile(
												url,
												f,
												new UploadFileCompletedListener() {

													@Override
													public void onUploadCompleted(
															String response) {
														if (!NetworkHandler
																.verifyResponse(response)) {
															getErrorLogger().addException(new Exception(response));
															checkUpload(numAttachments);
															return;
														}
                                                        // A non-zero lastSync marks the attachment as fully
                                                        // uploaded, in the database and in memory.
                                                        final long lastSync = System.currentTimeMillis();
														mDatabaseHandler.updateMyStoryAttachment(
																att,
																mStory.getId(),
																lastSync);
														att.setLastSync(lastSync);
														checkUpload(numAttachments);
													}

													@Override
													public void onUploadFailed(
															Exception error) {
														getErrorLogger().addException(error);
														checkUpload(numAttachments);
													}
												}
										);
									}

									@Override
									public void onUploadFailed(Exception error) {
										getErrorLogger().addException(error);
										checkUpload(numAttachments);
									}
								},
								TAG);
					} catch (JSONException e) {
						getErrorLogger().addException(e);
						checkUpload(numAttachments);
					}
				} else if (Utility.isEmptyString(att.getGlobalId())
						|| att.getLastSync() != 0) {
					checkUpload(numAttachments);
				} else {
					// This attachment was previously marked as not synced
					final String url = mNetworkHandler.createURL(
							"UploadedFile/" + att.getGlobalId() + "/Content");
					mNetworkHandler.uploadFile(url, f,
							new UploadFileCompletedListener() {

								@Override
								public void onUploadCompleted(String response) {
									if (!NetworkHandler.verifyResponse(response)) {
										getErrorLogger().addException(new Exception(response));
										checkUpload(numAttachments);
										return;
									}
                                    final long lastSync = System.currentTimeMillis();
									mDatabaseHandler.updateMyStoryAttachment(
											att, mStory.getId(),
											lastSync);
									att.setLastSync(lastSync);
									checkUpload(numAttachments);
								}

								@Override
								public void onUploadFailed(Exception error) {
									getErrorLogger().addException(error);
									checkUpload(numAttachments);
								}
							});
				}
			}
		} else {
			// With no attachments there is nothing to wait for, so the story goes straight to
			// folder selection.
			showUploadStoryDialog();
		}

	}

	private void showUploadStoryDialog() {
		// A known folder is used directly; otherwise the user picks one. Canceling that dialog
		// undoes the sending state and enables Send again.
		if (folderId != null) {
			MyStoryFolder folder = new MyStoryFolder();
			folder.setFolderId(folderId);
			folder.setFolderName(folderName);
			uploadMyStory(folder);
		} else {
			final MyStoryFolderSelectDialog dialog = new MyStoryFolderSelectDialog();
			dialog.setErrorLogger(getErrorLogger());
			dialog.setCancelable(false);
			dialog.setDelegate(new MyStoryFolderSelectDialog.SendItemListener() {
				@Override
				public void onSendItem(MyStoryFolder folder) {
					uploadMyStory(folder);
				}

				@Override
				public void onCanceled() {
					if (mWaitDialog != null && mDialogVisible) {
						mWaitDialog.dismissAllowingStateLoss();
					}
					mDialogVisible = false;
					mStoryUpload = false;
					mMenuItemSend.setEnabled(true);
				}
			});
			dialog.show(getFragmentManager(), TAG);
		}
	}

	private void uploadMyStory(MyStoryFolder targetFolder) {
		try {
			// A folder named "private", in any letter case, is passed to uploadMyStory as a null
			// target.
			if (targetFolder.getFolderName().equalsIgnoreCase("private")) {
				targetFolder = null;
			}
			// The callbacks move all view and dialog work onto runOnUiThread; every outcome clears
			// mStoryUpload and enables Send again.
			mNetworkHandler.uploadMyStory(mStory, targetFolder, false, new JSONObjectResponse() {
				@Override
				public void onResponse(long id, JSONObject obj) {
					mStoryUpload = false;
					try {
						final JSONObject root = obj.getJSONObject("result");
						// The global id returned by the server is stored on the story and in its
						// status row, together with the current timestamp.
						final String globalId = root.getString("globalId");
						mStory.setGlobalId(globalId);
						mDatabaseHandler.updateMyStoryStatus(mStory, Utility
								.convertUnixTimestampToStringTimestamp(System
										.currentTimeMillis()));

						runOnUiThread(() -> {
                            if (mWaitDialog != null && mDialogVisible) {
                                mWaitDialog.dismissAllowingStateLoss();
                                mDialogVisible = false;
                            }
                            mMenuItemSend.setEnabled(true);
                            // Finishes with result 1 only when checkExceptions returns false;
                            // otherwise the editor stays open.
                            if (!getErrorLogger().checkExceptions()) {
                                AlertUtils.shortToast(R.string.new_story_succ_synchronized);
                                setResult(1);
                                finish();
                            }
                        });
					} catch (final JSONException e) {
						mStoryUpload = false;
						getErrorLogger().addException(e, obj.toString());
						runOnUiThread(() -> {
							mMenuItemSend.setEnabled(true);
							if (mWaitDialog != null && mDialogVisible) {
								mWaitDialog.dismissAllowingStateLoss();
								mDialogVisible = false;
							}
							getErrorLogger().checkExceptions();
						});
					}
				}

				@Override
				public void onError(long id, final VolleyError error) {
					mStoryUpload = false;
					getErrorLogger().addException(error);
					runOnUiThread(() -> {
						mMenuItemSend.setEnabled(true);
						if (mWaitDialog != null && mDialogVisible) {
							mWaitDialog.dismissAllowingStateLoss();
							mDialogVisible = false;
						}
						getErrorLogger().checkExceptions();
					});
				}
			}, TAG);
		} catch (JSONException e) {
			mStoryUpload = false;
			getErrorLogger().addException(e);
			runOnUiThread(() -> {
				mMenuItemSend.setEnabled(true);
				if (mWaitDialog != null && mDialogVisible) {
					mWaitDialog.dismissAllowingStateLoss();
					mDialogVisible = false;
				}
				getErrorLogger().checkExceptions();
			});

		}
	}

	/**
	 * Called once for each attachment that has finished, whatever the outcome. With 3 attachments
	 * the third call opens the folder step and resets the counter to 0. Both steps happen inside
	 * the lock, so two callbacks cannot both reach the total.
	 */
	private void checkUpload(int numAttachment) {
		synchronized (mUploadCounterLock) {
			++mNumUploadedAttachments;
			if (mNumUploadedAttachments == numAttachment) {
				showUploadStoryDialog();
				mNumUploadedAttachments = 0;
			}
		}
	}

	/**
	 * Folder-mode version of the attachment upload. Only attachments without a global id are
	 * uploaded, nothing is written to the database, and the rest are counted at once. uploadStory
	 * runs once the count reaches the total, or at once when there are no attachments.
	 */
	private void updateStoryFolder() {
		try {
			final int numAttachment = mAttachments.size();
			if (numAttachment > 0) {
				for (final Attachment attachment : mAttachments) {
					if (Utility.isEmptyString(attachment.getGlobalId())) {
						try {
							final File f = new File(attachment.getRealPath());
							mNetworkHandler.uploadFile(f, new UploadCompletedListener() {
								@Override
								public void onUploadCompleted(UploadedFile uploadedFile) {
									attachment.setGlobalId(uploadedFile.getGlobalId());
									String url = mNetworkHandler.createURL("UploadedFile/" +
											attachment.getGlobalId() + "/Content");
									mNetworkHandler.uploadFile(url, f, new UploadFileCompletedListener() {
										@Override
										public void onUploadCompleted(String response) {
											if (!NetworkHandler.verifyResponse(response)) {
												getErrorLogger().addException(new Exception(response));
												checkAttachmentUpload(numAttachment);
												return;
											}

											long lastSync = System.currentTimeMillis();
											attachment.setLastSync(lastSync);
											checkAttachmentUpload(numAttachment);
										}

										@Override
										public void onUploadFailed(Exception error) {
											getErrorLogger().addException(error);
											checkAttachmentUpload(numAttachment);
										}
									});
								}

								@Override
								public void onUploadFailed(Exception error) {
									getErrorLogger().addException(error);
									checkAttachmentUpload(numAttachment);
								}
							}, TAG);
						} catch (JSONException e) {
							getErrorLogger().addException(e);
							checkAttachmentUpload(numAttachment);
						}
					} else {
						checkAttachmentUpload(numAttachment);
					}
				}
			} else {
				uploadStory();
			}
		} catch (Exception e) {
			Log.e(TAG, "Update story: " + e.getMessage());
		}
	}

	/**
	 * Same counting rule as checkUpload, but the last call starts uploadStory instead of the
	 * folder step.
	 */
	private void checkAttachmentUpload(int numAttachment) {
		synchronized (mUploadCounterLock) {
			++mNumUploadedAttachments;
			if (mNumUploadedAttachments == numAttachment) {
				uploadStory();
				mNumUploadedAttachments = 0;
			}
		}
	}

	private void uploadStory() {
		try {
			// Builds the server story from the current name field, script and attachment list.
			// Each attachment becomes a FileLink carrying its global id, path, MIME type and size.
			Story story = new Story();
			story.setName(mName.getText().toString());
			story.setGlobalId(mStory.getGlobalId());
			story.setScriptJSON(mScript.toJSON().toString());
			story.setStoryScriptModified(storyScriptModified);
			for (Attachment attachment : mAttachments) {
				FileLink link = new FileLink();
				link.setGlobalId(attachment.getGlobalId());
				link.setPath(attachment.getRealPath());
				link.setMimeType(attachment.getMimeType());

				link.setSize(attachment.getSize());

				story.getLinks().add(link);
			}
			mNetworkHandler.uploadAsyncStory(story, new JSONObjectResponse() {
				@Override
				public void onResponse(long id, JSONObject obj) {
					// Only a response containing "result" closes the editor with RESULT_OK; any
					// other response leaves it open without a message.
					if (obj != null && obj.has("result")) {
						setResult(RESULT_OK);
						finish();
						AlertUtils.shortToast(R.string.info_story_update_success);
						getErrorLogger().checkExceptions();
					}
				}

				@Override
				public void onError(long id, VolleyError error) {
					getErrorLogger().addException(error);
					getErrorLogger().checkExceptions();
				}
			}, TAG);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirming in My Stories saves a new local copy: the global id is cleared, the name becomes
	 * a copy name and the version is set to 1. skipCopySaved then stops later saves from
	 * overwriting that copy. In folder mode the current script JSON is saved locally. Declining
	 * clears mStoryUpload and enables Send again so sending can be retried.
	 */
	private void showConflictDialog() {
		// Confirming in My Stories saves a new local copy: the global id is cleared, the name
		// becomes a copy name and the version is set to 1. skipCopySaved then stops later saves
		// from overwriting that copy. In folder mode the current script JSON is saved locally
		// instead. Declining clears mStoryUpload and enables Send again, so sending can be
		// retried.
		StoryEditorDelegate.showConflictDialog(this,
				(dialog, which) -> {
					newStory = true;
					mStory.setGlobalId("");
					if (screenFrom == SCREEN_FROM_MY_STORIES) {
						saveStory(true, true);
						skipCopySaved = true;
					} else {
						saveStoryFolder(true, true, mStory.getScriptJSON());
					}
					finish();
				},
				(dialog, which) -> {
					mStoryUpload = false;
					if (mMenuItemSend != null) {
						mMenuItemSend.setEnabled(true);
					}
					dialog.dismiss();
				});
	}

	/**
	 * Writes mStory to the database from the current editor state. It returns without writing once
	 * the conflict copy exists or when there is no story. An empty name is replaced by the default
	 * title, both in the field and in the story. synced turns the name into a copy name and sets
	 * version 1.
	 */
	private void saveStory(boolean showToast, boolean synced) {
		if (skipCopySaved) {
			return;
		}

		if (mStory == null) {
			return;
		}

		if (mName.getText().toString().isEmpty()) {
			mName.setText(getResources().getString(R.string.my_wire_default_title));
		}

		long modified = System.currentTimeMillis();

		if (synced) {
			mStory.setScriptVersion(1);
			mStory.setName(Utils.getCopyName(mName.getText().toString()));
		} else {
			mStory.setName(mName.getText().toString());
		}

		mStory.setModified(Utility.convertUnixTimestampToStringTimestamp(modified));
		// If the script cannot be serialised, the toast shows the error and nothing is written.
		try {
			mStory.setScriptJSON(mScript.toJSON().toString());
		} catch (Exception e) {
			AlertUtils.shortToast(e.getMessage());
			return;
		}

		// A new story is inserted first so that its database id exists before processAttachments
		// links attachments to it; after that, newStory is false and later saves update the row.
		if (newStory) {
			mStory.setCreated(Utility.convertUnixTimestampToStringTimestamp(modified));
			mStory.setScriptVersion(1);
			mStory.setId(mDatabaseHandler.saveMyStory(mStory));
			processAttachments();
			newStory = false;
		} else {
			mDatabaseHandler.updateMyStory(mStory);
			processAttachments();
		}
		if (showToast) {
			AlertUtils.shortToast(R.string.new_story_saved);
		}
	}

	/**
	 * Folder-mode variant of saveStory: it uses the given script JSON when there is one, stores no
	 * attachments and ignores skipCopySaved. A JSON error is logged, and the save still goes ahead
	 * with the previous script JSON.
	 */
	private void saveStoryFolder(boolean showToast, boolean synced, String script) {
		if (mName.getText().toString().isEmpty()) {
			mName.setText(getResources().getString(R.string.my_wire_default_title));
		}

		long modified = System.currentTimeMillis();

		if (synced) {
			mStory.setScriptVersion(1);
			mStory.setName(Utils.getCopyName(mName.getText().toString()));
		} else {
			mStory.setName(mName.getText().toString());
		}

		mStory.setModified(Utility.convertUnixTimestampToStringTimestamp(modified));
		try {
			if (script != null) {
				mStory.setScriptJSON(script);
			} else {
				mStory.setScriptJSON(mScript.toJSON().toString());
			}
		} catch (JSONException e) {
			getErrorLogger().addException(e);
			getErrorLogger().checkExceptions();
		}

		if (newStory) {
			mStory.setCreated(Utility.convertUnixTimestampToStringTimestamp(modified));
			mStory.setScriptVersion(1);
			mStory.setId(mDatabaseHandler.saveMyStory(mStory));
			newStory = false;
		} else {
			mDatabaseHandler.updateMyStory(mStory);
		}
		if (showToast) {
			AlertUtils.shortToast(R.string.new_story_saved);
		}
	}

	/**
	 * An id of 0 or less marks an attachment that is not yet in the database. Audio recordings are
	 * first moved via audioRecorderMoveToDocuments so the stored path is the new one. Each
	 * attachment is saved with lastSync 0, so sendMyStory treats it as not uploaded.
	 */
	private void processAttachments() {
		for (Attachment att : mAttachments) {
			if (att.getId() <= 0) {
				if (AudioRecorder.isAudioRec(att.getRealPath())) {
					att.setRealPath(mAudioRecorder.audioRecorderMoveToDocuments(att, mStory));
				}
				long attId = mDatabaseHandler.saveMyStoryAttachment(att, mStory.getId(), 0);
				att.setId(attId);
			}
		}
	}

	@Override
	public void onDeletedAttachment(Attachment attachment) {
		if (attachment != null) {
			mAttachments.remove(attachment);
			mDatabaseHandler.removeMyStoryAttachment(attachment.getId(), mStory.getId());
			if (!Utility.isEmptyString(attachment.getGlobalId())) {
				FileLink matchingLink = null;
				for (FileLink link : mStory.getmLinks()) {
					if (attachment.getGlobalId().equals(link.getGlobalId())) {
						matchingLink = link;
						break;
					}
				}
				if (matchingLink != null) {
					mStory.getmLinks().remove(matchingLink);
					mDatabaseHandler.removeMyStoryLink(matchingLink.getId(), mStory.getId());
				}
			}
			// Remove from server
			try {
				mNetworkHandler.getStoryWithFiles(mStory.getGlobalId(),
						new JSONObjectResponse() {
							@Override
							public void onResponse(long id, JSONObject obj) {
								try {
									Story story = new Story();
									story.parseJson(obj.getJSONObject("result"));
									for (FileLink fileLink : story.getLinks()) {
										if (fileLink.getGlobalId().equals(attachment.getGlobalId())) {
											mNetworkHandler.deleteFile(fileLink.getId(),
													new UploadCompletedListener() {
														@Override
														public void onUploadCompleted(UploadedFile uploadedFile) {
															Log.d(TAG, "File uploaded");
														}

														@Override
														public void onUploadFailed(
																Exception error) {
															Log.e(TAG, String.valueOf(error.getMessage()));
														}
													},
													TAG);
											break;
										}
									}

								} catch (JSONException e) {
									Log.e(TAG, e.getMessage());
								}

							}

							@Override
							public void onError(long id, VolleyError error) {
								Log.e(TAG, String.valueOf(error.getMessage()));
							}
						}, TAG);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onPlayAttachment(Attachment attachment) {
		mAudioRecorder.audioRecorderPlay(attachment);
	}

	public void skipSave() {
		mSkipSave = true;
	}

	/**
	 * Blocks a second file chooser while one is open; onActivityResult clears it.
	 */
	private boolean mDialogOpened;

	private void addAttachment() {
		if (mDialogOpened) {
			return;
		}

		// Without storage permission the request is made instead, and a grant for code 2345 calls
		// addAttachment again.
		if (!Utility.checkPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// request code handled in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					2345);
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			// Opening the chooser stops this activity, so mSkipSave keeps onStop from autosaving
			// meanwhile; onActivityResult clears it for FILE_SELECT_CODE.
			mSkipSave = true;
			try {
				startActivityForResult(
						Intent.createChooser(intent,
								getString(R.string.select_upload_file)),
						StoryEditorDelegate.FILE_SELECT_CODE);
				mDialogOpened = true;
			} catch (ActivityNotFoundException e) {
				AlertUtils.shortToast(R.string.install_file_manager);
			}
		}
	}

	/**
	 * Function that opens dialog with choices of take a camera photo or video
	 */
	private void showTakeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Choice 0 captures a photo and 1 a video, following the order of R.array.media_types.
		builder.setTitle(R.string.take_dialog_title).setSingleChoiceItems(
				R.array.media_types, 0, (dialog, which) -> {
					if (which == 0) {
						mTakePhoto = true;
						mTakeVideo = false;
						dialog.dismiss();
						fileUri = StoryEditorDelegate.processMediaIntent(mTakePhoto, mTakeVideo, fileUri, EditorActivity.this);
					} else if (which == 1) {
						mTakePhoto = false;
						mTakeVideo = true;
						dialog.dismiss();
						fileUri = StoryEditorDelegate.processMediaIntent(mTakePhoto, mTakeVideo, fileUri, EditorActivity.this);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Toggles the recorder: from OFF it records, and from RECORDING or PLAYING it stops. A
	 * permission request is made first if needed, and a grant for code 3456 calls this again.
	 */
	private void recordAudio() {
		if (!Utility.checkPermission(this,
				Manifest.permission.RECORD_AUDIO)) {
			// request code handled in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
					3456);
		} else {
			// The record item stays disabled until onRecorderStateChanged enables it again for the
			// new state.
			mMenuItemRecord.setEnabled(false);
			switch (mAudioRecorder.getState()) {
				case OFF:
					mAudioRecorder.audioRecorderRecord();
					break;
				case RECORDING:
				case PLAYING:
					mAudioRecorder.audioRecorderStop();
					break;
			}
		}
	}

	@Override
	public void onRecorderStateChanged(AudioRecorder.PlayerStateType state) {
		switch (state) {
		case OFF:
			StoryEditorDelegate.setMenuItemEnabled(true, mMenuItemRecord, mMenu);
			mMenuItemRecord.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_record, null));
			mMenuItemRecord.setEnabled(true);
			break;
		case RECORDING:
		case PLAYING:
			StoryEditorDelegate.setMenuItemEnabled(false, mMenuItemRecord, mMenu);
			mMenuItemRecord.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_stop, null));
			mMenuItemRecord.getIcon().mutate()
					.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			mMenuItemRecord.setEnabled(true);
			break;
		default:
			break;
		}
		mAudioRecorderView.onAudioPlayerChanged(state);
	}

	@Override
	public void onRecorderRecordSuccess(File dest) {
		// The recording becomes an attachment with no database id yet; the next save stores it,
		// moving the file first in processAttachments.
		Attachment attachment = new Attachment();
		attachment.setRealPath(dest.getAbsolutePath());
		attachment.setMimeType("audio/mp4");
		attachment.setSize(dest.length());
		mAttachments.add(attachment);
		StoryEditorDelegate.reloadAttachments(mStory, mAttachments,
				mAttachmentsList, txtAttachments, viewSeparator);
	}

	private void onButtonPressedSectionAdd() {
		mScript.addNewSection(mCurrentElid);

		refreshView();
		// The scroll is posted so that it runs after the new section view has been laid out;
		// without the post, fullScroll would stop short of it.
		mScrollView.post(() -> {
        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
    });
		++mCurrentElid;
	}

	/**
	 * Event handler that performs event corresponding to a {@link ScriptSection}
	 * <code>item</code> removal button click.
	 *
	 * @param item Clicked {@link ScriptSection}
     */
	private void onButtonPressedSectionRemove(final ScriptSection item) {
		mScript.removeSection(item);
		refreshView();
	}

	/**
	 * Gets all current attachments.
     * @return Current attachments list
     */
	public List<Attachment> onGetCurrentAttachments() {
		return mAttachments;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// StoryEditorDelegate handles the capture and file-chooser results; each attachment it
		// produces is added to the list and the attachment view is rebuilt.
		StoryEditorDelegate.attachmentResult(requestCode, resultCode, data, this, fileUri, attachment -> {
			mAttachments.add(attachment);
			StoryEditorDelegate.reloadAttachments(mStory, mAttachments, mAttachmentsList,
					txtAttachments, viewSeparator);
		});
		// request code of the file chooser started in addAttachment
		if (requestCode == StoryEditorDelegate.FILE_SELECT_CODE) {
			mDialogOpened = false;
			mSkipSave = false;
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        bus = OctopusApplication.bus;
        // Registering on resume and unregistering on pause keeps the two @Subscribe handlers
        // inactive while the editor is hidden.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(bus != null) {
            bus.unregister(this);
        }
    }

    @Override
	protected void onStop() {
		// Autosaves first, then cancels the requests tagged with TAG. The wait dialog is closed,
		// and the send state and the upload counter are reset, so a later send starts counting
		// from zero.
		if (!mSkipSave && !StoryEditorDelegate.shouldIgnoreEmptyStory(mName, mScript, mAttachments)) {
			saveStory(false, false);
		}
		if(mNetworkHandler != null) {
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
		// Cancels the recorder when the activity is destroyed.
		mAudioRecorder.audioRecorderCancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// mSkipSave stops onStop from saving a second time, and result 1 tells the caller the
		// story may have changed.
		mSkipSave = true;
		if (!StoryEditorDelegate.shouldIgnoreEmptyStory(mName, mScript, mAttachments)) {
			saveStory(false, false);
		}
		setResult(1);
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// 1234: camera and storage, 2345: storage, 3456: audio recording
		if (requestCode == 1234) {
			// Only the first grant result is checked; when it is granted, the action that needed
			// the permission runs again.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				fileUri = StoryEditorDelegate.processMediaIntent(mTakePhoto, mTakeVideo, fileUri, this);
			}
		} else if (requestCode == 2345) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				addAttachment();
			}
		} else if (requestCode == 3456) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				recordAudio();
			}
		}
	}
}
