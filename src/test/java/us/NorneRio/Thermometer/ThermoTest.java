/*
 * Runs Thermo under Robolectric and checks its readings by recording one draw pass of the ambient
 * surface. A reading becomes text and a background name. Sensor tests register an
 * ambient-temperature sensor before the activity starts and push readings to its listeners.
 * Without a sensor, the battery broadcast feeds the display until pause.
 */
package us.NorneRio.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThermoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Added only by withSensor, so the other tests start Thermo with no sensor.
     */
    private final Sensor ambient = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);

    /** Starts Thermo with an ambient-temperature sensor. */
    private Thermo withSensor() {
        shadowOf(sensors).addSensor(ambient);
        return Robolectric.buildActivity(Thermo.class).setup().get();
    }

    private void sense(float celsius) {
        // Delivered to every registered listener, with values[0] as degrees Celsius.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(ambient, new float[] {celsius}).build());
    }

    /** What a draw pass puts on the surface: the text and the background drawable's name. */
    private static String shown(Thermo thermo) {
        // A shadow canvas records draw calls instead of pixels, so onDraw is called on it
        // directly.
        Canvas canvas = new Canvas();
        ((ThermoSurface) thermo.findViewById(R.id.ambient)).onDraw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Joins the first drawn text with the drawable name taken from the text after "drawable/".
        // The (?s) flag lets .* cross line breaks in the description.
        return drawn.getDrawnTextEvent(0).text + " on "
                + drawn.getDescription().replaceAll("(?s).*drawable/(\\w+).*", "$1");
    }

    @Test
    public void launcherStartsThermo() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        // Both activities must resolve as launcher entries within this package.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        assertTrue(entries.contains(Thermo.class.getName()));
        assertTrue(entries.contains(OptionsActivity.class.getName()));

        Thermo thermo = Robolectric.buildActivity(Thermo.class, launcher.setClass(app, Thermo.class)).setup().get();
        assertTrue(thermo.findViewById(R.id.ambient).isShown());
    }

    @Test
    public void liveReadingShowsRoundedCelsius() {
        Thermo thermo = withSensor();
        sense(23.46f);
        // Shown to one decimal: 23.46 rounds to 23.5.
        assertEquals("23.5°C on normal", shown(thermo));
    }

    @Test
    public void backgroundFollowsTheRoundedCelsiusInEitherUnit() {
        Thermo thermo = withSensor();
        // The background follows the rounded value: 11.94 shows 11.9 and is cold, 11.96 shows 12.0
        // and is normal, 26.94 shows 26.9, and 26.96 shows 27.0 and is hot.
        sense(11.94f);
        assertEquals("11.9°C on cold", shown(thermo));
        sense(11.96f);
        assertEquals("12.0°C on normal", shown(thermo));
        sense(26.94f);
        assertEquals("26.9°C on normal", shown(thermo));
        sense(26.96f);
        assertEquals("27.0°C on hot", shown(thermo));
        thermo.findViewById(R.id.ok).performClick();
        sense(11f);
        // In Fahrenheit 11°C shows as 11 × 9/5 + 32 = 51.8°F, still on cold, so the background
        // follows the Celsius value.
        assertEquals("51.8°F on cold", shown(thermo));
    }

    @Test
    public void batteryStandsInWithoutSensorUntilPaused() {
        ActivityController<Thermo> controller = Robolectric.buildActivity(Thermo.class).setup();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
        app.sendBroadcast(battery);
        // Delivers the broadcast to the registered receiver. With no sensor, the display then
        // shows 24.0°C.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("24.0°C on normal", shown(controller.get()));

        controller.pause();
        // Pausing must unregister the battery receiver.
        assertTrue(shadowOf(app).getReceiversForIntent(battery).isEmpty());
    }

    @Test
    public void unitToggleSwitchesToFahrenheitAndBack() {
        Thermo thermo = withSensor();
        sense(23.5f);
        View toggle = thermo.findViewById(R.id.ok);
        toggle.performClick();
        // 23.5°C becomes 23.5 × 9/5 + 32 = 74.3°F, and a second tap returns to Celsius.
        assertEquals("74.3°F on normal", shown(thermo));
        toggle.performClick();
        assertEquals("23.5°C on normal", shown(thermo));
    }

    @Test
    public void backShowsTheInterstitialThenFinishes() {
        Thermo thermo = Robolectric.buildActivity(Thermo.class).setup().get();
        // setup loaded the ad, so back must show it, which clears the fill, and then finish.
        InterstitialAd ad = ReflectionHelpers.getField(thermo, "mInterstitialAd");
        thermo.onBackPressed();
        assertFalse(ad.isLoaded());
        assertTrue(thermo.isFinishing());
    }
}
