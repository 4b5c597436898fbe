/*
 * Base for one item of a script section. parseJSON keeps the item and reads its type and ignore
 * flag, and toJSON returns that same stored object. The view getters return mView, which stays
 * null unless a subclass sets it, as TagSubsection.getView does. When ignored is set, the item is
 * hidden from the presenter view only.
 */
package cz.lanrito.octopus.objects.script;

import android.content.Context;
import android.view.View;

import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.widgets.StyleableEditText;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Subsection extends View {

    protected Context mContext;
    protected View mView = null;
    protected String mType = "video";
    protected boolean mIgnored = false;
    /**
     * Null by default, and ScriptSection skips a null map.
     */
    protected HashMap<String, String> DBObjects = null;
    protected JSONObject mJSONObject;
    protected StyleableEditText mEditText;
    protected User mPresenter;

    public Subsection(Context context) {
        super(context);
        this.mContext = context;
    }

    public String getType() {
        return mType;
    }

    public void setType(String t) {
        mType = t;
    }

    public View getView() {
        return mView;
    }

    public View getPresenterView() {
        // Ignored items are hidden only from the presenter view; the other views still show them.
        return mIgnored ? null : mView;
    }

    public View getMediaView(boolean landscape) {
        return mView;
    }

    public void parseJSON(JSONObject obj) throws JSONException {
        mJSONObject = obj;
        if (obj.has("type") && !obj.isNull("type")) {
            setType(obj.getString("type"));
        }
        if (obj.has("ignore") && !obj.isNull("ignore")) {
            mIgnored = obj.getBoolean("ignore");
        }
    }

    public JSONObject toJSON() throws JSONException {
        // Null until parseJSON runs, and ScriptSection.toJSON skips null.
        return mJSONObject;
    }

    public HashMap<String, String> getDBObjects() {
        return DBObjects;
    }

    public User getPresenter() {
        return mPresenter;
    }
}
