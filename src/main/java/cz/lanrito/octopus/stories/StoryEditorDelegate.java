/*
 * Static helpers used by the story editor screen, with no state of their own beyond request-code
 * constants. They check a story's script version against the server, decide whether an untouched
 * new story can be dropped, and hand a story to the full-screen presenter through the shared
 * Common object. Camera capture is a two-step exchange: processMediaIntent starts the capture and
 * returns the target Uri, which the caller must keep and later pass with the activity result to
 * attachmentResult, where files become Attachment objects. The remaining helpers merge a story's
 * links into the attachment list, toggle menus and edit fields, and show confirmation dialogs.
 */
package cz.lanrito.octopus.stories;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.volley.VolleyError;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.activity.FullScreenPresenter;
import cz.lanrito.octopus.modules.AttachmentsLinearView;
import cz.lanrito.octopus.network.JSONObjectResponse;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.script.ScriptSection;
import cz.lanrito.octopus.objects.script.Subsection;
import cz.lanrito.octopus.objects.script.TextSubsection;
import cz.lanrito.octopus.utils.AlertUtils;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.Log;
import cz.lanrito.octopus.utils.StorageUtility;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryEditorDelegate {

    private static final String TAG = "StoryUtils";

    /**
     * Request codes shared by the activities that start pickers and cameras and by
     * attachmentResult, which switches on them.
     */
    public static final int FILE_SELECT_CODE = 1;
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

    public static void checkStoryConflict(final MyStory story, final IStoryConflictCheck callback){
        if (story == null) {
            throw new IllegalArgumentException("Story can't be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback can't be null");
        }

        try{
            // A story without a global id exists only locally, so it is reported as conflict-free
            // at once, without a request.
            if (story.getGlobalId() == null || story.getGlobalId().isEmpty()){
                callback.noConflict();
            } else{
                OctopusApplication.get().getNetworkHandler().getStory(story.getGlobalId(), new JSONObjectResponse() {
                    @Override
                    public void onResponse(long id, JSONObject response) {
                        try {
                            MyStory checkedStory = new MyStory();
                            checkedStory.parseJson(response.getJSONObject("result"));
                            // Only a newer server version counts as a conflict: local 3 against
                            // server 4 conflicts, against server 3 or 2 it does not.
                            if (checkedStory.getScriptVersion() > story.getScriptVersion()) {
                                callback.conflictDetected();
                            } else {
                                callback.noConflict();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            AlertUtils.shortToast(e.getMessage());
                            // A response that cannot be parsed ends in checkFailed after a toast,
                            // like a network error.
                            callback.checkFailed();
                        }
                    }

                    @Override
                    public void onError(long id, VolleyError error) {
                        AlertUtils.shortToast(error.getMessage());
                        callback.checkFailed();
                    }
                }, TAG);
            }
        } catch (Exception e){
            // Exceptions thrown while issuing the request are only logged; in that case none of
            // the callback methods is called.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * True only when the title is empty, no attachments exist and the script is exactly one
     * section holding exactly one TextSubsection whose text is empty; a null script gives false.
     */
    public static boolean shouldIgnoreEmptyStory(TextView txtTitle, Script script, ArrayList<Attachment> links){
        if (!txtTitle.getText().toString().isEmpty()) {
            return false;
        }

        if (script == null)
            return false;

        if (script.getSections().size() != 1)
            return false;

        if (links.size() != 0)
            return false;

        ScriptSection section = script.getSections().get(0);
        if (section.getSubsections().size() != 1)
            return false;

        Subsection subsection = section.getSubsections().get(0);
        if (!(subsection instanceof TextSubsection))
            return false;

        return Utility.isEmptyString(((TextSubsection) subsection).getText());
    }

    /**
     * Builds a separate Story copy for the presenter, with HTML tags stripped from the script
     * JSON.
     */
    public static void openFullPresenterMode(MyStory story, Context context){
        cz.lanrito.octopus.objects.Story fullScreenStory = new cz.lanrito.octopus.objects.Story();
        fullScreenStory.setName(story.getName());
        fullScreenStory.setScript(story.getScript(context));
        fullScreenStory.setScriptJSON(Utils.removeHtmlTags(story.getScriptJSON()));

        // The presenter reads the story from the shared Common instance, so this must be set
        // before the activity starts.
        Common.get().story = fullScreenStory;
        Intent intent = new Intent(context, FullScreenPresenter.class);
        // No rundown id: the presenter's single-story mode shows Common.get().story.
        intent.putExtra("presenter_fragment_item_id", "");
        intent.putExtra("ARG_STORY_ID", story.getGlobalId());
        intent.putExtra("autoScrolling", false);
        // The presenter starts on the first story with auto-scrolling off.
        intent.putExtra("storySelected", 0);
        context.startActivity(intent);
    }

    /**
     * Process result with attachment
     * @param requestCode Request code.
     * @param resultCode Result code.
     * @param data Intent.
     * @param context Context which calling this method.
     * @param fileUri Uri of currently processed file.
     * @param callback Interface for callback.
     */
    public static void attachmentResult(int requestCode, int resultCode, Intent data, Context context, Uri fileUri, IAttachmentResult callback){
        if (callback == null) {
            throw new IllegalArgumentException("Callback can't be null");
        }

        // Request codes other than the three constants are ignored, and no callback is made.
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    StorageUtility.StorageFileInfo fileInfo = StorageUtility.getPath(context, uri);
                    // When the picked Uri cannot be resolved to a file, nothing is created and the
                    // callback is not called.
                    if (fileInfo != null) {
                        Attachment newAttachment = new Attachment();
                        newAttachment.setRealPath(fileInfo.filePath);
                        newAttachment.setSize(fileInfo.fileSize);
                        if (!Utility.isEmptyString(fileInfo.fileType)) {
                            newAttachment.setMimeType(fileInfo.fileType);
                        }
                        callback.attachmentCreated(newAttachment);
                    }
                }
                break;
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // fileUri must be the Uri returned by processMediaIntent for this capture;
                    // when it is null the result is dropped.
                    if (fileUri != null) {
                        Attachment newAttachment = new Attachment();
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // The "external_files" segment of the content path is replaced by the
                        // external storage root to get a file system path.
                        String realPath = fileUri.getPath().replace("external_files", path);
                        newAttachment.setRealPath(realPath);
                        newAttachment.setMimeType("image/jpeg");
                        File file = new File(realPath);
                        // Size is set only when the file is found, so an attachment may reach the
                        // callback without a size.
                        if (file.exists()) {
                            newAttachment.setSize(file.length());
                        }
                        callback.attachmentCreated(newAttachment);
                    }
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    AlertUtils.shortToast(R.string.image_capture_failed);
                }
                break;
            case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (fileUri != null) {
                        Attachment newAttachment = new Attachment();
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String realPath = fileUri.getPath().replace("external_files", path);
                        newAttachment.setRealPath(realPath);
                        newAttachment.setMimeType("video/mpeg");
                        File file = new File(realPath);
                        if (file.exists()) {
                            newAttachment.setSize(file.length());
                        }
                        callback.attachmentCreated(newAttachment);
                    }
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    AlertUtils.shortToast(R.string.video_capture_failed);
                }
                break;
        }
    }

    /**
     * Reload attachments and show it in LinearView.
     * @param story Given story.
     * @param linksList List of Attachments.
     * @param attachmentsView AttachmentsLinearView.
     * @param textAttachmentTitle TextView with attachments title.
     * @param separator "line" which identify to user separation of attachments view.
     */
    public static void reloadAttachments(MyStory story, ArrayList<Attachment> linksList, AttachmentsLinearView attachmentsView, TextView textAttachmentTitle, View separator){
        // The view is rebuilt from scratch each call, while linksList keeps its entries and grows.
        attachmentsView.removeAllViews();

        if (story.getmLinks() != null && story.getmLinks().size() > 0) {
            for (int i = 0; i < story.getmLinks().size(); i++) {
                FileLink link = story.getmLinks().get(i);

                // Only links not yet present in the list are added
                boolean result = true;
                for(Attachment tempAttachment : linksList){
                    if (tempAttachment.getGlobalId().equals(link.getGlobalId())){
                        result = false;
                        break;
                    }
                }

                if (result) {
                    Attachment newAttachment = new Attachment();
                    newAttachment.setId(link.getId());
                    newAttachment.setLastSync(link.getLastSync());
                    newAttachment.setMimeType(link.getMimeType() != null ? link.getMimeType() : "");
                    newAttachment.setRealPath(link.getPath() != null ? link.getPath() : "");
                    newAttachment.setSize(link.getSize());
                    // The story id is narrowed to int for the wire id.
                    newAttachment.setWireId((int) story.getId());
                    newAttachment.setGlobalId(link.getGlobalId());
                    linksList.add(newAttachment);
                }
            }
        }

        for (Attachment tempAttachment : linksList) {
            attachmentsView.addChild(tempAttachment);
        }

        // The attachments header and separator are hidden whenever the merged list is empty.
        if (linksList.size() == 0) {
            textAttachmentTitle.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            textAttachmentTitle.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies to every item except excepted; disabled icons are drawn at alpha 64 of 255, about a
     * quarter opacity, enabled ones fully opaque.
     */
    public static void setMenuItemEnabled(boolean enabled, MenuItem excepted, Menu menu){
        for (int i = 0; i < menu.size(); i++) {
            if (!menu.getItem(i).equals(excepted)) {
                menu.getItem(i).setEnabled(enabled);
                menu.getItem(i).getIcon().setAlpha(enabled ? 255 : 64);
            }
        }
    }

    /**
     * Walks nested ViewGroups depth first, so EditTexts at any depth are switched, while other
     * leaf views stay as they are.
     */
    public static void toggleEditTexts(ViewGroup viewGroup, boolean enable){
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                toggleEditTexts((ViewGroup) viewGroup.getChildAt(i), enable);
            } else if(viewGroup.getChildAt(i) instanceof EditText){
                viewGroup.getChildAt(i).setEnabled(enable);
            }
        }
    }

    /**
     * The context must be an EditorActivity, as it is cast for the permission request and for
     * starting the capture.
     */
    public static Uri processMediaIntent(boolean isImage, boolean isVideo, Uri fileUri, Context context) {

        // Without storage permission the request is made and null returned, so the caller has to
        // start the capture again after the grant.
        if (!Utility.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions((EditorActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1234);
            return null;
        }

        Intent intent;
        if (isImage) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The new Uri replaces the passed one and is returned; if it cannot be made, no camera
            // starts and null is returned.
            fileUri = Utility.getOutputMediaFileUri(1, context);
            if (fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((EditorActivity) context).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } else if (isVideo) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            fileUri = Utility.getOutputMediaFileUri(2, context);
            if (fileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                // Quality 1 asks the camera for high-quality video.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((EditorActivity) context).startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
            }
        }
        // If neither image nor video is requested, the given fileUri comes back unchanged.
        return fileUri;
    }

    /**
     * This shows new dialog, where user can select from two possible options
     * Keep copy - create conflict branch and save story
     * Cancel - ignore changes to story. Don't create branch, ignore saving and go back
     * @param context Context
     * @param onClickListenerKeep  onClickListener to 'Keep Copy' button
     * @param onClickListener On click listener to 'Cancel' button
     */
    public static void showConflictDialog(Context context, DialogInterface.OnClickListener onClickListenerKeep, DialogInterface.OnClickListener onClickListener){
        // Shown only for an Activity that is not finishing; otherwise nothing appears and neither
        // listener is ever called.
        if (context instanceof Activity) {
            if (!((Activity)context).isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.story_conflict);
                builder.setMessage(R.string.conflict_description);
                builder.setPositiveButton(R.string.keep_copy, onClickListenerKeep);
                builder.setNegativeButton(android.R.string.cancel, onClickListener);

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Confirms dropping a new story; OK runs the first listener and Cancel the second, under the
     * same Activity check as the conflict dialog.
     */
    public static void showCancelStoryDialog(Context context, DialogInterface.OnClickListener onClickListenerKeep, DialogInterface.OnClickListener onClickListener){
        if (context instanceof Activity) {
            if (!((Activity)context).isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.new_my_story_cancel_title);
                builder.setMessage(R.string.new_wire_delete_message);
                builder.setPositiveButton(android.R.string.ok, onClickListenerKeep);
                builder.setNegativeButton(android.R.string.cancel, onClickListener);

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
