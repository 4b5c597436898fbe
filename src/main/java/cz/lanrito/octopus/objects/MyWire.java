/*
 * Holds a wire item with a title, text, a ready flag and a last-sync time, filled from a database
 * cursor or from a JSON object after the base class sets its own fields. Only the cursor supplies
 * last_sync, and attachments and links are set only through their setters.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWire extends BaseObject {

	private String mTitle = "";
	private String mText = "";
	private boolean mReady;
	private ArrayList<Attachment> mAttachments = new ArrayList<>();
	private ArrayList<FileLink> mLinks = new ArrayList<>();

	private long mLastSync;

	@Override
	public void constructObject(Cursor c, String lastDateKey) {
		super.constructObject(c, lastDateKey);
		if (c.getColumnIndex("title") > -1)
			this.setTitle(c.getString(c.getColumnIndex("title")));
		if (c.getColumnIndex("wire_text") > -1)
			this.setText(c.getString(c.getColumnIndex("wire_text")));
		// The database stores ready as an integer; any positive value means true.
		if (c.getColumnIndex("ready") > -1)
			setReady( c.getInt(c.getColumnIndex("ready")) > 0 );
		// last_sync comes only from the cursor and has no getter here.
		if (c.getColumnIndex("last_sync") > -1)
			setLastSync( c.getLong(c.getColumnIndex("last_sync")));

	}

	@Override
	public void parseJson(JSONObject jObject) throws JSONException {
		super.parseJson(jObject);

		// The JSON key for the body text is "wire_text", the same name as the cursor column.
		if (jObject.has("title") && !jObject.isNull("title"))                   setTitle(jObject.getString("title"));
		if (jObject.has("wire_text") && !jObject.isNull("wire_text"))           setText(jObject.getString("wire_text"));
		if (jObject.has("ready") && !jObject.isNull("ready"))                   setReady(jObject.getBoolean("ready"));

	}

    public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public boolean isReady() {
		return mReady;
	}

	public void setReady(boolean ready) {
		this.mReady = ready;
	}

	/**
	 * Writes the inherited mId field directly.
	 */
	@Override
	public void setId(long id) {
		mId = id;
	}

	public ArrayList<Attachment> getAttachments() {
		return mAttachments;
	}

	public void setAttachments(ArrayList<Attachment> mAttachments) {
		this.mAttachments = mAttachments;
	}

	private void setLastSync(long lastSync) {
		this.mLastSync = lastSync;
	}

	public ArrayList<FileLink> getLinks() {
		return mLinks;
	}

	public void setLinks(ArrayList<FileLink> links) {
		this.mLinks = links;
	}
}
