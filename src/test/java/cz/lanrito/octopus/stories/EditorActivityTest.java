/*
 * Drives the story editor under Robolectric against the server StandIn runs, logged in as anna and
 * synced in setUp. Tests write new stories with formatting, sections and files and send them to a
 * folder picked in a dialog, edit server stories, and cover conflicts where two editors hold the
 * same story: the one that saves second gets a dialog and keeps its edit as a local copy. The
 * static helpers open editors as the app does, by building EditorActivity from the intent another
 * screen started, and work menus and dialogs, idling the main looper where the app posts work.
 * sendWithTheUploadHeldBack locks StandIn's answers object to pause a send while its upload is in
 * flight.
 */
package cz.lanrito.octopus.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.StandIn;
import cz.lanrito.octopus.activity.MyStoriesListActivity;
import cz.lanrito.octopus.activity.StoryFoldersActivity;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.MyStoryFolder;
import cz.lanrito.octopus.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private StandIn standIn;
    /**
     * The database the app itself uses, so it shows what the editor stored.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        // As on a device: a spinner reports its selection after layout, not inside setSelection(),
        // and the public Pictures folder lies under the external storage root.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Audio recording and file writes are granted before any editor starts, so no permission
        // prompt interrupts a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        standIn = new StandIn();
        // Each test starts logged in and synced, so folders such as sf-news and the send dialog's
        // folders are available.
        standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        db = ((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler();
    }

    @After
    public void tearDown() {
        // The property is a JVM-wide setting, so it is cleared to keep the real spinner behaviour
        // out of later tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        standIn.server.stop();
    }

    @Test
    public void writesAStoryWithFilesAndSendsItToAFolderChosenInTheDialog() throws Exception {
        MyStoriesListActivity list = Robolectric.buildActivity(MyStoriesListActivity.class).setup().get();
        EditorActivity editor = newStory(list).get();
        StandIn.type(editor, R.id.new_story_name, "Bridge closed");
        TextView duration = editor.findViewById(R.id.txtDuration);
        String before = duration.getText().toString();
        EditText text = StandIn.firstEditText(editor.findViewById(R.id.script_content));
        text.setText("The bridge over the river is closed.");
        // The duration label is recomputed from the script text, so setting text must change it.
        assertNotEquals(before, duration.getText().toString());

        // Select a word and press a button of the toolbar that the selection shows.
        text.setSelection(4, 10);
        // The selection 4 to 10 covers "bridge"; click idles the looper so the formatting is
        // applied before the next selection.
        click(editor.findViewById(R.id.relBold));
        text.setSelection(0, 3);
        // The ignore button is found by its label, and it wraps "The" in << >>.
        click(labelled(editor.findViewById(R.id.linFormatToolbar), StandIn.string(R.string.editor_format_ignore)));
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("<<The>> bridge"));

        click(editor.findViewById(R.id.button_add_section));
        View second = ((ViewGroup) editor.findViewById(R.id.script_content)).getChildAt(1);
        ((Spinner) second.findViewById(R.id.script_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.firstEditText(second).setText("Drivers take the ferry.");

        byte[] document = attach(editor, "detour.txt");

        // The camera writes the picture to the file it is handed.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        shadowOf(editor).clickMenuItem(R.id.action_add_new_camera_content);
        // Item 0 of the source chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's path carries the segment external_files; swapping it for the external
        // storage root gives the real file the camera would fill.
        Files.write(new File(output.getPath().replace("external_files",
                Environment.getExternalStorageDirectory().getAbsolutePath())).toPath(), photo);
        // Reporting RESULT_OK for the camera intent makes the editor add the written picture as
        // the second attachment.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);

        // MediaRecorder writes no file here, so the test writes what it would have recorded.
        byte[] audio = "m4a audio".getBytes(StandardCharsets.UTF_8);
        // The first click starts recording and the second stops it, adding the third attachment.
        shadowOf(editor).clickMenuItem(R.id.action_record);
        shadowOf(editor).clickMenuItem(R.id.action_record);
        // Index 2 is the recording, after the document at 0 and the photo at 1.
        File recording = new File(editor.onGetCurrentAttachments().get(2).getRealPath());
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), audio);
        assertEquals(3, ((ViewGroup) editor.findViewById(R.id.new_story_attachments_list_linear_view)).getChildCount());

        // The send dialog first lists a top level; "Select..." opens a level of three entries,
        // among them News.
        ListView folders = sendDialog(editor);
        pick(folders, "Select...");
        StandIn.waitFor(() -> folders.getAdapter().getCount() == 3);
        pick(folders, "News");
        StandIn.waitFor(editor::isFinishing);

        // The new story is the only one stored, so index 0 is it.
        MyStory mine = db.getMyStories().get(0);
        JSONObject sent = (JSONObject) standIn.get("anna", "anna123", "Story/" + mine.getGlobalId());
        assertTrue(standIn.get("anna", "anna123", "StoryFolder/sf-news").toString().contains(mine.getGlobalId()));
        assertEquals("Bridge closed", sent.getString("name"));
        JSONArray sections = sent.getJSONObject("script").getJSONArray("body");
        assertEquals("SOT", sections.getJSONObject(1).getString("label"));
        assertEquals("SOT", sections.getJSONObject(1).getString("type"));
        // The bold word is the second content run of the first section, after the run that holds
        // the ignored "The".
        assertTrue(sections.toString(), sections.getJSONObject(0).getJSONArray("content").getJSONObject(1).getBoolean("bold"));
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < sent.getJSONArray("links").length(); i++)
            sizes.add(sent.getJSONArray("links").getJSONObject(i).getInt("size"));
        // Link sizes follow attachment order and match the bytes written: document, photo, then
        // audio.
        assertEquals(List.of(document.length, photo.length, audio.length), sizes);
        // Each attachment is stored as synced, at the time it was uploaded.
        for (Attachment attachment : db.getMyStoryById(mine.getId()).getAttachments())
            assertTrue(String.valueOf(attachment.getLastSync()), attachment.getLastSync() > System.currentTimeMillis() - 600000);
    }

    @Test
    public void savesAServerStoryAndKeepsACopyOfAnEditThatTheServerOvertook() throws Exception {
        StoryFoldersActivity news = Robolectric.buildActivity(StoryFoldersActivity.class,
                new Intent().putExtra(Constants.STORY_FOLDER_ID_EXTRA, "sf-news")).setup().get();
        // sf-news holds two stories; position 0 opens Floods and position 1 Headlines.
        StandIn.waitFor(() -> news.getListAdapter().getCount() == 2);
        EditorActivity first = openFromFolder(news);
        // Both editors load the same server version before either saves, which sets up the
        // conflict.
        EditorActivity second = openFromFolder(news);

        StandIn.firstEditText(first.findViewById(R.id.script_content)).append(" Schools are shut.");
        shadowOf(first).clickMenuItem(R.id.action_save_my_story);
        StandIn.waitFor(first::isFinishing);
        JSONObject saved = (JSONObject) standIn.get("anna", "anna123", "Story/s-floods");
        assertTrue(saved.toString().contains("Schools are shut."));
        // The second section keeps its VO label when only the text of the first changes.
        assertEquals("VO", saved.getJSONObject("script").getJSONArray("body").getJSONObject(1).getString("label"));

        // The other editor's save now meets a newer version on the server: its edit is kept as a copy.
        StandIn.firstEditText(second.findViewById(R.id.script_content)).append(" Trains stop.");
        // Keep copy is the positive button of the conflict dialog.
        keepCopy(second, R.id.action_save_my_story);
        assertTrue(second.isFinishing());
        MyStory copy = db.getMyStories().get(0);
        assertEquals("Floods in the north (copy)", copy.getName());
        assertTrue(copy.getScriptJSON().contains("Trains stop."));
        // The copy has no server id, so it lives only on the device.
        assertTrue(copy.getGlobalId() == null || copy.getGlobalId().isEmpty());
    }

    @Test
    public void keepsACopyOfAMyStoryThatTheServerOvertookDeletesAndCancels() throws Exception {
        ActivityController<MyStoriesListActivity> list = Robolectric.buildActivity(MyStoriesListActivity.class).setup();
        EditorActivity editor = newStory(list.get()).get();
        StandIn.type(editor, R.id.new_story_name, "Bridge closed");
        StandIn.firstEditText(editor.findViewById(R.id.script_content)).setText("The bridge is closed.");
        send(editor);
        // Pausing and resuming the list makes it read the stories again, so the sent story appears
        // at position 0.
        list.pause().resume();

        // Two editors on the story; the first one's send raises the version on the server.
        EditorActivity first = openFromList(list.get());
        EditorActivity second = openFromList(list.get());
        StandIn.firstEditText(first.findViewById(R.id.script_content)).append(" Take the ferry.");
        // The first editor's send raises the version on the server, so the second one meets a
        // conflict.
        send(first);
        StandIn.firstEditText(second.findViewById(R.id.script_content)).append(" Walk.");
        keepCopy(second, R.id.action_send_my_story);
        assertTrue(second.isFinishing());
        list.pause().resume();
        // The list now shows the sent story and its copy.
        assertEquals(2, list.get().getListAdapter().getCount());
        MyStory copy = db.getMyStories().get(0);
        assertEquals("Bridge closed (copy)", copy.getName());
        assertTrue(copy.getScriptJSON().contains("Walk."));

        EditorActivity opened = openFromList(list.get());
        shadowOf(opened).clickMenuItem(R.id.action_delete_my_story);
        // The delete confirmation is a DialogFragment tagged DeleteDialog.
        confirm(opened, "DeleteDialog");
        assertTrue(opened.isFinishing());
        // One of the two stories is left after the delete.
        assertEquals(1, db.getMyStories().size());

        EditorActivity cancelled = newStory(list.get()).get();
        StandIn.type(cancelled, R.id.new_story_name, "Not for today");
        shadowOf(cancelled).clickMenuItem(R.id.action_cancel_my_story);
        // Confirming the cancel discards the unsaved story, so the count stays at one.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(cancelled.isFinishing());
        assertEquals(1, db.getMyStories().size());
    }

    @Test
    public void readsAServerStoryWithAPresenterItemAndSavesAChangedSectionElement() throws Exception {
        StoryFoldersActivity news = Robolectric.buildActivity(StoryFoldersActivity.class,
                new Intent().putExtra(Constants.STORY_FOLDER_ID_EXTRA, "sf-news")).setup().get();
        StandIn.waitFor(() -> news.getListAdapter().getCount() == 2);
        // Headlines opens with a presenter item, which has no text: the text after it still counts.
        shadowOf(news.getListView()).performItemClick(1);
        EditorActivity headlines = Robolectric.buildActivity(EditorActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> StandIn.text(headlines.findViewById(R.id.script_content)).contains("Good evening."));
        // The duration reads as hours, minutes and seconds after the story_duration label, here
        // seven seconds.
        assertEquals(StandIn.string(R.string.story_duration) + " 00:00:07",
                ((TextView) headlines.findViewById(R.id.txtDuration)).getText().toString());

        // The second section of Floods, a VO, becomes a SOT; the saved section is a SOT in type too,
        // and its note keeps its text.
        EditorActivity floods = openFromFolder(news);
        View second = ((ViewGroup) floods.findViewById(R.id.script_content)).getChildAt(1);
        ((Spinner) second.findViewById(R.id.script_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(floods).clickMenuItem(R.id.action_save_my_story);
        StandIn.waitFor(floods::isFinishing);
        JSONObject section = ((JSONObject) standIn.get("anna", "anna123", "Story/s-floods"))
                .getJSONObject("script").getJSONArray("body").getJSONObject(1);
        assertEquals("SOT", section.getString("label"));
        assertEquals("SOT", section.getString("type"));
        // Content run 1 of the section is its note.
        assertEquals("Check the latest water level before air.", section.getJSONArray("content").getJSONObject(1).getString("text"));
    }

    @Test
    public void savesWhatIsWrittenAfterAFileIsAttachedWhenTheUserLeaves() throws Exception {
        ActivityController<EditorActivity> editor = newStory(Robolectric.buildActivity(MyStoriesListActivity.class).setup().get());
        attach(editor.get(), "detour.txt");
        StandIn.type(editor.get(), R.id.new_story_name, "Bridge closed");
        // Pausing and stopping is how leaving looks to the activity, so the name typed after the
        // attachment has to be saved then.
        editor.pause().stop();
        assertEquals("Bridge closed", db.getMyStories().get(0).getName());
    }

    @Test
    public void sendsEveryAttachmentWhenSentAgainAfterTheUserLeftDuringAnUpload() throws Exception {
        ActivityController<MyStoriesListActivity> list = Robolectric.buildActivity(MyStoriesListActivity.class).setup();
        EditorActivity editor = newStory(list.get()).get();
        StandIn.type(editor, R.id.new_story_name, "Bridge closed");
        attach(editor, "detour.txt");
        send(editor);
        list.pause().resume();

        // The sent story gets a second file; the user leaves while it is on its way.
        shadowOf(list.get().getListView()).performItemClick(0);
        ActivityController<EditorActivity> opened = Robolectric.buildActivity(EditorActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        attach(opened.get(), "ferry.txt");
        // The user leaves the editor while the second file is still uploading.
        sendWithTheUploadHeldBack(opened.get(), () -> opened.pause().stop());
        // Restarting and resuming brings the user back to the same editor.
        opened.restart().resume();

        // Sent again, the folder is asked for only once the new file is uploaded too.
        sendWithTheUploadHeldBack(opened.get(), () -> assertNull(opened.get().getFragmentManager().findFragmentByTag("EditorActivity")));
        pick(folders(opened.get()), "Private");
        StandIn.waitFor(opened.get()::isFinishing);
        JSONObject sent = (JSONObject) standIn.get("anna", "anna123", "Story/" + db.getMyStories().get(0).getGlobalId());
        // Both files are linked, not only the one uploaded before the user left.
        assertEquals(2, sent.getJSONArray("links").length());
    }

    @Test
    public void sendCanBeTriedAgainAfterADeclinedConflictOrAFailedCheck() throws Exception {
        ActivityController<MyStoriesListActivity> list = Robolectric.buildActivity(MyStoriesListActivity.class).setup();
        EditorActivity editor = newStory(list.get()).get();
        StandIn.type(editor, R.id.new_story_name, "Bridge closed");
        send(editor);
        list.pause().resume();
        EditorActivity first = openFromList(list.get());
        EditorActivity second = openFromList(list.get());
        StandIn.firstEditText(first.findViewById(R.id.script_content)).setText("Take the ferry.");
        // The first editor's send raises the server version, so the second editor's send will
        // conflict.
        send(first);

        // The action bar's own Send button, which the app turns off while it sends.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(sendButton(second));
        // The button is disabled at once, before the conflict dialog appears.
        assertFalse(sendButton(second).isEnabled());
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // Declining the conflict must turn Send back on.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(sendButton(second).isEnabled());

        // With the server stopped the send check fails, and the button must come back enabled so
        // the user can try again.
        standIn.server.stop();
        click(sendButton(second));
        StandIn.waitFor(() -> sendButton(second).isEnabled());
    }

    @Test
    public void keepsBoldInsideItalicText() throws Exception {
        MyStoriesListActivity list = Robolectric.buildActivity(MyStoriesListActivity.class).setup().get();
        EditorActivity editor = newStory(list).get();
        StandIn.type(editor, R.id.new_story_name, "Bridge closed");
        EditText text = StandIn.firstEditText(editor.findViewById(R.id.script_content));
        text.setText("The bridge over the river is closed.");
        text.setSelection(0, text.length());
        // Italic covers the whole text first, then bold is laid over "bridge" inside it.
        click(editor.findViewById(R.id.relItalic));
        text.setSelection(4, 10);
        click(editor.findViewById(R.id.relBold));
        send(editor);

        JSONObject bridge = new JSONObject(db.getMyStories().get(0).getScriptJSON()).getJSONArray("body")
                .getJSONObject(0).getJSONArray("content").getJSONObject(1);
        assertEquals("bridge", bridge.getString("text"));
        assertTrue(bridge.toString(), bridge.getBoolean("bold") && bridge.getBoolean("italic"));
    }

    /** Attaches a new file through the file chooser and returns what it holds. */
    private static byte[] attach(EditorActivity editor, String name) throws Exception {
        // The contents are "File " plus the name plus a newline; detour.txt gives 5 + 10 + 1 = 16
        // bytes.
        byte[] document = ("File " + name + "\n").getBytes(StandardCharsets.UTF_8);
        // Written to the cache dir and handed back as a file URI, as a chooser result would be.
        File file = new File(editor.getCacheDir(), name);
        Files.write(file.toPath(), document);
        shadowOf(editor).clickMenuItem(R.id.action_add_attachment_my_story);
        // The chooser intent the menu started is answered with RESULT_OK and the file's URI.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return document;
    }

    private static EditorActivity openFromFolder(StoryFoldersActivity folder) {
        // Position 0 of sf-news is Floods; waiting for its text makes sure the script has arrived
        // before the editor is used.
        shadowOf(folder.getListView()).performItemClick(0);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(folder).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> StandIn.text(editor.findViewById(R.id.script_content)).contains("Three districts"));
        return editor;
    }

    /** Taps New story in the list and returns the editor it starts. */
    private static ActivityController<EditorActivity> newStory(MyStoriesListActivity list) {
        shadowOf(list).clickMenuItem(R.id.action_new_story);
        // setup() runs create, start and resume, so the returned editor is ready for input.
        return Robolectric.buildActivity(EditorActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    private static EditorActivity openFromList(MyStoriesListActivity list) {
        shadowOf(list.getListView()).performItemClick(0);
        // Position 0 is the story the list shows first, which these tests have just sent.
        return Robolectric.buildActivity(EditorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * Taps Send and lets the version check through; the stand-in then holds the file's upload
     * back while the steps run.
     */
    private void sendWithTheUploadHeldBack(EditorActivity editor, Runnable steps) throws Exception {
        // The two synchronized blocks on StandIn's answers object bracket the two requests of a
        // send: the first lets the version check through, the second holds the upload while the
        // steps run.
        Object answers = standIn.answers();
        synchronized (answers) {
            shadowOf(editor).clickMenuItem(R.id.action_send_my_story);
            StandIn.waitForHeldRequest();
        }
        // The main looper gets the check's answer only once the stand-in holds back again.
        while (StandIn.requestHeld())
            Thread.sleep(5);
        synchronized (answers) {
            StandIn.waitForHeldRequest();
            steps.run();
        }
    }

    /** Sends the story and returns the folder list of the dialog that asks where to. */
    private static ListView sendDialog(EditorActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_send_my_story);
        return folders(editor);
    }

    /** The folder list of the dialog that asks where to send the story. */
    private static ListView folders(EditorActivity editor) {
        // The send dialog is a DialogFragment tagged EditorActivity; it may appear only after a
        // server round trip, hence the wait.
        StandIn.waitFor(() -> editor.getFragmentManager().findFragmentByTag("EditorActivity") != null);
        return ((DialogFragment) editor.getFragmentManager().findFragmentByTag("EditorActivity")).getDialog().findViewById(android.R.id.list);
    }

    /** Sends the story as a private one. */
    private static void send(EditorActivity editor) {
        pick(sendDialog(editor), "Private");
        StandIn.waitFor(editor::isFinishing);
    }

    /** Picks the menu item and answers "Keep copy" in the conflict dialog it leads to. */
    private static void keepCopy(EditorActivity editor, int item) {
        // Remembering the latest dialog lets the wait tell when a new one, the conflict dialog,
        // appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(editor).clickMenuItem(item);
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void confirm(Activity activity, String tag) {
        // Pending transactions are run so the DialogFragment is added and can be found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        click(((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Clicks as a finger does: the app's click handlers let one click through per main looper turn. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View labelled(ViewGroup group, String label) {
        // Matches whole labels; StandIn.text ends a view's text with a newline, as the attachment
        // list text shows.
        for (int i = 0; i < group.getChildCount(); i++)
            if (StandIn.text(group.getChildAt(i)).equals(label + "\n"))
                return group.getChildAt(i);
        throw new AssertionError("no " + label);
    }

    private static View sendButton(Activity activity) {
        // Searches the whole window, where the action bar's item view lives, instead of the
        // content view.
        return activity.getWindow().getDecorView().findViewById(R.id.action_send_my_story);
    }

    private static void pick(ListView folders, String name) {
        // Matches folder names exactly through the adapter's MyStoryFolder items; a missing name
        // fails the test.
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if (((MyStoryFolder) folders.getAdapter().getItem(i)).getFolderName().equals(name)) {
                shadowOf(folders).performItemClick(i);
                return;
            }
        throw new AssertionError("no " + name);
    }
}
