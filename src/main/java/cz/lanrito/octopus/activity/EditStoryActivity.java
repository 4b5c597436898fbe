/*
 * Lets the user edit a story fetched from the server. onCreate loads it by the "story_id" extra,
 * and setupStory fills in the name, the duration and one editor view per script section.
 * Formatting-toolbar and text-change events arrive over the application's Otto bus while the
 * activity is resumed. Attachments come from a file chooser, the camera or the audio recorder;
 * each one is saved to the local database under the story's id, and the list is rebuilt from
 * there. Saving first compares script versions with the server, then uploads, or offers to keep a
 * local copy when the server is ahead. mStory and mScript stay null until the load succeeds.
 */
package cz.lanrito.octopus.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.dialogs.OkCancelDialog;
import cz.lanrito.octopus.listeners.AttachmentDeletedListener;
import cz.lanrito.octopus.modules.AttachmentsLinearView;
import cz.lanrito.octopus.modules.WaitDialog;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.Script.FormatSelectedListener;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.objects.events.TextChangedEvent;
import cz.lanrito.octopus.objects.events.TextSelectedEvent;
import cz.lanrito.octopus.objects.script.FormattingUtils.TextFormat;
import cz.lanrito.octopus.objects.script.ScriptSection;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.AudioRecorder;
import cz.lanrito.octopus.utils.StorageUtility;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.utils.Utils;
import cz.lanrito.octopus.widgets.AudioRecorderView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EditStoryActivity extends BaseActivity implements AttachmentDeletedListener, AudioRecorder.IAudioRecorderDelegate {
    private static final String TAG = "EditStory";

    private Bus bus;

    /**
     * Request codes for onActivityResult. The permission requests use the separate codes 1234,
     * 2345 and 3456, which onRequestPermissionsResult matches to rerun the action that asked.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int FILE_SELECT_CODE = 1;

    /**
     * Set once the file chooser has started and cleared when its result returns, so a second menu
     * tap in between opens nothing.
     */
    private boolean mDialogOpened;

    private NetworkHandler mNetworkHandler;

    /**
     * Output target chosen in processMediaIntent and read back in onActivityResult to locate the
     * captured photo or video.
     */
    private Uri fileUri;

    private DatabaseHandler mDatabaseHandler;

    EditText mName;
    LinearLayout mScriptContent;
    ScrollView mScrollView;
    AttachmentsLinearView mAttachmentsList;
    ImageButton addSectionButton;
    LinearLayout linFormatToolbar;
    TextView txtDuration;

    private Script mScript;

    /**
     * Next section id to hand out. setupStory raises it past the highest loaded id, and each added
     * section uses one.
     */
    private int mCurrentElid = 1;

    private WaitDialog mWaitDialog;
    private boolean mDialogVisible;

    private ArrayList<Attachment> mAttachments = new ArrayList<>();

    /**
     * Photo is the capture mode until showTakeDialog picks otherwise.
     */
    private boolean mTakePhoto = true;
    private boolean mTakeVideo;

    private MenuItem mMenuItemRecord;

    private AudioRecorder mAudioRecorder;
    private AudioRecorderView mAudioRecorderView;

    private boolean newStory;

    private FormatSelectedListener formatListener;
    /**
     * Formats currently toggled on from the toolbar. A format present here makes its next button
     * press send NORMAL instead.
     */
    private ArrayList<TextFormat> formatAdded = new ArrayList<>();
    private Menu mMenu;

    private MyStory mStory;
    /**
     * The server's modification marker taken from the load and sent back unchanged with the upload
     * in updateStory.
     */
    private String storyScriptModified;

    @Override
    protected void onDestroy() {
        // Cancels any recording or playback that is still running before the activity goes away.
        mAudioRecorder.audioRecorderCancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_story);

        // Binding must come before the lines below, which call methods on the bound fields
        // mAttachmentsList and addSectionButton.
        ButterKnife.bind(this);

        mDatabaseHandler = ((OctopusApplication) getApplication()).getDatabaseHandler();
        mNetworkHandler = ((OctopusApplication)getApplication()).getNetworkHandler();

        mAttachmentsList.setDeletedListener(this);

        // mutate gives this button its own drawable state, so the blue tint does not spread to
        // other views that share the same drawable resource.
        addSectionButton.getDrawable().mutate().setColorFilter(ContextCompat.getColor(this, R.color.blue_button_active), PorterDuff.Mode.SRC_ATOP);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View audioRecorderView = inflater.inflate(R.layout.popup_audio_recorder, null);
        mAudioRecorder = new AudioRecorder(this, AudioRecorder.PlayerParentType.MY_STORY);
        mAudioRecorderView = new AudioRecorderView(findViewById(R.id.my_item_main_layout), audioRecorderView);

        final String storyId = getIntent().getStringExtra("story_id");

        try {
            // The response handler runs later; until it does, mStory and mScript stay null.
            mNetworkHandler.getStoryWithFiles(storyId, new JSONObjectResponse() {
                @Override
                public void onResponse(long refId, JSONObject response) {
                    try {
                        Story story = new Story();
                        // The payload sits under "result". A missing key or any parse or setup
                        // failure lands in the catch below and only shows a toast.
                        story.parseJson(response.getJSONObject("result"));

                        storyScriptModified = story.getStoryScriptModified();

                        mStory = new MyStory();
                        mStory.setName(story.getName());
                        mStory.setScriptJSON(story.getScriptJSON());
                        // mScript is parsed here and handed to mStory; setupStory reads it back
                        // through mStory.getScript.
                        mScript = story.getScript(EditStoryActivity.this);

                        mStory.setGlobalId(storyId);
                        mStory.setScript(mScript);
                        mStory.setScriptVersion(story.getScriptVersion());

                        // Server links are turned into Attachment objects so they show in the same
                        // list as locally added files.
                        ArrayList<Attachment> attachments = Utils.convertLinksToAttachments(story.getLinks());

                        mStory.setAttachments(attachments);

                        setupStory();
                    }
                    catch (Exception e) {
                        AlertUtils.shortToast(R.string.err_load_story);
                    }
                }

                @Override
                public void onError(long refId, VolleyError error) {
                    AlertUtils.shortToast(R.string.err_load_story);
                }
            }, TAG);
        }
        catch (JSONException e) {
            // Reached when the request cannot be built. No story is loaded and no toast is shown.
            Log.e(TAG, "JSONException: " + e.getMessage());
        }

        mWaitDialog = new WaitDialog();
        mWaitDialog.setTitle(getResources().getString(R.string.my_story_sychronization_title));
        mWaitDialog.setDialogText(getResources().getString(R.string.my_wire_synchronization_content));
        mWaitDialog.setModal();
    }

    /**
     * Fills the screen from mStory in this order: duration label, name, section id counter,
     * attachments and section editors. Its only caller is the load response, once mStory is set.
     */
    private void setupStory() {
        if (mStory != null) {
            txtDuration.setText(getString(R.string.story_duration) + " " + mStory.getStoryDuration(this));

            mName.setText(mStory.getName());

            mScript = mStory.getScript(this);

            Script myScript = mStory.getScript(this);
            ArrayList<ScriptSection> sections;
            if (myScript != null) {
                sections = myScript.getSections();
                if (sections != null && sections.size() > 0) {
                    // Seeds the counter with the first id, keeps the maximum, then adds one: ids
                    // 3, 7, 5 give 8. With no sections the counter keeps its starting value of 1.
                    mCurrentElid = (sections.get(0)).getElid();
                    Iterator<ScriptSection> iter = sections.iterator();
                    while (iter.hasNext()) {
                        ScriptSection scriptSection = iter.next();
                        if (scriptSection.getElid() > mCurrentElid) {
                            mCurrentElid = scriptSection.getElid();
                        }
                    }
                    mCurrentElid++;
                }
            }
        }
        else {
            AlertUtils.shortToast(R.string.err_load_story);
        }

        // The local list is refilled from the story before reloadAttachments, which may replace it
        // with the database copy.
        mAttachments.clear();

        for (Attachment attachment : mStory.getAttachments()) {
            mAttachments.add(attachment);
        }

        reloadAttachments();
        refreshView();
    }

    /**
     * Builds a fresh Story from the current name field and from mStory's ids and script, then
     * uploads it. A response carrying "result" returns RESULT_OK and closes the screen. A network
     * error is logged and the screen stays open.
     */
    private void updateStory() {
        Story story = new Story();
        story.setName(mName.getText().toString());
        story.setGlobalId(mStory.getGlobalId());
        story.setScript(mStory.getScript(this));
        // The script JSON is read from mStory, which textChanged keeps current on each edit, so
        // typing not yet saved is included.
        story.setScriptJSON(mStory.getScriptJSON());
        story.setStoryScriptModified(storyScriptModified);

        try {
            mNetworkHandler.uploadAsyncStory(story, new JSONObjectResponse() {
                @Override
                public void onResponse(long refId, JSONObject response) {
                    if (response != null && response.has("result")) {
                        setResult(RESULT_OK);
                        finish();
                        // finish only schedules the close, so the toast and logger calls after it
                        // still run.
                        AlertUtils.shortToast(R.string.info_story_update_success);
                        getErrorLogger().checkExceptions();
                    }
                }

                @Override
                public void onError(long refId, VolleyError error) {
                    getErrorLogger().addException(error);
                    getErrorLogger().checkExceptions();
                }
            }, TAG);
        }
        catch (Exception e) {
            Log.e(TAG, "Update story: " + e.getMessage());
        }
    }

    @Subscribe
    public void textSelectedEvent(TextSelectedEvent event) {
        if (linFormatToolbar.getVisibility() != View.VISIBLE) linFormatToolbar.setVisibility(View.VISIBLE);
        formatListener = event.getFormatSelectedListener();
    }

    public void addSectionClick() {
        onButtonPressedSectionAdd();
    }

    /**
     * Each format button toggles. A format not yet in formatAdded is sent to the listener and
     * recorded; otherwise NORMAL is sent and the format is removed. For example, Bold pressed
     * twice sends BOLD and then NORMAL, leaving formatAdded empty. Every branch re-enables the
     * editors and moves each cursor to the end of its text.
     */
    public void toolbarClick(View view) {
        switch (view.getId()) {

            case R.id.relBold:
                if (!formatAdded.contains(TextFormat.BOLD)) {
                    formatListener.formatSelected(TextFormat.BOLD);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.add(TextFormat.BOLD);
                }
                else {
                    formatListener.formatSelected(TextFormat.NORMAL);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.remove(TextFormat.BOLD);
                }
                break;
            case R.id.relDontCount:
                if (!formatAdded.contains(TextFormat.IGNORE)) {
                    formatListener.formatSelected(TextFormat.IGNORE);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.add(TextFormat.IGNORE);
                }
                else {
                    formatListener.formatSelected(TextFormat.NORMAL);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.remove(TextFormat.IGNORE);
                }
                break;
            case R.id.relIgnore:
                if (!formatAdded.contains(TextFormat.DONT_COUNT)) {
                    formatListener.formatSelected(TextFormat.DONT_COUNT);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.add(TextFormat.DONT_COUNT);
                }
                else {
                    formatListener.formatSelected(TextFormat.NORMAL);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.remove(TextFormat.DONT_COUNT);
                }
                break;
            case R.id.relItalic:
                if (!formatAdded.contains(TextFormat.ITALIC)) {
                    formatListener.formatSelected(TextFormat.ITALIC);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.add(TextFormat.ITALIC);
                }
                else {
                    formatListener.formatSelected(TextFormat.NORMAL);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.remove(TextFormat.ITALIC);
                }
                break;
            case R.id.relUnderline:
                if (!formatAdded.contains(TextFormat.UNDERLINE)) {
                    formatListener.formatSelected(TextFormat.UNDERLINE);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.add(TextFormat.UNDERLINE);
                }
                else {
                    formatListener.formatSelected(TextFormat.NORMAL);
                    toggleEditTexts(mScriptContent, true);
                    formatAdded.remove(TextFormat.UNDERLINE);
                }
                break;
            // Hides the toolbar but leaves formatAdded as it is, so a format toggled on still
            // sends NORMAL on its next press.
            case R.id.relRemove:
                linFormatToolbar.setVisibility(View.GONE);
                toggleEditTexts(mScriptContent, true);
                break;
        }
    }

    @Subscribe
    public void textChanged(TextChangedEvent event) {
        try {
            mStory.setScriptJSON(mScript.toJSON().toString());
            txtDuration.setText(getString(R.string.story_duration) + " " + mStory.getStoryDuration(this));
        }
        catch (Exception e) {
        }
    }

    /**
     * Rebuilds every section editor from scratch; each add or remove of a section is followed by
     * this call. Each editor gets a callback that removes its own section and rebuilds again.
     */
    private void refreshView() {
        mScriptContent.removeAllViews();
        for (ScriptSection section : mScript.getSections()) {
            mScriptContent.addView(section.getEditorView(scriptSection -> {
                onButtonPressedSectionRemove(scriptSection);
            }));
        }

        toggleEditTexts(mScriptContent, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getErrorLogger().setMenu(menu);
        getMenuInflater().inflate(R.menu.edit_story, menu);
        // The menu and the record item are kept for setInterfaceEnabled and the recorder
        // callbacks, which need them set.
        mMenu = menu;
        mMenuItemRecord = menu.findItem(R.id.action_record);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_my_story:
                // Saving goes through the version check first and never uploads directly. Before
                // the story has loaded there is nothing to save.
                if (mStory != null) checkStoryConflict();
                break;
            case R.id.action_cancel_my_story:
            // Cancel and the home arrow both close the screen without saving.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete_my_story:
                // Confirming removes the story from the local database and closes the screen; no
                // network call is made here.
                OkCancelDialog dialogOkCancel = new OkCancelDialog();
                Bundle bundleOkCancel = new Bundle();
                bundleOkCancel.putInt("title", R.string.new_story_delete_title);
                bundleOkCancel.putInt("message", R.string.new_wire_delete_message);
                dialogOkCancel.setArguments(bundleOkCancel);
                dialogOkCancel.setClickListener((dialog, which) -> {
                    if (mStory != null) {
                        mDatabaseHandler.deleteMyStory(mStory);
                        AlertUtils.shortToast(R.string.new_story_deleted);
                        finish();
                    }
                });
                dialogOkCancel.show(getFragmentManager(), "DeleteDialog");
                break;
            case R.id.action_add_attachment_my_story:
                addAttachment();
                break;
            case R.id.action_add_new_camera_content:
                showTakeDialog();
                break;
            case R.id.action_record:
                recordAudio();
                break;
        }

        // Every item still reaches the base class handler, including items already handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * For a story with a global id, fetches the server copy and compares script versions. A remote
     * version of 5 against a local 4 opens the conflict dialog, while a remote 4 or 3 against a
     * local 4 uploads. A story without a global id is uploaded without the check.
     */
    private void checkStoryConflict() {
        try {
            if (mStory.getGlobalId() != null && !mStory.getGlobalId().isEmpty()) {
                mNetworkHandler.getStory(mStory.getGlobalId(), new JSONObjectResponse() {
                    @Override
                    public void onResponse(long refId, JSONObject response) {
                        MyStory remoteStory = new MyStory();

                        try {
                            remoteStory.parseJson(response.getJSONObject("result"));

                            if (remoteStory.getScriptVersion() > mStory.getScriptVersion()) {
                                showConflictDialog();
                            }
                            else {
                                updateStory();
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "JSONException: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(long refId, VolleyError error) {

                    }
                }, "MyStoriesListActivity");
            }
            else {
                updateStory();
            }
        }
        catch (JSONException e) {

        }
    }

    /**
     * Offers two outcomes. Keeping a copy stores the local edits as a new local story and closes
     * the screen; cancel only dismisses, with nothing uploaded or saved.
     */
    private void showConflictDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.story_conflict);
        builder.setMessage(R.string.conflict_description);
        builder.setPositiveButton(R.string.keep_copy, (dialog, which) -> {
            saveStory(true, true, mStory.getScriptJSON());
            finish();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

        try {
            // If the activity is already finishing, no dialog is shown and the copy is saved
            // directly.
            if (!isFinishing()) builder.create().show();
            else saveStory(true, true, mStory.getScriptJSON());
        } catch (Exception e) {
            Log.e(TAG, "Exception in conflict check: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Result code 1 is RESULT_FIRST_USER, which differs from the RESULT_OK set after a
        // successful upload, so the caller can tell a back press from a save.
        setResult(1);
        super.onBackPressed();
    }

    @Override
    public void onDeletedAttachment(Attachment attachment) {
        if (attachment != null) {
            mAttachments.remove(attachment);

            mDatabaseHandler.removeMyStoryAttachment(attachment.getId(), mStory.getId());
        }
    }

    @Override
    public void onPlayAttachment(Attachment attachment) {
        mAudioRecorder.audioRecorderPlay(attachment);
    }

    @Override
    protected void onStop() {
        // Requests tagged with TAG, which the load and the upload use, are cancelled when the
        // screen stops.
        if (mNetworkHandler != null) mNetworkHandler.cancelTask(TAG, false);

        if (mWaitDialog != null && mDialogVisible) {
            // dismissAllowingStateLoss is used because the instance state may already be saved by
            // the time onStop runs, and a plain dismiss can throw then.
            mWaitDialog.dismissAllowingStateLoss();
            mDialogVisible = false;
        }

        super.onStop();
    }

    /**
     * Walks the view tree depth-first. Every EditText found is enabled or disabled, and its cursor
     * is placed after its last character. All callers pass true.
     */
    private void toggleEditTexts(ViewGroup viewGroup, boolean enabled){
        for(int i = 0; i < viewGroup.getChildCount(); i++){

			/* If the child is a ViewGroup, we need to iterate through that child. */
            if(viewGroup.getChildAt(i) instanceof ViewGroup) {
                toggleEditTexts((ViewGroup) viewGroup.getChildAt(i), enabled);
            }
            else if (viewGroup.getChildAt(i) instanceof EditText) {
                EditText child = (EditText) viewGroup.getChildAt(i);
				/* We found an EditText, now enable/disable it */
                child.setEnabled(enabled);
                child.setSelection(child.getText().toString().length());
            }
        }
    }

    /**
     * Needs storage permission. Without it, the request is made with code 2345, and
     * onRequestPermissionsResult calls this method again once permission is granted. The chooser
     * accepts any MIME type but only openable content.
     */
    private void addAttachment() {
        if (mDialogOpened) return;

        if (!Utility.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    2345);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_upload_file)), FILE_SELECT_CODE);
            // The flag is set only after the chooser has started. If no app can handle the intent,
            // it stays false and a toast asks for a file manager.
            mDialogOpened = true;
        }
        catch (ActivityNotFoundException e) {
            AlertUtils.shortToast(R.string.install_file_manager);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // StorageUtility resolves the returned content Uri to a file path, size and
                    // type. The MIME type is set only when one was found.
                    StorageUtility.StorageFileInfo info = StorageUtility.getPath(this, data.getData());

                    String realPath = info.filePath;

                    Attachment attachment = new Attachment();
                    attachment.setRealPath(realPath);
                    attachment.setSize(info.fileSize);

                    if (!Utility.isEmptyString(info.fileType)) {
                        attachment.setMimeType(info.fileType);
                    }

                    // The database assigns the attachment id, with the attachment saved under the
                    // story's id. It is then added to both in-memory lists before the view is
                    // rebuilt.
                    attachment.setId(mDatabaseHandler.saveMyStoryAttachment(attachment, mStory.getId(), 0L));
                    mStory.getAttachments().add(attachment);
                    mAttachments.add(attachment);

                    reloadAttachments();
                }

                // Cleared for every result, including a cancel, so the chooser can be opened
                // again.
                mDialogOpened = false;
                break;

            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: // Image succesfully recorded
                if (resultCode == RESULT_OK) {
                    if (fileUri != null) {
                        Attachment attachment = new Attachment();
                        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // The external_files segment of the capture Uri's path is replaced with
                        // the external storage root to get a file path. The size is recorded only
                        // if that file exists.
                        String realPath = fileUri.getPath().replace("external_files", fileName);

                        attachment.setRealPath(realPath);
                        attachment.setMimeType("image/jpeg");

                        File file = new File(realPath);
                        if (file.exists()) {
                            attachment.setSize(file.length());
                        }

                        attachment.setId(mDatabaseHandler.saveMyStoryAttachment(attachment, mStory.getId(), 0L));
                        mStory.getAttachments().add(attachment);
                        mAttachments.add(attachment);

                        reloadAttachments();
                    }
                }
                else if (resultCode != RESULT_CANCELED) {
                    AlertUtils.shortToast(R.string.image_capture_failed);
                }
                break;

            case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE: // Video successfully recorded
                if (resultCode == RESULT_OK) {
                    if (fileUri != null) {
                        Attachment attachment = new Attachment();
                        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String realPath = fileUri.getPath().replace("external_files", fileName);

                        attachment.setRealPath(realPath);
                        attachment.setMimeType("video/mpeg");

                        File file = new File(realPath);

                        if (file.exists()) {
                            attachment.setSize(file.length());
                        }

                        attachment.setId(mDatabaseHandler.saveMyStoryAttachment(attachment, mStory.getId(), 0L));
                        mStory.getAttachments().add(attachment);
                        mAttachments.add(attachment);

                        reloadAttachments();
                    }
                }
                else if (resultCode != RESULT_CANCELED) {
                    AlertUtils.shortToast(R.string.video_capture_failed);
                }
                break;
        }
    }

    /**
     * Rebuilds the list view from the database rows for this story. When the database returns null
     * or nothing, the story's own attachments are shown instead, such as the server links loaded
     * in onCreate. mAttachments is replaced with whichever list was chosen.
     */
    private void reloadAttachments() {
        mAttachmentsList.removeAllViews();

        mAttachments = mDatabaseHandler.getMyStoriesAttachments(mStory.getId());

        if (mAttachments == null || mAttachments.size() == 0) {
            mAttachments = mStory.getAttachments();
        }

        for (Attachment attachment : mAttachments) {
            mAttachmentsList.addChild(attachment);
        }
    }

    /**
     * Needs storage permission, requested with code 1234 and retried on grant. Launches the photo
     * or video capture intent chosen by mTakePhoto and mTakeVideo, with fileUri as output and read
     * permission granted to the camera app. If no output Uri can be made, nothing is launched.
     */
    private void processMediaIntent() {
        if (!Utility.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    1234);
            return;
        }

        if (mTakePhoto) { // Capture image
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileUri = Utility.getOutputMediaFileUri(1, this);

            if (fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
        else if (mTakeVideo) { // Record video
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            fileUri = Utility.getOutputMediaFileUri(2, this);

            if(fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each code reruns the action that asked for it, and only when the first result is a
        // grant. A denial or an empty result does nothing.
        switch (requestCode) {
            case 1234: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    processMediaIntent();
                }
            } break;

            case 2345: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addAttachment();
                }
            } break;

            case 3456: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recordAudio();
                }
            } break;
        }
    }

    private void showTakeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Item 0 of media_types selects photo and item 1 selects video. Item 0 starts checked, but
        // a tap is still needed; the dialog closes on that tap and capture starts at once.
        builder.setTitle(R.string.take_dialog_title).setSingleChoiceItems(R.array.media_types,
                0, (dialog, which) -> {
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
                });
        builder.create().show();
    }

    /**
     * Enables or disables every menu item except exception, dimming disabled icons to alpha 64 of
     * 255, about a quarter opacity. Requires mMenu from onCreateOptionsMenu.
     */
    private void setInterfaceEnabled(final boolean enabled, final MenuItem exception) {
        for (int i = 0; i < mMenu.size(); i++) {
            if (!mMenu.getItem(i).equals(exception)) {
                mMenu.getItem(i).setEnabled(enabled);
                mMenu.getItem(i).getIcon().setAlpha(enabled ? 255 : 64);
            }
        }
    }

    /**
     * Needs RECORD_AUDIO, requested with code 3456 and retried on grant. When the recorder is off,
     * recording starts; while it is playing or recording, the same item stops it.
     */
    private void recordAudio() {
        if (!Utility.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO },
                    3456);
            return;
        }

        // The record item stays disabled until onRecorderStateChanged re-enables it, so taps
        // during a state change are ignored.
        mMenuItemRecord.setEnabled(false);

        switch (mAudioRecorder.getState()) {
            case OFF:
                mAudioRecorder.audioRecorderRecord();
                break;

            case PLAYING:
            case RECORDING:
                mAudioRecorder.audioRecorderStop();
                break;
        }
    }

    @Override
    public void onRecorderStateChanged(final AudioRecorder.PlayerStateType state) {
        // While playing or recording, every other menu item is disabled and the record item
        // becomes a red stop button. OFF restores the record icon and re-enables the menu. In
        // either case the popup view is updated last.
        switch (state) {
            case OFF:
                setInterfaceEnabled(true, mMenuItemRecord);
                mMenuItemRecord.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_record, null));
                mMenuItemRecord.setEnabled(true);
                break;

            case PLAYING:
            case RECORDING:
                setInterfaceEnabled(false, mMenuItemRecord);
                mMenuItemRecord.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_stop, null));
                mMenuItemRecord.getIcon().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                mMenuItemRecord.setEnabled(true);
                break;
        }

        mAudioRecorderView.onAudioPlayerChanged(state);
    }

    @Override
    public void onRecorderRecordSuccess(final File filePath) {
        // The finished recording becomes an audio/mp4 attachment sized from the file and stored
        // the same way as chooser and camera files.
        Attachment attachment = new Attachment();
        attachment.setRealPath(filePath.getAbsolutePath());
        attachment.setMimeType("audio/mp4");
        attachment.setSize(filePath.length());

        attachment.setId(mDatabaseHandler.saveMyStoryAttachment(attachment, mStory.getId(), 0L));
        mStory.getAttachments().add(attachment);
        mAttachments.add(attachment);

        reloadAttachments();
    }

    private void onButtonPressedSectionAdd() {
        // The new section takes the current id, and only then does the counter advance: with
        // mCurrentElid at 8, this section gets 8 and the next one gets 9.
        mScript.addNewSection(mCurrentElid);
        refreshView();

        // The scroll is posted so it runs after the rebuilt editors have been laid out.
        mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));

        mCurrentElid++;
    }

    private void onButtonPressedSectionRemove(final ScriptSection newSection) {
        mScript.removeSection(newSection);
        refreshView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means TextSelectedEvent and
        // TextChangedEvent reach this activity only while it is resumed.
        bus = OctopusApplication.bus;
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bus != null) bus.unregister(this);
    }

    /**
     * Writes the story to the local database. An empty name becomes the default title. A copy
     * restarts at script version 1 under a copy name and is inserted as a new row. newScript wins
     * over re-serialising mScript. Created and modified share one timestamp, so a new story gets
     * equal values.
     */
    private void saveStory(boolean showDialog, boolean isCopy, String newScript) {
        if (mName.getText().toString().isEmpty()) {
            mName.setText(getResources().getString(R.string.my_wire_default_title));
        }

        long currentTime = System.currentTimeMillis();

        if (isCopy) {
            mStory.setScriptVersion(1);
            mStory.setName(Utils.getCopyName(mName.getText().toString()));
        }
        else {
            mStory.setName(mName.getText().toString());
        }

        mStory.setModified(Utility.convertUnixTimestampToStringTimestamp(currentTime));

        try {
            if (newScript != null) mStory.setScriptJSON(newScript);
            else mStory.setScriptJSON(mScript.toJSON().toString());
        }
        catch (JSONException e) {
            // A serialisation failure is reported, but the save goes on with the script JSON
            // mStory already held.
            getErrorLogger().addException(e);
            getErrorLogger().checkExceptions();
        }

        if (newStory || isCopy) {
            mStory.setCreated(Utility.convertUnixTimestampToStringTimestamp(currentTime));
            mStory.setScriptVersion(1);

            // The row id returned by saveMyStory replaces mStory's id, so attachments saved
            // afterwards go under the new row.
            mStory.setId(mDatabaseHandler.saveMyStory(mStory));

            newStory = false;
        }
        else {
            mDatabaseHandler.updateMyStory(mStory);
        }

        // showDialog controls only this toast.
        if (showDialog) AlertUtils.shortToast(R.string.new_story_saved);
    }
}
