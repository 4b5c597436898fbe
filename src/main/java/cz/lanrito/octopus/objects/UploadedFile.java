/*
 * Adds an object type string, read from JSON, to BaseObject; cursor loading adds nothing beyond
 * the base class.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadedFile extends BaseObject {
    /**
     * Stays "" after a cursor load or when the JSON has no objectType key.
     */
    private String mObjectType = "";

    @Override
    public void constructObject(Cursor cursor, String tablePrefix) {
        super.constructObject(cursor, tablePrefix);
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        if (jsonObject.has("objectType")) {
            mObjectType = jsonObject.getString("objectType");
        }
    }

    public String getObjectType() {
        return mObjectType;
    }
}
