/*
 * Holds a script as an ordered list of ScriptSection objects that are parsed from a JSON body,
 * shown as Android views and written back to JSON. parseJSON fills the sections and remembers the
 * parsed object; toJSON later rewrites that same object's version and body from the current list.
 * setParentSlug supplies the page number that getStoryName puts in front of the title used by both
 * views. The presenter view filters sections by prompter settings or default types, while the
 * media view shows every section. Presenter and database-object lookups merge the results of all
 * sections.
 */
package cz.lanrito.octopus.objects;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.script.FormattingUtils;
import cz.lanrito.octopus.objects.script.ScriptSection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Script extends View {

    /**
     * Section types shown on the presenter view when no prompter settings are given; matching is
     * exact and case-sensitive.
     */
    private final Set<String> defaultPrompterTypes = new HashSet<>(Arrays.asList("STUDIO", "LIVE", "VO"));
    private final Context mContext;
    private int mVersion = 6;
    private final ArrayList<ScriptSection> mSections = new ArrayList<>();
    private String mStoryName = "";
    private String mPageNo = null;
    private String mSlugDuration = "";
    private String mParentSlugId = "";
    /**
     * Keeps the object from parseJSON, so toJSON writes onto it and keeps any other top-level keys
     * from the input.
     */
    JSONObject mJSONObject;

    public Script(Context context) {
        super(context);

        mContext = context;
    }

    /**
     * Builds a one-section starter script: version as the string "6", one STUDIO section labelled
     * ACC with elid 1, holding a single text item of one space. Any failure while building yields
     * "{}".
     */
    public static String generateEmptyScriptJson() {
        try {
            JSONObject scriptJSON = new JSONObject();
            scriptJSON.put("version", "6");

            JSONObject scriptSectionJSON = new JSONObject();
            scriptSectionJSON.put("label", "ACC");
            scriptSectionJSON.put("type", "STUDIO");
            scriptSectionJSON.put("elid", 1);

            JSONObject textJSON = new JSONObject();
            textJSON.put("type", "text");
            textJSON.put("text", " ");

            JSONArray contentJSON = new JSONArray();
            contentJSON.put(textJSON);
            scriptSectionJSON.put("content", contentJSON);
            JSONArray bodyJSON = new JSONArray();
            bodyJSON.put(scriptSectionJSON);
            scriptJSON.put("body", bodyJSON);

            return scriptJSON.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Creates a root object only if nothing was parsed, then replaces version and body, rebuilding
     * body from the current sections in list order.
     */
    public JSONObject toJSON() throws JSONException {
        if (mJSONObject == null) {
            mJSONObject = new JSONObject();
        }

        JSONArray bodyJSON = new JSONArray();
        for (ScriptSection section : mSections) {
            bodyJSON.put(section.toJSON());
        }
        mJSONObject.put("version", mVersion);
        mJSONObject.put("body", bodyJSON);

        return mJSONObject;
    }

    /**
     * The new section gets the script's current slug duration; elid is used as given, with no
     * check against ids already in use.
     */
    public void addNewSection(int elid) {
        ScriptSection section = new ScriptSection(mContext, mSlugDuration);
        section.setElid(elid);
        mSections.add(section);
    }

    public void removeSection(final ScriptSection section) {
        mSections.remove(section);
    }

    public String getParentSlugId() {
        return mParentSlugId;
    }

    public void setParentSlug(Slug slug) {
        mParentSlugId = slug.getGlobalId();
        mPageNo = slug.getPageNo();
    }

    /**
     * A null storyName or slugDuration keeps the earlier value. Parsed sections are appended to
     * any already held, so a second call adds them again. The version is read only when a body
     * exists; malformed JSON is logged and keeps the sections parsed before the failure.
     */
    public void parseJSON(String scriptJSONString, String storyName, String slugDuration) {
        if (storyName != null) mStoryName = storyName;
        if (slugDuration != null) mSlugDuration = slugDuration;

        try {
            mJSONObject = new JSONObject(scriptJSONString);
            if (mJSONObject.has("body")) {
                JSONArray jsonArray = mJSONObject.getJSONArray("body");

                for (int i = 0; i < jsonArray.length(); i++) {
                    ScriptSection section = new ScriptSection(mContext, mSlugDuration);
                    section.parseJSON(jsonArray.getJSONObject(i));
                    mSections.add(section);
                }
                if (mJSONObject.has("version") && !mJSONObject.isNull("version")) {
                    mVersion = mJSONObject.getInt("version");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A section is shown when its type equals any setting's type or its label equals any setting's
     * name. With null or empty settings only the default types count: a VO section appears and a
     * GFX one does not, but a setting named ACC shows a GFX section labelled ACC. Null section
     * views are skipped.
     */
    public View getPresenterView(ArrayList<StoryElement> prompterSettings) {
        View scriptView = inflate(mContext, R.layout.view_script_presenter, null);

        ((TextView) scriptView.findViewById(android.R.id.title)).setText(getStoryName());
        LinearLayout contentLayout = scriptView.findViewById(android.R.id.content);
        for (ScriptSection section : mSections) {
            String scriptSectionType = section.getType();
            String scriptSectionLabel = section.getLabel();
            boolean visible = false;

            if (prompterSettings != null && !prompterSettings.isEmpty()) { // use prompter settings
                for (StoryElement setting : prompterSettings) {
                    if (scriptSectionType.equals(setting.getType()) || scriptSectionLabel.equals(setting.getName())) {
                        visible = true;
                        break;
                    }
                }
            } else { // use default types
                if (defaultPrompterTypes.contains(scriptSectionType)) {
                    visible = true;
                }
            }

            if (visible) {
                View sectionView = section.getPresenterView();
                if (sectionView != null) {
                    contentLayout.addView(sectionView);
                }
            }
        }
        return scriptView;
    }

    /**
     * The duration text stays visible only when there are no sections, and the format line is
     * hidden in both cases (8 is View.GONE).
     */
    public View getMediaView(boolean isInSingleMode) {
        View scriptView = inflate(mContext, R.layout.view_script_media, null);

        ((TextView) scriptView.findViewById(android.R.id.title)).setText(getStoryName());
        TextView formatTextView = scriptView.findViewById(R.id.story_format);
        TextView durationTextView = scriptView.findViewById(R.id.slug_duration);
        if (mSections.size() == 0) { // no section at all
            formatTextView.setVisibility(8);
            durationTextView.setText(mSlugDuration);
        } else { // at least one section
            formatTextView.setVisibility(8);
            durationTextView.setVisibility(8);
        }

        LinearLayout contentLayout = scriptView.findViewById(android.R.id.content);
        for (ScriptSection section : mSections) {
            View sectionView = section.getMediaView(isInSingleMode);
            if (sectionView != null) {
                contentLayout.addView(sectionView);
            }
        }
        return scriptView;
    }

    /**
     * Concatenates the presenters of each section in order; a user found in two sections appears
     * twice.
     */
    public ArrayList<User> getPresenters() {
        ArrayList<User> presenterList = new ArrayList<>();
        for (ScriptSection section : mSections) {
            for (User user : section.getPresenters()) {
                presenterList.add(user);
            }
        }
        return presenterList;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * Returns the live list, so a caller's changes affect toJSON and any views built later.
     */
    public ArrayList<ScriptSection> getSections() {
        return mSections;
    }


    /**
     * When two sections share a key, the later section's value wins.
     */
    public HashMap<String, String> getDBObjects() {
        HashMap<String, String> objectList = new HashMap<>();
        for (ScriptSection section : mSections) {
            objectList.putAll(section.getDBObjects());
        }

        return objectList;
    }

    /**
     * Page "12" and story "News" give "12: News"; a null or blank page number gives just "News".
     */
    private String getStoryName() {
        String storyName = (mPageNo != null && !mPageNo.trim().isEmpty()) ? mPageNo + ": " : "";
        storyName += mStoryName;
        return storyName;
    }

    public interface ScriptSectionListener {
        void onScriptSectionRemoved(final ScriptSection scriptSection);
    }

    public interface FormatSelectedListener {
        void formatSelected(FormattingUtils.TextFormat format);
    }
}
