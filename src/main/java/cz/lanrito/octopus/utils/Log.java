/*
 * Wraps android.util.Log: info calls depend on LOG, every other level on DEBUG, and tags are cut
 * to 23 characters. The error overloads also append a dated entry (stack trace or message) to a
 * crash log file in the app's files directory. This happens only after initExceptionLog has set
 * that file and while the application context is non-null, and it does not depend on DEBUG.
 * writeCrashLog is synchronized and caps the file size. The remaining helpers format stack traces
 * as text.
 */
package cz.lanrito.octopus.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import cz.lanrito.octopus.OctopusApplication;

public class Log {
    public static final boolean LOG = true;
    public static final boolean DEBUG = true;

    public static void i(String tag, String msg, Throwable tr) {
        if (LOG)
            android.util.Log.i(getTag(tag), msg, tr);
    }

    public static void i(String tag, String msg) {
        if (LOG)
            android.util.Log.i(getTag(tag), msg);
    }

    /**
     * Stays null until initExceptionLog runs; crash entries written before then are dropped.
     */
    private static File sCrashLogFile;

    public static void initExceptionLog(Context context) {
        sCrashLogFile = new File(context.getFilesDir(), Constants.CRASHLOG_FILENAME);
    }

    /**
     * Appends the entry to the crash log file. An entry that would make the file longer than
     * MAX_CRASHLOG_FILELENGTH starts the file anew.
     */
    private static synchronized void writeCrashLog(String crashLogEntry) {
        if (sCrashLogFile == null) {
            return;
        }
        byte[] entry = crashLogEntry.getBytes(StandardCharsets.UTF_8);
        // Example: a 349,900-byte file plus a 200-byte entry gives 350,100, which is over 350,000,
        // so the file is truncated and holds only the new entry. An entry larger than the limit is
        // still written alone.
        boolean append = sCrashLogFile.length() + entry.length <= Constants.MAX_CRASHLOG_FILELENGTH;
        try (FileOutputStream out = new FileOutputStream(sCrashLogFile, append)) {
            out.write(entry);
        } catch (IOException e) {
            // Reported through the platform logger directly, because this class's e() would itself
            // try to write the crash log again.
            android.util.Log.e("Log", "Crash log not written", e);
        }
    }

    /**
     * Logcat output depends on DEBUG, but the crash log entry is written either way.
     */
    public static void e(Exception e) {
        if (DEBUG)
            android.util.Log.e("Log", e.toString(), e);

        Context context = OctopusApplication.getAppContext();
        if (context != null) {
            String crashLogEntry = "=== \nDate: " + Utility.convertUnixTimestampToCrashLogTimestamp(context, System.currentTimeMillis())+"\n";
            crashLogEntry += android.util.Log.getStackTraceString(e)+"\n";
            writeCrashLog(crashLogEntry);
        }
    }

    /**
     * Writes no logcat output, only the crash log entry, with a Data line naming whichForm.
     */
    public static void e(Exception e, String whichForm) {
        Context context = OctopusApplication.getAppContext();
        if (context != null) {
            String crashLogEntry = "=== \nDate: " + Utility.convertUnixTimestampToCrashLogTimestamp(context, System.currentTimeMillis())+"\n";
            crashLogEntry += android.util.Log.getStackTraceString(e)+"\n";
            crashLogEntry += "Data: "+whichForm+"\n";
            writeCrashLog(crashLogEntry);
        }
    }

    /**
     * msg goes to logcat only; the crash log entry records t's stack trace without msg.
     */
    private static void e(String tag, String msg, Throwable t) {
        if (DEBUG) {
            android.util.Log.e(getTag(tag), msg, t);
        }

        Context context = OctopusApplication.getAppContext();
        if (context != null) {
            String crashLogEntry = "=== \nDate: " + Utility.convertUnixTimestampToCrashLogTimestamp(context, System.currentTimeMillis())+"\n";
            crashLogEntry += android.util.Log.getStackTraceString(t)+"\n";
            writeCrashLog(crashLogEntry);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG)
            android.util.Log.e(getTag(tag), msg);

        Context context = OctopusApplication.getAppContext();
        if (context != null) {
            // Unlike the other entries, this header has a blank line after "===", and the body is
            // the message rather than a stack trace.
            String crashLogEntry = "===\n\nDate: " + Utility.convertUnixTimestampToCrashLogTimestamp(context, System.currentTimeMillis())+"\n";
            crashLogEntry += msg+"\n";
            writeCrashLog(crashLogEntry);
        }
    }

    /**
     * Always false when DEBUG is off, whatever the platform setting.
     */
    public static boolean isLoggable(String tag, int level) {
        if (DEBUG)
            return android.util.Log.isLoggable(getTag(tag), level);
        else
            return false;
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG)
            android.util.Log.d(getTag(tag), msg, tr);
    }

    public static void d(String tag, String msg) {
        if (DEBUG)
            android.util.Log.d(getTag(tag), msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (DEBUG)
            android.util.Log.v(getTag(tag), msg, tr);
    }

    public static void v(String tag, String msg) {
        if (DEBUG)
            android.util.Log.v(getTag(tag), msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG)
            android.util.Log.w(getTag(tag), msg, tr);
    }

    public static void w(String tag, String msg) {
        if (DEBUG)
            android.util.Log.w(getTag(tag), msg);
    }

    /**
     * Lists only the frames, one per line, without the exception's message or cause.
     */
    public static String parseException(Exception exception) {
        StackTraceElement[] stackTraceElements = exception.getStackTrace();
        String ex = "";
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            ex += stackTraceElement.toString() + "\n";
        }
        return ex;
    }

    public static String parseStackTrace(StackTraceElement[] stackTraceElements) {
        String ex = "";
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            ex += stackTraceElement.toString() + "\n";
        }
        return ex;
    }

    /**
     * Produces a layout like printStackTrace: each frame as "\tat …", followed by the suppressed
     * exceptions and the cause chain.
     */
    public static String getStackTraceString(Throwable tr) {
        return getStackTraceString(tr, "");
    }

    private static String getStackTraceString(Throwable tr, String indent) {
        StringBuilder sb = new StringBuilder();
        sb.append(tr.toString());
        sb.append("\n");

        StackTraceElement[] stackTrace = tr.getStackTrace();
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                sb.append(indent);
                sb.append("\tat ");
                sb.append(element.toString());
                sb.append("\n");
            }
        }

        Throwable[] suppressed = tr.getSuppressed();
        if (suppressed != null) {
            for (Throwable t : suppressed) {
                sb.append(indent);
                sb.append("\tSuppressed: ");
                // Suppressed exceptions are nested one tab deeper, while a cause keeps the current
                // indent.
                sb.append(getStackTraceString(t, indent + "\t"));
            }
        }

        Throwable cause = tr.getCause();
        if (cause != null) {
            sb.append(indent);
            sb.append("Caused by: ");
            sb.append(getStackTraceString(cause, indent));
        }

        return sb.toString();
    }

    /**
     * If the length of the String is more than 23, return only first 23 letters.
     * @param tag Tag String
     * @return String max 23 letters long
     */
    private static String getTag(String tag) {
        // A null tag passes through unchanged; 23 characters is the limit that older Android
        // versions enforce for isLoggable.
        return (tag != null && tag.length() > 23) ? tag.substring(0, 23) : tag;
    }
}
