/*
 * Writes log lines to Logcat and appends the same lines to "ApplicationLog.txt" in the app's
 * external files directory. Callers decide whether to log by calling debug(), which turns on when
 * a file named "application.log" exists in that directory. i, d and e each write to Logcat first
 * and copy the line to the file only when Logcat reports bytes written.
 */
package brivozo.magsight;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Logit.class logs to Logcat and to file
 *
 * To turn file logging on there must be a file called "application.log"
 * in the applications external app file storage.
 *
 */

 public class Logit {

    /**
     * Can only force debugging on; when false the marker file alone decides.
     */
    private static boolean debugOverride = false;

    public static boolean debug(Context vContext) {
        boolean ret = false;

        //Check for file "application.log" in application directory
        File logFile = new File(vContext.getExternalFilesDir(null), "application.log");
        // The marker file is "application.log", but the lines are written to a different file,
        // "ApplicationLog.txt".
        if(logFile.exists()) {
            ret = true;
        }

        if(debugOverride) {
            ret = debugOverride;
        }
        return ret;
    }

    /**
     * Log to Logcat and to file
     * @param logMessageTag
     * @param logMessage
     */
    public static void i(Context vContext, String logMessageTag, String logMessage) {
        int logResult = Log.i(logMessageTag, logMessage);
        // Log.i returns the number of bytes written, so a positive result means the Logcat write
        // succeeded.
        if(logResult > 0) {
            logToFile(vContext, "I", logMessageTag, logMessage);
        }
    }

    public static void d(Context vContext, String logMessageTag, String logMessage) {
        int logResult = Log.d(logMessageTag, logMessage);
        if(logResult > 0) {
            logToFile(vContext, "D", logMessageTag, logMessage);
        }
    }

    public static void e(Context vContext, String logMessageTag, String logMessage) {
        int logResult = Log.e(logMessageTag, logMessage);
        if(logResult > 0) {
            logToFile(vContext, "E", logMessageTag, logMessage);
        }
    }


    private static void logToFile(Context vContext, String logType, String logMessageTag, String logMessage) {
        try {
            // The file is reopened in append mode and closed again on each call, so no writer is
            // held between calls.
            File appLogFile = new File(vContext.getExternalFilesDir(null), "ApplicationLog.txt");

            if(!appLogFile.exists()) {
                appLogFile.createNewFile();
            }
            BufferedWriter buffWrite = new BufferedWriter(new FileWriter(appLogFile, true));

            // Line layout is timestamp, level letter in parentheses, tag in brackets, a colon and
            // the message, ending in CRLF.
            buffWrite.write(String.format("%1$s (%2$s) [%3$s]:%4$s \r\n", getDateTimeStamp(), logType, logMessageTag, logMessage));
            buffWrite.close();
        } catch(IOException ex) {
            // Write failures are reported only to Logcat, and the caller never sees them.
            Log.e("brivozo.Logit", "Unable to log exception to file.");
        }
    }

    private static String getDateTimeStamp() {
        Date dateNow = Calendar.getInstance().getTime();
        // SHORT date and time in the US locale give a month/day/year date with a 12-hour clock,
        // whatever the device locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).format(dateNow);
    }
}
