/*
 * Builds one section of a script from a JSON object and turns it back into JSON and into several
 * kinds of views. parseJSON reads the label, type, cue texts and elid, turns each content item
 * into a typed Subsection, merges runs of consecutive text items into one TextSubsection, and
 * takes MOS and object ids from a clip string. toJSON writes label, type, elid and the
 * subsections' JSON back into the same stored object. The four view builders each inflate a layout
 * and add the subsections' views in list order. getDBObjects and getPresenters gather data from
 * the section and all its subsections, and equality rests on elid alone.
 */
package cz.lanrito.octopus.objects.script;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.database.DatabaseHandler;
import cz.lanrito.octopus.network.DownloadFileCompletedListener;
import cz.lanrito.octopus.objects.MOSObject;
import cz.lanrito.octopus.objects.Script;
import cz.lanrito.octopus.objects.User;
import cz.lanrito.octopus.utils.Common;
import cz.lanrito.octopus.utils.Constants;
import cz.lanrito.octopus.utils.OctopusFileProvider;
import cz.lanrito.octopus.utils.Utility;
import cz.lanrito.octopus.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It extends View, which supplies inflate and the GONE constant. The views it returns are
 * separately inflated layouts, not this object.
 */
public class ScriptSection extends View {

    /**
     * Order follows the content array, with text runs merged. getSubsections returns this live
     * list, so callers change it directly.
     */
    private final ArrayList<Subsection> mSubsections = new ArrayList<Subsection>();
    private String mLabel = "";
    private String mType = "studio";
    private String mCueIn = "";
    private String mCueOut = "";
    /**
     * Set only by the constructor and shown only in the media view.
     */
    private String mSlugDuration = "";
    /**
     * The MOS id and object id are set together, and only when the clip object holds both. An
     * empty string means there is no clip.
     */
    private String mMosId = "";
    private String mObjId = "";
    /**
     * The parsed object is kept, and toJSON changes it in place, so keys this class does not
     * handle survive a round trip.
     */
    private JSONObject mJSONObject;
    private DatabaseHandler mDatabaseHandler;
    private final Context mContext;
    /**
     * Stays 0 when the JSON has no elid, so any two such sections compare equal.
     */
    private int mElid;

