/*
 * Abstract base for the model objects, holding the database id, the server global id and the
 * modification stamp. It fills them either from a cursor row or from a JSON object. Subclasses
 * call constructObject or parseJson here first, then read their own columns or keys.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import cz.lanrito.octopus.objects.interfaces.DatabaseConstructable;
import cz.lanrito.octopus.objects.interfaces.JsonParseable;

import org.json.JSONException;
import org.json.JSONObject;

// base class for all model classes
public abstract class BaseObject implements JsonParseable, DatabaseConstructable {

    protected long mId; // database Id
    private String mGlobalId = ""; // Octopus global Id
    private String mModified = ""; // last modification
    /**
     * Either empty or the caller's prefix with a trailing dot; for prefix "a" it is "a.", so the
     * lookups below become "a.id", "a.globalId" and "a.modified".
     */
    private String mCorrectedTablePrefix = "";

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getGlobalId() {
        return mGlobalId;
    }

    public void setGlobalId(String globalId) {
        mGlobalId = globalId;
    }

    public String getModified() {
        return mModified;
    }

    public void setModified(String modified) {
        mModified = modified;
    }

    @Override
    public void constructObject(Cursor cursor, String optionalPrefix) {

        // prefix corrections (empty table prefix should be empty)
        if(optionalPrefix != null && !optionalPrefix.isEmpty())
            mCorrectedTablePrefix = optionalPrefix + ".";

        if (cursor.getColumnIndex(mCorrectedTablePrefix + "id") > -1) {
            setId(cursor.getLong(cursor.getColumnIndex(mCorrectedTablePrefix + "id")));
        }

        if (cursor.getColumnIndex(mCorrectedTablePrefix + "globalId") > -1) {
            setGlobalId(cursor.getString(cursor.getColumnIndex(mCorrectedTablePrefix + "globalId")));
        }

        if (cursor.getColumnIndex(mCorrectedTablePrefix + "modified") > -1) {
            setModified(cursor.getString(cursor.getColumnIndex(mCorrectedTablePrefix + "modified")));
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // Each key is checked for presence only, so an absent key leaves the current value in
        // place.
        if (json.has("id")) {
            setId(json.getLong("id"));
        }

        if (json.has("globalId")) {
            setGlobalId(json.getString("globalId"));
        }

        if (json.has("modified")) {
            setModified(json.getString("modified"));
        }
    }

    /**
     * Returns the prefix as used in lookups, with its trailing dot, or the empty string.
     */
    public String getCorrectedTablePrefix()
    {
        return mCorrectedTablePrefix;
    }
}
