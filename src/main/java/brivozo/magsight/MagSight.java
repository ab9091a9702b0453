/*
 * Runs a full-screen magnifier on the rear camera. It finds a back-facing camera, sizes and
 * rotates the preview to fill a TextureView, and opens the device on a background HandlerThread.
 * It then streams a repeating preview request whose crop region, torch, focus and exposure
 * compensation follow three seek bars and a light button. One CaptureRequest.Builder is shared by
 * every control path, and each change mutates it and rebuilds the repeating request, so settings
 * accumulate. Autofocus runs as a tagged chain of one-shot captures that the capture callback
 * advances. Accelerometer readings rotate the light button and zoom toast, and flash state and
 * zoom level are saved on pause and reloaded on resume.
 */
package brivozo.magsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for clicks, touches, the texture surface, the accelerometer and
 * all three seek bars, so each callback tells its sources apart by comparing view ids or SeekBar
 * instances.
 */
public class MagSight extends Activity implements View.OnClickListener, TextureView.SurfaceTextureListener,
        View.OnTouchListener,SensorEventListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Read from Logit.debug in onCreate; the Logit calls in this class are guarded by this flag.
     */
    private boolean debug = false;
    private String tag = "MagSight";
    private Context myContext;
    /**
     * Sentinel for an accelerometer reading too flat to give an angle; it leaves the previous
     * quarter-turn bucket in place.
     */
    private int ORIENTATION_UNKNOWN = -1;
    private boolean cameraFull = false;
    /**
     * Filled in by cameraCharacteristics; manualFocusOn is the current focus mode and toggleFocus
     * only flips it when canManualFocus is set.
     */
    private boolean canManualFocus=false,manualFocusOn=false,canAECompensate=false,focusMeteringCapable=false;
    private boolean cameraIsPortrait=false;
    /**
     * Last logged focus and exposure state lines; process compares against them so only changes
     * reach the log.
     */
    private String focusDebug="No State",exposureDebug="No State";
    /**
     * Set in lockFocus and cleared when the FOCUS_TAG capture completes; it appears only in the
     * debug focus state line.
     */
    private boolean focusRequested=false;
    /**
     * Set by onTouch and cleared by the next lockFocus, which uses it to decide whether to send
     * focusAreaTouch as the autofocus region.
     */
    private boolean touchToFocus=false;
    /**
     * Closest focus of the lens in diopters as the camera reports it; manual focus distances are
     * fractions of it, and 0 means infinity.
     */
    private float minFocusDistance;
    private long maxDuration;
    /**
     * Exposure compensation bounds in steps and the value currently applied from exposureBar1;
     * compensation stays 0 until that bar is moved.
     */
    private int maxCompensation,minCompensation,compensation;
    TextView mToastText;
    View mToastView;
    private RelativeLayout rl_exposure, rl_focus;
    private TextView tv_focus;
    /**
     * Touch-point metering rectangle in active-array coordinates, built in onTouch and consumed by
     * lockFocus.
     */
    MeteringRectangle focusAreaTouch;
    private float focusDistance;
    // Handle all sensor data
    private SensorManager mSensorManager;
    /**
     * Indexes into SensorEvent.values for the accelerometer's three axes.
     */
    private static final int _DATA_X = 0;
    private static final int _DATA_Y = 1;
    private static final int _DATA_Z = 2;
    // State variables
    private SeekBar seekBar1,exposureBar1,focusBar1;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * The one builder every control modifies; each value written to it stays in later requests
     * built from it, including the crop region, torch and AF regions.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private TextureView mTextureView;
    private ImageButton mLightButton;
    private Toast mToast;
    private String cameraId;
    private Size mPreviewSize;
    private CameraCharacteristics cc=null;
    private CaptureRequest mPreviewCaptureRequest;
    private boolean mFlashMode;
    /**
     * Looper for camera device, session and capture callbacks; started in onResume and stopped in
     * onPause, so it exists only while the camera may be open.
     */
    private HandlerThread mBackThread;
    private Handler mBackHandler;
    /**
     * Sensor active array rectangle; displayPowerView crops within it and onTouch scales touch
     * points to it.
     */
    private Rect mZoomSize;
    /**
     * mOrientationDeg is the last accelerometer angle in degrees or ORIENTATION_UNKNOWN,
     * tempOrientRounded its quarter-turn bucket 0 to 3, and mOrientationRounded the bucket the
     * views are currently turned to.
     */
    public int mOrientationRounded,mOrientationDeg,tempOrientRounded;
    private int sensorOrientation;
    /**
     * Zoom step 0 to 10 from seekBar1, saved as ZoomLevel; as a boxed Integer it is null until
     * loadPreferences runs, so it must be loaded before any use that unboxes it.
     */
    private Integer mZoomLevel;
    private boolean mHasFlash;
    private Float mMaxZoom;
    /**
     * Display rotation captured once in onCreate; lockOrientation and transformSurface read this
     * copy rather than the live value.
     */
    private int rotation=0;
    // Preferences
    SharedPreferences prefs;
