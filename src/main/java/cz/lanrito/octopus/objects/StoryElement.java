/*
 * Models a story element with a name and a type, filled from a database row through
 * constructObject or from server JSON through parseJson. In both paths the base class reads its
 * own fields first. The defaultForText flag is set only from JSON, so an element read from a
 * cursor always reports false.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of script section (name and type), as listed by the server's story elements and
 * prompter element sets and stored in the story_element and prompter_element tables.
 */
public class StoryElement extends BaseObject {

    private String mName = "";
    private String mType = "";
    private boolean mDefaultForText = false;

    @Override
    public void constructObject(Cursor cursor, String optionalPrefix) {
        super.constructObject(cursor, optionalPrefix);

        // Columns are read only when present; getColumnIndex returns -1 for a missing one.
        if (cursor.getColumnIndex("name") > -1) {
            mName = cursor.getString(cursor.getColumnIndex("name"));
        }

        if (cursor.getColumnIndex("type") > -1) {
            mType = cursor.getString(cursor.getColumnIndex("type"));
        }
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);

        // A missing or JSON null key keeps the "" default.
        if (jsonObject.has("name") && !jsonObject.isNull("name")) {
            mName = jsonObject.getString("name");
        }

        if (jsonObject.has("type") && !jsonObject.isNull("type")) {
            mType = jsonObject.getString("type");
        }

        // getBoolean throws JSONException for a value it cannot read as a boolean. Through
        // JSONHelper, that aborts the whole list being parsed.
        if (jsonObject.has("defaultForText") && !jsonObject.isNull("defaultForText")) {
            mDefaultForText = jsonObject.getBoolean("defaultForText");
        }
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public boolean isDefaultForText() {
        return mDefaultForText;
    }
}
