/*
 * Checks the Permit launcher activity. It requests storage and camera permissions with request
 * code 549, and once they are granted it starts MagSight with the launch intent's extras and
 * finishes. When a permission is refused, it shows an explanatory dialog whose OK button asks
 * again. StartMagSight.answer plays the user's reply to each request.
 */
package brivozo.magsight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermitTest {
    /**
     * Order matters here because assertArrayEquals compares the requested array element by
     * element.
     */
    static final String[] BOTH = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Test
    public void launchAsksForPermissionsThenStartsMagSightWithExtras() {
        // The "Light" extra is added to prove Permit forwards the launcher intent's extras to
        // MagSight.
        Intent main = StartMagSight.launcherIntent().putExtra("Light", "TurnOn");
        assertEquals(Permit.class.getName(), main.getComponent().getClassName());
        Activity permit = Robolectric.buildActivity(Permit.class, main).setup().get();
        assertArrayEquals(BOTH, shadowOf(permit).getLastRequestedPermission().requestedPermissions);
        assertEquals(549, shadowOf(permit).getLastRequestedPermission().requestCode);
        permit.onRequestPermissionsResult(549, new String[0], new int[0]);     // an interrupted request
        // Empty arrays count neither as a grant nor as a reason to finish; Permit stays open and
        // shows its dialog.
        assertFalse(permit.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // answer consumes the permission screen that Robolectric recorded as a started activity,
        // so the next started activity is MagSight.
        StartMagSight.answer(permit, PackageManager.PERMISSION_GRANTED);
        Intent started = shadowOf(permit).getNextStartedActivity();
        assertEquals(MagSight.class.getName(), started.getComponent().getClassName());
        assertEquals("TurnOn", started.getStringExtra("Light"));
        assertTrue(permit.isFinishing());
    }

    @Test
    public void grantedPermissionsStartMagSightWithoutAsking() {
        // With both permissions already granted there is no request, and MagSight starts straight
        // away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BOTH);
        Activity permit = Robolectric.buildActivity(Permit.class, StartMagSight.launcherIntent()).setup().get();
        assertNull(shadowOf(permit).getLastRequestedPermission());
        assertEquals(MagSight.class.getName(), shadowOf(permit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permit.isFinishing());
    }

    @Test
    public void refusalShowsTheDialogWhoseOkAsksAgain() {
        // Only permissions not yet granted are requested, so here the array holds CAMERA alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity permit = Robolectric.buildActivity(Permit.class, StartMagSight.launcherIntent()).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(permit).getLastRequestedPermission().requestedPermissions);

        StartMagSight.answer(permit, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(permit.getString(R.string.permit_alert_title), shadowOf(dialog).getTitle());
        assertEquals(permit.getString(R.string.permit_message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertNull(shadowOf(permit).getNextStartedActivity());

        // OK requests again. Robolectric records requestPermissions as a started activity with
        // ACTION_REQUEST_PERMISSIONS, and the new request again holds only CAMERA.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(permit).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(permit).getLastRequestedPermission().requestedPermissions);
    }
}
