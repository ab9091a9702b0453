package brivozo.magsight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Activity 'Permit' is the entry activity of the application.
 *
 * On devices lower than Marshmallow (SDK 23) the activity forwards straight off to the "MagSight" activity.
 *
 * On devices greater than or equal to Marshmallow the activity checks that the required permissions are set
 * and requests any that are missing, showing a dialogue to 'Permit' them if they are refused.
 *
 * The requested permission check code is in the onResume method. If they are all permitted the client
 * forwards off to the main activity.
 *
 */


public class Permit extends AppCompatActivity {
    //Debug
    private boolean debug = false;
    private String tag = "Permit";

    //Context
    public static Context myContext;

    //Permissions
    private final int PERMISSIONS_REQUEST_CODE = 549;
    /**
     * alreadyAsking is not saved across recreation, so a new instance asks for the permissions
     * again.
     */
    boolean alreadyAsking = false;
    boolean permissionsRefused = false;
    final List<String> permissionsList  = new ArrayList<>();

    //Dialogue
    AlertDialog.Builder alert;
    AlertDialog aDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialise debug
        debug = Logit.debug(this);

        myContext = getApplicationContext();
        if(debug)Logit.i(myContext, tag, "onCreate");

        //Set up dialogue
        alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light));
        // The dialog is created before its title and buttons are set, so aDialog has none of them.
        // Only alert.show() displays the configured dialog.
        aDialog = alert.create();
        alert.setTitle(getResources().getString(R.string.permit_alert_title));
        alert.setMessage(getResources().getString(R.string.permit_message));
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Disregard the error. These permissions ARE requested
                @SuppressLint("MissingPermission")
                String[] sa = permissionsList.toArray(new String[permissionsList.size()]);
                ActivityCompat.requestPermissions(Permit.this, sa, PERMISSIONS_REQUEST_CODE);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Close the dialogue
                dialog.dismiss();
                // Ends the whole process instead of just finishing the activity.
                System.exit(0);
            }
        });
    }


    /**
     * onResume checks the android version.
     *
     * If less than Marshmallow (6.0) the app is started directly.
     *
     * If Marshmallow or greater the permissions need to be requested at runtime.
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        if(debug)Logit.i(this, tag, "onResume");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(debug)Logit.d(this, tag, "Must get runtime permissions");
            // This guard stops onResume from re-requesting after the permission prompt pauses and
            // resumes the activity.
            if(!alreadyAsking) {
                askPermissions();
            }
        } else {
            startApp();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This dismisses aDialog, not the dialog created by alert.show().
        aDialog.dismiss();
    }

    /***************************************************************************
     *
     * Ask the user for the required permissions
     */
    private void askPermissions() {
        if(debug)Logit.i(myContext, tag, "askPermissions");

        //After asking once set this to stop repeatedly asking
        alreadyAsking = true;

        // check all the permissions required
        if(addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(debug)Logit.d(myContext, tag, "rationale needed  for WRITE_EXTERNAL_STORAGE)");
            // permissionsRefused is set but never read in this class.
            permissionsRefused = true;
        }

        if(addPermission(permissionsList, Manifest.permission.CAMERA)) {
            if(debug)Logit.d(myContext, tag, "rationale needed  for CAMERA)");
            permissionsRefused = true;
        }

        // request the permission to the end user
        if ( permissionsList.size() > 0) {
            @SuppressLint("MissingPermission")
            String[] sa = permissionsList.toArray(new String[permissionsList.size()]);
            ActivityCompat.requestPermissions(this, sa, PERMISSIONS_REQUEST_CODE);
        } else {
            startApp();
        }

    }

    /**
     * Add the permission to the list if it is not granted.
     *
     * @param permissionsList
     * @param permission
     * @return true if a rationale should be shown for the permission
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        // The permission is added only when it is missing. The return value reports only the
        // rationale flag, not whether the permission was added.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if(debug)Logit.d(myContext, tag, "adding "+permission);
            permissionsList.add(permission);
            // Check for Rationale Option
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called with the user's response to the permission request.
     *
     * Starts the app if all required permissions are granted, otherwise shows the dialogue.
     *
     * @param permsRequestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if(debug)Logit.i(myContext, tag, "onRequestPermissionsResult: "+permsRequestCode);
        switch(permsRequestCode){
            case PERMISSIONS_REQUEST_CODE:
                Map<String, Integer> perms = new HashMap<>();

                // Permissions not in the result keep their current state
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                perms.put(Manifest.permission.CAMERA, ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA));

                // Update each permission with the result of the request
                for(int i=0; i<permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                    if(debug)Logit.d(myContext, tag, i + " " + permissions[i] + " : " + grantResults[i]);
                }
                if((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                        perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                    if(debug)Logit.d(myContext, tag, "Permission Granted");
                    //All Permissions Granted
                    startApp();
                } else {
                    if(debug)Logit.d(myContext, tag, "Some Permission Denied");
                    // The Ok button re-requests the same permissionsList, and Cancel exits the
                    // process.
                    alert.show();
                }
            break;
        }
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
    }

    /******************************************************************************************
     *
     *  startApp simply forwards off to the 'MagSight' activity.
     */
    private void startApp() {
        if(debug)Logit.i(myContext, tag, "startApp");

        Intent startIntent = new Intent(Permit.this, MagSight.class);
        //If there were extras. Pass them on
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null){
            // Forwards the widget's "startup" and "Light" extras to MagSight.
            startIntent.putExtras(extras);
        }
        startActivity(startIntent);
        // Finishing removes Permit from the back stack, so Back does not return here.
        finish();
    }
}
