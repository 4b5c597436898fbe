package cz.lanrito.octopus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.lanrito.octopus.OctopusApplication;
import cz.lanrito.octopus.R;
import cz.lanrito.octopus.objects.MyStoryFolder;
import cz.lanrito.octopus.objects.WireFolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class contains methods commonly used within the application.
 */
public class Utility {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Types are matched exactly and case-sensitively, so "story" or " STORY" is not clickable.
     */
    private static String[] clickable = new String[]{"STORY"};
    /**
     * A span below NOW (0) means the start lies after the end and is reported as in the future.
     */
    private static long NOW = 0;
    private static long SECOND = 1000;
    private static long SECONDS_10 = 10 * 1000;
    private static long MINUTE = SECOND * 60;
    private static long HOUR = MINUTE * 60;
    public static long DAY = HOUR * 24;
    /**
     * MONTH is a fixed 30 days and YEAR is 12 of those, i.e. 360 days, so 365 days shows as one
     * year and 359 days as eleven months.
     */
    private static long MONTH = DAY * 30; // 30 days
    private static long YEAR = MONTH * 12;

    /**
     * Converts provided timestamp to Android's Locale timezone format
     *
     * @param context   Application Context
     * @param timestamp String timestamp to be converted
     * @return String retVal Locale String in Android timezone format
     */
    public static String convertTimestampToLocaleString(Context context, String timestamp) {
        if(isEmptyString(timestamp)) return null;

        Calendar dateTimestamp = Calendar.getInstance();
        SimpleDateFormat sdfTimestamp;
        if (context != null)
            sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", context.getResources().getConfiguration().locale);
        else
            sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        String retVal;
        try {
            // If parsing fails the calendar keeps the current time, so the result shows the
            // present moment instead of being empty.
            dateTimestamp.setTime(sdfTimestamp.parse(timestamp));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        // Timestamps from today show only the time; others also show a numeric date.
        if (DateUtils.isToday(dateTimestamp.getTimeInMillis()))
            retVal = DateUtils.formatDateTime(context, dateTimestamp.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
        else
            retVal = DateUtils.formatDateTime(context, dateTimestamp.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);

        return retVal;
    }

    /**
     * Converts provided timestamp to Android's Locale timezone format without time
     *
     * @param context   Application Context
     * @param timestamp String timestamp to be converted
     * @return String retVal Locale String in Android timezone format
     */
    public static String convertTimestampToLocaleStringAllDay(Context context, String timestamp) {
        return formatTimestamp(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static String convertTimestampToLocaleStringAssignment(Context context, String timestamp, boolean isAllDay) {
        int showType = isAllDay ? DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE :
                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME;
        return formatTimestamp(context, timestamp, showType);
    }

    public static String convertTimestampToLocaleStringAssignmentColumn(Context context, String timestamp) {
        return formatTimestamp(context, timestamp, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String convertTimestampToDateString(Context context, String timestamp) {
        return formatTimestamp(context, timestamp, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Converts provide timestamp to Android's Locale time only format.
     *
     * @param context   Application Context
     * @param timestamp String timestamp to be converted
     * @return String retVal Locale String in Android timezone format
     */
    public static String convertTimestampToTime(Context context, String timestamp){
        Locale l = context.getResources().getConfiguration().locale;
        // The output is formatted in the device's default time zone. Parse failures return "", and
        // a null context throws.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", l);
        String result ="";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", l);
            Date date = dateFormat.parse(timestamp);
            if(date != null) {
                result = sdf.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String formatTimestamp(Context context, String timestamp, int showType) {
        // "null" and "NULL" count as empty here as well, so they yield null, while an unparsable
        // timestamp yields "".
        if(isEmptyString(timestamp)) return null;

        String retVal = "";
        try {
            Calendar dateTimestamp = Calendar.getInstance();
            SimpleDateFormat sdfTimestamp;
            if (context != null)
                sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", context.getResources().getConfiguration().locale);
            else
                sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            dateTimestamp.setTime(sdfTimestamp.parse(timestamp));
            retVal = DateUtils.formatDateTime(context, dateTimestamp.getTimeInMillis(), showType);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return retVal;
    }


    /**
     * Check if device is connected to the internet.
     *
     * @param context Application Context
     * @return true if device is connected otherwise false
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Checks if WiFi is connected
     *
     * @param context Application Context
     * @return boolean true if connected via WiFi else false
     */
    public static boolean checkWifiConnected(Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifi =
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Check if user granted app the given permission.
     *
     * @param context Application Context
     * @return true if user already granted permission otherwise false
     */
    public static boolean checkPermission(Context context, String permission) {
        int permissionState = ActivityCompat.checkSelfPermission(context, permission);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if provided story type is clickable.
     *
     * @param strType Story type
     * @return boolean true if provided story type is clickable otherwise false
     */
    public static boolean storyTypeIsClickable(String strType) {
        boolean retVal = false;
        for (int i = 0; i < clickable.length; i++) {
            if (clickable[i].equals(strType)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Converts provided timestamp to Android's format.
     *
     * @param context   Application Context
     * @param timestamp String timestamp to be converted
     * @return Date retVal Locale Date in Android timezone format.
     */
    public static Date convertTimestampToLocaleDate(Context context, String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) return null;

        Date retVal = null;
        // The context must not be null here, unlike in the other timestamp converters. A parse
        // failure returns null.
        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", context.getResources().getConfiguration().locale);

        try {
            retVal = sdfTimestamp.parse(timestamp);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Check if string timestamp format is valid
     *
     * @param timestamp String timestamp to be validated
     * @return Boolean true if timestamp is in valid format otherwise false
     */
    public static boolean isValidStringTimestamp(String timestamp) {
        if (isEmptyString(timestamp) || "".equals(timestamp)) return false;
        boolean retVal = true;

        Calendar dateTimestamp = Calendar.getInstance();
        // The default locale is used here. parse(String) reads only from the start of the text, so
        // trailing characters after a valid timestamp still count as valid.
        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        try {
            dateTimestamp.setTime(sdfTimestamp.parse(timestamp));
        } catch (ParseException ex) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Converts provided Unix timestamp to String timestamp.
     *
     * @return String timestamp
     */
    public static String convertUnixTimestampToStringTimestamp(final long unixTimestamp) {
        // Zero and negative values count as absent and give "".
        if(unixTimestamp <= 0) return "";

        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        String retVal = sdfTimestamp.format(new Date(unixTimestamp));
        StringBuilder sb = new StringBuilder(retVal);
        // Insert a colon into the zone offset if it has none
        if(sb.length() > 5 && sb.charAt(sb.length()-3) != ':' && sb.charAt(sb.length()-1) != 'Z') {
            retVal = new StringBuilder(retVal).insert(retVal.length()-2, ':').toString();
        }
        return retVal;
    }

    /**
     * Converts provided Unix timestamp to String timestamp.
     *
     * @return String timestamp
     */
    public static String convertUnixTimestampToCrashLogTimestamp(final long unixTimestamp) {
        if(unixTimestamp <= 0) return "";

        // Compact form with millisecond precision whose lexical order follows time order within
        // one century. The two-argument overload uses a different, human-readable format.
        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyMMddHHmmssSSS");
        return sdfTimestamp.format(new Date(unixTimestamp));
    }

    /**
     * Converts provided Unix timestamp to String timestamp.
     *
     * @return String timestamp
     */
    public static String convertUnixTimestampToCrashLogTimestamp(Context context, final long unixTimestamp) {
        if(unixTimestamp <= 0) return "";

        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return sdfTimestamp.format(new Date(unixTimestamp));
    }

    /**
     * Converts string timestamp to Unix timestamp.
     *
     * @param timestamp String timestamp to be converted
     * @return long unix timestamp.
     */
    public static long convertStringTimestampToUnixTimestamp(String timestamp) {
        // Empty input gives 0. A parse failure returns the current time, because the calendar
        // keeps its initial value.
        if(isEmptyString(timestamp) || "".equals(timestamp)) return 0;

        Calendar dateTimestamp = Calendar.getInstance();
        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        try {
            dateTimestamp.setTime(sdfTimestamp.parse(timestamp));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return dateTimestamp.getTimeInMillis();
    }

    /**
     * Parsed string unix timestamp to long type.
     *
     * @param timestamp String unix timestamp
     * @return Long unix timestamp.
     */
    public static Long parseUnixTimestamp(String timestamp) {
        // Only "" maps to 0. Null or non-numeric text throws NumberFormatException.
        if("".equals(timestamp)) return 0L;
        return Long.parseLong(timestamp);
    }

    /**
     * Parses string RGBA color code into the android.graphics.Color.
     *
     * @param rgbaColor String representation of the color, e.g. #4f8d33
     * @return int representation of the color
     */
    public static int parseRGBAColor(String rgbaColor) {
        // Empty, null and "null" input give 0, which is fully transparent.
        if(isEmptyString(rgbaColor)) return 0;

        // Expects "#RRGGBB" or "#RRGGBBAA" and moves the alpha to the front, because
        // Color.parseColor takes "#AARRGGBB". For example "#4f8d3380" becomes "#804f8d33". Without
        // an alpha part the color is fully opaque. A non-empty input shorter than 7 characters
        // throws StringIndexOutOfBoundsException.
        String color = rgbaColor.substring(1, 7);
        String alpha = (rgbaColor.length() > 7) ? rgbaColor.substring(7, 9) : "ff";
        return Color.parseColor("#" + alpha + color);
    }

    /**
     *Converts time (in milliseconds) to human-readable format
     *
     * @param context      Application Context
     * @param milliSeconds milleseconds to be converted
     * @return string representation of time
     */
    public static String getDate(Context context, long milliSeconds) {
        return DateUtils.formatDateTime(context, milliSeconds, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Simple comparison of two PIN codes if not null (PIN has 4 digits) and also saves flag to Shared Preferences info if user uses PIN or not.
     *
     * @param pin         Value of the PIN EditText
     * @param pinRepeat   Value of the PIN repeat EditText
     * @param context     Application Context
     * @param allowIfNull Flag if PIN is allowed to be null (used in Launch Screen)
     * @return True is PIN is set and correct or PIN is not set and allowIfNull is true otherwise false
     */
    public static boolean comparePINs(String pin, String pinRepeat, Context context, boolean allowIfNull) {
        // A non-empty PIN must be exactly 4 characters and equal the repeat. On success the
        // use-PIN preference is stored as true.
        if (pin != null && !pin.isEmpty()) {
            if (pin.length() != 4) {
                Toast.makeText(context, R.string.pin_not_long_enought, Toast.LENGTH_LONG).show();
                return false;
            }
            if (!pin.equals(pinRepeat)) {
                Toast.makeText(context, R.string.pins_do_not_match, Toast.LENGTH_LONG).show();
                return false;
            }
            SharedPreferences pinShared = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor pinChanger = pinShared.edit();
            pinChanger.putBoolean(context.getResources().getString(R.string.pref_key_use_pin), true).apply();
        } else if (!allowIfNull) {
            Toast.makeText(context, R.string.pin_not_filled, Toast.LENGTH_LONG).show();
            return false;
        } else {
            SharedPreferences pinShared = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor pinChanger = pinShared.edit();
            pinChanger.putBoolean(context.getResources().getString(R.string.pref_key_use_pin), false).apply();
        }

        return true;
    }

    /**
     * Builds a device identifier from build properties and the Android ID and returns its MD5 hash.
     *
     * @param context Application Context
     * @return Upper-case hex MD5 hash of the device identifier
     */
    public static String getDeviceIMEI(Context context) {
        // Prefix "35" followed by one digit per build field, each the field's length mod 10; a
        // BOARD of 12 characters contributes 2. This gives a 15-character string that stays the
        // same while these build properties do not change.
        final String androidId = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS
                .length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
        // ANDROID_ID is appended, so the hash changes whenever that value changes.
        String IMEI = androidId + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        MessageDigest hashEngine = null;
        try {
            hashEngine = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        hashEngine.update(IMEI.getBytes(), 0, IMEI.length());
        final byte[] digest = hashEngine.digest();

        String UUID = new String();
        for (int i = 0; i < digest.length; i++) {
            final int digest_byte_as_int = digest[i] & 0xff;
            // Pads bytes below 0x10 with a leading zero so each byte gives exactly two hex digits;
            // 0x0a becomes "0a". The 16 MD5 bytes therefore always give 32 characters.
            if (digest_byte_as_int <= 0x0f) {
                UUID += "0";
            }
            UUID += Integer.toHexString(digest_byte_as_int);
        }
        return UUID.toUpperCase();
    }

    /**
     * Gets the name of the user's device
     */
    public static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The comparison is case-sensitive, so the manufacturer is repeated if the model starts
        // with it in different case.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character changes, and the rest keeps its case.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Checks if a string is empty or null.
     *
     * @param val String to be checked
     * @return true if string is null or empty otherwise false
     */
    public static boolean isEmptyString(String val) {
        // The literal texts "null" and "NULL" are treated like a missing value.
        return val == null || val.isEmpty() || "null".equals(val) || "NULL".equals(val);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // DENSITY_DEFAULT is 160 dpi, so 16 dp at 480 dpi gives 48 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Counts time difference between two timestamps and returns it in readable format
     *
     * @param timestamp begin timestamp
     * @param now       end timestamp
     * @return readable difference between timestamps
     */
    public static String timestampsToLanguage(Context context, long timestamp, long now) {
        Resources res = context.getResources();
        String message = null;

        long span = now - timestamp;

        int timeAgo;

        if (span < NOW) {
            message = res.getString(R.string.time_string_in_future);
        } else if (span < SECONDS_10) {
            message = res.getString(R.string.time_string_now);
        } else if (span < MINUTE) {
            timeAgo = (int) (span / SECOND);
            message = res.getQuantityString(R.plurals.seconds, timeAgo, timeAgo);
        } else if (span < HOUR) {
            timeAgo = (int) (span / MINUTE);
            message = res.getQuantityString(R.plurals.minutes, timeAgo, timeAgo);
        } else if (span < DAY) {
            timeAgo = (int) (span / HOUR);
            message = res.getQuantityString(R.plurals.hours, timeAgo, timeAgo);
        } else if (span < MONTH) {
            timeAgo = (int) (span / DAY);
            message = res.getQuantityString(R.plurals.days, timeAgo, timeAgo);
        } else if (span < YEAR) {
            timeAgo = (int) (span / MONTH);
            message = res.getQuantityString(R.plurals.months, timeAgo, timeAgo);
        } else {
            timeAgo = (int) (span / YEAR);
            message = res.getQuantityString(R.plurals.years, timeAgo, timeAgo);
        }

        return message;
    }

    public static void zipFiles(File target, List<String> files) throws IOException {
        // Entries are named by file name only. Two paths with the same name cause a ZipException
        // for a duplicate entry. A missing file throws after its entry was opened, and the finally
        // blocks still close the entry and the archive.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
        try {
            int BUFFER_SIZE = 8192;

            byte[] data = new byte[BUFFER_SIZE];

            for (String file : files) {

                File obj = new File(file);
                out.putNextEntry(new ZipEntry(obj.getName()));
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(obj));
                    try {
                        int count;
                        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        in.close();
                    }
                } finally {
                    out.closeEntry();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Installs an SSL socket factory backed by the platform's default certificate verification for HttpsURLConnection.
     */
    public static class NukeSSLCerts {
        protected static final String TAG = "NukeSSLCerts";

        public static void nuke() {
            try {
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc
                        .getSocketFactory());
            } catch (Exception e) {

            }
        }
    }

    public static class WireFolderNameComparator implements Comparator<WireFolder> {
        @Override
        public int compare(WireFolder o1, WireFolder o2) {
            // Sorts case-insensitively; a null name throws.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    public static class WireFolderFullNameComparator implements Comparator<WireFolder> {
        @Override
        public int compare(WireFolder o1, WireFolder o2) {
            return o1.getFullName().compareToIgnoreCase(o2.getFullName());
        }
    }

    /**
     * Converts duration in milliseconds to format mm:ss
     *
     * @param time Long milliseconds time
     * @return String representation of time
     */
    public static String convertSlugTimestampToString(final long time) {
        // Minutes are not wrapped into hours: 3 700 000 ms gives "61:40". A negative duration
        // throws IllegalArgumentException.
        return org.apache.commons.lang3.time.DurationFormatUtils.formatDuration(time, "mm:ss");
    }

    /**
     * Converts milliseconds to format HH:mm:ss
     *
     * @return String representation of time
     */
    public static String convertDurationTimestampToString(final long timestamp) {
        // The absolute value is taken because formatDuration rejects negative durations, so the
        // sign is lost.
        return org.apache.commons.lang3.time.DurationFormatUtils.formatDuration((Math.abs(timestamp)), "HH:mm:ss");
    }

    /**
     * Converts time of clips in seconds to String representation.
     *
     * @param time Long seconds time
     * @return String representation of time
     */
    public static String convertSlugFullTimestampToString(final long time) {
        String retVal;
        // Input is in seconds. Under one hour the result is "mm:ss", otherwise "h:mm:ss" with
        // unpadded hours, e.g. 3725 gives "1:02:05". Negative values are shown by magnitude
        // without a sign, e.g. -75 gives "01:15".
        if(time >= 0)
            retVal = (time < 3600) ? String.format("%02d:%02d", (time % 3600) / 60, (time % 60)) : String.format("%d:%02d:%02d", time / 3600, (time % 3600) / 60, (time %  60));
        else
            retVal = (time > -3600) ? String.format("%02d:%02d", (Math.abs(time) % 3600) / 60, (Math.abs(time) %  60)) : String.format("%d:%02d:%02d", Math.abs(time) / 3600, (Math.abs(time) % 3600) / 60, (Math.abs(time) %  60));
        return retVal;
    }

    public static String mergeFolderNamesListToString(ArrayList<WireFolder> folderList) {
        StringBuilder ret = new StringBuilder();
        for (WireFolder folder : folderList) {
            ret.append(folder.getName()).append(",");
        }
        // Removes the trailing comma; an empty list gives "".
        if (ret.length() > 0) {
            ret = new StringBuilder(ret.substring(0, ret.length() - 1));
            return ret.toString();
        }

        return "";
    }

    /**
     * Reads the entity content into a string using its charset, ISO-8859-1 by default.
     */
    public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        // An unknown length (-1) passes this check and the content is read anyway.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }
        String charset = getContentCharSet(entity);
        if (charset == null) {
            // ISO-8859-1 is the HTTP/1.1 default charset for text when the Content-Type names
            // none.
            charset = "ISO-8859-1";

        }
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    public static String getContentCharSet(final HttpEntity entity) throws ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            // Only the first element of the Content-Type header is searched for a charset
            // parameter.
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Searches for filename if fileName == null. Otherwise returns fileName.
     */
    public static String getFileNameFromPath(String filePath, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            int cut = filePath.lastIndexOf(File.separator);
            if (cut >= 0) {
                fileName = filePath.substring(cut + 1);
            } else {
                fileName = filePath;
            }
        }

        return fileName;
    }

    /**
     * Put rundown to the last position of recent list
     * @param context   Application Context
     * @param rundownId
     */
    public static void markRundownAsRecent(Context context, String rundownId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The list is stored as a JSON array of IDs, oldest first and most recent last. Each
            // ID appears at most once, and the list has no size limit.
            JSONArray jsonRecentList = new JSONArray(prefs.getString(Constants.RECENT_RUNDOWNS_KEY, "[]"));
            JSONArray jsonNewRecentList = new JSONArray();

            // add recent rundowns except the current one (it will be added to the last position)
            for (int i = 0; i < jsonRecentList.length(); i++) {
                if (!rundownId.equals(jsonRecentList.getString(i))) {
                    jsonNewRecentList.put(jsonRecentList.get(i));
                }
            }

            // add current rundown to the last position
            jsonNewRecentList.put(rundownId);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Constants.RECENT_RUNDOWNS_KEY, jsonNewRecentList.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String framesCountToString(long frameCount) {
        int fps = 25;
        // Assumes a fixed 25 fps, and leftover frames are dropped. 90 000 frames is 3600 s, which
        // gives "01:00:00". Hours can grow past two digits.
        int totalSeconds = (int) (frameCount / fps);
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * Create a file Uri for saving an image or video
     */
    public static Uri getOutputMediaFileUri(int type, Context context){
        File file = getOutputMediaFile(type);
        Uri uri = null;
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "cz.lanrito.octopus.fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public static File getOutputMediaFile(int type) {
        File result = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Octopus");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("Utility:getOutputMediaFile", "failed to create directory");
                return null;
            }
        }
        // Names have one-second resolution, so two calls within the same second get the same file
        // name.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
        // A type other than image or video yields null.
        if (type == MEDIA_TYPE_IMAGE) {
            result = new File( mediaStorageDir.getPath() + File.separator + "IMG_"
                    + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            result = new File( mediaStorageDir.getPath() + File.separator + "VID_"
                    + timeStamp + ".mp4");
        }
        return result;
    }

    public static String formatFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the power of 1024, e.g. 1536 gives 1 and "1.5 KB". Sizes of 1024^5 or
        // more would index past "TB".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void forceOverflowMenu(Context context){
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            // sHasPermanentMenuKey is a hidden field. Setting it to false makes the overflow
            // button appear on devices with a hardware menu key. Any reflection failure is
            // silently ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }
    }

    public static List<MyStoryFolder> myStoryRecentFolderGetAll() {
        String key = OctopusApplication.getAppContext().getResources().getString(R.string.pref_key_my_story_recent_folders);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OctopusApplication.getAppContext());
        Type listType = new TypeToken<List<MyStoryFolder>>(){}.getType();
        List<MyStoryFolder> items = new Gson().fromJson(prefs.getString(key, "[]"), listType);
        if(items == null) items = new ArrayList<>();
        return items;
    }

    /**
     * Removes only the first entry whose folder ID matches ignoring case. The break is required,
     * because continuing the for-each after a removal would throw ConcurrentModificationException.
     */
    public static void myStoryRecentFolderRemove(final List<MyStoryFolder> arrFolders, final MyStoryFolder folder) {
        for (MyStoryFolder item : arrFolders) {
            if (item.getFolderID().equalsIgnoreCase(folder.getFolderID())) {
                arrFolders.remove(item);
                break;
            }
        }
    }

    public static void myStoryRecentFolderAdd(final MyStoryFolder folder) {
        List<MyStoryFolder> items = Utility.myStoryRecentFolderGetAll();
        // Drops the oldest entries from the front so that at most 4 remain before the new folder
        // is appended. With 7 stored entries the first 3 are removed. Trimming runs before the
        // duplicate is removed, so re-adding an existing folder can leave 4 entries.
        if (items.size() >= Constants.C_LIMIT_RECENT_MY_STORY_FOLDERS) {
            items.subList(0, items.size() - Constants.C_LIMIT_RECENT_MY_STORY_FOLDERS + 1).clear();
        }
        myStoryRecentFolderRemove(items, folder);
        items.add(folder);
        myStorySerialize(items);
    }

    private static void myStorySerialize(List<MyStoryFolder> arr) {
        String key = OctopusApplication.getAppContext().getResources().getString(R.string.pref_key_my_story_recent_folders);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OctopusApplication.getAppContext());
        String arrJson = new Gson().toJson(arr);
        // commit writes synchronously on the calling thread and returns only after the write has
        // finished.
        prefs.edit().putString(key, arrJson).commit();
    }

    public static File getDirectoryTmp() {
        // getExternalCacheDir returns null when external storage is not available.
        return OctopusApplication.getAppContext().getExternalCacheDir();
    }

    public static File getDirectoryDocuments() {
        return OctopusApplication.getAppContext().getFilesDir();
    }

    /**
     * Set hiding keyboard after click out of any editText
     */
    public static void setCloseKeyboardBehavior(final View view) {
        if (view == null) return;
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // Returning false leaves the touch unconsumed, so the view still handles it. Only
            // views present at the time of the call get the listener.
            view.setOnTouchListener((v, event) -> {
                hideKeyboard(view.getContext(), view.getWindowToken());
                return false;
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // EditTexts get no listener, but their children, if any, are still visited.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setCloseKeyboardBehavior(innerView);
            }
        }
    }

}
