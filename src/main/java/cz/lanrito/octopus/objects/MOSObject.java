/*
 * Models a MOS media object with identifiers, a name, in, out and duration lengths, and a lowres
 * description. Both the cursor path and parseJson store the lowres text and pass it to
 * parseLowRes, which picks the thumbnail URL, image type and MOS file URL from it. getFileName and
 * getThumbnailFilePath(File) turn the identifiers and image type into a local thumbnail path.
 * getThumbnailBitmap either reports an existing file at that path or hands the work to
 * UpdateUtility.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;
import android.graphics.Bitmap;

import cz.lanrito.octopus.network.DownloadFileCompletedListener;
import cz.lanrito.octopus.network.NetworkHandler;
import cz.lanrito.octopus.utils.UpdateUtility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOSObject extends BaseObject {

  private String mName = "";
  private String mMosId = "";
  private String mObjId = "";
  private Duration mIn;
  private Duration mOut;
  private Duration mDuration;
  private String mLowRes = "";
  private String mThumbnailFilePath = "";
  private String mThumbnailUrl = "";
  private String mMosUrl = "";
  /**
   * Type tags matched against lowres entry types; fileType starts as JPG, so the file name ends in
   * .jpg unless a PNG entry is the first image entry parsed.
   */
  private static String JPEG = "JPG";
  private static String PNG = "PNG";
  private String fileType = JPEG;

  @Override
  public void constructObject(Cursor cursor, String optionalPrefix) {
    super.constructObject(cursor, optionalPrefix);

    if (cursor.getColumnIndex("name") > -1) {
      setName(cursor.getString(cursor.getColumnIndex("name")));
    }

    if (cursor.getColumnIndex("mosId") > -1) {
      setMosId(cursor.getString(cursor.getColumnIndex("mosId")));
    }

    if (cursor.getColumnIndex("objId") > -1) {
      setObjId(cursor.getString(cursor.getColumnIndex("objId")));
    }

    if (cursor.getColumnIndex("lowres") > -1) {
      setLowRes(cursor.getString(cursor.getColumnIndex("lowres")));
      // Runs before the mos_url column is read, so a stored mos_url overrides the URL derived from
      // lowres.
      parseLowRes(cursor.getString(cursor.getColumnIndex("lowres")));
    }

    // In the database the in, out and duration columns hold milliseconds only, so these Durations
    // have 0 frames.
    if (cursor.getColumnIndex("in") > -1) {
      Duration d = new Duration();
      d.setMillis(cursor.getLong(cursor.getColumnIndex("in")));
      setIn(d);
    }

    if (cursor.getColumnIndex("out") > -1) {
      Duration d = new Duration();
      d.setMillis(cursor.getLong(cursor.getColumnIndex("out")));
      setOut(d);
    }

    if (cursor.getColumnIndex("duration") > -1) {
      Duration d = new Duration();
      d.setMillis(cursor.getLong(cursor.getColumnIndex("duration")));
      setDuration(d);
    }

    if (cursor.getColumnIndex("thumbnail_filepath") > -1) {
      setThumbnailFilePath(cursor.getString(cursor.getColumnIndex("thumbnail_filepath")));
    }

    if (cursor.getColumnIndex("mos_url") > -1) {
      setMosUrl(cursor.getString(cursor.getColumnIndex("mos_url")));
    }

  }

  /**
   * The JSON path sets no thumbnail file path and no stored MOS URL; those come only from cursor
   * columns or from lowres.
   */
  @Override
  public void parseJson(JSONObject jsonObject) throws JSONException {
    super.parseJson(jsonObject);

    if (jsonObject.has("name") && !jsonObject.isNull("name")) {
      setName(jsonObject.getString("name"));
    }

    if (jsonObject.has("mosId") && !jsonObject.isNull("mosId")) {
      setMosId(jsonObject.getString("mosId"));
    }

    if (jsonObject.has("objId") && !jsonObject.isNull("objId")) {
      setObjId(jsonObject.getString("objId"));
    }

    if (jsonObject.has("lowres") && !jsonObject.isNull("lowres")) {
      setLowRes(jsonObject.getString("lowres"));
      parseLowRes(jsonObject.getString("lowres"));
    }

    if (jsonObject.has("in") && !jsonObject.isNull("in")) {
      Duration d = new Duration();
      d.parseJson(jsonObject.getJSONObject("in"));
      setIn(d);
    }

    if (jsonObject.has("out") && !jsonObject.isNull("out")) {
      Duration d = new Duration();
      d.parseJson(jsonObject.getJSONObject("out"));
      setOut(d);
    }

    if (jsonObject.has("duration") && !jsonObject.isNull("duration")) {
      Duration d = new Duration();
      d.parseJson(jsonObject.getJSONObject("duration"));
      setDuration(d);
    }

  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getMosId() {
    return mMosId;
  }

  public void setMosId(String mosId) {
    mMosId = mosId;
  }

  public String getObjId() {
    return mObjId;
  }

  public void setObjId(String objId) {
    mObjId = objId;
  }

  public String getLowRes() {
    return mLowRes;
  }

  public void setLowRes(String lowRes) {
    mLowRes = lowRes;
  }

  public Duration getIn() {
    return mIn;
  }

  public void setIn(Duration in) {
    mIn = in;
  }

  public Duration getOut() {
    return mOut;
  }

  public void setOut(Duration out) {
    mOut = out;
  }

  public Duration getDuration() {
    return mDuration;
  }

  public void setDuration(Duration duration) {
    mDuration = duration;
  }

  public void setThumbnailFilePath(String tp) {
    mThumbnailFilePath = tp;
  }

  public String getMosUrl() {
    return mMosUrl;
  }

  public void setMosUrl(String mosUrl) {
    mMosUrl = mosUrl;
  }

  public String getThumbnailUrl() {
    return mThumbnailUrl;
  }

  /**
   * Returns name in form used for saving to external files directory
   *
   * @return File name for saving to external files directory
   */
  public String getFileName() {
    // Example: mosId "m1" and objId "42" with a PNG thumbnail give "m142.png".
    if (JPEG.equals(fileType)) {
      return this.mMosId + this.mObjId + ".jpg";
    } else {
      return this.mMosId + this.mObjId + ".png";
    }
  }

  /**
   * Returns the path read from the thumbnail_filepath column, unlike the overload below that
   * builds a path from getFileName.
   */
  public String getThumbnailFilePath() {
    return mThumbnailFilePath;
  }

  public String getThumbnailFilePath(File thumbnailsDir) {
    return thumbnailsDir.getAbsolutePath() + "/" + getFileName();
  }

  /**
   * Always returns null; the result goes to completedListener. If a file exists at the expected
   * path, the listener is called at once with it; otherwise this object is passed to
   * UpdateUtility.updateThumbnail with the tag MOSObject.
   */
  public Bitmap getThumbnailBitmap(File cacheDir, NetworkHandler networkHandler, File thumbnailsDir, DownloadFileCompletedListener completedListener) {

    File file = new File(getThumbnailFilePath(thumbnailsDir));
    if (file.exists()) {
      completedListener.onComplete(new File(file.getAbsolutePath()));
    } else {
      UpdateUtility.updateThumbnail(cacheDir, networkHandler, this, "MOSObject", completedListener);
    }

    return null;
  }

  /**
   * Method parses lowres property and sets URL for thumbnail image and mos file
   *
   * @param lowres JSON array of lowres entries
   */
  private void parseLowRes(String lowres) {
    // A null lowres leaves both URLs unchanged.
    if (lowres == null) {
      return;
    }

    // Only the first JPG or PNG entry sets the thumbnail URL and file type, because later ones
    // find mThumbnailUrl already filled. The first entry with any other type sets the MOS URL, and
    // untyped entries are ignored. For entries (JPG, a), (PNG, b), (XYZ, c), the thumbnail is a as
    // JPG and the MOS URL is c.
    try {
      JSONArray jsonArray = new JSONArray(lowres);
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        if (jsonObject.has("type") && (JPEG.equals(jsonObject.getString("type")) || (PNG.equals(jsonObject.getString("type"))))) {
          if ("".equals(mThumbnailUrl)) {
            if (JPEG.equals(jsonObject.getString("type"))) {
              this.fileType = JPEG;
            } else {
              this.fileType = PNG;
            }
            mThumbnailUrl = jsonObject.getString("file");
          }
        } else {
          if (jsonObject.has("type") && "".equals(mMosUrl)) {
            mMosUrl = jsonObject.getString("file");
          }
        }
      }

    } catch (JSONException e) {
      // Invalid JSON, or an entry without a file, ends the loop here and keeps whatever was set
      // from earlier entries.
      e.printStackTrace();
    }
  }
}
