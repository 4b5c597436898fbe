/*
 * Models one custom rundown cell read from JSON: its type, label, name, and a display value
 * formatted once per type in the constructor. Equality and hash use only the name, ignoring case,
 * so a set of columns drops same-named duplicates. The type also decides text alignment.
 */
package cz.lanrito.octopus.objects;

import android.view.Gravity;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.utils.Utility;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class RundownCustomColumn implements Serializable {

    public enum RundownCustomCellType {
        UNKNOWN,
        STRING,
        NUMBER,
        FLOAT,
        DICTIONARY,
        TIMESTAMP,
        BOOLEAN
    }

    private RundownCustomCellType   mType  = RundownCustomCellType.UNKNOWN;
    private String mLabel = "";
    private String mValue = "";
    private String mName  = "";

    /**
     * Sets the value by type. STRING and DICTIONARY keep the text as is. NUMBER is read as an int.
     * FLOAT uses "#.00", so 3.14159 gives "3.14" and 0.5 gives ".50". BOOLEAN picks one of two
     * image paths. TIMESTAMP becomes a locale string through the application context. A JSON null
     * gives "".
     */
    public RundownCustomColumn(final JSONObject json) throws JSONException {
        if (json.has("type")  && !json.isNull("type")) {
            mType = typeFromString(json.getString("type"));
        }
        if (json.has("label") && !json.isNull("label")) {
            mLabel = json.getString("label");
        }
        if (json.has("name") && !json.isNull("name")) {
            mName = json.getString("name");
        }

        // isNull is also true when the key is absent, but the flag is only used inside the has
        // branch.
        boolean valueIsNull = json.isNull("value");

        if (json.has("value")) {
            switch (mType) {
                case STRING:
                case DICTIONARY:
                    mValue = (valueIsNull ? "" : json.getString("value"));
                    break;
                case NUMBER:
                    mValue = (valueIsNull ? "" : Integer.toString(json.getInt("value")));
                    break;
                case FLOAT:
                    mValue = (valueIsNull ? "" : new DecimalFormat("#.00").format(json.getDouble("value")));
                    break;
                case BOOLEAN:
                    // Only a true value gives the first image; null and false both give the
                    // second.
                    mValue = (!valueIsNull && json.getBoolean("value") ? "unicode/u2611.png" : "unicode/u2610.png");
                    break;
                case TIMESTAMP:
                    mValue = (valueIsNull ? "" : json.getString("value"));
                    mValue = (mValue.isEmpty() ? mValue : Utility.convertTimestampToLocaleString(OctopusApplication.getAppContext(), mValue));
                    break;
                case UNKNOWN:
                    mValue = "";
                    break;
            }
        } else {
            mValue = "";
        }

        // Keeps getValue from ever returning null, even if the timestamp conversion yields null.
        if (mValue == null) {
            mValue = "";
        }
    }

    /**
     * NUMBER and FLOAT cells align to the end and centre vertically; every other type is centred.
     */
    public int getTextAligment() {
        int result = Gravity.CENTER;
        switch (mType) {
            case NUMBER:
            case FLOAT:
                result = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
        }
        return result;
    }

    /**
     * Matching ignores case; any other string, such as "date", gives UNKNOWN, whose value is
     * always "".
     */
    private static RundownCustomCellType typeFromString(final String string) {
        RundownCustomCellType type = RundownCustomCellType.UNKNOWN;

        if (string.equalsIgnoreCase("STRING"))      { type = RundownCustomCellType.STRING; }
        else if (string.equalsIgnoreCase("NUMBER")) { type = RundownCustomCellType.NUMBER; }
        else if (string.equalsIgnoreCase("FLOAT"))  { type = RundownCustomCellType.FLOAT; }
        else if (string.equalsIgnoreCase("DICTIONARY")) { type = RundownCustomCellType.DICTIONARY; }
        else if (string.equalsIgnoreCase("BOOLEAN")) {   type = RundownCustomCellType.BOOLEAN; }
        else if (string.equalsIgnoreCase("TIMESTAMP")) { type = RundownCustomCellType.TIMESTAMP; }

        return type;
    }

    public RundownCustomCellType getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        // Polynomial hash of the case-folded name, seeded with 7. Example: "a" or "A" gives 31 × 7 + 97 = 314.
        int P = 31;
        int result = 7;

        for (int i = 0; i < mName.length(); i++) {
            // Upper-casing and then lower-casing each character folds case the way
            // equalsIgnoreCase does, so names that equals treats as equal get the same hash.
            result = P * result + (int) Character.toLowerCase(Character.toUpperCase(mName.charAt(i)));
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Any object that is not a RundownCustomColumn, including null, is unequal.
        if (obj instanceof  RundownCustomColumn) {
            return mName.equalsIgnoreCase(((RundownCustomColumn) obj).getName());
        }
        return false;
    }
}
