/*
 * Tests JSONHelper's parsing of server replies wrapped in a result field: the login token, nested
 * wire folders flattened in order with their parent and child links, and prompter elements taken
 * from the set marked default. The JSON is written with unquoted keys and single quotes, which
 * org.json accepts.
 */
package cz.lanrito.octopus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.lanrito.octopus.objects.StoryElement;
import cz.lanrito.octopus.objects.WireFolder;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    @Test
    public void readsTheTokenAndTakesANullTokenForNone() throws JSONException {
        assertEquals("abc123", JSONHelper.getTokenFromJSON(new JSONObject("{result:{token:'abc123'}}")));
        // A JSON null token yields Java null, not the text "null".
        assertNull(JSONHelper.getTokenFromJSON(new JSONObject("{result:{token:null}}")));
    }

    @Test
    public void flattensNestedWireFoldersWithTheirParentsAndChildren() throws JSONException {
        ArrayList<WireFolder> folders = JSONHelper.createWireFoldersFromJSON(new JSONObject("{result:["
                + "{id:11,globalId:'wf-agency',name:'Agencies',folders:[{id:13,globalId:'wf-world',name:'World',"
                + "folders:[{id:14,globalId:'wf-europe',name:'Europe',folders:[]}]}]},"
                + "{id:15,globalId:'wf-sport',name:'Sport',folders:[]}]}"));

        List<String> ids = new ArrayList<>();
        for (WireFolder folder : folders)
            ids.add(folder.getGlobalId());
        // Depth-first order: each folder comes before its children, and Sport, a top-level sibling
        // of Agencies, comes last.
        assertEquals(Arrays.asList("wf-agency", "wf-world", "wf-europe", "wf-sport"), ids);
        assertSame(folders.get(1), folders.get(2).getParent());
        assertSame(folders.get(0), folders.get(1).getParent());
        // Agencies lists only its direct child World, not the grandchild Europe.
        assertEquals(Arrays.asList(folders.get(1)), folders.get(0).getFolders());
        // A top-level folder has no parent.
        assertNull(folders.get(3).getParent());
        // The full name joins every ancestor's name with " ~ ", from the top down.
        assertEquals("Agencies ~ World ~ Europe", folders.get(2).getFullName());
    }

    @Test
    public void takesThePrompterElementsOfTheDefaultSetOnly() throws JSONException {
        ArrayList<StoryElement> elements = JSONHelper.createPrompterElementsFromJSON(new JSONObject("{result:["
                + "{default:false,elements:[{type:'SOT',name:'SOT'}]},"
                + "{default:true,elements:[{type:'STUDIO',name:'ACC'},{type:'VO',name:'VO'}]}]}"));

        // The non-default set's SOT is dropped, and the default set's two elements stay in their
        // order.
        assertEquals(2, elements.size());
        assertEquals("ACC", elements.get(0).getName());
        assertEquals("VO", elements.get(1).getType());
    }
}
