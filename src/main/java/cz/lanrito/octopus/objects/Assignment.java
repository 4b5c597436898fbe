/*
 * Models an assignment filled either from a database cursor row or from a server JSON object,
 * keeping its name, schedule span, note, folder colours and custom columns. parseJson lets
 * BaseObject set the ids first, then reads its own keys. It then walks the links array, sorting
 * each linked object by its objectType into file links, users, stories, wires or nested
 * assignments. It publishes the story, wire and assignment lists to maps on OctopusApplication
 * under this assignment's global id, while getNoteColumn and isAllDay derive display values from
 * the parsed fields.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import cz.lanrito.octopus.OctopusApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Assignment extends BaseObject {

    private String mName = "";
    private String mFrom = "";
    private String mTo = "";
    /**
     * Stays -1 unless the cursor row has an in_calendar column; parseJson never sets it.
     */
    private int mCalendarEventId = -1;
    private String mNote;
    /**
     * Folder colours default to a white background and black text and are replaced by the cursor's
     * backgroundColor and foregroundColor columns or by the JSON folder object.
     */
    private String folderBackgroundColor = "#FFFFFF";
    private String folderForegroundColor = "#000000";
    /**
     * Only filled from the JSON folder object; the cursor path never sets it, so it stays null for
     * rows read from the database.
     */
    private String folderName;

    /**
     * The user, story, wire and nested assignment lists are appended to by parseJson and are not
     * cleared first, so parsing the same instance twice adds the same links again.
     */
    private ArrayList<User> mUsers = new ArrayList<>();
    private ArrayList<FileLink> mFileLinks = new ArrayList<>();
    private ArrayList<Story> mStories = new ArrayList<>();
    private ArrayList<Wire> mWires = new ArrayList<>();
    private ArrayList<Assignment> mAssignments = new ArrayList<>();

    /**
     * Null until a JSON customColumns array is parsed; getNoteColumn treats this null as having no
     * columns.
     */
    private ArrayList<CustomColumn> mCustomColumns;

    @Override
    public void constructObject(Cursor cursor, String optionalPrefix) {
        // The base call reads id, globalId and modified using the table prefix, but the
        // assignment's own columns below are looked up by plain name, and any missing column
        // leaves its field at the default.
        super.constructObject(cursor, optionalPrefix);

        if (cursor.getColumnIndex("name") > -1) {
            setName(cursor.getString(cursor.getColumnIndex("name")));
        }

        if (cursor.getColumnIndex("scheduleFrom") > -1) {
            setFrom(cursor.getString(cursor.getColumnIndex("scheduleFrom")));
        }

        if (cursor.getColumnIndex("scheduleTo") > -1) {
            setTo(cursor.getString(cursor.getColumnIndex("scheduleTo")));
        }

        if (cursor.getColumnIndex("in_calendar") > -1) {
            setCalendarEventId(cursor.getInt(cursor.getColumnIndex("in_calendar")));
        }

        if(cursor.getColumnIndex("foregroundColor") > -1)
        {
            setFolderForegroundColor(cursor.getString(cursor.getColumnIndex("foregroundColor")));
        }

        if(cursor.getColumnIndex("backgroundColor") > -1)
        {
            setFolderBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
        }

        if(cursor.getColumnIndex("note") > -1)
        {
            setNote(cursor.getString(cursor.getColumnIndex("note")));
        }

    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        // Must run first, because it sets the global id that the custom columns and the
        // application maps below are keyed by.
        super.parseJson(jsonObject);


        if (jsonObject.has("name") && !jsonObject.isNull("name"))
            setName(jsonObject.getString("name"));

        if (jsonObject.has("scheduleFrom") && !jsonObject.isNull("scheduleFrom"))
            setFrom(jsonObject.getString("scheduleFrom"));

        if (jsonObject.has("scheduleTo") && !jsonObject.isNull("scheduleTo"))
            setTo(jsonObject.getString("scheduleTo"));

        if (jsonObject.has("note") && !jsonObject.isNull("note"))
            setNote(jsonObject.getString("note"));

        if (jsonObject.has("customColumns") && !jsonObject.isNull("customColumns")) {
            JSONArray jsonArray = jsonObject.getJSONArray("customColumns");
            ArrayList<CustomColumn> customColumns = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                CustomColumn customColumn = new CustomColumn();
                // Each column receives this assignment's global id, which is the empty string if
                // the JSON had no globalId.
                customColumn.parseJson(jsonArray.getJSONObject(i), getGlobalId());

                customColumns.add(customColumn);
            }

            setCustomColumns(customColumns);
        }

        if (jsonObject.has("folder") && !jsonObject.isNull("folder"))
        {
            JSONObject folder = jsonObject.getJSONObject("folder");

            if (folder.has("backgroundColor") && !folder.isNull("backgroundColor"))
                setFolderBackgroundColor(folder.getString("backgroundColor"));

            if (folder.has("foregroundColor") && !folder.isNull("foregroundColor"))
                setFolderForegroundColor(folder.getString("foregroundColor"));


            if (folder.has("name") && !folder.isNull("name"))
                setFolderName(folder.getString("name"));
        }

        // Links without an objectType, or with a type not matched below, are skipped. Only file
        // links go into a fresh list that replaces the old one; the other kinds are added to the
        // instance lists.
        if (jsonObject.has("links") && !jsonObject.isNull("links")) {
            JSONArray linkArray = jsonObject.getJSONArray("links");
            ArrayList<FileLink> fileLinks = new ArrayList<>();

            for (int i = 0; i < linkArray.length(); i++) {
                JSONObject link = linkArray.getJSONObject(i);
                if (link.has("objectType")) {
                    if (link.getString("objectType").equals("UploadedFile")) {
                        FileLink fileLink = new FileLink();
                        fileLink.parseJson(link);
                        fileLinks.add(fileLink);
                    }
                    if (link.getString("objectType").equals("User")) {
                        User user = new User();
                        user.parseJson(link);
                        mUsers.add(user);
                    }

                    if (link.getString("objectType").equals("Story")) {
                        Story story = new Story();
                        story.parseJson(link);
                        mStories.add(story);
                    }

                    if (link.getString("objectType").equals("Wire")) {
                        Wire wire = new Wire();
                        wire.parseJson(link);
                        mWires.add(wire);
                    }


                    // Nested assignments are parsed with this same method, so one that carries its
                    // own links also registers its lists in the application maps.
                    if (link.getString("objectType").equals("Assignment")) {

                        Assignment ass = new Assignment();
                        ass.parseJson(link);
                        mAssignments.add(ass);
                    }
                }
            }
            // Publishes the collected lists under this assignment's global id, and only when the
            // JSON had a links array.
            OctopusApplication.get().assignedStories.put(getGlobalId(), mStories);
            OctopusApplication.get().assignedWires.put(getGlobalId(), mWires);
            OctopusApplication.get().linkedAssignments.put(getGlobalId(), mAssignments);
            setFileLinks(fileLinks);
        }
    }

    /**
     * Returns the note if one was set; otherwise the value of the custom column named
     * assignment.col10, or null when neither exists. For example, with no note and columns
     * assignment.col3 and assignment.col10 = "Call back", it returns "Call back".
     */
    public String getNoteColumn() {
        if (mNote == null && mCustomColumns == null) return null;
        else if (mNote != null) return mNote;
        else {
            for (CustomColumn col : mCustomColumns) {
                if (col.getName().equals("assignment.col10"))
                    return col.getValue();
            }
        }
        return null;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Returns the same list that parseJson stored in the assignedStories map.
     */
    public ArrayList<Story> getmStories() {
        return mStories;
    }

    public ArrayList<CustomColumn> getCustomColumns() {
        return mCustomColumns;
    }

    public void setCustomColumns(ArrayList<CustomColumn> customColumns) {
        mCustomColumns = customColumns;
    }

    public String getFolderBackgroundColor() {
        return folderBackgroundColor;
    }

    public void setFolderBackgroundColor(String folderBackgroundColor) {
        this.folderBackgroundColor = folderBackgroundColor;
    }

    public String getFolderForegroundColor() {
        return folderForegroundColor;
    }

    public void setFolderForegroundColor(String folderForegroundColor) {
        this.folderForegroundColor = folderForegroundColor;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    /**
     * Returns the stored calendar event id; -1 until setCalendarEventId is called.
     */
    public int getCalendarEventId() {
        return mCalendarEventId;
    }

    public void setCalendarEventId(int eventId) {
        mCalendarEventId = eventId;
    }

    /**
     * Parses both ends as ISO 8601 timestamps with milliseconds and a zone offset, takes the
     * absolute gap so reversed ends still count, and truncates it to whole hours. A gap of 23 h 59
     * min gives 23 hours and false; exactly 24 h gives true.
     */
    public boolean isAllDay() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            Date d1 = sdf.parse(mFrom);
            Date d2 = sdf.parse(mTo);
            long diff = Math.abs(d2.getTime() - d1.getTime());

            if (TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) >= 24) {
                return true;
            }
        } catch (Exception e) {
            // unparseable or missing dates mean not all-day
        }

        return false;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public ArrayList<User> getUsers() {
        return mUsers;
    }

    public void setUsers(ArrayList<User> users) {
        mUsers = users;
    }

    public ArrayList<FileLink> getFileLinks() {
        return mFileLinks;
    }

    public void setFileLinks(ArrayList<FileLink> fileLinks) {
        mFileLinks = fileLinks;
    }
}
