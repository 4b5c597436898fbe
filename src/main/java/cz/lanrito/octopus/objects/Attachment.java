/*
 * Models a stored attachment file belonging to a wire. The cursor path fills its local path,
 * owning wire id, last sync time, MIME type and size, while the JSON path reads only the base id,
 * global id and modified fields.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment extends BaseObject {

    private String mRealPath = "";
    /**
     * Stays -1 until a wireId column is read.
     */
    private int mWireId = -1;
    private long mLastSync;
    /**
     * Read neither from the cursor nor from JSON; only setName changes it.
     */
    private String mName = "";
    private String mMimeType = "";
    private long mSize;

    public Attachment() {
        super();
    }

    @Override
    public void constructObject(Cursor cur, String optionalPrefix) {
        // The prefix applies only to the base columns; the attachment columns below are read by
        // their plain names, and absent columns keep their defaults.
        super.constructObject(cur, optionalPrefix);

        if (cur.getColumnIndex("attachment_real_path") > -1) {
            setRealPath(cur.getString(cur.getColumnIndex("attachment_real_path")));
        }

        if (cur.getColumnIndex("wireId") > -1) {
            setWireId(cur.getInt(cur.getColumnIndex("wireId")));
        }

        if (cur.getColumnIndex("last_sync") > -1) {
            setLastSync(cur.getLong(cur.getColumnIndex("last_sync")));
        }

        if (cur.getColumnIndex("mime_type") > -1) {
            setMimeType(cur.getString(cur.getColumnIndex("mime_type")));
        }

        if (cur.getColumnIndex("size") > -1) {
            setSize(cur.getLong(cur.getColumnIndex("size")));
        }

    }

    @Override
    public void parseJson(JSONObject obj) throws JSONException {
        super.parseJson(obj);
    }

    public String getRealPath() {
        return mRealPath;
    }

    public void setRealPath(String realPath) {
        mRealPath = realPath;
    }

    public int getWireId() {
        return mWireId;
    }

    public void setWireId(int wireId) {
        mWireId = wireId;
    }

    public long getLastSync() {
        return mLastSync;
    }

    public void setLastSync(long lastSync) {
        mLastSync = lastSync;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * Same effect as the inherited setter: stores the value in the shared database id field.
     */
    @Override
    public void setId(long id) {
        mId = id;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
