/*
 * Represents a wire news item loaded from a cursor row or from server JSON after BaseObject has
 * read its shared part. Both paths send the received timestamp through setReceived, which keeps
 * the raw string and also parses it into the Date returned by getReceivedDate. The read and
 * favourite flags come from integer cursor columns. JSON gives the favourite flag through a nested
 * favorites array and the attachments through a filtered links array.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import cz.lanrito.octopus.network.JSONHelper;
import cz.lanrito.octopus.utils.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wire extends BaseObject {
    private String mPriority = "";
    private String mSource = "";
    private String mTitle = "";
    private String mCategory = "";
    private String mText = "";
    private String mDescription = "";
    private String mReceived = "";
    /**
     * Derived from mReceived inside setReceived; null until setReceived first runs.
     */
    private Date mReceivedDate;
    private boolean mFlash;
    private boolean mFavourite = false;
    private boolean mRead = false;

    private ArrayList<FileLink> mAttachments = new ArrayList<>();

    /**
     * Flags are stored as integers and any value above zero counts as true. The body text comes
     * from the wire_text column, not from one named text.
     */
    @Override
    public void constructObject(Cursor cursor, String tablePrefix) {
        super.constructObject(cursor, tablePrefix);
        if (cursor.getColumnIndex("priority") > -1) {
            setPriority(cursor.getString(cursor.getColumnIndex("priority")));
        }
        if (cursor.getColumnIndex("title") > -1) {
            setTitle(cursor.getString(cursor.getColumnIndex("title")));
        }
        if (cursor.getColumnIndex("category") > -1) {
            setCategory(cursor.getString(cursor.getColumnIndex("category")));
        }
        if (cursor.getColumnIndex("wire_text") > -1) {
            setText(cursor.getString(cursor.getColumnIndex("wire_text")));
        }
        if (cursor.getColumnIndex("description") > -1) {
            setDescription(cursor.getString(cursor.getColumnIndex("description")));
        }
        if (cursor.getColumnIndex("received") > -1) {
            setReceived(cursor.getString(cursor.getColumnIndex("received")));
        }
        if (cursor.getColumnIndex("flash") > -1) {
            setFlash(cursor.getInt(cursor.getColumnIndex("flash")) > 0);
        }

        if (cursor.getColumnIndex("read") > -1) {
            setRead(cursor.getInt(cursor.getColumnIndex("read")) > 0);
        }

        if (cursor.getColumnIndex("favorite") > -1) {
            setFavourite(cursor.getInt(cursor.getColumnIndex("favorite")) > 0);
        }

        if (cursor.getColumnIndex("source") > -1) {
            setSource(cursor.getString(cursor.getColumnIndex("source")));
        }
    }


    /**
     * Each key except priority is applied only when it is present and non-null. The JSON carries
     * no read status, so mRead keeps its current value.
     */
    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        super.parseJson(jsonObject);
        if (jsonObject.has("priority")) {
            setPriority(jsonObject.getString("priority"));
        }
        if (jsonObject.has("title") && !jsonObject.isNull("title")) {
            setTitle(jsonObject.getString("title"));
        }
        if (jsonObject.has("category") && !jsonObject.isNull("category")) {
            setCategory(jsonObject.getString("category"));
        }
        if (jsonObject.has("text") && !jsonObject.isNull("text")) {
            setText(jsonObject.getString("text"));
        }
        if (jsonObject.has("description") && !jsonObject.isNull("description")) {
            setDescription(jsonObject.getString("description"));
        }
        if (jsonObject.has("received") && !jsonObject.isNull("received")) {
            setReceived(jsonObject.getString("received"));
        }
        if (jsonObject.has("flash") && !jsonObject.isNull("flash")) {
            setFlash(jsonObject.getBoolean("flash"));
        }
        if (jsonObject.has("source") && !jsonObject.isNull("source")) {
            setSource(jsonObject.getString("source"));
        }

        // Only the first entry of favorites counts and its favorite boolean is used; an empty
        // array, or a first entry without that key, gives false. When favorites is absent the flag
        // is left as it is.
        if (jsonObject.has("favorites") && !jsonObject.isNull("favorites")) {
            JSONArray arrFavorites = jsonObject.getJSONArray("favorites");
            if (arrFavorites.length() > 0) {
                JSONObject favorite = arrFavorites.getJSONObject(0);
                if (favorite.has("favorite") && !favorite.isNull("favorite")) {
                    setFavourite(favorite.getBoolean("favorite"));
                } else {
                    setFavourite(false);
                }
            } else {
                setFavourite(false);
            }
        }


        // Only link objects whose objectType is exactly "UploadedFile" become attachments, through
        // JSONHelper; three links with one upload give a one-element list. Whenever links is
        // present the attachment list is replaced, even by an empty one.
        if (jsonObject.has("links") && !jsonObject.isNull("links")) {
            JSONArray arrLinks = jsonObject.getJSONArray("links");
            ArrayList<FileLink> arrAttachments = new ArrayList<>();
            for (int i = 0; i < arrLinks.length(); i++) {
                JSONObject objAttachment = arrLinks.getJSONObject(i);
                if (objAttachment.has("objectType") && !objAttachment.isNull("objectType") && "UploadedFile".equals(objAttachment.getString("objectType"))) {
                    arrAttachments.add(JSONHelper.createAttachmentFromJSON(objAttachment));
                }
            }
            setAttachments(arrAttachments);
        }
    }

    public ArrayList<FileLink> getAttachments() {
        return mAttachments;
    }

    /**
     * Stores the caller's list itself.
     */
    public void setAttachments(ArrayList<FileLink> attachments) {
        mAttachments = attachments;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getPriority() {
        return mPriority;
    }

    private void setPriority(String priority) {
        mPriority = priority;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getCategory() {
        return mCategory;
    }

    private void setCategory(String category) {
        mCategory = category;
    }

    public String getText() {
        return mText;
    }

    private void setText(String text) {
        mText = text;
    }

    public String getDescription() {
        return mDescription;
    }

    private void setDescription(String description) {
        mDescription = description;
    }

    public String getReceived() {
        return mReceived;
    }

    /**
     * Parses with the pattern yyyy-MM-dd'T'HH:mm:ss.SSSXXX, which needs milliseconds and an
     * ISO-8601 offset such as +01:00 or Z, so a string without milliseconds fails. The date is set
     * to the epoch first, so a ParseException, which is logged at debug level, leaves Date(0)
     * rather than an earlier value.
     */
    public void setReceived(String received) {
        mReceived = received;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        mReceivedDate = new Date(0);
        try {
            mReceivedDate = sdf.parse(mReceived);
        } catch (ParseException e) {
            Log.d("Wire", e.toString());
        }
    }

    public boolean isFlash() {
        return mFlash;
    }

    public void setFlash(boolean flash) {
        mFlash = flash;
    }

    public Date getReceivedDate() {
        return mReceivedDate;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        this.mRead = read;
    }

    public boolean isFavourite() {
        return mFavourite;
    }

    public void setFavourite(boolean favourite) {
        this.mFavourite = favourite;
    }


}