//__________________________________________________________________________________________________
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debug = Logit.debug(this);
        myContext=getApplicationContext();                // Set Application context for logging
if(debug) Logit.i(myContext, tag, "onCreate");
if(debug) Logit.i(myContext, tag, "Build: " + Build.VERSION.SDK_INT);

        // The instanceof check installs the crash handler once per process, so re-creating the
        // activity does not wrap it again; the handler receives the app's external files
        // directory.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)){
            Thread.setDefaultUncaughtExceptionHandler(new
                    CustomExceptionHandler(getExternalFilesDir(null).getPath()));}
        
        setContentView(R.layout.activity_mag_sight);
        // Rotation is read before lockOrientation because the lock decision and transformSurface
        // both depend on it.
        rotation=getWindowManager().getDefaultDisplay().getRotation();
        lockOrientation();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sticky immersive mode keeps the status bar hidden so the preview fills the screen.
        getWindow().getDecorView().setSystemUiVisibility
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mTextureView =(TextureView) findViewById(R.id.textureView1);
        mLightButton=(ImageButton) findViewById(R.id.imageButton1);
        mLightButton.setImageResource(R.mipmap.b_light_off);
        seekBar1=(SeekBar)findViewById(R.id.seekBar1);
        exposureBar1=(SeekBar)findViewById(R.id.exposureBar1);
        focusBar1=(SeekBar)findViewById(R.id.focusBar1);
        tv_focus=(TextView)findViewById(R.id.tv_focus);
        // One Toast with a custom centred layout is built here and reused; showToast only changes
        // its text and shows it again.
        mToast=new Toast(myContext);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mToastView=inflater.inflate(R.layout.toast_power, null);
        mToast.setView(mToastView);
        mToastText=(TextView)mToastView.findViewById(R.id.toast_text);
    }
    @Override
    public void onResume(){
        super.onResume();
if(debug) Logit.i(myContext, tag, "onResume");

        // The background thread starts first because openCamera passes mBackHandler, which
        // stopBackThread clears in onPause.
        startBackThread();
        // Preferences load before the seek bar setup below, which unboxes mZoomLevel.
        loadPreferences();

        mLightButton.setOnClickListener(this);
        mTextureView.setOnClickListener(this);
        mTextureView.setOnTouchListener(this);
        // On the first resume the listener is attached only afterwards, so this default does not
        // run onProgressChanged.
        focusBar1.setProgress(25);
        focusBar1.setOnSeekBarChangeListener(this);

        // When the surface already exists, as after a pause, set-up runs now; otherwise
        // onSurfaceTextureAvailable runs the same three steps in the same order, since initCamera
        // must choose cameraId and mPreviewSize before the transform and the open.
        if (mTextureView.isAvailable()) {           // Wait for camera surface to be ready
            initCamera(mTextureView.getWidth(), mTextureView.getHeight());
            transformSurface(mTextureView.getWidth(), mTextureView.getHeight());
            openCamera();
        } else {
            mTextureView.setSurfaceTextureListener(this);
        }
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor
                (Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // A Light extra equal to TurnOn forces the torch on, overriding the FlashMode just loaded;
        // any other value or no extra keeps the saved state.
        Intent intent = getIntent();                                            // If flash is requested
        String lightMode = intent.getStringExtra("Light");                      // start with it on
        if (lightMode != null) if (lightMode.equals("TurnOn")) mFlashMode = true;
        if (mFlashMode) mLightButton.setImageResource(R.mipmap.b_light_on);
        // Ten zoom steps; displayPowerView turns each step into a crop of the sensor array.
        seekBar1.setMax(10);                    // Initialize seekbar, Listen for changes
        seekBar1.setProgress(mZoomLevel);
        seekBar1.setOnSeekBarChangeListener(this);
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    protected void onStart(){
        super.onStart();
if(debug) Logit.i(myContext, tag, "onStart");
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    protected void onStop(){
        super.onStop();
if(debug) Logit.i(myContext, tag, "onStop");
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed(){
if(debug) Logit.i(myContext, tag, "onBackPressed");
        // Clearing mFlashMode here also makes onPause, which follows finish, save FlashMode as
        // false.
        mFlashMode=false;
        try {
            if (mCameraCaptureSession != null) mCameraCaptureSession.stopRepeating();   // so flash doesn't stay on after quitting
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        finish();
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    protected void onPause(){
if(debug) Logit.i(myContext, tag, "onPause");
        // The camera closes before the thread that receives its callbacks is stopped; prefs is set
        // here because onResume always loads it before a pause.
        closeCamera();
        stopBackThread();
        mSensorManager.unregisterListener(this);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putBoolean("FlashMode", mFlashMode);
        editor.putInt("ZoomLevel", mZoomLevel);
        editor.commit();
        super.onPause();
    }
    //-----------------------------------------------------------------------------------------------
    private void initCamera(int width, int height){
if(debug) Logit.i(myContext, tag, "initCamera for width=" + Integer.toString(width) + ", Height=" +
    Integer.toString(height));
        CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // cc is overwritten for each camera examined; when a back-facing one is found the loop
            // breaks, leaving cc and cameraId on that camera for cameraCharacteristics.
            for (String id : mCameraManager.getCameraIdList()){
                cc=mCameraManager.getCameraCharacteristics(id);
                if (cc.get(CameraCharacteristics.LENS_FACING)== CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId=id;
if(debug) Logit.d(myContext,tag,"Using rear camera");
                    break;
                }
            }
            // With no back camera cameraId stays null, the dialog ends the process on Ok, and
            // openCamera returns at once because of the null id.
            if (cameraId==null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.no_rear_camera_title));
                alert.setMessage(getResources().getString(R.string.no_rear_camera_message));
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
                alert.show();
                return;
            }
            cameraCharacteristics();
            StreamConfigurationMap streamMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The size is picked from the SurfaceTexture output sizes against the view dimensions
            // passed in.
            mPreviewSize=getPreviewSize(streamMap.getOutputSizes (SurfaceTexture.class), width, height);
if(debug) Logit.d(myContext,tag,"Using preview size " + mPreviewSize.toString());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------------------------
    private void cameraCharacteristics() {
if(debug) Logit.i(myContext, tag, "cameraCharacteristics");
        if (cc==null) if (debug) Logit.i(myContext,tag,"No Camera Characteristics");
        int cameraLevel=cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (cameraLevel== CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) cameraFull=true;
if(debug) Logit.d(myContext,tag,"Hardware Level = " +Integer.toString(cameraLevel));
if(debug) Logit.d(myContext,tag,"Capabilities List");
        int[] capabilities=cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        for (int i=0;i<capabilities.length;i++) {
            // MANUAL_SENSOR is what enables manual focus.
            if (capabilities[i]==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
if(debug) Logit.d(myContext,tag,"BACKWARD_COMPATIBLE");
            } else if(capabilities[i]==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) {
if(debug) Logit.d(myContext,tag,"MANUAL_POST_PROCESSING");
            } else if(capabilities[i]==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                canManualFocus=true;
if(debug) Logit.d(myContext,tag,"MANUAL_SENSOR");
            } else if(capabilities[i]==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) {
if(debug) Logit.d(myContext,tag,"RAW");
            } else if(capabilities[i]==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS) {
if(debug) Logit.d(myContext,tag,"READ_SENSOR_SETTINGS");
            } else if(capabilities[i]==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE) {
if(debug) Logit.d(myContext,tag,"BURST_CAPTURE");
            } else if(capabilities[i]==CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO) {
if(debug) Logit.d(myContext,tag,"CONSTRAINED_HIGH_SPEED_VIDEO");
        } else {
if(debug) Logit.d(myContext,tag,Integer.toString
(capabilities[i]));
        }
    }
if(debug) Logit.d(myContext,tag,"End Capabilities List");

        mMaxZoom=cc.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)*10;
if(debug) Logit.d(myContext,tag,"MaxZoom = " + Float.toString(mMaxZoom));

        // The active array is the coordinate space for SCALER_CROP_REGION and AF metering
        // rectangles, which is why zoom and touch focus both scale to it.
        mZoomSize=cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
if(debug) Logit.d(myContext,tag,"ZoomSize = " + mZoomSize.toString());

        mHasFlash=cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

        // Touch focus regions are only sent when the camera accepts at least one AF region.
        focusMeteringCapable = cc.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1;
if(debug) Logit.d(myContext,tag,"focusMeteringCapable = " + focusMeteringCapable);

    // Mounting at 90 or 270 degrees sets cameraIsPortrait; transformSurface separately swaps
    // preview width and height only for exactly 90.
    sensorOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            cameraIsPortrait=true;
        }
if(debug) Logit.d(myContext,tag,"Sensor Orientation = " + Integer.toString(sensorOrientation)
    + "-" + cameraIsPortrait);

        // Manual Focus
        if (canManualFocus) {                        //Manual Focus constructs
            // A camera that reports no minimum focus distance is treated as unable to focus
            // manually even when MANUAL_SENSOR is listed.
            if (cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) != null) {
                minFocusDistance = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            } else {
                canManualFocus = false;
            }
if(debug) Logit.d(myContext, tag, "minFocus = " + minFocusDistance);
        }

        maxDuration=cc.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
if(debug) Logit.d(myContext,tag,"maxDuration = " + maxDuration);
        //Exposure Compensation
        Range<Integer> aeComp = cc.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        minCompensation = aeComp.getLower();
        maxCompensation = aeComp.getUpper();
        // Compensation counts as supported only when both bounds are nonzero; only then is
        // exposureBar1 centred and attached. With a range of -12 to 12, progress 50 maps to (24 *
        // 0.5) - 12 = 0, matching the initial compensation.
        if (minCompensation != 0 && maxCompensation != 0) {
            canAECompensate = true;
            exposureBar1.setProgress(50);
            exposureBar1.setOnSeekBarChangeListener(this);
        }
if(debug) Logit.d(myContext,tag,"ae compensate = " + minCompensation + "," + maxCompensation);
    }
    //-----------------------------------------------------------------------------------------------
    private void startBackThread() {
if(debug) Logit.i(myContext, tag, "startBackThread");
        mBackThread = new HandlerThread("MagSight Back Thread");
        mBackThread.start();
        mBackHandler = new Handler(mBackThread.getLooper());
    }
    //-----------------------------------------------------------------------------------------------
    private void stopBackThread() {
if(debug) Logit.i(myContext, tag, "stopBackThread");
        // quitSafely lets callbacks already queued finish, and join waits for the thread to end
        // before both references are cleared.
        mBackThread.quitSafely();
        try {
            mBackThread.join();
            mBackThread = null;
            mBackHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------------------------
    private void closeCamera(){
if (debug) Logit.i(myContext,tag,"closeCamera");
        if (null != mCameraCaptureSession) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }
    //-----------------------------------------------------------------------------------------------
    private void openCamera(){
        // No rear camera was found, so there is nothing to open.
        if (cameraId==null) return;
if (debug) Logit.i(myContext,tag,"openCamera");
        CameraManager mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
                // Device state callbacks, and so onOpened and previewOnScreen, run on the
                // background thread.
                mCameraManager.openCamera(cameraId, mCameraDeviceStateCallback, mBackHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------------------------
    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
if(debug) Logit.d(myContext,tag,"Camera Opened");
            mCameraDevice = camera;
            previewOnScreen();
        }
        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            mCameraDevice = null;
        }
        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
        }
    };
    //-----------------------------------------------------------------------------------------------
    private void transformSurface(int w,int h){
if(debug) Logit.i(myContext, tag, "transformSurface");
        if (mPreviewSize == null || mTextureView == null) return;
        Matrix transform = new Matrix();
        RectF textureRectF = new RectF(0, 0, w, h);
        RectF previewRectF;
        if (sensorOrientation==90) {
            previewRectF=new RectF(0,0,mPreviewSize.getHeight(),mPreviewSize.getWidth());
        } else {
            previewRectF=new RectF(0,0,mPreviewSize.getWidth(),mPreviewSize.getHeight());
        }
        float centerX=textureRectF.centerX();
        float centerY=textureRectF.centerY();
if(debug) Logit.i(myContext, tag, "Screen Rotation = " + Integer.toString(rotation));
        if(rotation==Surface.ROTATION_90||rotation==Surface.ROTATION_270){
            previewRectF.offset(centerX - previewRectF.centerX(), centerY - previewRectF.centerY());
            transform.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);
            // For a 1920 by 1080 view and a 1280 by 720 preview both ratios are 1.5; when they
            // differ the larger wins, so the excess is cropped rather than leaving bars.
            float scale = Math.max((float)w/mPreviewSize.getWidth(),(float)h/mPreviewSize.getHeight());
            transform.postScale(scale, scale, centerX, centerY);
            transform.postRotate(90*(rotation-2),centerX,centerY);
        } else if (rotation==Surface.ROTATION_180){
            transform.postRotate(90*rotation,centerX,centerY);
        }
        mTextureView.setTransform(transform);
    }
    //-----------------------------------------------------------------------------------------------
    private void previewOnScreen(){
if(debug) Logit.i(myContext,tag,"previewOnScreen");
        try{
            SurfaceTexture surfaceTexture=mTextureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(),mPreviewSize.getHeight());
            Surface previewSurface=new Surface(surfaceTexture);
            mPreviewRequestBuilder=mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(previewSurface);

            if (manualFocusOn){
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF);
                // A distance of 0 diopters is infinity, so a session started in manual mode
                // focuses far until the focus bar is moved.
                mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
            } else {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
            if (canAECompensate) {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                            compensation);
            }
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                        CaptureRequest.CONTROL_AWB_MODE_AUTO);
            if (mFlashMode) {
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }

            // The null handler delivers session callbacks on the calling thread's looper, which is
            // the background thread because this runs from onOpened.
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                new CameraCaptureSession.StateCallback(){
                    @Override
                    public void onConfigured(CameraCaptureSession session){
                        // The device may have been closed by onPause or an error while the session
                        // was configuring; then the session is not used.
                        if (mCameraDevice==null) return;
                        mCameraCaptureSession=session;
                        // Zoom crop first, then the repeating request and exposure compensation,
                        // and last an autofocus trigger after the 800 ms wait in lockFocus(true).
                        displayPowerView(mZoomLevel);
                        startRepeatRequest();
                        initExposure();
                        lockFocus(true);
                    }
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session){
if(debug) Logit.d(myContext,tag,"Camera Session Failed");
                    }
                }, null);
        } catch (CameraAccessException e){
                e.printStackTrace();
        }
    }
    //-----------------------------------------------------------------------------------------------
    private void lockFocus(boolean wait){                     // Set Auto Focus trigger
        if (manualFocusOn) toggleFocus();
if(debug) Logit.i(myContext, tag, "lockFocus");
        if (wait) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
        }}
        focusRequested=true;
        try {
            // Without a builder or session nothing is sent, though focusRequested has already been
            // set.
            if (mPreviewRequestBuilder != null && mCameraCaptureSession != null) {
                mCameraCaptureSession.stopRepeating();
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                // The touch region is applied once per touch; because the builder keeps it, later
                // triggers without a new touch reuse the last region.
                if (focusMeteringCapable && touchToFocus) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                            new MeteringRectangle[]{focusAreaTouch});
                    touchToFocus=false;
                }
                // The tag tells process in the capture callback to send the idle trigger when this
                // capture completes.
                mPreviewRequestBuilder.setTag("FOCUS_TAG");
                mPreviewCaptureRequest = mPreviewRequestBuilder.build();
                mCameraCaptureSession.capture(mPreviewCaptureRequest, mCameraCaptureCallback, mBackHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
    }}
    //-----------------------------------------------------------------------------------------------
    private void cancelFocus(boolean wait){        // Reset Auto Focus Trigger, call after capture
if(debug) Logit.i(myContext, tag, "cancelFocus");
        if (wait) {try {
                Thread.sleep(800);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
        }}
        try {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequestBuilder.setTag("Focused");
            mPreviewCaptureRequest = mPreviewRequestBuilder.build();
            mCameraCaptureSession.capture(mPreviewCaptureRequest, mCameraCaptureCallback, mBackHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
    }}
    //-----------------------------------------------------------------------------------------------
    @SuppressWarnings("Deprecated")
    private void toggleLight(){
if(debug) Logit.i(myContext, tag, "toggleLight");
        if (mHasFlash) {
            try {
                if (mCameraCaptureSession != null) mCameraCaptureSession.stopRepeating();
                if (mFlashMode) {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                    mLightButton.setImageResource(R.mipmap.b_light_off);
                } else {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_TORCH);
                    mLightButton.setImageResource(R.mipmap.b_light_on);
                }
                mFlashMode = !mFlashMode;
                startRepeatRequest();
            } catch (CameraAccessException e) {
                e.printStackTrace();}
            if (!manualFocusOn) lockFocus(true);
        } else {
            Toast.makeText(myContext,getResources().getString(R.string.flashlight_not_avail), Toast.LENGTH_SHORT).show();
if(debug) Logit.i(myContext,tag,"No Flash");
        }
    }
    //-----------------------------------------------------------------------------------------------
    private void toggleFocus(){
        if (canManualFocus) {
            manualFocusOn = !manualFocusOn;
            if (manualFocusOn) {
                tv_focus.setVisibility(View.INVISIBLE);
                focusDistance = minFocusDistance * 0.5f;
                // This bar's listener is this activity, so when the bar was not already at 50 this
                // runs onProgressChanged with manualFocusOn already true, recomputing
                // focusDistance as minFocusDistance * 0.5 and restarting repeating; a drag that
                // switched to manual therefore ends at the middle.
                focusBar1.setProgress(50);
                if (mPreviewRequestBuilder != null) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_OFF);
                    mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
if(debug) Logit.i(myContext,tag,"toggleFocus, " + String.valueOf(manualFocusOn));
                    startRepeatRequest();
                }
            } else {
                // onConfigured reaches this through lockFocus on the camera thread, and only the UI
                // thread may change a view.
                runOnUiThread(new Runnable() {
                    public void run() {tv_focus.setVisibility(View.VISIBLE);}});
                if (mPreviewRequestBuilder != null) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
if (debug) Logit.i(myContext,tag,"toggleFocus, " + String.valueOf(manualFocusOn));
                    lockFocus(true);
                }
            }}
        else {
            Toast.makeText(myContext,getResources().getString(R.string.focus_not_avail),Toast.LENGTH_SHORT).show();
            if (debug) Logit.i(myContext,tag,"No Manual Focus");
    }}
    //-----------------------------------------------------------------------------------------------
    private void initExposure(){
        if (debug) Logit.i(myContext,tag,"initExposure");
        if (canAECompensate){
            if (mPreviewRequestBuilder != null){
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // The compensation follows the position of the exposure bar.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,compensation);
                startRepeatRequest();
            }
    }}
    //-----------------------------------------------------------------------------------------------
    private Size getPreviewSize(Size[] mapSizes,int width,int height){
        if (debug) Logit.i(myContext,tag,"getPreviewSize");
        List<Size> sizes = new ArrayList<>();
        for (Size option : mapSizes) {
            //fits app screen
            if (width > height) {
                if (option.getWidth() > width && option.getHeight() > height) {
                        sizes.add(option);
                }
            } else {
                if (option.getWidth() > height && option.getHeight() > width) {
                    sizes.add(option);
        }}}
        return sizes.size() > 0 ? Collections.min(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                return Long.signum(lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight());
            }
        }) : mapSizes[0];
    }
    //-----------------------------------------------------------------------------------------------
    private void showToast(){
        if (debug) Logit.i(myContext,tag,"showToast ");
        String s=Integer.toString(mZoomLevel) + getResources().getString(R.string.mag_power_symbol);
        mToastText.setText(s);
        mToast.show();
    }
    //-----------------------------------------------------------------------------------------------
    private void rotateViews(int newOrientation){
        if (debug) Logit.i(myContext,tag,"rotateViews");
        float direction = 0f;
        if (newOrientation - mOrientationRounded == 1) direction = 1f;
        if (newOrientation - mOrientationRounded == -1) direction = -1f;
        if (newOrientation == 0 && mOrientationRounded == 3) direction = 1f;
        if (newOrientation == 3 && mOrientationRounded == 0) direction = -1f;

        // animation for Light button only
if(debug) Logit.d(myContext,tag,mOrientationRounded + "," + newOrientation + "," + direction);
        if (direction !=0) {
            RotateAnimation rotateLight = new RotateAnimation(90*direction, 0,
                    mLightButton.getWidth() / 2f, mLightButton.getHeight() / 2f);
            rotateLight.setInterpolator(new LinearInterpolator());
            rotateLight.setDuration(700);
            mLightButton.startAnimation(rotateLight);}
            // Runs whether or not an animation started above; the final angle is -90 times the
            // bucket, so bucket 1 gives -90 and bucket 3 gives -270.
            mLightButton.setRotation(newOrientation*-1*90);
            mToastText.setRotation(newOrientation*-1*90);

        // Storing the bucket stops onSensorChanged from calling this again until the bucket
        // changes.
        mOrientationRounded=newOrientation;
    }
    //-----------------------------------------------------------------------------------------------
    private void displayPowerView(int power) {
if(debug) Logit.i(myContext, tag, "displayPowerView ");
        int minWAllow = (int) (mZoomSize.width() * .40);
        int minHAllow = (int) (mZoomSize.height() * .40);
        minWAllow /= 10;
        minHAllow /= 10;
        minWAllow *= power;
        minHAllow *= power;
        Rect zoom = (new Rect(minWAllow, minHAllow, mZoomSize.width()-minWAllow,
                mZoomSize.height()-minHAllow));
if(debug) Logit.d(myContext, tag, "Zoom = " + zoom.toString());
        // Without a builder the crop is not stored; onConfigured calls this again with mZoomLevel
        // once the session exists.
        if (mPreviewRequestBuilder!=null){
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
            startRepeatRequest();
    }}
    //-----------------------------------------------------------------------------------------------
    private void startRepeatRequest(){
if(debug) Logit.i(myContext, tag, "startRepeatRequest");
        try {
            mPreviewRequestBuilder.setTag("");
            mPreviewCaptureRequest = mPreviewRequestBuilder.build();
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.setRepeatingRequest(mPreviewCaptureRequest, mCameraCaptureCallback, mBackHandler);
    }} catch (CameraAccessException e) {
            e.printStackTrace();
    }}
    //-----------------------------------------------------------------------------------------------
    private void loadPreferences(){
if(debug) Logit.i(myContext, tag, "loadPreferences");
        prefs=PreferenceManager.getDefaultSharedPreferences(this);
        mFlashMode=prefs.getBoolean("FlashMode", false);
        mZoomLevel=prefs.getInt("ZoomLevel", 0);
if (debug) {try {Map<String, ?> keys = prefs.getAll();
                Logit.d(myContext,tag,"Preferences List");
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    Logit.d(myContext,"pref",entry.getKey() + ": " +
                            entry.getValue().toString());
                }Logit.d(myContext,tag,"End of preferences");
            } catch (NullPointerException e) {
                Logit.d(myContext,tag,"preference list error"); }
        }
    }
    //-----------------------------------------------------------------------------------------------
    private void lockOrientation() {
        if (debug) Logit.i(myContext,tag,"lockOrientation");
        if (debug) Logit.d(myContext,tag,"Rotation = " + Integer.toString(rotation));
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)||
        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (debug) Logit.d(myContext,tag,"Locking = PORTRAIT");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (debug) Logit.d(myContext,tag,"Locking = LANDSCAPE");
    }}
