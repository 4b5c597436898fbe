package cz.lanrito.octopus.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.objects.Attachment;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.MyStoryFolder;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private StandIn standIn;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        // As on a device: a spinner reports its selection after layout, not inside setSelection(),
        // and the public Pictures folder lies under the external storage root.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        standIn = new StandIn();
        standIn.logInAndLand("anna", "anna123");
        standIn.waitForSync();
        db = ((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        standIn.server.stop();
    }

    @Test
    public void writesAStoryWithFilesAndSendsItToAFolderChosenInTheDialog() throws Exception {
        MyStoriesListActivity list = Robolectric.buildActivity(MyStoriesListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_new_story);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        StandIn.type(editor, R.id.new_story_name, "Bridge closed");
        TextView duration = editor.findViewById(R.id.txtDuration);
        String before = duration.getText().toString();
        EditText text = StandIn.firstEditText(editor.findViewById(R.id.script_content));
        text.setText("The bridge over the river is closed.");
        assertNotEquals(before, duration.getText().toString());

        // Select a word and press a button of the toolbar that the selection shows.
        text.setSelection(4, 10);
        click(editor.findViewById(R.id.relBold));
        text.setSelection(0, 3);
        click(labelled(editor.findViewById(R.id.linFormatToolbar), StandIn.string(R.string.editor_format_ignore)));
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("<<The>> bridge"));

        click(editor.findViewById(R.id.button_add_section));
        View second = ((ViewGroup) editor.findViewById(R.id.script_content)).getChildAt(1);
        ((Spinner) second.findViewById(R.id.script_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandIn.firstEditText(second).setText("Drivers take the ferry.");

        byte[] document = "Detour via the ferry.\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(editor.getCacheDir(), "detour.txt");
        Files.write(file.toPath(), document);
        shadowOf(editor).clickMenuItem(R.id.action_add_attachment_my_story);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The camera writes the picture to the file it is handed.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        shadowOf(editor).clickMenuItem(R.id.action_add_new_camera_content);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath().replace("external_files",
                Environment.getExternalStorageDirectory().getAbsolutePath())).toPath(), photo);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);

        // MediaRecorder writes no file here, so the test writes what it would have recorded.
        byte[] audio = "m4a audio".getBytes(StandardCharsets.UTF_8);
        shadowOf(editor).clickMenuItem(R.id.action_record);
        shadowOf(editor).clickMenuItem(R.id.action_record);
        File recording = new File(editor.onGetCurrentAttachments().get(2).getRealPath());
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), audio);
        assertEquals(3, ((ViewGroup) editor.findViewById(R.id.new_story_attachments_list_linear_view)).getChildCount());

        shadowOf(editor).clickMenuItem(R.id.action_send_my_story);
        StandIn.waitFor(() -> editor.getFragmentManager().findFragmentByTag("EditorActivity") != null);
        ListView folders = ((DialogFragment) editor.getFragmentManager().findFragmentByTag("EditorActivity"))
                .getDialog().findViewById(android.R.id.list);
        pick(folders, "Select...");
        StandIn.waitFor(() -> folders.getAdapter().getCount() == 3);
        pick(folders, "News");
        StandIn.waitFor(editor::isFinishing);

        MyStory mine = db.getMyStories().get(0);
        JSONObject sent = (JSONObject) standIn.get("anna", "anna123", "Story/" + mine.getGlobalId());
        assertTrue(standIn.get("anna", "anna123", "StoryFolder/sf-news").toString().contains(mine.getGlobalId()));
        assertEquals("Bridge closed", sent.getString("name"));
        JSONArray sections = sent.getJSONObject("script").getJSONArray("body");
        assertEquals("SOT", sections.getJSONObject(1).getString("label"));
        assertEquals("SOT", sections.getJSONObject(1).getString("type"));
        assertTrue(sections.toString(), sections.getJSONObject(0).getJSONArray("content").getJSONObject(1).getBoolean("bold"));
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < sent.getJSONArray("links").length(); i++)
            sizes.add(sent.getJSONArray("links").getJSONObject(i).getInt("size"));
        assertEquals(List.of(document.length, photo.length, audio.length), sizes);
        // Each attachment is stored as synced, at the time it was uploaded.
        for (Attachment attachment : db.getMyStoryById(mine.getId()).getAttachments())
            assertTrue(String.valueOf(attachment.getLastSync()), attachment.getLastSync() > System.currentTimeMillis() - 600000);
    }

    /** Clicks as a finger does: the app's click handlers let one click through per main looper turn. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View labelled(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (StandIn.text(group.getChildAt(i)).equals(label + "\n"))
                return group.getChildAt(i);
        throw new AssertionError("no " + label);
    }

    private static void pick(ListView folders, String name) {
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if (((MyStoryFolder) folders.getAdapter().getItem(i)).getFolderName().equals(name)) {
                shadowOf(folders).performItemClick(i);
                return;
            }
        throw new AssertionError("no " + name);
    }
}
