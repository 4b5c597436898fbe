/*
 * Holds one wire folder, filled either from a database cursor row or from a JSON object, with its
 * name, parent, wires, subscription flag and last sync timestamp. constructObject and parseJson
 * both let the base class read its fields first, then set only the values the row or object
 * actually carries, so anything absent keeps its earlier value. parseJson builds the parent as a
 * fresh folder parsed the same way, which lets getFullName walk up the chain and join the names
 * with " ~ ".
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WireFolder extends BaseObject {

    private String mName;
    private ArrayList<WireFolder> mFolders = new ArrayList<>();
    private WireFolder mParent;

    private ArrayList<Wire> mWires = new ArrayList<>();

    private boolean mSubscribed = false;
    /**
     * Fallback timestamp, also restored by setLastSync whenever it is given a value that
     * Utility.isValidStringTimestamp rejects.
     */
    private String mLastSync = "1970-01-01T01:00:00+01:00";

    @Override
    public void constructObject(Cursor c, String prefix) {
        super.constructObject(c, prefix);

        // getColumnIndex returns -1 when the cursor has no such column, so each field is read only
        // if the query selected it.
        int nameColumnIndex = c.getColumnIndex("name");
        if (nameColumnIndex > -1)
            setName(c.getString(nameColumnIndex));

        int subscribeColumnIndex = c.getColumnIndex("subscribed");
        if (subscribeColumnIndex > -1)
            setSubscribed(c.getInt(subscribeColumnIndex) > 0);

        int lastSyncColumnIndex = c.getColumnIndex("last_sync");
        if (lastSyncColumnIndex > -1)
            setLastSync(c.getString(lastSyncColumnIndex));

    }

    @Override
    public void parseJson(JSONObject folder) throws JSONException {
        super.parseJson(folder);
        if (folder.has("name"))
            setName(folder.getString("name"));

        // The parent is parsed recursively into a new folder object, so a nested parent chain in
        // the JSON becomes a chain of folders.
        if (folder.has("parent") && !folder.isNull("parent")) {
            WireFolder parent = new WireFolder();
            parent.parseJson(folder.getJSONObject("parent"));
            setParent(parent);
        }

        // Parsed wires are appended to the existing list rather than replacing it.
        if (folder.has("wires") && !folder.isNull("wires")) {
            JSONArray wiresArray = folder.getJSONArray("wires");
            for (int i = 0; i < wiresArray.length(); i++) {
                Wire wire = new Wire();
                wire.parseJson(wiresArray.getJSONObject(i));
                mWires.add(wire);
            }
        }

        // Only the first subscription entry counts; an empty array or a missing or null
        // "subscribed" value means not subscribed, while an absent "subscriptions" key leaves the
        // flag unchanged.
        if (folder.has("subscriptions") && !folder.isNull("subscriptions")) {
            JSONArray subscriptions = folder.getJSONArray("subscriptions");
            if (subscriptions.length() > 0) {
                JSONObject subscription = subscriptions.getJSONObject(0);
                if (subscription.has("subscribed") && !subscription.isNull("subscribed"))
                    setSubscribed(subscription.getBoolean("subscribed"));
                else
                    setSubscribed(false);
            } else {
                setSubscribed(false);
            }
        }

    }

    public String getLastSync() {
        return mLastSync;
    }

    public void setLastSync(String lastSync) {
        if (Utility.isValidStringTimestamp(lastSync))
            mLastSync = lastSync;
        else
            mLastSync = "1970-01-01T01:00:00+01:00";
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        mSubscribed = subscribed;
    }

    public String getName() {
        return mName;
    }

    /**
     * Recurses to the root: a folder "Sport" whose parent is "News" gives "News ~ Sport".
     */
    public String getFullName() {
        if (getParent() != null)
            return getParent().getFullName() + " ~ " + mName;
        else
            return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public ArrayList<WireFolder> getFolders() {
        return mFolders;
    }

    private void setFolders(ArrayList<WireFolder> folders) {
        mFolders = folders;
    }

    public WireFolder getParent() {
        return mParent;
    }

    public void setParent(WireFolder parent) {
        mParent = parent;
    }

    public ArrayList<Wire> getWires() {
        return mWires;
    }

    public void setWires(ArrayList<Wire> wires) {
        mWires = wires;
    }

}
