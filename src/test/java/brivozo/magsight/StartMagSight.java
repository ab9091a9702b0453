/*
 * Test helpers that play the platform's part when MagSight starts under Robolectric.
 * launcherIntent resolves the app's launcher activity as a home screen would, and answer plays the
 * user's reply to Permit's permission request. launch chains the two into a running MagSight, and
 * showSurface hands its preview a SurfaceTexture. launch must come before showSurface, since the
 * surface goes to an activity that already exists. The single test launches on a back camera,
 * prints the controls and the repeating request, and saves a PNG screenshot under target.
 */
package brivozo.magsight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MagSight in its host, Robolectric, as a launcher would, on the camera stand-in, and
 * does the host's part: the user's Allow, the window system's surface. Not a test: run it with
 * mvn -B test -Dtest=StartMagSight
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.Device.class, DeviceCamera.Session.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMagSight {

    /** The launcher's intent for the app's MAIN/LAUNCHER activity, resolved through the PackageManager. */
    static Intent launcherIntent() {
        // Setting the package limits the query to this app's own launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; get(0) throws IndexOutOfBoundsException if the manifest declares
        // no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    }

    /** Answers the permission request of a started Permit as a user tapping Allow (or Deny). */
    static void answer(Activity permit, int result) {
        Intent request = shadowOf(permit).getNextStartedActivity();        // the system's permission screen
        // Replies for exactly the names that were asked, so a partial request (CAMERA alone) gets
        // a partial answer.
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Permissions are granted in the application shadow only on Allow, so a later permission
        // check agrees with the reply.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // The reply is delivered as the result of the recorded request, carrying parallel name and
        // result arrays with one result per name.
        shadowOf(permit).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Starts the launcher activity with these extras, allows what it asks (if it asks) and follows it to MagSight. */
    static ActivityController<MagSight> launch(Bundle extras) {
        Intent main = launcherIntent();
        // Extras go on the launcher intent so Permit can forward them to MagSight.
        if (extras != null) main.putExtras(extras);
        Activity permit = Robolectric.buildActivity(Permit.class, main).setup().get();
        // Permit only asks when something is missing. Answering an absent request would consume
        // the wrong started activity.
        if (shadowOf(permit).getLastRequestedPermission() != null) answer(permit, PackageManager.PERMISSION_GRANTED);
        // MagSight is built from the intent Permit actually started, so it sees whatever extras
        // Permit forwarded.
        return Robolectric.buildActivity(MagSight.class, shadowOf(permit).getNextStartedActivity()).setup();
    }

    /** The window system's part: the preview's SurfaceTexture, then its listener told. */
    static void showSurface(MagSight magSight, int width, int height) {
        TextureView preview = magSight.findViewById(R.id.textureView1);
        SurfaceTexture surface = new SurfaceTexture(1);
        preview.setSurfaceTexture(surface);
        // Setting the texture does not notify the listener, so it is called by hand with the given
        // size, as the window system would once the surface exists.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
        // Idling runs the queued camera callbacks, so the preview's repeating request exists when
        // this returns.
        DeviceCamera.idle();
    }

    @Test
    public void start() throws Exception {
        DeviceCamera.addBackCamera();
        MagSight magSight = launch(null).get();
        View screen = magSight.getWindow().getDecorView();
        // Here the surface takes the full decor view size instead of the 320x470 the other tests
        // use.
        showSurface(magSight, screen.getWidth(), screen.getHeight());

        SeekBar zoom = magSight.findViewById(R.id.seekBar1);
        ImageButton light = magSight.findViewById(R.id.imageButton1);
        System.out.println("On screen: " + magSight.getClass().getSimpleName());
        System.out.println("Zoom bar: " + zoom.getProgress() + " of " + zoom.getMax());
        System.out.println("Exposure bar: " + ((SeekBar) magSight.findViewById(R.id.exposureBar1)).getProgress() + " of 100");
        System.out.println("Focus bar: " + ((SeekBar) magSight.findViewById(R.id.focusBar1)).getProgress() + " of 100");
        System.out.println("Focus label: " + ((TextView) magSight.findViewById(R.id.tv_focus)).getText());
        System.out.println("Light button: " + magSight.getResources().getResourceEntryName(
                shadowOf(light.getDrawable()).getCreatedFromResId()));
        // This is null if no preview was set up, in which case the next statement throws.
        CaptureRequest preview = DeviceCamera.repeating;
        System.out.println("Camera " + DeviceCamera.open + " repeats: AF mode " + preview.get(CaptureRequest.CONTROL_AF_MODE)
                + ", crop " + preview.get(CaptureRequest.SCALER_CROP_REGION)
                + ", AE compensation " + preview.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        // NATIVE graphics mode makes draw() render real pixels into this bitmap.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // A relative path, resolved against the working directory the build runs in.
        File png = new File("target/magsight.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
