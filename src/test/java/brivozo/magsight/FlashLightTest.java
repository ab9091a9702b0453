/*
 * Drives the FlashLight service through Robolectric with the DeviceCamera shadows installed. A
 * "TurnOn" intent must open the back camera, repeat a torch request and post foreground
 * notification 1330. That notification's tap intent must stop the service again. Stopping must
 * release the camera, the surface and the widget's static state. Each test adds the cameras it
 * needs before the service starts. DeviceCamera.idle() follows each start so camera callbacks have
 * run before anything is asserted.
 */
package brivozo.magsight;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.Device.class, DeviceCamera.Session.class})
public class FlashLightTest {
    Application app = RuntimeEnvironment.getApplication();

    // Builds the service with the mode in the "Light" extra and runs onCreate, then onStartCommand
    // with flags 0 and start id 1. It then idles the camera so the torch request already exists
    // when the caller checks it.
    ServiceController<FlashLight> light(String mode) {
        ServiceController<FlashLight> controller = Robolectric.buildService(FlashLight.class,
                new Intent(app, FlashLight.class).putExtra("Light", mode)).create().startCommand(0, 1);
        DeviceCamera.idle();
        return controller;
    }

    @Test
    public void turnOnLightsTheTorchInTheForegroundUntilItsNotificationTurnsItOff() {
        DeviceCamera.addBackCamera();
        ServiceController<FlashLight> controller = light("TurnOn");
        assertEquals("0", DeviceCamera.open);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) DeviceCamera.repeating.get(CaptureRequest.FLASH_MODE));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(notifications).getNotification(1330);
        assertEquals(1330, shadowOf(controller.get()).getLastForegroundNotificationId());
        // These statics are the service's state as MagSightWidget reads it, so they must read
        // running and "On" while the torch is lit.
        assertTrue(MagSightWidget.lightServiceRunning);
        assertEquals("On", MagSightWidget.lightServiceState);

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("TurnOff", tap.getStringExtra("Light"));
        // Replaying the notification's own saved intent, under a new start id 2, is what a tap on
        // the notification would deliver.
        controller.withIntent(tap).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A self-stopped service is not destroyed by the controller, so destroy() runs onDestroy.
        // onDestroy must cancel notification 1330, close the camera and reset the statics.
        controller.destroy();
        assertNull(shadowOf(notifications).getNotification(1330));
        assertNull(DeviceCamera.open);
        assertFalse(MagSightWidget.lightServiceRunning);
        assertEquals("Off", MagSightWidget.lightServiceState);
        // The last broadcast must be an explicit ACTION_UPDATE_LIGHT addressed to MagSightWidget,
        // so the widget redraws its light icon as off.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent redraw = broadcasts.get(broadcasts.size() - 1);
        assertEquals(MagSightWidget.ACTION_UPDATE_LIGHT, redraw.getAction());
        assertEquals(MagSightWidget.class.getName(), redraw.getComponent().getClassName());
    }

    @Test
    public void aStopBeforeTheTorchSessionIsConfiguredClosesTheCameraAndReleasesTheSurface() {
        DeviceCamera.addBackCamera();
        // onStartCommand is called by hand, without idling, so only as much camera work runs as
        // the next step lets through.
        FlashLight service = Robolectric.buildService(FlashLight.class).create().get();
        service.onStartCommand(new Intent(app, FlashLight.class).putExtra("Light", "TurnOn"), 0, 1);
        shadowOf(Looper.getMainLooper()).runOneTask();          // the camera opens, its session is not configured yet
        // mSurface is read before onDestroy because the check is on that very Surface object after
        // it is released.
        Surface dummy = ReflectionHelpers.getField(service, "mSurface");
        service.onDestroy();
        assertNull(DeviceCamera.open);
        assertFalse(dummy.isValid());
    }

    @Test
    public void aCameraZeroWithoutFlashSaysSoAndStops() {
        // Camera "0" is a back camera whose flags, per the test's name, leave out the flash. The
        // service must then toast, stop itself and leave no camera open.
        DeviceCamera.add("0", LENS_FACING_BACK, false, true, new Range<>(-12, 12));
        ServiceController<FlashLight> controller = light("TurnOn");
        assertEquals(app.getString(R.string.flashlight_not_avail), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(DeviceCamera.open);
    }
}
