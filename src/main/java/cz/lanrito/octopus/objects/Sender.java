/*
 * Adds an optional User to the base object, filled from a nested "user" JSON object.
 */
package cz.lanrito.octopus.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Sender extends BaseObject {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);

        // A missing or null user key keeps any user already set.
        if (jsonObject.has("user") && !jsonObject.isNull("user")) {
            User user = new User();
            user.parseJson(jsonObject.getJSONObject("user"));
            setUser(user);
        }
    }
}
