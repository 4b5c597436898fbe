package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for generic objects which should
 * be parseable from provided json with their relations.
 * Has specified object type, which should tell us
 * what type of object it is.
 */
public class LinkableObject extends BaseObject {

    private String mObjectType;

    @Override
    public void constructObject(Cursor cursor, String optionalPrefix) {
        super.constructObject(cursor, optionalPrefix);
    }

    /**
     * objectType stays null unless the JSON has a non-null "objectType". A database row never sets
     * it, because constructObject reads only the base columns.
     */
    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);

        if (jsonObject.has("objectType") && !jsonObject.isNull("objectType")) {
            setObjectType(jsonObject.getString("objectType"));
        }
    }

    public String getObjectType() {
        return mObjectType;
    }

    public void setObjectType(String objectType) {
        mObjectType = objectType;
    }
}
