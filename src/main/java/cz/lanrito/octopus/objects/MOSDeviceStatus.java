/*
 * Models the status of a MOS device with a name, background and foreground colours and an on-air
 * value, all kept as strings that default to empty. The same fields are filled from cursor columns
 * or from JSON keys. A missing column, or a missing or null JSON key, leaves the current value in
 * place.
 */
package cz.lanrito.octopus.objects;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class MOSDeviceStatus extends BaseObject {

  private String mName = "";
  private String mBackgroundColor = "";
  private String mForegroundColor = "";
  /**
   * Stored as the raw string from the source; no boolean conversion is done.
   */
  private String mOnAir = "";

  @Override
  public void constructObject(Cursor cursor, String optionalPrefix) {
    // Base fields use the table prefix; the status columns below are read by plain name.
    super.constructObject(cursor, optionalPrefix);

    if (cursor.getColumnIndex("name") > -1) {
      setName(cursor.getString(cursor.getColumnIndex("name")));
    }

    if (cursor.getColumnIndex("backgroundColor") > -1) {
      setBackgroundColor(cursor.getString(cursor.getColumnIndex("backgroundColor")));
    }

    if (cursor.getColumnIndex("foregroundColor") > -1) {
      setForegroundColor(cursor.getString(cursor.getColumnIndex("foregroundColor")));
    }

    // The column is lowercase onair, while the JSON key below is camel-case onAir.
    if (cursor.getColumnIndex("onair") > -1) {
      setOnAir(cursor.getString(cursor.getColumnIndex("onair")));
    }

  }

  @Override
  public void parseJson(JSONObject jsonObject) throws JSONException {
    super.parseJson(jsonObject);

    if (jsonObject.has("name") && !jsonObject.isNull("name")) {
      setName(jsonObject.getString("name"));
    }

    if (jsonObject.has("backgroundColor") && !jsonObject.isNull("backgroundColor")) {
      setBackgroundColor(jsonObject.getString("backgroundColor"));
    }

    if (jsonObject.has("foregroundColor") && !jsonObject.isNull("foregroundColor")) {
      setForegroundColor(jsonObject.getString("foregroundColor"));
    }

    if (jsonObject.has("onAir") && !jsonObject.isNull("onAir")) {
      setOnAir(jsonObject.getString("onAir"));
    }

  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getBackgroundColor() {
    return mBackgroundColor;
  }

  public void setBackgroundColor(String backgroundColor) {
    mBackgroundColor = backgroundColor;
  }

  public String getForegroundColor() {
    return mForegroundColor;
  }

  public void setForegroundColor(String foregroundColor) {
    mForegroundColor = foregroundColor;
  }

  public String getOnAir() {
    return mOnAir;
  }

  public void setOnAir(String onAir) {
    mOnAir = onAir;
  }

}
