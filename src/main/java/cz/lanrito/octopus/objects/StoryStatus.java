/*
 * Holds a story status's display text and colours, loaded from a cursor row or a JSON object after
 * BaseObject has read its own part. Cursor loading reads type_text, background_color and
 * foreground_color only when the projection contains them. JSON loading applies the text and
 * colour keys only when they are present and non-null, so a missing key leaves its field null.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryStatus extends BaseObject {
    private String mText;
    private String mBackgroundColor;
    private String mForegroundColor;

    @Override
    public void constructObject(Cursor cursor, String tablePrefix) {
        super.constructObject(cursor, tablePrefix);
        getCorrectedTablePrefix();
        if (cursor.getColumnIndex("type_text") > -1) {
            setText(cursor.getString(cursor.getColumnIndex("type_text")));
        }
        if (cursor.getColumnIndex("background_color") > -1) {
            setBackgroundColor(cursor.getString(cursor.getColumnIndex("background_color")));
        }
        if (cursor.getColumnIndex("foreground_color") > -1) {
            setForegroundColor(cursor.getString(cursor.getColumnIndex("foreground_color")));
        }
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        if (jsonObject.has("text") && !jsonObject.isNull("text"))
            setText(jsonObject.getString("text"));
        if (jsonObject.has("backgroundColor") && !jsonObject.isNull("backgroundColor"))
            setBackgroundColor(jsonObject.getString("backgroundColor"));
        if (jsonObject.has("foregroundColor") && !jsonObject.isNull("foregroundColor"))
            setForegroundColor(jsonObject.getString("foregroundColor"));
    }

    public String getText() {
        return mText;
    }

    /**
     * Setters are private, so these values change only through the two loading methods.
     */
    private void setText(String text) {
        mText = text;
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
}
