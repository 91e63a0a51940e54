/*
 * Shows the temperature full screen, from the ambient temperature sensor when the device has one
 * and otherwise from battery broadcasts. onResume picks the source and sets battery, and onPause
 * reads that flag to undo the matching registration. Each reading is kept in temperature and
 * pushed to ThermoSurface in the current unit. The unit button flips between Celsius and
 * Fahrenheit and sometimes shows a Unity ad; onBackPressed tries the interstitial, then the Unity
 * placement, after a fixed time threshold.
 */
package us.NorneRio.Thermometer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.util.Random;

public class Thermo extends Activity {
    /**
     * Created in onResume only when no ambient sensor is found.
     */
    private mBatInfoReceiver myBatInfoReceiver;
    private Sensor AmbientTemperatureSensor;
    private SensorManager mySensorManager;
    /**
     * battery records that the receiver was registered, so onPause unregisters it instead of the
     * sensor listener.
     */
    private boolean isFahrenh = false, battery = false;
    private LinearLayout unitButton;
    private SharedPreferences prefs;
    private ThermoSurface thermoSurface;
    /**
     * Last reading in Celsius, kept so a unit toggle can redraw without waiting for a new event.
     */
    private float temperature = 0;

    private InterstitialAd mInterstitialAd;
    private Context context = this;
    Activity activity = this;

    private void ads() {
        if (System.currentTimeMillis() > 1555653600000l) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                if (UnityMonetization.isReady("video")) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ((ShowAdPlacementContent) placementContent).show(this, null);
                    }
                }
            }
        }
    }
    
    
    /**
     * Back finishes only after the interstitial closes or the Unity ad finishes; if the
     * interstitial is not loaded and Unity is not ready, the default back handling runs.
     */
    public void onBackPressed() {
        if (System.currentTimeMillis() > 1555653600000l) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.setAdListener(new AdListener() {
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }
                });
                mInterstitialAd.show();
            } else {
                if (UnityMonetization.isReady("video")) {
                    PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                    if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                        ((ShowAdPlacementContent) placementContent).show(this, new IShowAdListener() {
                            public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
                                finish();
                            }

                            public void onAdStarted(String placementId) {
                            }
                        });
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while the reading is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The interstitial reloads after each close so a later isLoaded check can succeed again.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        UnityMonetization.initialize(this, "YOUR_UNITY_GAME_ID", null, false);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        setContentView(R.layout.ambient);
        // setContentView must run before these lookups, or they return null and the listener setup
        // throws.
        thermoSurface = findViewById(R.id.ambient);
        unitButton = findViewById(R.id.ok);
        unitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The current reading is redrawn in the new unit right away. Before the first
                // reading, temperature is 0.
                isFahrenh = !isFahrenh;
                thermoSurface.setValue(temperature, isFahrenh);
                // About half the taps try the Unity video; this path never uses the interstitial.
                if (new Random().nextBoolean()) {
                    if (UnityMonetization.isReady("video")) {
                        // The show call uses the activity field because this inside the listener
                        // is the listener, not the activity.
                        PlacementContent placementContent = UnityMonetization.getPlacementContent("video");
                        if (placementContent.getType().equalsIgnoreCase("SHOW_AD")) {
                            ((ShowAdPlacementContent) placementContent).show(activity, null);
                        }
                    }
                }
            }
        });
    }
    
    
    /**
     * The sensor is looked up again on each resume, and its registration lasts until onPause.
     */
    protected void onResume() {
        super.onResume();
        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        AmbientTemperatureSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (AmbientTemperatureSensor != null) {
            mySensorManager.registerListener(
                    AmbientTemperatureSensorListener,
                    AmbientTemperatureSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            // No ambient sensor: fall back to the battery temperature
            myBatInfoReceiver = new mBatInfoReceiver();
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state to onReceive at once.
            this.registerReceiver(myBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            battery = true;
        }
    }
    
    
    protected void onPause() {
        super.onPause();
        if (battery)
            unregisterReceiver(myBatInfoReceiver);
        else
            mySensorManager.unregisterListener(AmbientTemperatureSensorListener);
    }
    
    
    class mBatInfoReceiver extends BroadcastReceiver {
        /**
         * -100 means no reading yet; after each broadcast it holds the extra's value, or 0 when
         * the extra is absent.
         */
        private int temp = -100;

        public mBatInfoReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if (temp != -100) {
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division drops
                // the fraction before 7 is subtracted: 312 gives 31 - 7 = 24.
                temperature = (temp / 10) - 7;
                thermoSurface.setValue(temperature, isFahrenh);
            }
        }
    }

    private final SensorEventListener AmbientTemperatureSensorListener
            = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                // For this sensor type, values[0] is in degrees Celsius.
                temperature = event.values[0];
                thermoSurface.setValue(temperature, isFahrenh);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
