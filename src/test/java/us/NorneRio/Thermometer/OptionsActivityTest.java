package us.NorneRio.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
    private static final int[] SLOTS = {R.id.q1, R.id.q2, R.id.q3, R.id.q4};
    private final Application app = RuntimeEnvironment.getApplication();

    private static OptionsActivity open() {
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private static int iconOf(Activity options, int slot) {
        return shadowOf(((ImageView) options.findViewById(slot)).getDrawable()).getCreatedFromResId();
    }

    /** Whether any promo icon moves within the given number of five-second ticks; frames follow the clock. */
    private static boolean animatesWithin(Activity options, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            for (int slot : SLOTS) {
                View icon = options.findViewById(slot);
                if (icon.getScaleX() != 1f || icon.getRotation() != 0f) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void maxStartsCheckedAndIsSavedAndRestored() {
        CheckBox max = open().findViewById(R.id.max);
        assertTrue(max.isChecked());
        max.performClick();
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("max", true));
        assertFalse(((CheckBox) open().findViewById(R.id.max)).isChecked());
    }

    @Test
    public void promosSkipInstalledAppsAndOpenTheStore() {
        install("com.example.house.two");
        OptionsActivity options = open();
        assertEquals(R.drawable.house1, iconOf(options, R.id.q1));
        assertEquals(R.drawable.house3, iconOf(options, R.id.q2));
        assertEquals(R.drawable.house4, iconOf(options, R.id.q3));
        assertEquals(R.drawable.house5, iconOf(options, R.id.q4));
        options.findViewById(R.id.q2).performClick();
        assertEquals("market://details?id=com.example.house.three",
                shadowOf(options).getNextStartedActivity().getDataString());
    }

    @Test
    public void withEveryPromotedAppInstalledTheHeadingHidesAndATapShowsAnAd() {
        install(MainActivity.housePackages);
        OptionsActivity options = open();
        assertEquals(View.INVISIBLE, options.findViewById(R.id.a).getVisibility());
        assertEquals(R.drawable.slot, iconOf(options, R.id.q1));

        InterstitialAd ad = ReflectionHelpers.getField(options, "mInterstitialAd");
        ad.setAdListener(new AdListener() {
        });
        options.findViewById(R.id.q1).performClick();
        assertFalse(ad.isLoaded());
        assertNull(shadowOf(options).getNextStartedActivity());
    }

    @Test
    public void iconsAnimateWhileResumedOnly() {
        ShadowChoreographer.setPaused(true);
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup();
        assertTrue(animatesWithin(controller.get(), 20));
        controller.pause();
        assertFalse(animatesWithin(controller.get(), 20));
    }

    @Test
    public void backShowsTheInterstitialThenFinishes() {
        OptionsActivity options = open();
        InterstitialAd ad = ReflectionHelpers.getField(options, "mInterstitialAd");
        options.onBackPressed();
        assertFalse(ad.isLoaded());
        assertTrue(options.isFinishing());
    }
}
