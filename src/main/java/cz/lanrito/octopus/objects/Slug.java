/*
 * Holds one rundown slug, filled either from a database cursor row by constructObject or from a
 * JSON object by parseJson. Both call the base class first and then set only the fields whose
 * column or key is present. The cursor supplies a story id string and custom columns as a
 * Gson-encoded blob. JSON supplies a full Story object, which getValueForKey searches when the
 * slug's own custom columns lack a key. The formatted getters turn the stored duration and hit or
 * back timestamps into display strings through Utility.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slug extends BaseObject {

    private String mPageNo = "";
    private Duration mDuration;
    private boolean mSkip;
    private boolean mTrash;
    private String mSlugPresenter = "";
    /**
     * Set only from the cursor; parseJson fills mStory instead and never changes this id.
     */
    private String mStoryID = "";
    private Story mStory;
    private MOSDeviceStatus mMOSDeviceStatus;
    private List<RundownCustomColumn> mArrCustomColumns = new ArrayList<>();
    private String mHitTime = "";
    private String mBackTime = "";
    private boolean mHitTimeGray = false;
    private int size;

    @Override
    public void constructObject(Cursor cursor, String tablePrefix) {
        super.constructObject(cursor, tablePrefix);

        // A column is read only when the cursor has it, so a partial projection leaves the other
        // fields unchanged; any nonzero skip or trash value counts as true.
        int index = cursor.getColumnIndex("skip");
        if (index > -1) {
            setSkip(cursor.getInt(cursor.getColumnIndex("skip")) > 0);
        }

        index = cursor.getColumnIndex("trash");
        if (index > -1) {
            setTrash(cursor.getInt(cursor.getColumnIndex("trash")) > 0);
        }

        index = cursor.getColumnIndex("page_num");
        if (index > -1) {
            setPageNo(cursor.getString(cursor.getColumnIndex("page_num")));
        }

        index = cursor.getColumnIndex("slug_duration");
        if (index > -1) {
            Duration duration = new Duration();
            // The column holds milliseconds and goes straight into the Duration.
            duration.setMillis(cursor.getLong(cursor.getColumnIndex("slug_duration")));
            setDuration(duration);
        }

        index = cursor.getColumnIndex("presenters");
        if (index > -1) {
            setSlugPresenter(cursor.getString(cursor.getColumnIndex("presenters")));
        }

        index = cursor.getColumnIndex("storyId");
        if (index > -1) {
            setStoryID(cursor.getString(cursor.getColumnIndex("storyId")));
        }

        index = cursor.getColumnIndex("customColumns");
        if (index > -1) {
            // The blob is a JSON array of custom columns decoded by Gson; a null or empty blob
            // resets the list to empty.
            byte[] blob = cursor.getBlob(cursor.getColumnIndex("customColumns"));

            //Check if blob exists and it isn't empty, otherwise reset the columns.
            if (blob != null && blob.length != 0) {
                String customColumns = new String(blob);

                Gson gson = new Gson();
                mArrCustomColumns = gson.fromJson(customColumns, new TypeToken<ArrayList<RundownCustomColumn>>() {
                }.getType());
            } else {
                mArrCustomColumns = new ArrayList<>();
            }
        }

        index = cursor.getColumnIndex("backTime");
        if (index > -1) {
            // A null database value becomes an empty string, so the formatted getters can call
            // isEmpty safely.
            mBackTime = cursor.getString(cursor.getColumnIndex("backTime"));
            if (mBackTime == null) {
                mBackTime = "";
            }
        }

        index = cursor.getColumnIndex("hitTime");
        if (index > -1) {
            mHitTime = cursor.getString(cursor.getColumnIndex("hitTime"));
            if (mHitTime == null) {
                mHitTime = "";
            }
        }

        index = cursor.getColumnIndex("hitTimeGray");
        if (index > -1) {
            // Only a stored value of exactly 1 sets the gray flag; other nonzero values leave it
            // false.
            mHitTimeGray = cursor.getInt(cursor.getColumnIndex("hitTimeGray")) == 1;
        }
    }

    @Override
    public void parseJson(JSONObject slugJSONObject) throws JSONException {
        super.parseJson(slugJSONObject);

        if (slugJSONObject.has("skip") && !slugJSONObject.isNull("skip")) {
            setSkip(slugJSONObject.getBoolean("skip"));
        }

        if (slugJSONObject.has("trash") && !slugJSONObject.isNull("trash")) {
            setTrash(slugJSONObject.getBoolean("trash"));
        }

        if (slugJSONObject.has("pageNo") && !slugJSONObject.isNull("pageNo")) {
            setPageNo(slugJSONObject.getString("pageNo"));
        }

        if (slugJSONObject.has("duration") && !slugJSONObject.isNull("duration")) {
            Duration duration = new Duration();
            duration.parseJson(slugJSONObject.getJSONObject("duration"));
            setDuration(duration);
        }

        if (slugJSONObject.has("story") && !slugJSONObject.isNull("story")) {
            Story story = new Story();
            story.parseJson(slugJSONObject.getJSONObject("story"));
            setStory(story);
        }

        if (slugJSONObject.has("status") && !slugJSONObject.isNull("status")) {
            MOSDeviceStatus MOSDeviceStatus = new MOSDeviceStatus();
            MOSDeviceStatus.parseJson(slugJSONObject.getJSONObject("status"));
            setMOSDeviceStatus(MOSDeviceStatus);
        }

        if (slugJSONObject.has("slugPresenter") && !slugJSONObject.isNull("slugPresenter")) {
            // Only the presenter's longName is kept.
            setSlugPresenter(slugJSONObject.getJSONObject("slugPresenter").getString("longName"));
        }

        mArrCustomColumns = new ArrayList<>();
        if (slugJSONObject.has("customColumns") && !slugJSONObject.isNull("customColumns")) {
            JSONArray customColumnsArray = slugJSONObject.getJSONArray("customColumns");
            for (int i = 0; i < customColumnsArray.length(); i++) {
                JSONObject customColumnObj = customColumnsArray.getJSONObject(i);
                RundownCustomColumn customCol = new RundownCustomColumn(customColumnObj);
                // Entries whose type resolves to UNKNOWN are dropped, so the list can be shorter
                // than the JSON array.
                if (customCol.getType() != RundownCustomColumn.RundownCustomCellType.UNKNOWN) {
                    mArrCustomColumns.add(customCol);
                }
            }
        }

        if (slugJSONObject.has("backTime") && !slugJSONObject.isNull("backTime")) {
            mBackTime = slugJSONObject.getString("backTime");
        }

        if (slugJSONObject.has("hitTime") && !slugJSONObject.isNull("hitTime")) {
            mHitTime = slugJSONObject.getString("hitTime");
        }

        // True whenever a non-null retime key is present; its value itself is never read.
        mHitTimeGray = slugJSONObject.has("retime") && !slugJSONObject.isNull("retime");
    }

    public String getStoryID() {
        return mStoryID;
    }

    public void setStoryID(String story) {
        mStoryID = story;
    }

    public Story getStory() {
        return mStory;
    }

    public void setStory(Story mStory) {
        this.mStory = mStory;
    }

    public Duration getDuration() {
        return mDuration;
    }

    private void setDuration(Duration duration) {
        mDuration = duration;
    }

    public String getDurationFormatted() {
        // The value passed is whole seconds, e.g. 90500 ms gives 90; with no duration 0 is passed.
        long durationMillis = mDuration != null ? mDuration.getMillis() / 1000 : 0;
        return Utility.convertSlugFullTimestampToString(durationMillis);
    }

    public String getPageNo() {
        return mPageNo;
    }

    private void setPageNo(String pageNo) {
        mPageNo = pageNo;
    }

    public List<RundownCustomColumn> getArrCustomColumns() {
        return mArrCustomColumns;
    }

    public boolean getHitTimeGray() {
        return mHitTimeGray;
    }

    public String getHitTime() {
        return mHitTime;
    }

    /**
     * An empty hit time is returned as it is instead of being formatted.
     */
    public String getHitTimeFormated() {
        if (!mHitTime.isEmpty()) {
            return Utility.convertTimestampToTime(OctopusApplication.getAppContext(), mHitTime);
        }
        return mHitTime;
    }

    public String getBackTime() {
        return mBackTime;
    }

    public String getBackTimeFormated() {
        if (!mBackTime.isEmpty()) {
            return Utility.convertTimestampToTime(OctopusApplication.getAppContext(), mBackTime);
        }
        return mBackTime;
    }

    /**
     * Names match case-insensitively. The slug's own columns are searched first, so they shadow
     * story columns with the same name. Returns null when neither list has the key or no story was
     * parsed.
     */
    public RundownCustomColumn getValueForKey(final String key) {
        for (RundownCustomColumn crc : mArrCustomColumns) {
            if (crc.getName().equalsIgnoreCase(key)) {
                return crc;
            }
        }

        if (mStory != null) {
            // find for story
            List<RundownCustomColumn> storyColumns = mStory.getArrCustomColumns();
            for (RundownCustomColumn crc : storyColumns) {
                if (crc.getName().equalsIgnoreCase(key)) {
                    return crc;
                }
            }
        }

        return null;
    }

    public boolean isSkip() {
        return mSkip;
    }

    private void setSkip(boolean mSkip) {
        this.mSkip = mSkip;
    }

    public boolean isTrash() {
        return mTrash;
    }

    private void setTrash(boolean mTrash) {
        this.mTrash = mTrash;
    }

    public MOSDeviceStatus getMOSDeviceStatus() {
        return mMOSDeviceStatus;
    }

    public void setMOSDeviceStatus(MOSDeviceStatus MOSDeviceStatus) {
        mMOSDeviceStatus = MOSDeviceStatus;
    }

    public String getSlugPresenter() {
        return mSlugPresenter;
    }

    public void setSlugPresenter(String slugPresenter) {
        mSlugPresenter = slugPresenter;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
