/*
 * Exercises DatabaseHandler on the application's own database under Robolectric, feeding it
 * objects that JSONHelper parses from hand-written server JSON. The helpers add the result wrapper
 * and build rundown slugs, so each test states only the ids that matter to it. Tests cover the
 * wire flash flag, assignment edits, draft deletion, rundown deletion with shared stories, and
 * finding stories whose script changed locally. The default time zone is captured and restored
 * because one test switches it to UTC.
 */
package cz.lanrito.octopus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.MyStory;
import cz.lanrito.octopus.objects.Story;
import cz.lanrito.octopus.utils.Utility;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private DatabaseHandler db;

    @Before
    public void setUp() {
        db = ((OctopusApplication) RuntimeEnvironment.getApplication()).getDatabaseHandler();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static String now() {
        // Save timestamps are the current time in the string format Utility produces.
        return Utility.convertUnixTimestampToStringTimestamp(System.currentTimeMillis());
    }

    private static JSONObject result(String json) throws JSONException {
        // Wraps JSON in the result field JSONHelper reads; org.json accepts unquoted keys and
        // single quotes, so result("[]") parses {result:[]}.
        return new JSONObject("{result:" + json + "}");
    }

    /** A slug of a rundown as the server sends it, with its story. */
    private static String slug(int id, int storyId, String story) {
        // For example, slug(5001, 2002, "s-floods") gives slug sl-5001 lasting 60000 ms, holding
        // story 2002 whose globalId and name are both s-floods, with an empty version 6 script and
        // a fixed modified time.
        return "{id:" + id + ",globalId:'sl-" + id + "',duration:{millis:60000},story:{id:" + storyId
                + ",globalId:'" + story + "',name:'" + story + "',script:{version:6,body:[]},modified:'2024-05-01T12:00:00.000Z'}}";
    }

    private void saveRundown(int id, String globalId, String... slugs) throws JSONException {
        // Every rundown is named News; its globalId is what getRundown and isRundownInDB look it
        // up by.
        db.saveRundown(JSONHelper.createRundownFromJSON(result("{id:" + id + ",globalId:'" + globalId
                + "',name:'News',slugs:[" + String.join(",", slugs) + "]}")), now());
    }

    @Test
    public void storesAWiresFlashFlagNotItsId() throws JSONException {
        // Two wires are saved through their folder and a third through saveWire on its own, so the
        // flash flag is checked on both paths.
        db.saveWireFolder(JSONHelper.createWireFolderFromJSON(result("{id:12,globalId:'wf-domestic',name:'Domestic',wires:["
                + "{id:1001,globalId:'w-1001',title:'Floods',flash:true},{id:1002,globalId:'w-1002',title:'Budget',flash:false}]}")),
                false, now());
        db.saveWire(JSONHelper.createWireArrayFromJSON(result("[{id:1003,globalId:'w-1003',title:'Rail',flash:false}]")).get(0), now());

        assertTrue(db.getWire("w-1001").isFlash());
        assertFalse(db.getWire("w-1002").isFlash());
        assertFalse(db.getWire("w-1003").isFlash());
    }

    @Test
    public void updateAssignmentStoresTheEditsAndTheNote() throws JSONException {
        db.saveAssignments(JSONHelper.createAssignmentsFromJSON(result("[{id:7001,globalId:'a-7001',name:'Floods',customColumns:[]}]")));
        Assignment assignment = db.getAssignments().get(0);
        assignment.setName("Floods: report from the river bank");
        assignment.setNote("Bring boots.");
        // Both fields are changed before a single update, so one call has to store the name and
        // the note together.
        db.updateAssignment(assignment);

        Assignment stored = db.getAssignments().get(0);
        assertEquals("Floods: report from the river bank", stored.getName());
        assertEquals("Bring boots.", stored.getNote());
    }

    @Test
    public void deletingAnUnsentDraftDeletesOnlyThatDraft() {
        MyStory draft = new MyStory();
        draft.setName("Floods");
        // saveMyStory returns the new row id; it is set back on draft so deleteMyStory and the
        // lookup can use it.
        draft.setId(db.saveMyStory(draft));
        MyStory other = new MyStory();
        other.setName("Budget");
        long otherId = db.saveMyStory(other);

        db.deleteMyStory(draft);

        assertNull(db.getMyStoryById(draft.getId()));
        assertNotNull(db.getMyStoryById(otherId));
    }

    @Test
    public void deletingARundownDeletesItsSlugsAndTheStoriesNoOtherRundownUses() throws JSONException {
        // s-headlines is used by both rundowns and s-floods by the evening one alone, so deleting
        // the evening rundown should remove exactly one of the two stories.
        saveRundown(4001, "r-evening", slug(5001, 2002, "s-floods"), slug(5002, 2001, "s-headlines"));
        saveRundown(4002, "r-morning", slug(5003, 2001, "s-headlines"));

        db.deleteRundown(db.getRundown("r-evening"));
        assertFalse(db.isRundownInDB("r-evening"));
        assertNull(db.getStoryById("s-floods"));
        assertNotNull(db.getStoryById("s-headlines"));
    }

    @Test
    public void aStoryWhoseScriptIsEditedAtUtcComesBackForUpload() throws JSONException {
        // The zone is switched before any save and restored in tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        saveRundown(4001, "r-evening", slug(5001, 2002, "s-floods"));
        // Straight after the rundown is saved nothing counts as modified, so the later result
        // comes from the script edit alone.
        assertTrue(db.getModifiedStories().isEmpty());

        db.saveStoryScript("s-floods", "{\"version\":6,\"body\":[]}", now());

        ArrayList<Story> modified = db.getModifiedStories();
        assertEquals(1, modified.size());
        assertEquals("s-floods", modified.get(0).getGlobalId());
    }
}
