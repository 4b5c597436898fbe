/*
 * Holds a user's long name and user name, loaded from a cursor row or from JSON on top of
 * BaseObject. An absent column, an absent key or a JSON null leaves the "" default or the earlier
 * value in place.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseObject {
    private String mLongName = "";
    private String mUserName = "";

    @Override
    public void constructObject(Cursor cursor, String tablePrefix) {
        super.constructObject(cursor, tablePrefix);
        if (cursor.getColumnIndex("longName") > -1) {
            setLongName(cursor.getString(cursor.getColumnIndex("longName")));
        }
        if (cursor.getColumnIndex("userName") > -1) {
            setUserName(cursor.getString(cursor.getColumnIndex("userName")));
        }
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        if (jsonObject.has("longName") && !jsonObject.isNull("longName"))
            setLongName(jsonObject.getString("longName"));
        if (jsonObject.has("userName") && !jsonObject.isNull("userName"))
            setUserName(jsonObject.getString("userName"));
    }

    public String getLongName() {
        return mLongName;
    }

    /**
     * These public setters let callers set the names directly, outside the two loading paths.
     */
    public void setLongName(String longName) {
        this.mLongName = longName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }
}