//__________________________________________________________________________________________________
    // Interface Methods ____________________________
    @Override
    public void onClick(View v) {
if(debug) Logit.i(myContext, tag, "onClick");
        if (v.getId()==mTextureView.getId()) {
            tv_focus.setVisibility(View.VISIBLE);
            lockFocus(false);                // If camera in focus mode, grab next focus
        }
        if (v.getId()==mLightButton.getId()){
            toggleLight();
    }}
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,int width, int height) {
if(debug) Logit.i(myContext, tag, "onSurfaceTextureAvailable");
        initCamera(width, height);
        transformSurface(width,height);
        openCamera();
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public boolean onTouch(View v, MotionEvent event) {             // Only listening for Action_Down
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (debug) Logit.i(myContext, tag, "onTouch");
                int y = (int) ((event.getX() / mTextureView.getWidth()) * mZoomSize.height());
                int x = (int) ((event.getY() / mTextureView.getHeight()) * mZoomSize.width());

                //create touch area around the touched point for metering
                focusAreaTouch = new MeteringRectangle(Math.max(x-150, 0), Math.max(y-150,0), 300, 300,
                        MeteringRectangle.METERING_WEIGHT_MAX - 1);
if(debug) Logit.d(myContext,tag,"Using metering= " + focusAreaTouch.toString());
                touchToFocus=true;
            }
        // Returning false lets click handling continue, so onClick still runs for the same tap.
        return false;
    }
    //-----------------------------------------------------------------------------------------------
    private CameraCaptureSession.CaptureCallback mCameraCaptureCallback = new CameraCaptureSession.
            CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp,
                                     long frameNumber){
        super.onCaptureStarted(session,request,timestamp,frameNumber);
        }
        //---------------------------------------------------------------------------------------
        @Override
        public void onCaptureCompleted(CameraCaptureSession session,CaptureRequest request,
                                       TotalCaptureResult result) {
            process(request, result);
        }
        //---------------------------------------------------------------------------------------
        private void process(CaptureRequest request, CaptureResult result){
            // Missing result keys leave both states and the compensation at 0.
            int afState=0,aeState=0,aeComp;
            if(result.get(CaptureResult.CONTROL_AF_STATE)!=null)
                afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if(result.get(CaptureResult.CONTROL_AE_STATE)!=null)
                aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if(result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)!=null)
                aeComp = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
            else aeComp=0;
