/*
 * Holds a rundown with a name, start times, duration, channel, type, an ahead/back value and its
 * slugs, filled from a cursor or from JSON. The cursor gives channel and type as plain strings,
 * while JSON gives nested objects whose "name" is read. After JSON parsing, the filled rundown
 * goes to the RundownStyleSolver singleton. The formatted names depend on whether a scheduled
 * start is set. getCustomColumns merges the columns of all slugs and their stories.
 */
package cz.lanrito.octopus.objects;

import android.content.Context;
import android.database.Cursor;

import cz.lanrito.octopus.utils.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rundown extends BaseObject {

	private String                 mName            = "";
	private ArrayList<Slug>        mSlugs           = new ArrayList<>();
	private String                 mStart           = "";
	private String                 mScheduledStart  = "";
	private Duration               mDuration        = new Duration();
	private String                 mChannelName     = "";
	private String                 mType            = "";  // type of rundown
	private int					   isAheadBack		= 0;

	@Override
	public void constructObject(Cursor c, String lastDateKey) {
		super.constructObject(c, lastDateKey);

		if (c.getColumnIndex("name") > -1)             this.setName(c.getString(c.getColumnIndex("name")));
		if (c.getColumnIndex("rundown_start") > -1)    this.setStart(c.getString(c.getColumnIndex("rundown_start")));
		if (c.getColumnIndex("scheduled_start") > -1)  this.setScheduledStart(c.getString(c.getColumnIndex("scheduled_start")));
		// The cursor stores duration as a millisecond long, while JSON supplies a plannedDuration
		// object that Duration parses itself.
		if (c.getColumnIndex("duration") > -1) {
			Duration d = new Duration();
			d.setMillis(c.getLong(c.getColumnIndex("duration")));
			this.setDuration(d);
		}
		if (c.getColumnIndex("channel") > -1)          this.setChannelName(c.getString(c.getColumnIndex("channel")));
		if (c.getColumnIndex("rundownType") > -1)      this.setType(c.getString(c.getColumnIndex("rundownType")));
		if (c.getColumnIndex("ahead_back") > -1)       this.setIsAheadBack(c.getInt(c.getColumnIndex("ahead_back")));


	}

	@Override
	public void parseJson(JSONObject jObject) throws JSONException {
		super.parseJson(jObject);

		if (jObject.has("name") && !jObject.isNull("name"))                        setName(jObject.getString("name"));
		if (jObject.has("start") && !jObject.isNull("start"))                      setStart(jObject.getString("start"));
		if (jObject.has("scheduledStart") && !jObject.isNull("scheduledStart"))    setScheduledStart(jObject.getString("scheduledStart"));
		if (jObject.has("plannedDuration") && !jObject.isNull("plannedDuration")) {
			Duration duration = new Duration();
			duration.parseJson(jObject.getJSONObject("plannedDuration"));
			this.setDuration(duration);
		}
		// Slugs are appended to mSlugs, so a second parse adds to the first.
		if (jObject.has("slugs") && !jObject.isNull("slugs") ) {
			JSONArray slugs = jObject.getJSONArray("slugs");

			for (int i = 0; i < slugs.length(); i++) {
				Slug slg = new Slug();
				slg.parseJson(slugs.getJSONObject(i));
				mSlugs.add(slg);
			}
		}

		if (jObject.has("channel") && !jObject.isNull("channel") ) {
			// A channel object with no "name" makes getString throw, which ends parsing before the
			// solver call.
			setChannelName(jObject.getJSONObject("channel").getString("name"));
		}

		if (jObject.has("rundownType")  && !jObject.isNull("rundownType") ) {
			this.setType(jObject.getJSONObject("rundownType").getString("name"));
		}

		// Runs after every field and slug is set, so the solver receives the filled rundown.
		RundownStyleSolver.getInstance().updateCustomColumnsWithRundown(this);
	}

	public String getScheduledStart() {
		return mScheduledStart;
	}

	public void setScheduledStart(String scheduledStart) {
		this.mScheduledStart = scheduledStart;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getChannelName() {
		return mChannelName;
	}

	public void setChannelName(String channelname) {
		this.mChannelName = channelname;
	}

	public String getName() {
		return mName;
	}

	/**
	 * An empty scheduled start gives the plain name. Otherwise it gives the type followed by
	 * mStart (not the scheduled start) as a locale string, e.g. "News " plus the localized start.
	 */
	public String getFormattedName(Context context) {
        if ("".equals(mScheduledStart))
            return mName;
        else {
            return mType + " " + Utility.convertTimestampToLocaleString(context, mStart);
        }
	}

    /**
     * Same choice as getFormattedName, with the channel name and a space in front.
     */
    public String getFormattedNameWithChannelName(Context context) {
        if ("".equals(mScheduledStart))
            return mChannelName + " " + mName;
        else {
            return mChannelName + " " + mType + " " +  Utility.convertTimestampToLocaleString(context, mStart);
        }
    }

	private void setName(String name) {
		this.mName = name;
	}

	public ArrayList<Slug> getSlugs() {
		return mSlugs;
	}

	public void setSlugs(ArrayList<Slug> slugs) {
		this.mSlugs = slugs;
	}

	public String getStart() {
		return mStart;
	}

	private void setStart(String start) {
		this.mStart = start;
	}

	public Duration getDuration() {
		return mDuration;
	}

	private void setDuration(Duration duration) {
		this.mDuration = duration;
	}

	public int getIsAheadBack() {
		return isAheadBack;
	}

	public void setIsAheadBack(int isAheadBack) {
		this.isAheadBack = isAheadBack;
	}

	public List<RundownCustomColumn> getCustomColumns() {
		// the Set removes duplicate columns; several slugs may carry the same column
	    Set<RundownCustomColumn> collection = new HashSet<>();

	    // Takes each slug's columns and, when present, its story's columns. Columns are equal by
	    // name ignoring case, so "Cam" and "CAM" appear once, and the first one added is kept.
	    for (Slug s : mSlugs) {
		    collection.addAll(s.getArrCustomColumns());
		    if (s.getStory() != null) {
			    collection.addAll(s.getStory().getArrCustomColumns());
		    }
	    }

		// The list follows the HashSet's iteration order, not slug order.
		return new ArrayList<>(collection);
	}
}
