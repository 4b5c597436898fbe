/*
 * Turns server JSON responses into model objects and lists. Most methods read the "result" member,
 * either an object or an array, and give each element to the parseJson of a new model, keeping the
 * array order. A missing or wrongly typed "result" makes the org.json getters throw JSONException,
 * which goes up to the caller. Wire folders are flattened depth-first with parent and child links
 * set. Prompter elements come from the first set flagged as default. createAttachmentFromJSON
 * alone parses the object it receives directly.
 */
package cz.lanrito.octopus.network;

import cz.lanrito.octopus.objects.Assignment;
import cz.lanrito.octopus.objects.FileLink;
import cz.lanrito.octopus.objects.MyWire;
import cz.lanrito.octopus.objects.Rundown;
import cz.lanrito.octopus.objects.StoryElement;
import cz.lanrito.octopus.objects.Wire;
import cz.lanrito.octopus.objects.WireFolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server responses into objects. Every response carries its data under "result", either
 * one object or an array of objects.
 */
public class JSONHelper {

    /**
     * Gets the session token from the login response.
     * 
     * @return the token, or null when the response has none.
     */
    public static String getTokenFromJSON(JSONObject json) throws JSONException {
        JSONObject result = json.getJSONObject("result");
        // isNull is true both when "token" is absent and when it is JSON null, so either case
        // returns null.
        return result.isNull("token") ? null : result.getString("token");
    }

    public static ArrayList<Wire> createWireArrayFromJSON(JSONObject json) throws JSONException {
        ArrayList<Wire> wires = new ArrayList<>();
        JSONArray result = json.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            Wire wire = new Wire();
            wire.parseJson(result.getJSONObject(i));
            wires.add(wire);
        }
        return wires;
    }

    /**
     * Gets all wire folders, the subfolders (key "folders", at any depth) included. Each folder
     * keeps its parent and its children.
     */
    public static ArrayList<WireFolder> createWireFoldersFromJSON(JSONObject json)
            throws JSONException {
        ArrayList<WireFolder> folders = new ArrayList<>();
        JSONArray result = json.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            // Top-level folders start with no parent.
            addWireFolder(result.getJSONObject(i), null, folders);
        }
        return folders;
    }

    private static void addWireFolder(JSONObject jsonFolder, WireFolder parent,
            ArrayList<WireFolder> folders) throws JSONException {
        WireFolder folder = new WireFolder();
        folder.parseJson(jsonFolder);
        if (parent != null) {
            // Links both ways: the child points to its parent and is added to the parent's own
            // folder list.
            folder.setParent(parent);
            parent.getFolders().add(folder);
        }
        // Each folder is added to the flat list before its children are visited, so the list is in
        // pre-order. For [A{folders:[B,C]}, D] it becomes A, B, C, D, with B and C linked to A.
        folders.add(folder);

        // A missing key and a JSON null are both skipped. An empty array adds nothing.
        if (jsonFolder.has("folders") && !jsonFolder.isNull("folders")) {
            JSONArray children = jsonFolder.getJSONArray("folders");
            for (int i = 0; i < children.length(); i++) {
                // Recursion goes one level deeper for each level of folder nesting.
                addWireFolder(children.getJSONObject(i), folder, folders);
            }
        }
    }

    /**
     * Here "result" is a single object, and getJSONObject throws if it is an array.
     */
    public static WireFolder createWireFolderFromJSON(JSONObject json) throws JSONException {
        WireFolder folder = new WireFolder();
        folder.parseJson(json.getJSONObject("result"));
        return folder;
    }

    public static ArrayList<StoryElement> createStoryElementsFromJSON(JSONObject json)
            throws JSONException {
        ArrayList<StoryElement> elements = new ArrayList<>();
        JSONArray result = json.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            StoryElement element = new StoryElement();
            element.parseJson(result.getJSONObject(i));
            elements.add(element);
        }
        return elements;
    }

    /**
     * Gets the elements of the default story element set, the ones shown in the prompter.
     */
    public static ArrayList<StoryElement> createPrompterElementsFromJSON(JSONObject json)
            throws JSONException {
        ArrayList<StoryElement> elements = new ArrayList<>();
        JSONArray result = json.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            JSONObject set = result.getJSONObject(i);
            // optBoolean gives false when "default" is missing, so such sets are skipped.
            if (set.optBoolean("default") && set.has("elements") && !set.isNull("elements")) {
                JSONArray setElements = set.getJSONArray("elements");
                for (int j = 0; j < setElements.length(); j++) {
                    StoryElement element = new StoryElement();
                    element.parseJson(setElements.getJSONObject(j));
                    elements.add(element);
                }
                // Only the first default set is read; later sets are ignored even if they are also
                // flagged default. If no set is default, the returned list is empty.
                break;
            }
        }
        return elements;
    }

    public static ArrayList<Assignment> createAssignmentsFromJSON(JSONObject json)
            throws JSONException {
        ArrayList<Assignment> assignments = new ArrayList<>();
        JSONArray result = json.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            Assignment assignment = new Assignment();
            assignment.parseJson(result.getJSONObject(i));
            assignments.add(assignment);
        }
        return assignments;
    }

    /**
     * Gets the global ids of the listed rundowns.
     */
    public static ArrayList<String> createRundownsFromJSON(JSONObject json) throws JSONException {
        ArrayList<String> globalIds = new ArrayList<>();
        JSONArray result = json.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            // Only globalId is read. If any rundown lacks it, getString throws and the whole list
            // is lost.
            globalIds.add(result.getJSONObject(i).getString("globalId"));
        }
        return globalIds;
    }

    public static ArrayList<Rundown> createRundownStructureFromJson(JSONObject json)
            throws JSONException {
        ArrayList<Rundown> rundowns = new ArrayList<>();
        JSONArray result = json.getJSONArray("result");
        for (int i = 0; i < result.length(); i++) {
            Rundown rundown = new Rundown();
            rundown.parseJson(result.getJSONObject(i));
            rundowns.add(rundown);
        }
        return rundowns;
    }

    public static Rundown createRundownFromJSON(JSONObject json) throws JSONException {
        Rundown rundown = new Rundown();
        rundown.parseJson(json.getJSONObject("result"));
        return rundown;
    }

    public static MyWire createBaseWireFromJSON(JSONObject json) throws JSONException {
        MyWire myWire = new MyWire();
        myWire.parseJson(json.getJSONObject("result"));
        return myWire;
    }

    /**
     * Creates a file link from a link object (not wrapped in "result").
     */
    public static FileLink createAttachmentFromJSON(JSONObject json) throws JSONException {
        FileLink fileLink = new FileLink();
        // The object is parsed as it is, so the caller passes the link object itself, not a
        // response wrapping it.
        fileLink.parseJson(json);
        return fileLink;
    }
}
