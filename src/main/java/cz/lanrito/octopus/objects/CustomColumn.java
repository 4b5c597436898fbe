package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom field of an assignment, stored in the customColumn table under the assignment's global
 * id. The value is kept as the raw string the server sent, for example "true" or a timestamp.
 */
public class CustomColumn extends BaseObject {

    private String mAssignmentId = "";
    private String mName = "";
    private String mValue = "";
    private String mType = "";
    private String mLabel = "";

    @Override
    public void constructObject(Cursor cursor, String optionalPrefix) {
        super.constructObject(cursor, optionalPrefix);

        if (cursor.getColumnIndex("assignmentId") > -1) {
            mAssignmentId = cursor.getString(cursor.getColumnIndex("assignmentId"));
        }

        if (cursor.getColumnIndex("name") > -1) {
            mName = cursor.getString(cursor.getColumnIndex("name"));
        }

        if (cursor.getColumnIndex("value") > -1) {
            mValue = cursor.getString(cursor.getColumnIndex("value"));
        }

        if (cursor.getColumnIndex("type") > -1) {
            mType = cursor.getString(cursor.getColumnIndex("type"));
        }

        if (cursor.getColumnIndex("label") > -1) {
            mLabel = cursor.getString(cursor.getColumnIndex("label"));
        }
    }

    /**
     * Tags the column with the global id of the assignment it belongs to.
     */
    public void parseJson(JSONObject jsonObject, String assignmentGlobalId) throws JSONException {
        super.parseJson(jsonObject);
        mAssignmentId = assignmentGlobalId;

        if (jsonObject.has("name") && !jsonObject.isNull("name")) {
            mName = jsonObject.getString("name");
        }

        if (jsonObject.has("value") && !jsonObject.isNull("value")) {
            mValue = jsonObject.getString("value");
        }

        if (jsonObject.has("type") && !jsonObject.isNull("type")) {
            mType = jsonObject.getString("type");
        }

        if (jsonObject.has("label") && !jsonObject.isNull("label")) {
            mLabel = jsonObject.getString("label");
        }
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public String getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }
}