    public ScriptSection(Context context, String slugDuration) {
        super(context);
        this.mSlugDuration = slugDuration;
        this.mContext = context;
        // Looked up once here. getEditorView fetches it again if it is null.
        mDatabaseHandler = OctopusApplication.get().getDatabaseHandler();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof ScriptSection)) {
            return false;
        }

        // Only elid counts. Sections with elid 5 and different labels or content are equal.
        return ((ScriptSection) o).mElid == mElid;
    }


    /**
     * label and type are required: if label is missing, the JSONException is caught below and
     * nothing else is read. Subsections are appended to the existing list, so each call adds to
     * it.
     */
    public void parseJSON(JSONObject obj) {
        mJSONObject = obj;
        try {
            mLabel = obj.getString("label");
            mType = mJSONObject.getString("type");
            if (mJSONObject.has("cuein") && !mJSONObject.isNull("cuein")) {
                mCueIn = mJSONObject.getString("cuein");
            }
            if (mJSONObject.has("cueout") && !mJSONObject.isNull("cueout")) {
                mCueOut = mJSONObject.getString("cueout");
            }
            if (mJSONObject.has("elid") && !mJSONObject.isNull("elid")) {
                mElid = mJSONObject.getInt("elid");
            }

            // If content is present but null, getJSONArray throws, and the clip is then never
            // read.
            if (mJSONObject.has("content")) {
                Subsection subsection;
                JSONArray textSubsection = new JSONArray();
                JSONArray content = mJSONObject.getJSONArray("content");
                for (int i = 0; i < content.length(); i++) {
                    // Reset for each item, so an unknown or missing type leaves null and the item
                    // is dropped.
                    subsection = null;
                    JSONObject item = content.getJSONObject(i);
                    boolean isText = false;
                    // Items without a type, or with an unrecognised type, count as non-text: they
                    // still flush any pending text run and are then skipped.
                    if (item.has("type") && !item.isNull("type")) {
                        String type = item.getString("type");
                        if ("text".equals(type)) {
                            isText = true;
                            subsection = new TextSubsection(mContext);
                        } else if ("pres".equals(type)) {
                            subsection = new PresSubsection(mContext);
                        } else if ("cg".equals(type)) {
                            subsection = new CGSubsection(mContext);
                        } else if ("tag".equals(type)) {
                            subsection = new TagSubsection(mContext);
                        } else if ("mos".equals(type)) {
                            subsection = new MosSubsection(mContext);
                        } else if ("note".equals(type)) {
                            subsection = new NoteSubsection(mContext);
                        }
                    }

                    // Consecutive text items are merged into a single text subsection
                    if (isText) {
                        // Held until the run ends, so that all its items go into one
                        // TextSubsection.
                        textSubsection.put(item);
                        // A run that reaches the end of the array is flushed here. Example: types
                        // text, text, cg, text give Text(2 items), CG, Text(1 item). The cg at
                        // index 2 flushes the first pair, and index 3 is last, so it flushes
                        // alone.
                        if (i == content.length() - 1) {
                            TextSubsection subsectionTmp = new TextSubsection(mContext);
                            subsectionTmp.parseJSONContent(textSubsection);
                            mSubsections.add(subsectionTmp);
                        }
                    } else {
                        // Pending text is added before the current item, which keeps the content
                        // order.
                        if (textSubsection.length() != 0) {
                            TextSubsection subsectionTmp = new TextSubsection(mContext);
                            subsectionTmp.parseJSONContent(textSubsection);
                            mSubsections.add(subsectionTmp);
                            // A fresh array, so the next run does not repeat items already
                            // flushed.
                            textSubsection = new JSONArray();
                        }
                        if (subsection != null) {
                            subsection.parseJSON(item);
                            mSubsections.add(subsection);
                        }
                    }
                }
            }

            // The clip holds JSON as a string, not a nested object, so it is parsed again. A
            // malformed string throws, and only the ids are lost because this is the last step.
            if (mJSONObject.has("clip") && !mJSONObject.isNull("clip")) {
                String item = mJSONObject.getString("clip");
                if (!"".equals(item)) {
                    JSONObject tmp = new JSONObject(item);
                    if (tmp.has("object") && !tmp.isNull("object")) {
                        tmp = tmp.getJSONObject("object");
                        if (tmp.has("mosId") && !tmp.isNull("mosId") && tmp.has("objId") && !tmp.isNull("objId")) {
                            mMosId = tmp.getString("mosId");
                            mObjId = tmp.getString("objId");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Errors are only printed, and the section keeps whatever was read before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored object, changed in place. A section that was never parsed gets a fresh
     * object with label and type. A parsed one keeps its original keys, and only label, type,
     * elid and content are replaced on each call.
     */
    public JSONObject toJSON() throws JSONException {
        if (mJSONObject == null) {
            mJSONObject = new JSONObject();
            mJSONObject.put("label", mLabel);
            mJSONObject.put("type", mType);
        }

        // Content is rebuilt from the subsections on every call.
        JSONArray subObj = new JSONArray();
        for (Subsection subsection : mSubsections) {
            JSONObject obj = subsection.toJSON();
            // Subsections that return null, such as a base Subsection that was never parsed, are
            // left out of content.
            if (obj != null) {
                try {
                    // A formatted_script wrapper is flattened: each of its elements becomes its
                    // own content item, so a wrapper with three elements adds three items.
                    if (obj.has("formatted_script")) {
                        JSONArray array = obj.getJSONArray("formatted_script");
                        for (int i = 0; i < array.length(); i++) {
                            subObj.put(array.getJSONObject(i));
                        }
                    } else {
                        subObj.put(obj);
                    }
                } catch (Exception e) {
                    Log.e("ScriptSection", "Adding subsections error: " + e.getMessage());
                    subObj.put(obj);
                }
            }
        }
        mJSONObject.put("label", mLabel);
        mJSONObject.put("type", mType);
        // Written even when it is 0.
        mJSONObject.put("elid", mElid);
        mJSONObject.put("content", subObj);
        return mJSONObject;
    }

    /**
     * Builds the read-only view: the label, each subsection's view, and the cue rows.
     */
    public View getView() {
        View view = inflate(mContext, R.layout.view_script_section, null);

        ((TextView) view.findViewById(R.id.script_section_type)).setText(mLabel);
        LinearLayout mMainLayout = (LinearLayout) view.findViewById(android.R.id.content);

        for (Subsection subsection : mSubsections) {
            View subView = subsection.getView();
            // Subsections without a view add nothing to the layout.
            if (subView != null) {
                mMainLayout.addView(subView);
            }
        }

        // An empty section gets a blank TextSubsection put into mSubsections itself. It therefore
        // shows up in later toJSON output and in later view calls.
        if (mSubsections.size() == 0) {
            mSubsections.add(new TextSubsection(mContext));
            mMainLayout.addView(mSubsections.get(0).getView());
        }

        LinearLayout cueInLayout = ((LinearLayout) view.findViewById(R.id.script_section_cuein_layout));
        LinearLayout cueOutLayout = ((LinearLayout) view.findViewById(R.id.script_section_cueout_layout));

        // The cue rows are hidden when their text is empty.
        if (mCueIn != null && !mCueIn.isEmpty()) {
            ((TextView) view.findViewById(R.id.script_section_cuein)).setText(mCueIn);
        } else {
            cueInLayout.setVisibility(GONE);
        }

        if (mCueOut != null && !mCueOut.isEmpty()) {
            ((TextView) view.findViewById(R.id.script_section_cueout)).setText(mCueOut);
        } else {
            cueOutLayout.setVisibility(GONE);
        }

        return view;
    }

    /**
     * The listener is used only to report removal. The spinner writes the chosen story element's
     * name and type into mLabel and mType.
     */
    public View getEditorView(final Script.ScriptSectionListener listener) {
        View view = inflate(mContext, R.layout.view_script_editor_section, null);
        // Inside the anonymous listener, "this" would mean the listener, so the section is
        // captured here.
        final ScriptSection weakThis = this;

        final Spinner title = (Spinner) view.findViewById(R.id.script_spinner);

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.script_section_status_bar_remove);
        ImageButton removeButton = (ImageButton) layout.findViewById(R.id.button_remove_section);
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScriptSectionRemoved(weakThis);
            }
        });

        // Fetched again in case it is null.
        if (mDatabaseHandler == null) {
            mDatabaseHandler = OctopusApplication.get().getDatabaseHandler();
        }

        // A spinner over the story-elements cursor that shows the name column. Content-observer
        // registration lets it follow changes to the data.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                mContext,
                R.layout.layout_story_spinner,
                mDatabaseHandler.getStoryElementsCursor(),
                new String[]{"name"},
                new int[]{android.R.id.text1},
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );
        title.setAdapter(adapter);
        // Spinner also reports its initial and programmatic selections here, so mLabel and mType
        // take the selected row's values once the view is laid out.
        title.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) title.getAdapter().getItem(position);
                mLabel = cursor.getString(cursor.getColumnIndex("name"));
                mType = cursor.getString(cursor.getColumnIndex("type"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The default story element is preselected by name, if one is set.
        if (Common.get().defaultStoryElement != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Cursor cursor = (Cursor) title.getAdapter().getItem(i);
                if (cursor.getString(cursor.getColumnIndex("name")).equals(Common.get().defaultStoryElement)) {
                    title.setSelection(i);
                    break;
                }
            }
        }

        // A section that already has a label then selects its matching row. That selection
        // overrides the default because it comes later, and with no match the earlier selection
        // stays.
        if (!"".equals(mLabel)) {
            // getItem returns the adapter's shared cursor moved to a row. It is used here only to
            // walk every row, with i tracking the position.
            Cursor storyElements = (Cursor) title.getAdapter().getItem(0);
            if (storyElements != null && storyElements.moveToFirst()) {
                int i = 0;
                do {
                    if (mLabel.equals(storyElements.getString(storyElements.getColumnIndex("name")))) {
                        title.setSelection(i);
                        break;
                    }
                    i++;
                } while (storyElements.moveToNext());
            }
        }

        // The steps below mirror getView, including adding a blank TextSubsection when the section
        // is empty.
        LinearLayout mMainLayout = (LinearLayout) view.findViewById(android.R.id.content);

        for (Subsection subsection : mSubsections) {
            View v = subsection.getView();
            if (v != null) {
                mMainLayout.addView(v);
            }
        }

        if (mSubsections.size() == 0) {
            mSubsections.add(new TextSubsection(mContext));
            mMainLayout.addView(mSubsections.get(0).getView());
        }

        LinearLayout cueInLayout = ((LinearLayout) view.findViewById(R.id.script_section_cuein_layout));
        LinearLayout cueOutLayout = ((LinearLayout) view.findViewById(R.id.script_section_cueout_layout));

        if (mCueIn != null && !mCueIn.isEmpty()) {
            ((TextView) view.findViewById(R.id.script_section_cuein)).setText(mCueIn);
        } else {
            cueInLayout.setVisibility(GONE);
        }

        if (mCueOut != null && !mCueOut.isEmpty()) {
            ((TextView) view.findViewById(R.id.script_section_cueout)).setText(mCueOut);
        } else {
            cueOutLayout.setVisibility(GONE);
        }

        return view;
    }

    /**
     * Presenter view: the label shows in brackets, for example "[ X ]", and the cue rows are
     * always hidden. No blank text subsection is added here.
     */
    public View getPresenterView() {
        View view = inflate(mContext, R.layout.view_script_presenter_section, null);

        ((TextView) view.findViewById(R.id.script_section_type)).setText("[ " + mLabel + " ]");
        LinearLayout mMainLayout = (LinearLayout) view.findViewById(android.R.id.content);

        for (Subsection subsection : mSubsections) {
            // The base Subsection returns null here for ignored items, so they are left out.
            View subView = subsection.getPresenterView();
            if (subView != null) {
                mMainLayout.addView(subView);
            }
        }

        LinearLayout cueInLayout = ((LinearLayout) view.findViewById(R.id.script_section_cuein_layout));
        LinearLayout cueOutLayout = ((LinearLayout) view.findViewById(R.id.script_section_cueout_layout));
        cueInLayout.setVisibility(GONE);
        cueOutLayout.setVisibility(GONE);

        return view;
    }

    /**
     * Media view: a layout variant chosen by orientation is inflated into the section layout. The
     * MOS object's details fill the content area, and subsection media views go into the children
     * layout.
     */
    public View getMediaView(final boolean landscape) {
        View view = inflate(mContext, R.layout.view_script_media_section, null);
        ((TextView) view.findViewById(R.id.story_format)).setText(mLabel);
        ((TextView) view.findViewById(R.id.slug_duration)).setText(mSlugDuration);
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.script_section_layout);
        if (landscape) {
            inflate(mContext, R.layout.view_script_media_mos_landscape, mainLayout);
        } else {
            inflate(mContext, R.layout.view_script_media_mos, mainLayout);
        }
        LinearLayout contentLayout = (LinearLayout) view.findViewById(android.R.id.content);
        LinearLayout mMainLayout = (LinearLayout) view.findViewById(R.id.children);
        // The object is looked up by the ids taken from the clip. When none is found, the whole
        // content area is hidden.
        final MOSObject object = mDatabaseHandler.getMosObjectByIds(mMosId, mObjId);
        if (object != null) {
            ((TextView) view.findViewById(R.id.mosId)).setText(mMosId);
            ((TextView) view.findViewById(R.id.objId)).setText(mObjId);
            ((TextView) view.findViewById(R.id.name)).setText(object.getName());
            ((TextView) view.findViewById(R.id.duration)).setText(Utility.convertSlugTimestampToString(object.getDuration().getMillis()));
            final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A tap opens the object's MOS URL only when it is not empty. The
                        // ActivityNotFoundException thrown when no app can open it is ignored.
                        if (!Utility.isEmptyString(object.getMosUrl())) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(object.getMosUrl()));
                            mContext.startActivity(i);
                        }
                    } catch (ActivityNotFoundException e) {
                        //Do nothing
                    }
                }
            });
            // The thumbnail loads asynchronously. On success it is shown through a file-provider
            // URI; on error the image view is left unchanged.
            object.getThumbnailBitmap(mContext.getCacheDir(), OctopusApplication.get().getNetworkHandler(), mContext.getCacheDir(), new DownloadFileCompletedListener() {
                @Override
                public void onComplete(File file) {
                    Utils.loadAndSetThumbnailImage(OctopusFileProvider.getOutputUri(getContext(), file), thumbnail);
                }

                @Override
                public void onError() {
                }
            });
        } else {
            contentLayout.setVisibility(GONE);
        }

        // Subsection media views are added whether or not the MOS object was found.
        for (Subsection subsection : mSubsections) {
            View subView = subsection.getMediaView(landscape);
            if (subView != null) {
                mMainLayout.addView(subView);
            }
        }
        return view;
    }

    public ArrayList<Subsection> getSubsections() {
        return mSubsections;
    }

    public String getType() {
        // An English locale keeps the upper-casing the same on every device locale, as the Turkish
        // dotted i would otherwise differ.
        return mType.toUpperCase(Locale.ENGLISH);
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Keys are JSON strings holding mosId and objId, and values are object types. The section's
     * own clip is added first, so a subsection entry with the same key replaces it.
     */
    public HashMap<String, String> getDBObjects() {
        HashMap<String, String> objects = new HashMap<String, String>();
        try {
            if (mMosId != null && !"".equals(mMosId) && mObjId != null && !"".equals(mObjId)) {
                JSONObject obj = new JSONObject();
                obj.put("mosId", mMosId);
                obj.put("objId", mObjId);
                objects.put(obj.toString(), Constants.OBJECT_TYPE_MOS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (Subsection subsection : mSubsections) {
            if (subsection.getDBObjects() != null) {
                objects.putAll(subsection.getDBObjects());
            }
        }
        return objects;
    }

    /**
     * One entry for each subsection that has a presenter. The list keeps duplicates.
     */
    public ArrayList<User> getPresenters() {
        ArrayList<User> presenters = new ArrayList<>();
        for (Subsection subsection : mSubsections) {
            User user = subsection.getPresenter();
            if (user != null) {
                presenters.add(user);
            }
        }
        return presenters;
    }

    /**
     * This changes equality, which compares elid alone.
     */
    public void setElid(int elid) {
        this.mElid = elid;
    }

    public int getElid() {
        return mElid;
    }
}