if (debug) {
                String focusState="";
                if (CaptureResult.CONTROL_AF_STATE_INACTIVE == afState) focusState = "Inactive";
                if (CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN == afState) focusState = "Passive-Scan";
                if (CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED == afState) focusState = "Passive-Focused";
                if (CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN == afState) focusState = "Active-Scan";
                if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState) focusState = "Focus-Locked";
                if (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) focusState = "Not-Focus-Locked";
                if (CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED == afState) focusState = "Passive-Unfocused";
                String now="afState= " + focusState + ", " + String.valueOf(focusRequested);
                if (!focusDebug.equals(now)) {
                        Logit.d(myContext,tag,now);
                        focusDebug = now;
        }}
if (debug) {
                String exposureState="";
                if (CaptureResult.CONTROL_AE_STATE_INACTIVE == aeState) exposureState = "Inactive";
                if (CaptureResult.CONTROL_AE_STATE_SEARCHING == aeState) exposureState = "Searching";
                if (CaptureResult.CONTROL_AE_STATE_CONVERGED == aeState) exposureState = "Converged";
                if (CaptureResult.CONTROL_AE_STATE_LOCKED == aeState) exposureState = "Locked";
                if (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState) exposureState = "Flash Req";
                if (CaptureResult.CONTROL_AE_STATE_PRECAPTURE == aeState) exposureState = "Precapture";
                String now="aeState= " + exposureState + ",AE Compensation= " + aeComp;
                if (!exposureDebug.equals(now)) {
                        Logit.d(myContext,tag,now);
                        exposureDebug = now;
        }}
            // Autofocus triggered, now reset the trigger
            if (request.getTag()=="FOCUS_TAG"){
if (debug) Logit.i(myContext,tag,"FOCUS_TAG received");
                focusRequested=false;
                cancelFocus(false);
            }
            // Trigger reset received, now resume repeat request
            if (request.getTag()=="Focused"){
if (debug) Logit.i(myContext,tag,"Focused received");
                // This ends the focus chain; the repeating frames that follow carry the empty tag
                // and pass through.
                startRepeatRequest();
    }}};
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onSensorChanged(SensorEvent event){
        float[] mValues = event.values;           // Orientation from accelerometer
        int _orientation=ORIENTATION_UNKNOWN;
        float X = -mValues[_DATA_X];
        float Y = -mValues[_DATA_Y];
        float Z = -mValues[_DATA_Z];
        float magnitude = X * X + Y * Y;        // Don't trust the angle if the magnitude is small compared
        if (4 * magnitude >= Z * Z) {            // to the other dimensions
            float OneEightyOverPi = 57.29577957855f;
            float angle = (float) Math.atan2(-Y, X) * OneEightyOverPi;
            // With Y = 0 and X = -9.8, atan2(0, -9.8) is 180 degrees and 90 - 180 = -90, which the
            // loops below bring to 270.
            _orientation = 90 - Math.round(angle);
            while (_orientation >= 360) _orientation -= 360;            // normalize to 0 - 359 range
            while (_orientation < 0) _orientation += 360;
        }
        // Buckets are recomputed only when the degree value changes, while the bucket comparison
        // below runs on every event.
        if (_orientation != mOrientationDeg) {
            mOrientationDeg = _orientation;
            if (mOrientationDeg != ORIENTATION_UNKNOWN) {
                // The degrees are bucketed into quarter turns 0 to 3, each centred on a multiple
                // of 90. For example 100 gives 1, 200 gives 2, 300 gives 3, and both 10 and 350
                // give 0. ORIENTATION_UNKNOWN leaves tempOrientRounded unchanged.
                if (mOrientationDeg > 45 && mOrientationDeg <= 315) {
                    if (mOrientationDeg > 45 && mOrientationDeg <= 135) {
                        tempOrientRounded = 1;
                    } else if (mOrientationDeg > 135 && mOrientationDeg <= 225) {
                        tempOrientRounded = 2;
                    } else if (mOrientationDeg > 225 && mOrientationDeg <= 315) {
                        tempOrientRounded = 3;
                    }
                } else {
                    tempOrientRounded = 0;}
            }
        }
        // A new bucket turns the views, and rotateViews stores it as mOrientationRounded.
        if (mOrientationRounded != tempOrientRounded) {
if(debug) Logit.d(myContext,tag,"Orienation now " + tempOrientRounded);
                rotateViews(tempOrientRounded);
    }}
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(seekBar1)) {
            // A zoom change recrops, starts a focus pass without waiting when autofocus is in use,
            // and shows the new step in the toast.
            mZoomLevel=seekBar.getProgress();
if(debug) Logit.d(myContext, tag, "Seekbar changed, Zoom to: " + Integer.toString(mZoomLevel));
            displayPowerView(mZoomLevel);
            if (!manualFocusOn) lockFocus(false);
            showToast();
        }
        if (seekBar.equals(focusBar1)) {
            if (canManualFocus){
                // focusDistance is a percentage of minFocusDistance: with a minimum of 10
                // diopters, progress 30 gives 3 diopters (about 33 cm) and progress 0 gives
                // infinity. The first move while in autofocus switches to manual through
                // toggleFocus instead of applying this value.
                focusDistance=minFocusDistance*(progress/100f);
if(debug) Logit.d(myContext,tag,"Seekbar changed, Focus to: " + Float.toString(focusDistance));
                if (!manualFocusOn) {
                    toggleFocus();                          // this should also change focus to middle
                } else{
                    if (mPreviewRequestBuilder != null) {
                        mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance);
                        startRepeatRequest();
        }}}}
        if (seekBar.equals(exposureBar1)) {
            if (canAECompensate) {
                // Maps progress linearly onto the range and truncates: with -12 to 12, progress 75
                // gives (int)(24 * 0.75) - 12 = 6, progress 0 gives -12 and progress 100 gives 12.
                compensation=(int)((maxCompensation-minCompensation)*(progress/100f))+minCompensation;
if(debug) Logit.d(myContext,tag,"Seekbar changed, Compensation to: " + compensation);
                if (mPreviewRequestBuilder != null) {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                            compensation);
                    startRepeatRequest();
                }
            } else {
                Toast.makeText(myContext,getResources().getString(R.string.exposure_not_avail),Toast.LENGTH_SHORT).show();
        if (debug) Logit.i(myContext, tag, "No Manual Exposure");
    }}}
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    //-----------------------------------------------------------------------------------------------
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // When a focus drag ends, the focus indicator is hidden if manual focus is possible;
        // otherwise the not-available toast appears again.
        if (seekBar.equals(focusBar1)) {
            if (canManualFocus) {
                tv_focus.setVisibility(View.INVISIBLE);
            } else {
                Toast.makeText(myContext,getResources().getString(R.string.focus_not_avail),Toast.LENGTH_SHORT).show();
                if (debug) Logit.i(myContext,tag,"No Manual Focus");
    }}}
//__________________________________________________________________________________________________
}
