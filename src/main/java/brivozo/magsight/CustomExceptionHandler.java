package brivozo.magsight;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * CustomExceptionHandler writes the stack trace of an uncaught exception to a file
 * in the given folder, then hands the exception on to the previous default handler.
 */

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Null when no handler was set before this one; the crash is then only written to file.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String localPath;

    public CustomExceptionHandler(String localPath) {
        this.localPath = localPath;
        // The handler that was the default before this one, so the app still ends as it would have.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // One file per crash, named by the time of the crash.
            File traceFile = new File(localPath, "StackTrace" + System.currentTimeMillis() + ".txt");
            // If the folder is missing or not writable, FileWriter throws an IOException and only
            // the log line below is left.
            PrintWriter printWrite = new PrintWriter(new FileWriter(traceFile));
            throwable.printStackTrace(printWrite);
            printWrite.close();
        } catch(IOException ex) {
            Log.e("brivozo.CustomExceptionHandler", "Unable to write the stack trace to file.");
        }
        // Reached after an IOException too, so the previous handler still gets the exception when
        // writing failed.
        if(defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
