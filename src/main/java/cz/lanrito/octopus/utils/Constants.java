/*
 * Shared values: the API path, date patterns for parsing and display, extra and preference keys,
 * object type names, notification channel names, size limits and timeouts.
 */
package cz.lanrito.octopus.utils;

public class Constants {

    public static final String apiPath = "api/v1/";

    /**
     * This instant is the Unix epoch (00:00 UTC) written with a +01:00 offset.
     */
    public static final String beginningOfTime = "1970-01-01T01:00:00+01:00";

    /**
     * Includes milliseconds, and XXX prints the offset as "+01:00" or "Z" for UTC.
     */
    public static final String timestampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    public static final String timestampFormatDetail = "dd.MM.yyyy HH:mm";
    public static final String timestampFormatDetailAllDay = "dd.MM.yyyy";

    /**
     * Matches the layout that java.util.Date.toString produces.
     */
    public static final String timestampFormatColumn = "EEE MMM dd HH:mm:ss z yyyy";

    public static final String logTimestampFormat = "dd.MM.yyyy HH:mm:ss";
    /**
     * Two-digit year down to milliseconds gives a 15-digit stamp that sorts in time order.
     */
    public static final String crashLogTimestampFormat = "yyMMddHHmmssSSS";

    public static final String TYPE_SEGMENT = "SEGMENT";
    public static final String TYPE_OFFAIR = "OFFAIR";
    public static final String TYPE_TEXT = "TEXT";

    /**
     * Milliseconds stored as a string: 20 × 3600 × 1000 = 72,000,000.
     */
    public static final String DEFAULT_SYNC_DELAY = "72000000";  //20 hours

    public static final String STORY_FOLDER_ID_EXTRA = "story_folder_id_extra";
    public static final String STORY_ID_EXTRA_KEY = "story_globalId";
    public static final String STORY_ID_LONG_EXTRA_KEY = "story_Id";
    public static final String WIRE_ID_EXTRA_KEY = "wire_globalId";
    public static final String WIREFOLDER_ID_EXTRA_KEY = "wirefolder_globalId";
    public static final String RUNDOWN_ID_EXTRA_KEY = "rundown_globalId";

    public static final String NOTIFICATION_CHANNEL_ID = "octopus_channel_id";
    public static final String NOTIFICATION_CHANNEL_NAME = "Octopus channel";

    public static String ASSIGNMENT_ID_EXTRA_KEY = "assignment_globalId";

    public static final String UPDATE_KEY = "update_running";
    public static final String RUNDOWN_CHANNEL_EXTRA_KEY = "rundown_channel";
    public static final String RUNDOWN_FROM_RECENT = "rundown_recent";
    public static final String FAVORITE_FOLDER_ID = "fav_folder";

    public static String OBJECT_TYPE_MOS = "Mos";
    public static String OBJECT_TYPE_CGTEMPLATE = "CgTemplate";
    public static String OBJECT_TYPE_USER = "User";

    public static String CRASHLOG_PURPOSE = "MOBILE_REPORT";
    public static String CRASHLOG_FILENAME = "octopus-crashlog.txt";

    public static final int mNavigationDrawerNullIcon       = -1;
    public static final String  WIRE_DETAIL_BACK_EXTRA      = "back_to_wire_list_extra";

    public static final String  NAVIGATE_TO_SINGLE_WIRE         = "navigate_to_single_wire";
    public static final String  MOBILE_CATEGORY_ID              = "OctopusMobile";
    public static String RECENT_RUNDOWNS_KEY                    = "recent_rundown_prefs_key";
    public static final int C_LIMIT_RECENT_MY_STORY_FOLDERS     = 5;

    public static final int maxPINtries = 3;
    /**
     * Bytes: 2,000,000.
     */
    public static long MAX_CACHE_SIZE = 2000000L; // 2MB
    /**
     * Byte limit checked by Log.writeCrashLog; an entry that would push the file past it
     * overwrites the file instead of appending.
     */
    public static long MAX_CRASHLOG_FILELENGTH = 350000L;

    public static int RUNDOWN_FILTER_WINDOW_BACK = 2;
    public static int RUNDOWN_FILTER_WINDOW_FORWARD = 3;

    public static final int SPLASH_SCREEN_DELAY = 500;
    /**
     * These timeouts and refresh rates are in milliseconds, e.g. 15_000 is 15 seconds.
     */
    public static final int CONNECTION_TIMEOUT = 15_000;
    public static final int WIREFOLDER_REFRESH_RATE = 30_000;
    public static final int LANDING_PAGE_REFRESH_RATE = 60_000;
    public static final int FILE_UPLOAD_TIMEOUT = 30_000;
    public static final int MAX_WIRES_PER_FOLDER = 100;

    public static final int WIRES_PER_PAGE = 10;

    public static final int REQUEST_CODE_RETURN = 1;
}
