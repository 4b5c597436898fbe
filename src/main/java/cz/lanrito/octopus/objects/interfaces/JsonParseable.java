/*
 * Contract for types that fill their own fields from a JSON object, possibly throwing
 * JSONException.
 */
package cz.lanrito.octopus.objects.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParseable {

    void parseJson(JSONObject object) throws JSONException;

}
