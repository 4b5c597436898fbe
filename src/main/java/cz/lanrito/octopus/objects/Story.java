/*
 * Models a rundown story that is filled either from a database cursor row through constructObject
 * or from a server JSON object through parseJson, each after the BaseObject part has been read.
 * Cursor loading reads only the columns present in the projection and decodes custom columns and
 * planned duration from Gson JSON blobs. JSON loading builds nested Duration, StoryStatus, Slug,
 * MOSObject, RundownCustomColumn and FileLink objects. The script is kept as raw JSON and becomes
 * a Script only when getScript is called, which rebuilds it on every call. The formatting helpers
 * turn durations into whole seconds before passing them to Utility.
 */
package cz.lanrito.octopus.objects;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story extends BaseObject {

    private String mName = "";
    /**
     * Raw script JSON; getScript parses it again on every call.
     */
    private String mScriptJSON = "";
    /**
     * Only parseJson sets this, so it stays null after a cursor load, and getDurationFormatted
     * allows for that.
     */
    private Duration mDuration;
    private StoryStatus mStoryStatus;
    /**
     * Kept apart from mStoryStatus so a cursor row can carry just the id; parseJson copies the
     * parsed status's id here so the two agree.
     */
    private long mStoryStatusId;
    /**
     * Slugs from JSON are appended to this list, so parsing into the same instance twice adds the
     * entries again.
     */
    private ArrayList<Slug> mSlugs = new ArrayList<>();
    private String mFormat = "";
    private String mBackgroundColor = "";
    private String mForegroundColor = "";
    private String mStoryType = "";
    private String mCreatedBy = "";
    private String mModifiedBy = "";
    /**
     * Holds the last Script built by getScript or passed to setScript; each getScript call
     * replaces it.
     */
    private Script mScript;
    private String mStoryScriptModified;
    /**
     * Comma-separated presenters as stored in the database; starts as "" and wins over mPresenters
     * in getPresenters whenever it is non-null.
     */
    private String mDatabasePresenters = "";
    private String mCreated = "";
    private ArrayList<String> mFolders = new ArrayList<>();
    /**
     * MOS objects from JSON are appended here and the list is handed out directly by
     * getMOSObjects.
     */
    private final ArrayList<MOSObject> mMOSObjects = new ArrayList<>();
    private int mScriptVersion;
    private String[] mPresenters;
    private List<RundownCustomColumn> mArrCustomColumns = new ArrayList<>();
    /**
     * Starts as an empty Duration, so getPlannedDurationFormatted has a value even when neither
     * source supplies one.
     */
    private Duration mPlannedDuration = new Duration();
    private String mClipInOuts = "";
    private String mClipIds = "";
    /**
     * Links from JSON are appended; getLinks returns this same list.
     */
    private final ArrayList<FileLink> mLinks = new ArrayList<>();

    /**
     * Reads each known column only when the cursor's projection holds it (getColumnIndex returns
     * -1 otherwise), so a query that selects only some columns leaves the rest at their defaults
     * or earlier values. Column names are used as they are; tablePrefix goes only to the base
     * class.
     */
    @Override
    public void constructObject(Cursor cursor, String tablePrefix) {
        super.constructObject(cursor, tablePrefix);

        if (cursor.getColumnIndex("name") > -1) {
            setName(cursor.getString(cursor.getColumnIndex("name")));
        }
        if (cursor.getColumnIndex("story_format") > -1) {
            setFormat(cursor.getString(cursor.getColumnIndex("story_format")));
        }
        if (cursor.getColumnIndex("presenter") > -1) {
            mDatabasePresenters = cursor.getString(cursor.getColumnIndex("presenter"));
        }
        if (cursor.getColumnIndex("createdby") > -1) {
            setCreatedBy(cursor.getString(cursor.getColumnIndex("createdby")));
        }
        if (cursor.getColumnIndex("modifiedby") > -1) {
            setModifiedBy(cursor.getString(cursor.getColumnIndex("modifiedby")));
        }
        if (cursor.getColumnIndex("storystatusId") > -1) {
            // Read as an int, then stored in the long field.
            mStoryStatusId = cursor.getInt(cursor.getColumnIndex("storystatusId"));
        }
        if (cursor.getColumnIndex("story_background") > -1) {
            setBackgroundColor(cursor.getString(cursor.getColumnIndex("story_background")));
        }
        if (cursor.getColumnIndex("story_foreground") > -1) {
            setForegroundColor(cursor.getString(cursor.getColumnIndex("story_foreground")));
        }
        if (cursor.getColumnIndex("script") > -1) {
            setScriptJSON(cursor.getString(cursor.getColumnIndex("script")));
        }
        if (cursor.getColumnIndex("type") > -1) {
            setStoryType(cursor.getString(cursor.getColumnIndex("type")));
        }
        if (cursor.getColumnIndex("created") > -1) {
            setCreated(cursor.getString(cursor.getColumnIndex("created")));
        }
        if (cursor.getColumnIndex("story_modified") > -1) {
            setStoryScriptModified(cursor.getString(cursor.getColumnIndex("story_modified")));
        }

        if (cursor.getColumnIndex("customColumns") > -1) {
            // Custom columns are stored as a Gson-serialised JSON blob; the bytes are decoded with
            // the platform default charset. A null or zero-length blob gives an empty list, not
            // null. No UNKNOWN-type filtering happens on this path.
            byte[] customColumnsBytes = cursor.getBlob(cursor.getColumnIndex("customColumns"));
            if (customColumnsBytes != null && customColumnsBytes.length != 0) {
                String json = new String(customColumnsBytes);
                mArrCustomColumns = new Gson().fromJson(json, new TypeToken<ArrayList<RundownCustomColumn>>() {
                }.getType());
            } else {
                mArrCustomColumns = new ArrayList<>();
            }
        }

        if (cursor.getColumnIndex("plannedDuration") > -1) {
            // Uses the same blob scheme. Missing content resets the field to an empty Duration, so
            // it never becomes null here.
            byte[] plannedDuration = cursor.getBlob(cursor.getColumnIndex("plannedDuration"));
            if (plannedDuration != null && plannedDuration.length != 0) {
                String json = new String(plannedDuration);
                mPlannedDuration = new Gson().fromJson(json, new TypeToken<Duration>() {
                }.getType());
            } else {
                mPlannedDuration = new Duration();
            }
        }

        if (cursor.getColumnIndex("clipInOuts") > -1) {
            // A SQL NULL in either clip column becomes "", so the clip getters return non-null
            // strings after a cursor load.
            mClipInOuts = cursor.getString(cursor.getColumnIndex("clipInOuts"));
            if (mClipInOuts == null) {
                mClipInOuts = "";
            }
        }
        if (cursor.getColumnIndex("clipIds") > -1) {
            mClipIds = cursor.getString(cursor.getColumnIndex("clipIds"));
            if (mClipIds == null) {
                mClipIds = "";
            }
        }
    }

    /**
     * Each key is applied only when it is present and not JSON null, so absent keys leave current
     * values alone. Slugs, MOS objects and links are appended to their lists, while custom columns
     * are rebuilt from scratch on each call.
     */
    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        if (jsonObject.has("name") && !jsonObject.isNull("name")) {
            setName(jsonObject.getString("name"));
        }
        if (jsonObject.has("script") && !jsonObject.isNull("script")) {
            setScriptJSON(jsonObject.getString("script"));
        }
        if (jsonObject.has("duration") && !jsonObject.isNull("duration")) {
            Duration duration = new Duration();
            JSONObject durationJson = jsonObject.getJSONObject("duration");
            duration.parseJson(durationJson);
            setDuration(duration);
        }
        if (jsonObject.has("status") && !jsonObject.isNull("status")) {
            StoryStatus status = new StoryStatus();
            JSONObject statusJson = jsonObject.getJSONObject("status");
            status.parseJson(statusJson);
            // Stores both the object and its id, so getStoryStatusId gives the same answer whether
            // the story came from JSON or from a cursor.
            setStoryStatus(status);
            setStoryStatusId(status.getId());
        }
        if (jsonObject.has("slugs") && !jsonObject.isNull("slugs")) {
            JSONArray slugsJson = jsonObject.getJSONArray("slugs");
            for (int i = 0; i < slugsJson.length(); i++) {
                Slug slug = new Slug();
                JSONObject slugJSON = slugsJson.getJSONObject(i);
                slug.parseJson(slugJSON);
                mSlugs.add(slug);
            }
        }
        if (jsonObject.has("format") && !jsonObject.isNull("format")) {
            setFormat(jsonObject.getString("format"));
        }
        if (jsonObject.has("backgroundColor") && !jsonObject.isNull("backgroundColor")) {
            setBackgroundColor(jsonObject.getString("backgroundColor"));
        }
        if (jsonObject.has("foregroundColor") && !jsonObject.isNull("foregroundColor")) {
            setForegroundColor(jsonObject.getString("foregroundColor"));
        }
        if (jsonObject.has("type") && !jsonObject.isNull("type")) {
            setStoryType(jsonObject.getString("type"));
        }
        if (jsonObject.has("modifiedBy") && !jsonObject.isNull("modifiedBy")) {
            // modifiedBy and createdBy arrive as nested user objects and only their longName is
            // kept; a nested object without longName makes getString throw JSONException.
            JSONObject modifiedByJson = jsonObject.getJSONObject("modifiedBy");
            setModifiedBy(modifiedByJson.getString("longName"));
        }
        if (jsonObject.has("createdBy") && !jsonObject.isNull("createdBy")) {
            JSONObject modifiedByJson = jsonObject.getJSONObject("createdBy");
            setCreatedBy(modifiedByJson.getString("longName"));
        }
        if (jsonObject.has("created") && !jsonObject.isNull("created")) {
            setCreated(jsonObject.getString("created"));
        }
        if (jsonObject.has("scriptVersion") && !jsonObject.isNull("scriptVersion")) {
            setScriptVersion(jsonObject.getInt("scriptVersion"));
        }
        if (jsonObject.has("presenters") && !jsonObject.isNull("presenters")) {
            JSONArray presentersJson = jsonObject.getJSONArray("presenters");
            mPresenters = new String[presentersJson.length()];
        }
        if (jsonObject.has("mosObjects") && !jsonObject.isNull("mosObjects")) {
            JSONArray mosObjectsJson = jsonObject.getJSONArray("mosObjects");
            for (int i = 0; i < mosObjectsJson.length(); i++) {
                JSONObject mosObjectJSON = mosObjectsJson.getJSONObject(i);
                MOSObject mosObject = new MOSObject();
                mosObject.parseJson(mosObjectJSON);
                mMOSObjects.add(mosObject);
            }
        }

        // Reset before the key check, so a payload without customColumns clears any columns loaded
        // earlier.
        mArrCustomColumns = new ArrayList<>();
        if (jsonObject.has("customColumns") && !jsonObject.isNull("customColumns")) {
            JSONArray arrCustomColumns = jsonObject.getJSONArray("customColumns");
            for (int i = 0; i < arrCustomColumns.length(); i++) {
                JSONObject objCustomColumn = arrCustomColumns.getJSONObject(i);
                RundownCustomColumn column = new RundownCustomColumn(objCustomColumn);
                // Columns whose type resolves to UNKNOWN are dropped; for example, three entries
                // with one unknown type leave two.
                if (column.getType() != RundownCustomColumn.RundownCustomCellType.UNKNOWN) {
                    mArrCustomColumns.add(column);
                }
            }
        }


        if (jsonObject.has("plannedDuration") && !jsonObject.isNull("plannedDuration")) {
            Duration duration = new Duration();
            JSONObject durationJson = jsonObject.getJSONObject("plannedDuration");
            duration.parseJson(durationJson);
            mPlannedDuration = duration;
        }

        if (jsonObject.has("clipInOuts") && !jsonObject.isNull("clipInOuts")) {
            mClipInOuts = jsonObject.getString("clipInOuts");
        }
        if (jsonObject.has("clipIds") && !jsonObject.isNull("clipIds")) {
            mClipIds = jsonObject.getString("clipIds");
        }

        if (jsonObject.has("links") && !jsonObject.isNull("links")) {
            JSONArray arrLinks = jsonObject.getJSONArray("links");
            for (int i = 0; i < arrLinks.length(); i++) {
                FileLink link = new FileLink();
                JSONObject objLink = arrLinks.getJSONObject(i);
                link.parseJson(objLink);
                mLinks.add(link);
            }
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getStoryStatusId() {
        return mStoryStatusId;
    }

    public void setStoryStatusId(long storyStatusId) {
        mStoryStatusId = storyStatusId;
    }

    public int getScriptVersion() {
        return mScriptVersion;
    }

    public void setScriptVersion(int scriptVersion) {
        mScriptVersion = scriptVersion;
    }

    public ArrayList<FileLink> getLinks() {
        return mLinks;
    }

    public String getScriptJSON() {
        return mScriptJSON;
    }

    public void setScriptJSON(String scriptJSON) {
        mScriptJSON = scriptJSON;
    }

    public Duration getPlannedDuration() {
        return mPlannedDuration;
    }

    /**
     * Integer division truncates to whole seconds, so 90500 ms gives 90. There is no null check,
     * because mPlannedDuration is kept non-null by its default and by both loaders.
     */
    public String getPlannedDurationFormatted() {
        long secs = mPlannedDuration.getMillis() / 1000;
        return Utility.convertSlugFullTimestampToString(secs);
    }

    public String getClipIds() {
        return mClipIds;
    }

    public String getClipInOuts() {
        return mClipInOuts;
    }

    /**
     * Returns the live list, so any change a caller makes also changes this story.
     */
    public List<RundownCustomColumn> getArrCustomColumns() {
        return mArrCustomColumns;
    }

    /**
     * Returns the same value as getClipInOuts.
     */
    public String clipInOuts() {
        return mClipInOuts;
    }

    /**
     * Returns the same value as getClipIds.
     */
    public String clipIds() {
        return mClipIds;
    }

    public Duration getDuration() {
        return mDuration;
    }

    private void setDuration(Duration duration) {
        mDuration = duration;
    }

    /**
     * A missing duration is formatted as zero seconds; otherwise milliseconds are truncated to
     * seconds, as in getPlannedDurationFormatted.
     */
    public String getDurationFormatted() {
        long secs = mDuration != null ? mDuration.getMillis() / 1000 : 0;
        return Utility.convertSlugFullTimestampToString(secs);
    }

    public StoryStatus getStoryStatus() {
        return mStoryStatus;
    }

    public void setStoryStatus(StoryStatus storyStatus) {
        mStoryStatus = storyStatus;
    }

    public ArrayList<Slug> getSlugs() {
        return mSlugs;
    }

    private void setSlugs(ArrayList<Slug> slugs) {
        mSlugs = slugs;
    }


    public String getFormat() {
        return mFormat;
    }

    private void setFormat(String format) {
        mFormat = format;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    private void setBackgroundColor(String backgroundColor) {
        mBackgroundColor = backgroundColor;
    }


    public String getForegroundColor() {
        return mForegroundColor;
    }

    private void setForegroundColor(String foregroundColor) {
        mForegroundColor = foregroundColor;
    }

    public String getStoryType() {
        return mStoryType;
    }

    private void setStoryType(String storyType) {
        mStoryType = storyType;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    private void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public String getModifiedBy() {
        return mModifiedBy;
    }

    private void setModifiedBy(String modifiedBy) {
        mModifiedBy = modifiedBy;
    }

    /**
     * The database string wins whenever it is non-null, and since it starts as "", the array is
     * joined only when the cursor supplied NULL for presenter. Joining {"A","B"} builds "A,B," and
     * the last character is cut to give "A,B"; an empty array gives "".
     */
    public String getPresenters() {
        if (mDatabasePresenters != null) return mDatabasePresenters;
        if (mPresenters != null) {
            StringBuilder builder = new StringBuilder();
            for (String presenter : mPresenters) {
                builder.append(presenter).append(",");
            }
            if (builder.length() > 0) {
                builder = new StringBuilder(builder.substring(0, builder.length() - 1));
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Builds a new Script from the stored JSON on every call and stores it in mScript. The slug's
     * duration is passed in milliseconds through Utility.convertSlugTimestampToString as the third
     * argument, so slug and its duration must be non-null.
     */
    public Script getScript(Context context, Slug slug) {
        mScript = new Script(context);
        mScript.parseJSON(mScriptJSON, mName, Utility.convertSlugTimestampToString(slug.getDuration().getMillis()));
        return mScript;
    }

    /**
     * Same as the slug variant, but passes "" as the duration text.
     */
    public Script getScript(Context context) {
        mScript = new Script(context);
        mScript.parseJSON(mScriptJSON, mName, "");
        return mScript;

    }

    public void setScript(Script script) {
        mScript = script;
    }

    public String getCreated() {
        return mCreated;
    }

    public void setCreated(String created) {
        this.mCreated = created;
    }

    public String getStoryScriptModified() {
        return mStoryScriptModified;
    }

    public void setStoryScriptModified(String storyScriptModified) {
        this.mStoryScriptModified = storyScriptModified;
    }

    /**
     * Returns the live list; setmFolders replaces it with the caller's list.
     */
    public ArrayList<String> getmFolders() {
        return mFolders;
    }

    public void setmFolders(ArrayList<String> mFolders) {
        this.mFolders = mFolders;
    }

    public ArrayList<MOSObject> getMOSObjects() {
        return mMOSObjects;
    }

    /**
     * Neither reads nor changes this instance. It returns a new Story that holds only myStory's
     * name, global id, a Script built by myStory, the raw script JSON and myStory's modified value
     * as the script-modified stamp; every other field keeps its default.
     */
    public Story convertStoryToMyStory(MyStory myStory, Context context) {
        Story story = new Story();
        story.setName(myStory.getName());
        story.setGlobalId(myStory.getGlobalId());
        story.setScript(myStory.getScript(context));
        story.setScriptJSON(myStory.getScriptJSON());
        story.setStoryScriptModified(myStory.getModified());
        return story;

    }
}
