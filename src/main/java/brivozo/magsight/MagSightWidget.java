/*
 * Home-screen widget with two buttons, a light toggle and a magnifier, each wired to a broadcast
 * back to this same class. onReceive acts on the action: it redraws on ACTION_UPDATE_LIGHT, starts
 * or stops the FlashLight service on ACTION_TOGGLE_LIGHT, and opens Permit on
 * ACTION_START_MAGSIGHT. Torch state lives in the static fields, which FlashLight writes when it
 * starts and is destroyed. onUpdate draws the light icon from lightServiceState and re-attaches
 * both click intents to every widget instance.
 */
package brivozo.magsight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MagSightWidget extends AppWidgetProvider {
    /**
     * Custom intent actions; onReceive compares them with equals, so sender and receiver must use
     * these same strings.
     */
    public static String ACTION_TOGGLE_LIGHT = "ToggleLightService";
    public static String ACTION_UPDATE_LIGHT = "UpdateLightService";
    public static String ACTION_START_MAGSIGHT = "StartMagSight";

    /**
     * Static and process-wide, so they reset to "not running" and "Off" whenever the app process
     * is recreated.
     */
    public static boolean lightServiceRunning = false;
    public static String lightServiceState = "Off";

    private Context myContext;

    // Debug
    private boolean debug = false;
    private String tag = "MagSightWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        myContext = context;
        if(debug)Logit.i(myContext, tag, "onUpdate");

        // The icons and click intents are rebuilt for each widget id, since each instance holds
        // its own RemoteViews.
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mag_sight);

            views.setImageViewResource(R.id.iv_light, R.mipmap.ic_launcher);
            views.setImageViewResource(R.id.iv_magnifier, R.mipmap.b_magnifier);

            // Only the exact string "Off" shows the off icon; any other value shows the on icon.
            if (lightServiceState.equals("Off")) {
                views.setImageViewResource(R.id.iv_light, R.mipmap.b_light_off);
            } else {
                views.setImageViewResource(R.id.iv_light, R.mipmap.b_light_on);
            }

            Intent magIntent = new Intent(myContext, MagSightWidget.class);
            magIntent.setAction(ACTION_START_MAGSIGHT);
            // Both pending intents use request code 0 but differ in action, so the system keeps
            // them as two separate intents.
            PendingIntent magPendingIntent =
                    PendingIntent.getBroadcast(myContext, 0, magIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.iv_magnifier, magPendingIntent);

            Intent lightIntent = new Intent(myContext, MagSightWidget.class);
            lightIntent.setAction(ACTION_TOGGLE_LIGHT);
            PendingIntent lightPendingIntent =
                    PendingIntent.getBroadcast(myContext,0, lightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.iv_light, lightPendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        myContext = context;

        // Re-read on each broadcast, because a receiver instance lasts only for one onReceive
        // call.
        debug = Logit.debug(context);
        if(debug)Logit.i(myContext, tag, "onReceive");
        if(debug)Logit.d(myContext, tag, "Action: "+intent.getAction());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, MagSightWidget.class);
        // All placed instances of this widget are redrawn together.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        //Update the image states
        if(intent.getAction().equals(ACTION_UPDATE_LIGHT)) {
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        //Toggle light and notify
        if(intent.getAction().equals(ACTION_TOGGLE_LIGHT)) {
            Intent serviceIntent = new Intent(context, FlashLight.class);

            // Toggles using the static flag. After the process restarts, the flag reads false even
            // if the service is restarted.
            if(lightServiceRunning) {
                serviceIntent.putExtra("Light", "TurnOff");
                // State is set before the service acts, so the redraw below shows the new icon at
                // once; lightServiceRunning itself changes only inside FlashLight.
                lightServiceState = "Off";
            } else {
                serviceIntent.putExtra("Light", "TurnOn");
                lightServiceState = "On";
            }

            myContext.startService(serviceIntent);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        //Start activity
        if(intent.getAction().equals(ACTION_START_MAGSIGHT)) {
            Intent startIntent = new Intent(context, Permit.class);

            // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP
            // reuses an existing Permit already on the stack.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.putExtra("startup", "widget");

            // A lit torch is switched off before the activity opens, and the "TurnOn" extra tells
            // it the torch was on; Permit passes its extras on to MagSight.
            if(lightServiceRunning) {
                Intent serviceIntent = new Intent(context, FlashLight.class);
                startIntent.putExtra("Light", "TurnOn");
                serviceIntent.putExtra("Light", "TurnOff");
                lightServiceState = "Off";
                myContext.startService(serviceIntent);
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else {
                startIntent.putExtra("Light", "TurnOff");
            }
            context.startActivity(startIntent);
        }
        // The base class maps the standard widget broadcasts, such as update, onto onUpdate and
        // its other hooks.
        super.onReceive(context, intent);
    }
}
