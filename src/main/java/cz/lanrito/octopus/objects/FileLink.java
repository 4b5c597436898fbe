/*
 * Models a file link, filled from a database row through constructObject or from server JSON
 * through parseJson. In both paths the base class reads its shared fields first. The cursor path
 * also reads the local path and the last sync time, which the JSON path never sets. A link parsed
 * from JSON therefore keeps an empty path and a last sync of 0 unless setPath is called.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link to an uploaded file of a wire, story or assignment, read from the links, story_links or
 * assignment_links table or from an UploadedFile link in JSON. An empty path means the file is not
 * downloaded yet. The strings default to "" because they are bound with bindString.
 */
public class FileLink extends BaseObject {

    private String mPath = "";
    private String mName = "";
    private String mType = "";
    private String mMimeType = "";
    /**
     * Stays 0 when neither source gives a size.
     */
    private long mSize;
    /**
     * Read only from the last_sync column. It has no setter, and parseJson leaves it at 0.
     */
    private long mLastSync;

    @Override
    public void constructObject(Cursor cursor, String optionalPrefix) {
        super.constructObject(cursor, optionalPrefix);

        // Each column is read only if the cursor has it, since getColumnIndex returns -1 for a
        // missing column. These names are read without the optional prefix, which only the base
        // class receives.
        if (cursor.getColumnIndex("path") > -1) {
            // A NULL path column makes getString return null, which replaces the "" default.
            setPath(cursor.getString(cursor.getColumnIndex("path")));
        }

        if (cursor.getColumnIndex("name") > -1) {
            setName(cursor.getString(cursor.getColumnIndex("name")));
        }

        if (cursor.getColumnIndex("type") > -1) {
            setType(cursor.getString(cursor.getColumnIndex("type")));
        }

        if (cursor.getColumnIndex("mime_type") > -1) {
            setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
        }

        if (cursor.getColumnIndex("size") > -1) {
            // getLong returns 0 for a NULL size column.
            setSize(cursor.getLong(cursor.getColumnIndex("size")));
        }

        if (cursor.getColumnIndex("last_sync") > -1) {
            mLastSync = cursor.getLong(cursor.getColumnIndex("last_sync"));
        }
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);

        // A key that is missing or JSON null leaves the current value, so the "" defaults or
        // values read earlier are kept.
        if (jsonObject.has("name") && !jsonObject.isNull("name")) {
            setName(jsonObject.getString("name"));
        }

        if (jsonObject.has("type") && !jsonObject.isNull("type")) {
            setType(jsonObject.getString("type"));
        }

        if (jsonObject.has("mimeType") && !jsonObject.isNull("mimeType")) {
            setMimeType(jsonObject.getString("mimeType"));
        }

        if (jsonObject.has("size") && !jsonObject.isNull("size")) {
            setSize(jsonObject.getLong("size"));
        }
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public long getLastSync() {
        return mLastSync;
    }
}
