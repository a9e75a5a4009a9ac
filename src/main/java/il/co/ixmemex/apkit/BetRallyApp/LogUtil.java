/*
 * Thin wrappers that send messages to Android's log under one tag. writeExceptionLogWithContext
 * also appends each report to a file in the app's files directory, where LoggerService later
 * reads, mails and deletes it.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
    public static final String TAG = "BetRallyApp";

    public static final boolean USE_SERVICE = true;

    // Reports stored with a context wait in this file, under getFilesDir(), for LoggerService.
    public static final String LOG_FILE_NAME = "crash_reports.log";

    public static void writeDebugLog(String message) {
        Log.d(TAG, message);
    }

    public static void writeInfoLog(String message) {
        Log.i(TAG, message);
    }

    public static void writeExceptionLog(String message, Throwable exception) {
        Log.e(TAG, message, exception);
    }

    /**
     * Needs a non-null context. Logs to logcat first, so the report is kept there even when the
     * file write fails. Append mode keeps earlier reports, each one a message line followed by the
     * multi-line stack trace.
     */
    public static void writeExceptionLogWithContext(String message, Context context, Throwable exception) {
        writeExceptionLog(message, exception);
        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE_NAME), true);
            try {
                writer.write(message + "\n" + Log.getStackTraceString(exception) + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            writeExceptionLog("writeExceptionLogWithContext", e);
        }
    }
}
