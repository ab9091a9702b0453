/*
 * The camera stand-in: the device's part that Robolectric's camera shadows leave out.
 * A null handler means the calling thread's looper, a capture reports its completion with a
 * result, and every request the camera is given is kept in requests (the repeating one also in
 * repeating) so that a run can read what the camera was asked.
 */
package brivozo.magsight;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceCamera {
    public static final List<CaptureRequest> requests = new ArrayList<>();
    public static CaptureRequest repeating;
    /** The id of the camera whose session was asked for, until that camera is closed. */
    public static String open;

    /** Adds a camera to the device; a back camera with everything MagSight uses unless told less. */
    public static void add(String id, int facing, boolean flash, boolean manualSensor, Range<Integer> aeRange) {
        requests.clear();
        repeating = null;
        open = null;
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = shadowOf(cc);
        scc.set(LENS_FACING, facing);
        scc.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        scc.set(REQUEST_AVAILABLE_CAPABILITIES, manualSensor ? new int[]{0, 1} : new int[]{0});
        scc.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        scc.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        scc.set(FLASH_INFO_AVAILABLE, flash);
        scc.set(CONTROL_MAX_REGIONS_AF, 1);
        scc.set(SENSOR_ORIENTATION, 90);
        scc.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        scc.set(SENSOR_INFO_MAX_FRAME_DURATION, 100000000L);
        scc.set(CONTROL_AE_COMPENSATION_RANGE, aeRange);
        scc.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, cc);
    }

    /** The usual back camera "0": flash, MANUAL_SENSOR, AF regions and an AE range of -12..12. */
    public static void addBackCamera() {
        add("0", LENS_FACING_BACK, true, true, new Range<>(-12, 12));
    }

    /** Lets the camera's callbacks run out on the threads they were posted to, then the main looper. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    static Handler orMine(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @RealObject CameraDeviceImpl device;

        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws android.hardware.camera2.CameraAccessException {
            open = device.getId();
            super.createCaptureSession(outputs, callback, orMine(handler));
        }

        @Implementation
        @Override
        protected void close() {
            open = null;
            super.close();
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // The callback is never called and the id is always 1, unlike a real session, which
            // reports each frame and numbers each sequence.
            requests.add(request);
            repeating = request;
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Only onCaptureCompleted is posted, with an empty result; a real session calls
            // onCaptureStarted first and fills the result.
            requests.add(request);
            orMine(handler).post(() -> callback.onCaptureCompleted(session, request,
                    org.robolectric.shadows.TotalCaptureResultBuilder.newBuilder().build()));
            return 1;
        }
    }
}
