/*
 * Describes a story folder with a display name, id and type, ordered by name ignoring case through
 * both compareTo and the static comparator. The JSON constructor follows the nested "parent" chain
 * to build a path-style name from the root down, joined with " ~ ", and marks the folder
 * SEND_ITEM. The no-argument constructor defaults to SELECT_FROM_SERVER.
 */
package cz.lanrito.octopus.objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyStoryFolder implements Comparable<MyStoryFolder> {

    public static Comparator<MyStoryFolder> FolderComparator = new Comparator<MyStoryFolder>() {
        @Override
        public int compare(MyStoryFolder o1, MyStoryFolder o2) {
            return o1.getFolderName().compareToIgnoreCase(o2.getFolderName());
        }
    };

    public enum MyStoryFolderType {
        SEND_ITEM,
        SELECT_FROM_SERVER
    }

    private String          mFolderName;
    private String          mFolderID;
    private MyStoryFolderType     mType;

    /**
     * Name and id stay null here until a setter runs, so comparing such a folder by name needs
     * setFolderName first.
     */
    public MyStoryFolder() {
        mType = MyStoryFolderType.SELECT_FROM_SERVER;
    }
    /**
     * Example: {"name":"C","parent":{"name":"B","parent":{"name":"A"}}} collects [C, B, A], and
     * the reverse loop joins them as "A ~ B ~ C". Missing or null names become "<missing>".
     */
    public MyStoryFolder(final JSONObject json) throws JSONException {
        List<String> parents = new ArrayList<>();
        parents.add(getStringFromJSON(json, "name", "<missing>"));
        if (json.has("parent") && !json.isNull("parent")) {
            JSONObject item = json.getJSONObject("parent");
            while (item != null) {
                parents.add(getStringFromJSON(item, "name", "<missing>"));
                if (item.has("parent") && !item.isNull("parent")) {
                    item = item.getJSONObject("parent");
                } else {
                    item = null;
                }

            }
        }
        StringBuilder folderName = new StringBuilder();

        for (int i = parents.size() - 1; i >= 0; i--) {
            folderName.append(parents.get(i));
            if (i != 0) {
                folderName.append(" ~ ");
            }

        }


        // A missing or null globalId gives an empty id rather than null.
        mFolderID = getStringFromJSON(json, "globalId", "");
        mFolderName = folderName.toString();

        mType = MyStoryFolderType.SEND_ITEM;

    }

    public MyStoryFolder(final String folderName, final String folderID, final MyStoryFolderType type) {
        mFolderName = folderName;
        mFolderID = folderID;
        mType = type;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public String getFolderID() {
        return mFolderID;
    }

    public void setFolderId(String mFolderId) {
        this.mFolderID = mFolderId;
    }

    public void setFolderName(String folderName) {
        this.mFolderName = folderName;
    }

    public MyStoryFolderType getType() {
        return mType;
    }

    /**
     * Falls back to defaultValue when the key is absent, when it is JSON null, or when getString
     * throws.
     */
    private String getStringFromJSON(final JSONObject json, final String key, String defaultValue) {
        String result = defaultValue;

        if (json.has(key) && !json.isNull(key)) {
            try {
                result = json.getString(key);
            } catch (JSONException dontcare) {

            }
        }

        return result;
    }

    @Override
    public int compareTo(MyStoryFolder another) {
        return getFolderName().compareToIgnoreCase(another.getFolderName());
    }
}
