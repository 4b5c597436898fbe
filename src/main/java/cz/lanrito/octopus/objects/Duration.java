/*
 * Holds a media length as a frame count and a millisecond count. Only parseJson reads either
 * value, from the millis and frames keys, while the cursor path fills just the base fields.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Duration extends BaseObject {

    private long mFrames = 0;
    private long mMillis = 0;

    @Override
    public void constructObject(Cursor cursor, String optionalPrefix) {
        super.constructObject(cursor, optionalPrefix);
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);

        if (jsonObject.has("millis") && !jsonObject.isNull("millis")) {
            setMillis(jsonObject.getLong("millis"));
        }

        if (jsonObject.has("frames") && !jsonObject.isNull("frames")) {
            setFrames(jsonObject.getLong("frames"));
        }
    }

    public long getFrames() {
        return mFrames;
    }

    /**
     * Private, so frames come only from JSON; a Duration built with setMillis alone, as MOSObject
     * does from cursor columns, keeps 0 frames.
     */
    private void setFrames(long frames) {
        mFrames = frames;
    }

    /**
     * @return Duration in Milliseconds
     */
    public long getMillis() {
        return mMillis;
    }

    public void setMillis(long millis) {
        mMillis = millis;
    }
}
