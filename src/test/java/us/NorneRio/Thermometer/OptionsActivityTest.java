/*
 * Drives OptionsActivity under Robolectric, checking each behaviour through the views,
 * preferences, started intents and dialogs it leaves behind. The helpers set up each case: install
 * marks packages as present, serve puts a promo page and JPEG in a temporary folder behind a local
 * HTTP server, and open builds a fully resumed activity. AsyncTasks run inline, so anything they
 * fetch is in place when open returns. The JVM proxy port is changed while a server runs and put
 * back after each test.
 */
package us.NorneRio.Thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import example.housead.HouseAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
    /**
     * The four promo image views, in the order the promoted apps fill them.
     */
    private static final int[] SLOTS = {R.id.q1, R.id.q2, R.id.q3, R.id.q4};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once at construction so stopServer can put back whatever serve overwrote.
     */
    private final String proxyPort = System.getProperty("http.proxyPort");
    private HttpServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void runTasksAtOnce() {
        // Any AsyncTask the activity starts runs on the calling thread, so a promo download has
        // finished by the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Without this, later tests would still send requests to a port whose server has stopped.
        System.setProperty("http.proxyPort", proxyPort);
    }

    /** Serves a promo for packageName from a folder of the test's, through the JVM's proxy setting. */
    private void serve(String packageName) throws IOException {
        Path root = folder.getRoot().toPath();
        // The page holds a package name with a query after it, and the store link checked later
        // carries only the package name, so the query part must be dropped.
        Files.write(root.resolve("fullscreenad.html"), (packageName + "?campaign=winter").getBytes());
        // The 40-pixel width is what the promo test later reads back from the decoded bitmap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", root.resolve("fullscreenad.jpg").toFile());
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = HouseAdServer.start(root, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static OptionsActivity open() {
        return Robolectric.buildActivity(OptionsActivity.class).setup().get();
    }

    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            // Registered with the shadow package manager, so the activity's installed check sees
            // the package.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private static int iconOf(Activity options, int slot) {
        // Gives the drawable resource the icon was created from, which can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) options.findViewById(slot)).getDrawable()).getCreatedFromResId();
    }

    /** Whether any promo icon moves within the given number of five-second ticks; frames follow the clock. */
    private static boolean animatesWithin(Activity options, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // After each five-second tick, another 200 ms lets an animation started on that tick
            // move the icon away from its rest scale of 1 and rotation of 0.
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
        // The choice is stored under "max" in the preferences file named after the package, and
        // the next open reads it back unchecked.
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("max", true));
        assertFalse(((CheckBox) open().findViewById(R.id.max)).isChecked());
    }

    @Test
    public void promosSkipInstalledAppsAndOpenTheStore() {
        // With house.two present the other four fill the slots in order, so tapping q2 opens the
        // store page for house.three.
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
        // With all five apps installed, heading "a" hides and q1 falls back to the slot drawable.
        assertEquals(View.INVISIBLE, options.findViewById(R.id.a).getVisibility());
        assertEquals(R.drawable.slot, iconOf(options, R.id.q1));

        InterstitialAd ad = ReflectionHelpers.getField(options, "mInterstitialAd");
        // setup already loaded the ad, and show clears the fill before calling onAdClosed. With a
        // do-nothing listener nothing can fill it again, so isLoaded being false proves the tap
        // showed it.
        ad.setAdListener(new AdListener() {
        });
        options.findViewById(R.id.q1).performClick();
        assertFalse(ad.isLoaded());
        assertNull(shadowOf(options).getNextStartedActivity());
    }

    @Test
    public void iconsAnimateWhileResumedOnlyAndStopOnDestroy() {
        // With frame callbacks paused, animation frames advance only as the main looper's clock
        // moves.
        ShadowChoreographer.setPaused(true);
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup();
        assertTrue(animatesWithin(controller.get(), 20));
        controller.pause();
        assertFalse(animatesWithin(controller.get(), 20));
        controller.stop().destroy();
        ShadowLooper.idleMainLooper();
        // ZERO means nothing is left scheduled, so destroy stopped the animation loop.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backShowsTheInterstitialThenFinishes() {
        OptionsActivity options = open();
        InterstitialAd ad = ReflectionHelpers.getField(options, "mInterstitialAd");
        // Back must show the loaded ad, which clears the fill, and then finish.
        options.onBackPressed();
        assertFalse(ad.isLoaded());
        assertTrue(options.isFinishing());
    }

    @Test
    public void promoForAnAppNotInstalledShowsThePictureAndOpensTheStore() throws IOException {
        serve("com.example.promo");
        OptionsActivity options = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView picture = dialog.findViewById(R.id.q);
        assertEquals(40, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        picture.performClick();
        assertEquals("market://details?id=com.example.promo",
                shadowOf(options).getNextStartedActivity().getDataString());
        // Tapping the picture opens the store and dismisses the dialog.
        assertFalse(dialog.isShowing());

        // A fresh open shows the promo again, and button w dismisses it.
        open();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.w).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noPromoWithoutServerOrForAnInstalledApp() throws IOException {
        // The first open has no server, and the second finds the promoted app installed, so
        // neither shows a dialog, and house.one leaves the tiles, putting house.two in q1.
        open();
        serve("com.example.house.one");
        install("com.example.house.one");
        OptionsActivity options = open();
        assertNull(ShadowDialog.getLatestDialog());
        options.findViewById(R.id.q1).performClick();
        assertEquals("market://details?id=com.example.house.two",
                shadowOf(options).getNextStartedActivity().getDataString());
    }
}
