/*
 * Parses a notification from JSON: text, urgency, type, sender, and a list of linked objects. The
 * first link names the target object, and getObjectGlobalId and getObjectType read from it. There
 * is no cursor path, so every field comes from parseJson or a setter.
 */
package cz.lanrito.octopus.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Notification extends BaseObject {
    private Sender sender;
    private boolean urgent;
    private String type;
    private String text;
    private List<LinkableObject> links;

    /**
     * Keys that are absent or null leave their fields unchanged; urgent starts false and the other
     * fields start null.
     */
    public void parseJson(JSONObject jObject) throws JSONException {
        super.parseJson(jObject);

        if (jObject.has("text") && !jObject.isNull("text"))                         setText(jObject.getString("text"));
        if (jObject.has("urgent") && !jObject.isNull("urgent"))                     setUrgent(jObject.getBoolean("urgent"));
        if (jObject.has("type") && !jObject.isNull("type"))                         setType(jObject.getString("type"));
        if (jObject.has("sender") && !jObject.isNull("sender")) {
            Sender sender = new Sender();
            sender.parseJson(jObject.getJSONObject("sender"));
            setSender(sender);
        }
        if (jObject.has("links") && !jObject.isNull("links")) {
            JSONArray array = jObject.getJSONArray("links");
            if (array == null) return;

            // A present "links" array replaces any earlier list; an absent one keeps it.
            links = new ArrayList<>();

            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);

                LinkableObject link = new LinkableObject();
                link.parseJson(object);

                links.add(link);
            }
        }
    }

    /**
     * Returns null both when no links were parsed and when the parsed array was empty.
     */
    public String getObjectGlobalId() {
        if (links == null) return null;

        if (links.size() != 0) {
            return links.get(0).getGlobalId();
        }

        return null;
    }

    public String getObjectType() {
        if (links == null) return null;

        if (links.size() != 0) {
            return links.get(0).getObjectType();
        }

        return null;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<LinkableObject> getLinks() {
        return links;
    }

    public void setLinks(List<LinkableObject> links) {
        this.links = links;
    }
}
