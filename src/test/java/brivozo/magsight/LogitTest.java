/*
 * Checks Logit's file logging. Debug output is on only while a file named application.log exists
 * in the app's external files folder. Each Logit call then appends one line to ApplicationLog.txt
 * in that folder.
 */
package brivozo.magsight;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceLog.class, DeviceCamera.Device.class, DeviceCamera.Session.class})
public class LogitTest {
    Context context = RuntimeEnvironment.getApplication();
    File folder = context.getExternalFilesDir(null);
    File logFile = new File(folder, "ApplicationLog.txt");

    // Reads the whole log in the platform default charset; it throws if the log file was never
    // created.
    String written() throws Exception {
        return new String(Files.readAllBytes(logFile.toPath()));
    }

    @Test
    public void applicationLogTurnsDebugOnAndEachCallAppendsALine() throws Exception {
        assertFalse(Logit.debug(context));
        assertTrue(new File(folder, "application.log").createNewFile());
        assertTrue(Logit.debug(context));
        Logit.i(context, "ab", "x");
        Logit.d(context, "Permit", "onResume");
        Logit.e(context, "ab", "y");
        // Matches a short date and time: month/day/two-digit year, then hour:minute and AM or PM.
        // Each line then carries the level letter in parentheses, the tag in brackets, a colon,
        // the message, a space and CRLF.
        String stamp = "\\d{1,2}/\\d{1,2}/\\d{2}, \\d{1,2}:\\d{2}\\s[AP]M";
        String line = written();
        assertTrue(line, line.matches(stamp + " \\(I\\) \\[ab\\]:x \r\n"
                + stamp + " \\(D\\) \\[Permit\\]:onResume \r\n" + stamp + " \\(E\\) \\[ab\\]:y \r\n"));
    }

    @Test
    public void magSightWritesNoLogWithDebugOffAndItsLinesWithDebugOn() throws Exception {
        DeviceCamera.addBackCamera();
        StartMagSight.showSurface(StartMagSight.launch(null).get(), 320, 470);
        // With no application.log marker present, MagSight must not even create the log file.
        assertFalse(logFile.exists());

        assertTrue(new File(folder, "application.log").createNewFile());
        // A second launch, made after the marker exists, must append the sensor orientation line.
        StartMagSight.showSurface(StartMagSight.launch(null).get(), 320, 470);
        assertTrue(written().contains("[MagSight]:Sensor Orientation = 90-true \r\n"));
    }
}
