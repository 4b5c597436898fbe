/*
 * Holds a story loaded either from a database cursor or from a JSON object. Both paths let the
 * base class fill its fields first, then set only the fields whose column or key is present, so
 * absent ones keep their empty-string or zero defaults. The script stays as raw JSON text:
 * getScript parses it into a Script on demand, and getStoryDuration walks it to estimate reading
 * time from character counts and a stored reading speed. JSON links are appended to the existing
 * list, so parsing twice into one instance accumulates them.
 */
package cz.lanrito.octopus.objects;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;

import cz.lanrito.octopus.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStory extends BaseObject {

	private String      mName           = "";
	private String      mScriptJSON     = "";
	private Script      mScript;
	private int         mScriptVersion  = 0;
	private String      mStoryType      = "";
	private String      mCreated        = "";
	private ArrayList<Attachment> mAttachments = new ArrayList<>();
	private ArrayList<FileLink> mLinks = new ArrayList<>();

	/**
	 * @return the mLinks
	 */
	public ArrayList<FileLink> getmLinks() {
		return mLinks;
	}

	/**
	 * @param mLinks the mLinks to set
	 */
	public void setmLinks(ArrayList<FileLink> mLinks) {
		this.mLinks = mLinks;
	}

	@Override
	public void constructObject(Cursor c, String lastDateKey) {
		super.constructObject(c, lastDateKey);

		// getColumnIndex returns -1 when the query did not select that column, so each check lets
		// a partial projection fill only the fields it carries.
		if (c.getColumnIndex("name") > -1)          this.setName(c.getString(c.getColumnIndex("name")));
		if (c.getColumnIndex("script") > -1)        this.setScriptJSON(c.getString(c.getColumnIndex("script")));
		if (c.getColumnIndex("type") > -1)          this.setStoryType(c.getString(c.getColumnIndex("type")));
		if (c.getColumnIndex("created") > -1)       this.setCreated(c.getString(c.getColumnIndex("created")));
		if (c.getColumnIndex("scriptVersion") > -1) this.setScriptVersion(c.getInt(c.getColumnIndex("scriptVersion")));
		if (c.getColumnIndex("scriptJSON") > -1)    this.setScriptVersion(c.getInt(c.getColumnIndex("scriptJSON")));
	}

	@Override
	public void parseJson(JSONObject jObject) throws JSONException {
		super.parseJson(jObject);

		if (jObject.has("scriptVersion"))                               setScriptVersion(jObject.getInt("scriptVersion"));
		if (jObject.has("script"))                                      setScriptJSON(jObject.getString("script"));
		if (jObject.has("name") && !jObject.isNull("name"))             setName(jObject.getString("name"));
		if (jObject.has("created") && !jObject.isNull("created"))       setCreated(jObject.getString("created"));
		if (jObject.has("type") && !jObject.isNull("type"))             setStoryType(jObject.getString("type"));
		// Each link object becomes a new FileLink appended to mLinks; earlier entries are not
		// cleared.
		if (jObject.has("links") && !jObject.isNull("links")) {
			JSONArray links = jObject.getJSONArray("links");

			for (int i = 0; i < links.length(); i++) {
				FileLink link = new FileLink();
				link.parseJson(links.getJSONObject(i));
				mLinks.add(link);
			}
		}

	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getScriptJSON() {
		return mScriptJSON;
	}

	public void setScriptJSON(String scriptJSON) {
		this.mScriptJSON = scriptJSON;
	}

	public int getScriptVersion() {
		return mScriptVersion;
	}

	public void setScriptVersion(int scriptVersion) {
		this.mScriptVersion = scriptVersion;
	}

	public String getStoryType() {
		return mStoryType;
	}

	private void setStoryType(String storyType) {
		this.mStoryType = storyType;
	}

	/**
	 * Sums characters of every item whose type is "text" under body[].content[], after converting
	 * its HTML to plain text and removing punctuation and whitespace. It then multiplies the total
	 * by the reading speed from preferences (default 70) as milliseconds; for example, 120
	 * characters × 70 gives 8400 ms, which formats as "00:00:08".
	 */
	public String getStoryDuration(Context c) {
		String body = "body";
		String content = "content";
		String type = "type";
		String text = "text";
		int charcount = 0;
		// A JSONException stops the walk, but characters counted before it still produce a
		// duration.
		try {
			JSONObject json = new JSONObject(mScriptJSON);

			if (json.has(body)) {
				JSONArray bodyarray = json.getJSONArray(body);

				for (int i = 0; i < bodyarray.length(); i++) {
					JSONObject temp = bodyarray.getJSONObject(i);
					if (temp.has(content)) {
						JSONArray contentarray = temp.getJSONArray(content);

						for (int j = 0; j < contentarray.length(); j++) {
							JSONObject tempcontent = contentarray.getJSONObject(j);

							if (tempcontent.has(type) && !tempcontent.isNull(type)) {
								String textType = tempcontent.getString(type);
								if ("text".equals(textType)) {
									String fullText = Html.fromHtml(tempcontent.getString(text)).toString();
									// Example: "Hi, you!" becomes "Hiyou", adding 5 characters.
									String strippedText = fullText.replaceAll("\\.|\\,|\\?|\\s|\\!|\\(|\\)|\\>|\\<", "");
									charcount += strippedText.length();
									// The span between paired << and >> markers is measured on the
									// unstripped text and subtracted, so marked passages do not
									// add reading time.
									charcount -= getIgnoredSize(fullText);
								}

							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A total of zero or less, possible when marked spans outweigh the counted text, returns
		// zero time without reading preferences.
		if (charcount <= 0) {
			return "00:00:00";
		}
		int speed = SharedPreferencesHelper.getSharedPreferencesInt(c, "default_reading_speed", 70);

		return millisToHHmmss(charcount*speed);
	}

	/**
	 * Records the index of every "<<" and every ">>", stepping one character past each hit so
	 * "<<<" counts twice. It pairs them in order and sums end minus start where the end is not
	 * before the start. Unequal counts, or none at all, give 0. Example: "a<<bc>>d" has start [1]
	 * and end [5], so it returns 4.
	 */
	private int getIgnoredSize(String text) {

		int result = 0;

		ArrayList<Integer> start = new ArrayList<>();
		int lastIndex = 0;

		while ((lastIndex = text.indexOf("<<", lastIndex)) != -1) {
			start.add(lastIndex);
			lastIndex ++;
		}

		ArrayList<Integer> end = new ArrayList<>();
		lastIndex = 0;

		while ((lastIndex = text.indexOf(">>", lastIndex)) != -1) {
			end.add(lastIndex);
			lastIndex ++;
		}

		if (start.size() == 0 || end.size() == 0 || start.size() != end.size()) {
			return 0;
		}
		for (int i = 0; i< start.size(); i++) {
			int startIndex = start.get(i);
			int endIndex = end.get(i);
			int difference = endIndex - startIndex;
			if (difference >= 0) {
				result += difference;
			}
		}
		return result;
	}

	/**
	 * Hours are unbounded while minutes and seconds wrap at 60; for example, 3,725,000 ms gives
	 * "01:02:05".
	 */
	private String millisToHHmmss(long millis) {
		return String.format("%02d:%02d:%02d",

				TimeUnit.MILLISECONDS.toHours(millis),

				TimeUnit.MILLISECONDS.toMinutes(millis) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),

				TimeUnit.MILLISECONDS.toSeconds(millis) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))


		);
	}

	/**
	 * Every call builds a new Script, replacing mScript, and parses the stored JSON with the story
	 * name and an empty string.
	 */
	public Script getScript(Context c) {
		mScript = new Script(c);
		mScript.parseJSON(mScriptJSON, mName, "");
		return mScript;
	}

	public void setScript(Script script) {
		this.mScript = script;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String mCreated) {
		this.mCreated = mCreated;
	}

	public ArrayList<Attachment> getAttachments() {
		return mAttachments;
	}

	public void setAttachments(ArrayList<Attachment> mAttachments) {
		this.mAttachments = mAttachments;
	}
}
