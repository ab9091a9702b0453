/*
 * Exercises the MagSight activity end to end. Each test launches it through Permit via
 * StartMagSight and hands it a 320x470 preview surface. It then drives views, sensors and keys,
 * and reads back what the camera received. DeviceCamera.repeating holds the current repeating
 * request and DeviceCamera.requests every request sent. Camera work runs asynchronously, so each
 * view change is followed by DeviceCamera.idle() before its effect is asserted. Private fields and
 * methods are reached through ReflectionHelpers.
 */
package brivozo.magsight;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.hardware.camera2.CaptureRequest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.Device.class, DeviceCamera.Session.class})
public class MagSightTest {
    ActivityController<MagSight> controller;
    MagSight magSight;

    /** Launches through Permit on the back camera, with the preview's surface ready. */
    void start(Bundle extras) {
        // StartMagSight grants whatever Permit asks for and builds MagSight from the intent Permit
        // started. Extras therefore reach MagSight exactly as Permit forwards them.
        controller = StartMagSight.launch(extras);
        magSight = controller.get();
        StartMagSight.showSurface(magSight, 320, 470);
    }

    // Most tests need only one back camera; tests needing other cameras add them first and call
    // start(Bundle).
    void start() {
        DeviceCamera.addBackCamera();
        start(null);
    }

    SeekBar bar(int id) {
        return magSight.findViewById(id);
    }

    <T> T repeating(CaptureRequest.Key<T> key) {
        // Throws NullPointerException while no repeating request has been set. Tests that expect
        // none check DeviceCamera.repeating directly.
        return DeviceCamera.repeating.get(key);
    }

    /** The last request the camera got with this tag. */
    static CaptureRequest tagged(String tag) {
        // Scans to the end so the latest match wins, and returns null if no request carried the
        // tag, which tests use to prove a request was never sent. Untagged requests never match
        // because tag.equals(null) is false.
        CaptureRequest found = null;
        for (CaptureRequest request : DeviceCamera.requests) if (tag.equals(request.getTag())) found = request;
        return found;
    }

    int lightImage() {
        // Identifies the light button's current image by the resource id it was created from, for
        // example R.mipmap.b_light_on.
        return shadowOf(((ImageButton) magSight.findViewById(R.id.imageButton1)).getDrawable()).getCreatedFromResId();
    }

