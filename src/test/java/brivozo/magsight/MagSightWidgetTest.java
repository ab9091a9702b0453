/*
 * Places one MagSight widget with Robolectric's AppWidgetManager shadow and checks its two
 * buttons. The light button starts or stops the FlashLight service depending on
 * MagSightWidget.lightServiceRunning. The magnifier button opens Permit and hands over a lit
 * torch. Icons are read back from the widget's inflated view by each drawable's resource id.
 */
package brivozo.magsight;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagSightWidgetTest {
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    int widgetId;

    @Before
    public void placeWidget() {
        // These statics outlive a single test, so each test starts from a stopped, off service.
        MagSightWidget.lightServiceRunning = false;
        MagSightWidget.lightServiceState = "Off";
        widgetId = shadowOf(widgets).createWidget(MagSightWidget.class, R.layout.widget_mag_sight);
    }

    int imageOf(int id) {
        return shadowOf(((ImageView) shadowOf(widgets).getViewFor(widgetId).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void tap(int id) {
        shadowOf(widgets).getViewFor(widgetId).findViewById(id).performClick();
        // Idling the main looper lets the widget's broadcast be received and its views redrawn
        // before the test reads them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lightTapStartsTheTorchAndTheWidgetShowsIt() {
        assertEquals(R.mipmap.b_light_off, imageOf(R.id.iv_light));
        assertEquals(R.mipmap.b_magnifier, imageOf(R.id.iv_magnifier));
        // With the service not running, the tap must start it with "TurnOn" and show the lit icon
        // at once.
        tap(R.id.iv_light);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FlashLight.class.getName(), service.getComponent().getClassName());
        assertEquals("TurnOn", service.getStringExtra("Light"));
        assertEquals(R.mipmap.b_light_on, imageOf(R.id.iv_light));

        // No service actually runs here, so the test sets the flag itself; the next tap must send
        // "TurnOff".
        MagSightWidget.lightServiceRunning = true;
        tap(R.id.iv_light);
        assertEquals("TurnOff", shadowOf(app).getNextStartedService().getStringExtra("Light"));
        assertEquals(R.mipmap.b_light_off, imageOf(R.id.iv_light));
    }

    @Test
    public void magnifierTapOpensPermitAndHandsOverALitTorch() {
        // With the torch off, Permit receives "TurnOff" and no service intent is sent.
        tap(R.id.iv_magnifier);
        Intent permit = shadowOf(app).getNextStartedActivity();
        assertEquals(Permit.class.getName(), permit.getComponent().getClassName());
        assertEquals("widget", permit.getStringExtra("startup"));
        assertEquals("TurnOff", permit.getStringExtra("Light"));
        assertNull(shadowOf(app).getNextStartedService());

        MagSightWidget.lightServiceRunning = true;
        MagSightWidget.lightServiceState = "On";
        // With the torch on, the light moves to the magnifier: Permit is told "TurnOn", the
        // service gets "TurnOff" and the icon goes dark.
        tap(R.id.iv_magnifier);
        assertEquals("TurnOn", shadowOf(app).getNextStartedActivity().getStringExtra("Light"));
        assertEquals("TurnOff", shadowOf(app).getNextStartedService().getStringExtra("Light"));
        assertEquals(R.mipmap.b_light_off, imageOf(R.id.iv_light));
    }

    @Test
    public void updateLightRedrawsFromTheServiceState() {
        MagSightWidget.lightServiceState = "On";
        // An explicit ACTION_UPDATE_LIGHT broadcast, the one FlashLight sends on stop, makes the
        // widget redraw from lightServiceState alone.
        app.sendBroadcast(new Intent(app, MagSightWidget.class).setAction(MagSightWidget.ACTION_UPDATE_LIGHT));
        ShadowLooper.idleMainLooper();
        assertEquals(R.mipmap.b_light_on, imageOf(R.id.iv_light));
    }
}
