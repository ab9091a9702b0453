/*
 * Keeps the camera torch lit as a foreground service. A start intent whose "Light" extra is
 * anything but "TurnOff" runs init, which opens camera "0". When the camera opens, onOpened builds
 * a preview request with torch flash mode aimed at a small off-screen surface and opens a session
 * on it. When the session is configured, onConfigured submits the request as a repeating request,
 * and the torch stays on while it repeats. The ongoing notification sends "TurnOff" back to this
 * service, which stops it. onDestroy releases the camera objects through close(), resets the
 * static flags on MagSightWidget and broadcasts to the widget so it redraws.
 */
package brivozo.magsight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FlashLight extends Service {

    /**
     * Camera objects shared between init, the two callback classes and close(); close() releases
     * them in session, device, surface, texture order.
     */
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mBuilder;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private CameraCaptureSession mSession;
    private Notification.Builder builder;
    private NotificationManager mNotificationManager;
    private HandlerThread mThread;

    // Debug
    private boolean debug = false;
    private String tag = "FlashLight";
    Context myContext;


    @Override
    public void onCreate() {
        myContext = getApplicationContext();
        debug = Logit.debug(myContext);

        if(debug)Logit.i(myContext, tag, "onCreate");

        // Create background thread
        mThread = new HandlerThread("FlashLightService");
        mThread.start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(debug)Logit.i(myContext, tag, "on startCommand");

        // A restart can deliver no intent
        Bundle extras = intent != null ? intent.getExtras() : null;
        if(extras != null) {
            // "TurnOff" stops the service, and any other value lights the torch; even the stop
            // path still goes on to post the notification below.
            if(extras.get("Light").equals("TurnOff")) {
                this.stopSelf();
            } else {
                try {
                    init();
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    this.stopSelf();
                }
            }

        }


        Intent notificationIntent = new Intent(myContext, FlashLight.class);
        notificationIntent.putExtra("Light", "TurnOff");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across starts and
        // refreshes its "Light" extra each time.
        PendingIntent contentIntent = PendingIntent.getService(myContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        builder = new Notification.Builder(myContext);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.b_light_on)
                .setTicker(getResources().getString(R.string.flashlight_service_ticker))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getResources().getString(R.string.flashlight_service_title))
                .setContentText(getResources().getString(R.string.flashlight_service_text));


        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The same id 1330 serves for the foreground notification and for the cancel in onDestroy,
        // so both must change together.
        mNotificationManager.notify(1330, builder.build());

        startForeground(1330, builder.build());

        // Shared process-wide with the widget, which reads these to choose its light icon and the
        // next toggle action.
        MagSightWidget.lightServiceRunning = true;
        MagSightWidget.lightServiceState = "On";

        // A restart after the process is killed delivers the last intent again, so the torch is
        // lit again.
        return START_REDELIVER_INTENT;
    }

    private void init() throws CameraAccessException{
        if(debug)Logit.i(myContext, tag, "init");
        mCameraManager = (CameraManager) myContext.getSystemService(Context.CAMERA_SERVICE);

        // Only camera "0" is checked; if it reports no flash the user gets a toast and the service
        // stops instead of trying other cameras.
        String flashId = "0";
        CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(flashId);
        // FLASH_INFO_AVAILABLE is a Boolean, and it is unboxed here into the primitive.
        boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        if(flashAvailable) {
            if(debug)Logit.d(myContext, tag, "flashAvailable");
            //NOTE: requires camera permission
            mCameraManager.openCamera(flashId, new MyCameraDeviceStateCallback(), null);
        } else {
            // The toast is the only feedback when camera "0" has no flash.
            Toast.makeText(myContext, getResources().getString(R.string.flashlight_not_avail), Toast.LENGTH_SHORT).show();
            this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if(debug)Logit.i(myContext, tag, "onDestroy");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1330);

        close();
        // Quit after close() so the camera is released before the thread ends.
        mThread.quitSafely();

        MagSightWidget.lightServiceRunning = false;
        MagSightWidget.lightServiceState = "Off";

        Intent lightIntent = new Intent(myContext, MagSightWidget.class);
        lightIntent.setAction(MagSightWidget.ACTION_UPDATE_LIGHT);
        // The widget handles ACTION_UPDATE_LIGHT by re-running onUpdate, which now draws the "Off"
        // icon.
        myContext.sendBroadcast(lightIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Get the smallest available size for the given camera.
     *
     * @param camId camera Id
     * @return The size.
     * @throws IllegalStateException if the camera supports no output size.
     */
    private Size getSmallestSize(String camId) throws CameraAccessException {
        // Takes the sizes the camera can write to a SurfaceTexture.
        Size[] sizes = mCameraManager.getCameraCharacteristics(camId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("Camera " + camId + "doesn't support any outputSize.");
        }
        Size chosen = sizes[0];
        for (Size s : sizes) {
            // A size replaces the current choice only when it is no larger in both width and
            // height; for 1920x1080, 640x480, 320x240 the choice moves to 640x480, then 320x240,
            // but for 640x480 followed by 480x640 the first is kept.
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }
        return chosen;
    }

    // 'Closes' the current camera object
    private void close() {
        if(debug)Logit.i(myContext, tag, "close");
        // The camera is closed even if its session was never configured.
        if(mCameraDevice != null) {
            // The session is closed before its device, and both fields are nulled so a repeated
            // close() skips them.
            if(mSession != null) mSession.close();
            mCameraDevice.close();
            mCameraDevice = null;
            mSession = null;
        }
        if(mSurface != null) mSurface.release();
        if(mSurfaceTexture != null) mSurfaceTexture.release();

    }
    /*
    Class MyCameraCaptureSessionStateCallback Callbacks
        - onConfigured
        - onConfigureFailed
     */
    class MyCameraCaptureSessionStateCallback  extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            if(debug)Logit.i(myContext, tag, "onConfigured");
            // Stored so close() can close the session when the service is destroyed.
            mSession = session;
            try {
                // A repeating request keeps the torch request submitted continuously; a single
                // capture would light it only briefly.
                mSession.setRepeatingRequest(mBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
                stopSelf();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    }

    /*
        MyCameraDeviceStateCallback Callbacks
            - onOpened
            - onDisconnected
            - onError
     */
    class MyCameraDeviceStateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            if(debug)Logit.i(myContext, tag, "onOpened");
            try {
                // The preview template supplies a full set of defaults, and only the flash mode is
                // changed on top of them.
                mBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                //Turn the flash on in torch mode
                mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                List<Surface> list = new ArrayList<>();

                //Prepare an unused dummy surface
                mSurfaceTexture = new SurfaceTexture(1);
                Size size = getSmallestSize(mCameraDevice.getId());
                // The smallest supported size keeps the unused buffers as small as possible.
                mSurfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());

                mSurface = new Surface(mSurfaceTexture);

                list.add(mSurface);

                // The request target must also be among the session outputs passed in the list
                // below, or the request cannot be submitted.
                mBuilder.addTarget(mSurface);

                camera.createCaptureSession(list, new MyCameraCaptureSessionStateCallback(), null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {

        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }
    }
}