    /** A finger put down on the view at (x, y) and lifted. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void previewOpensTheFirstBackCameraAndRepeats() {
        // The front camera is listed first, so an open id of "1" shows the search skips non-back
        // cameras rather than taking the first id.
        DeviceCamera.add("0", LENS_FACING_FRONT, true, true, new Range<>(-12, 12));
        DeviceCamera.add("1", LENS_FACING_BACK, true, true, new Range<>(-12, 12));
        start(null);
        assertEquals("1", DeviceCamera.open);
        assertEquals(new Size(640, 480), ReflectionHelpers.getField(magSight, "mPreviewSize"));
        assertNotNull(DeviceCamera.repeating);
        // Autofocus starts in CONTROL_AF_MODE_AUTO, the mode later tests expect to come back to
        // after manual focus.
        assertEquals(CONTROL_AF_MODE_AUTO, (int) repeating(CONTROL_AF_MODE));
    }

    @Test
    public void previewSizeIsTheSmallestLargerThanTheViewElseTheFirst() {
        start();
        // Sizes run from largest to smallest. For a 1000x500 view, 640x480 is too small and
        // 1280x720 is the smallest that covers it. A 500x1000 view gets the same answer, so the
        // view's orientation does not change the choice. A view of exactly 1920x1080 gets the
        // first entry.
        Size[] sizes = {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)};
        assertEquals(new Size(1280, 720), previewSize(sizes, 1000, 500));
        assertEquals(new Size(1280, 720), previewSize(sizes, 500, 1000));
        assertEquals(new Size(1920, 1080), previewSize(sizes, 1920, 1080));
    }

    Size previewSize(Size[] sizes, int width, int height) {
        // getPreviewSize is private, so it is called by reflection with the exact parameter types
        // of its signature.
        return ReflectionHelpers.callInstanceMethod(magSight, "getPreviewSize", ClassParameter.from(Size[].class, sizes),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    @Test
    public void noBackCameraShowsTheDialog() {
        DeviceCamera.add("0", LENS_FACING_FRONT, true, true, new Range<>(-12, 12));
        start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(magSight.getString(R.string.no_rear_camera_title), shadowOf(dialog).getTitle());
        // The dialog must appear instead of the front camera being opened.
        assertNull(DeviceCamera.open);
    }

    @Test
    public void zoomCropsTheActiveArrayShowsThePowerAndRefocuses() {
        start();
        // Clearing the list first means tagged() can only find requests sent by this zoom change.
        DeviceCamera.requests.clear();
        bar(R.id.seekBar1).setProgress(5);
        DeviceCamera.idle();
        // The expected crops fit a 4000x3000 active array trimmed by 4% per side for each bar
        // step. Step 5 cuts 5*160=800 from the left and 5*120=600 from the top, leaving a centred
        // 2400x1800 region.
        assertEquals(new Rect(800, 600, 3200, 2400), repeating(SCALER_CROP_REGION));
        assertEquals("5x", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // Under autofocus, a zoom change also sends a FOCUS_TAG request that starts an autofocus
        // trigger.
        assertEquals(CONTROL_AF_TRIGGER_START, (int) tagged("FOCUS_TAG").get(CONTROL_AF_TRIGGER));
    }

    @Test
    public void zoomStepsReachTheFifthAndKeepAManualFocus() {
        start();
        bar(R.id.focusBar1).setProgress(80);          // manual focus on
        DeviceCamera.idle();
        DeviceCamera.requests.clear();
        bar(R.id.seekBar1).setProgress(10);
        DeviceCamera.idle();
        // Step 10 cuts 10*160=1600 and 10*120=1200 from each side, leaving an 800x600 crop, a
        // fifth of the array's width.
        assertEquals(new Rect(1600, 1200, 2400, 1800), repeating(SCALER_CROP_REGION));
        // With manual focus on, zooming must neither trigger autofocus nor switch AF back on.
        assertNull(tagged("FOCUS_TAG"));
        assertEquals(CONTROL_AF_MODE_OFF, (int) repeating(CONTROL_AF_MODE));
    }

    @Test
    public void lightTogglesTheTorchAndTheButton() {
        start();
        View light = magSight.findViewById(R.id.imageButton1);
        assertEquals(R.mipmap.b_light_off, lightImage());
        light.performClick();
        DeviceCamera.idle();
        // Each click flips both the repeating FLASH_MODE and the button's image, so the two stay
        // in step.
        assertEquals(FLASH_MODE_TORCH, (int) repeating(FLASH_MODE));
        assertEquals(R.mipmap.b_light_on, lightImage());
        light.performClick();
        DeviceCamera.idle();
        assertEquals(FLASH_MODE_OFF, (int) repeating(FLASH_MODE));
        assertEquals(R.mipmap.b_light_off, lightImage());
    }

    @Test
    public void aCameraWithoutFlashManualSensorOrAeRangeSaysSo() {
        // The false flags and the (0, 0) compensation range make up the camera the test name
        // describes: no flash, no manual sensor and no AE range.
        DeviceCamera.add("0", LENS_FACING_BACK, false, false, new Range<>(0, 0));
        start(null);
        magSight.findViewById(R.id.imageButton1).performClick();
        assertEquals(magSight.getString(R.string.flashlight_not_avail), ShadowToast.getTextOfLatestToast());
        // The flash key is left out of the repeating request entirely, not even set to
        // FLASH_MODE_OFF.
        assertNull(repeating(FLASH_MODE));

        SeekBar focus = bar(R.id.focusBar1);
        // The focus bar is touched rather than set, at a point 80% along its width.
        tap(focus, focus.getWidth() * 0.8f, focus.getHeight() / 2f);
        assertEquals(magSight.getString(R.string.focus_not_avail), ShadowToast.getTextOfLatestToast());
        assertEquals(CONTROL_AF_MODE_AUTO, (int) repeating(CONTROL_AF_MODE));

        bar(R.id.exposureBar1).setProgress(75);
        DeviceCamera.idle();
        // With a (0, 0) range, moving the exposure bar must leave compensation out of the request.
        assertNull(repeating(CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void tapFocusesOnTheTouchedArea() {
        start();
        DeviceCamera.requests.clear();
        tap(magSight.findViewById(R.id.textureView1), 160, 235);
        DeviceCamera.idle();
        CaptureRequest focus = tagged("FOCUS_TAG");
        // The swapped point (2000, 1500) is the centre of a 300x300 region, giving the corner
        // 2000-150=1850, 1500-150=1350.
        assertEquals(CONTROL_AF_TRIGGER_START, (int) focus.get(CONTROL_AF_TRIGGER));
        // x and y swap into the sensor's landscape array: 235/470 of 4000 and 160/320 of 3000
        assertEquals(new MeteringRectangle(1850, 1350, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1),
                focus.get(CONTROL_AF_REGIONS)[0]);
        // After the trigger, a "Focused" request sets the trigger back to idle. The repeating
        // request is then the last one sent, so the preview keeps running with the new focus.
        assertEquals(CONTROL_AF_TRIGGER_IDLE, (int) tagged("Focused").get(CONTROL_AF_TRIGGER));
        assertSame(DeviceCamera.repeating, DeviceCamera.requests.get(DeviceCamera.requests.size() - 1));
    }

    @Test
    public void manualFocusStartsHalfwayThenFollowsTheBar() {
        start();
        SeekBar focus = bar(R.id.focusBar1);
        // The first move on the bar switches to manual focus and puts the bar at 50 rather than
        // 80, so the distance starts halfway.
        focus.setProgress(80);
        DeviceCamera.idle();
        assertEquals(50, focus.getProgress());
        assertEquals(CONTROL_AF_MODE_OFF, (int) repeating(CONTROL_AF_MODE));
        // The focus distance is the progress divided by 10: 50 gives 5, and 30 below gives 3.
        assertEquals(5f, repeating(LENS_FOCUS_DISTANCE), 0f);
        focus.setProgress(30);
        DeviceCamera.idle();
        assertEquals(3f, repeating(LENS_FOCUS_DISTANCE), 0.0001f);
        controller.pause().resume();              // the new session turns manual focus off on the camera thread
        DeviceCamera.idle();
        assertEquals(CONTROL_AF_MODE_AUTO, (int) repeating(CONTROL_AF_MODE));
    }

    @Test
    public void exposureMapsTheBarOntoTheCompensationRange() {
        start();
        bar(R.id.exposureBar1).setProgress(75);
        DeviceCamera.idle();
        // Progress 75 lies 75% of the way along -12..12: -12 + 0.75 * 24 = 6.
        assertEquals(6, (int) repeating(CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void settingsAreKeptAndBackTurnsTheLightOff() {
        DeviceCamera.addBackCamera();
        Bundle lightOn = new Bundle();
        lightOn.putString("Light", "TurnOn");
        // The "Light" extra travels from Permit to MagSight and turns the torch on at start.
        start(lightOn);
        assertEquals(FLASH_MODE_TORCH, (int) repeating(FLASH_MODE));
        bar(R.id.seekBar1).setProgress(3);
        DeviceCamera.idle();
        // Pausing and stopping must save the flash state and the zoom step to the default shared
        // preferences.
        controller.pause().stop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("FlashMode", false));
        assertEquals(3, prefs.getInt("ZoomLevel", 0));

        // The second activity is built from a default intent, so what it shows comes only from the
        // saved preferences. Permissions are still granted from the first launch.
        controller = Robolectric.buildActivity(MagSight.class).setup();
        magSight = controller.get();
        StartMagSight.showSurface(magSight, 320, 470);
        assertEquals(3, bar(R.id.seekBar1).getProgress());
        assertEquals(R.mipmap.b_light_on, lightImage());
        assertEquals(FLASH_MODE_TORCH, (int) repeating(FLASH_MODE));
        // Step 3 cuts 3*160=480 and 3*120=360 from each side of the 4000x3000 array.
        assertEquals(new Rect(480, 360, 3520, 2640), repeating(SCALER_CROP_REGION));

        // Back is sent as a down event then an up event, the pair a real key press delivers.
        magSight.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        magSight.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back must stop the repeating preview and finish the activity. Afterwards the flash
        // preference reads false once paused.
        assertNull(DeviceCamera.repeating);
        assertTrue(magSight.isFinishing());
        controller.pause();
        assertFalse(prefs.getBoolean("FlashMode", true));
    }

    // The shadow sensor manager hands events to every registered listener. MagSight only registers
    // if an accelerometer exists before it starts.
    SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);

    void tilt(float x, float y, float z) {
        // Builds one accelerometer reading of x, y and z in m/s²; 9.8 on one axis stands for
        // gravity along it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
    }

    void startWithAccelerometer() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
    }

    @Test
    public void aQuarterTurnTurnsTheLightAndPowerTextBack() {
        startWithAccelerometer();
        View light = magSight.findViewById(R.id.imageButton1);
        tilt(-9.8f, 0, 0);                                  // turned a quarter to the left
        // Both the light button and the power text turn to -90 degrees, and the button starts a
        // rotation animation.
        assertEquals(-90f, light.getRotation(), 0f);
        assertEquals(-90f, ((View) ReflectionHelpers.getField(magSight, "mToastText")).getRotation(), 0f);
        assertNotNull(light.getAnimation());
    }

    @Test
    public void orientationBucketsAnimateSingleStepsAndWrap() {
        startWithAccelerometer();
        View light = magSight.findViewById(R.id.imageButton1);
        tilt(-9.8f, 0, 0);
        // Clearing the animation lets the later assertNull see only what the half turn does.
        light.clearAnimation();
        tilt(9.8f, 0, 0);                                   // a half turn: no animation
        // The rotations read as -90 times an orientation bucket: bucket 1 is -90, bucket 3 is -270
        // and bucket 0 is 0.
        assertEquals(-270f, light.getRotation(), 0f);
        assertNull(light.getAnimation());
        tilt(0, 0, 9.8f);                                   // lying flat: kept
        assertEquals(-270f, light.getRotation(), 0f);
        tilt(0, 9.8f, 0);                                   // upright again: 3 to 0 is one step
        assertEquals(0f, light.getRotation(), 0f);
        assertNotNull(light.getAnimation());
    }

    @Test
    public void anUncaughtExceptionLeavesItsStackTraceAndReachesThePreviousHandler() throws Exception {
        // The default handler is global to the JVM, so the old one is saved here and put back in
        // finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] seen = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen[0] = e);
        try {
            // start() runs after the recording handler is set. The handler the app installs keeps
            // whatever default it finds when created and passes each crash on to it.
            start();
            RuntimeException crash = new IllegalStateException("crash after start");
            // This thread has no handler of its own, so its exception goes to the default handler.
            // That handler must write the trace file and then call the recorder.
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();
            assertSame(crash, seen[0]);
            File folder = magSight.getExternalFilesDir(null);
            String written = "";
            // Every file in the external files folder is read, since the trace file's name
            // includes the crash time.
            for (File file : folder.listFiles()) written += new String(Files.readAllBytes(file.toPath()));
            assertTrue(written, written.contains("java.lang.IllegalStateException: crash after start"));
            // The written trace must include frames from this test class, where the exception was
            // created.
            assertTrue(written, written.contains("at brivozo.magsight.MagSightTest"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
