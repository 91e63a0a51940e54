/*
 * Runs the options screen: a saved "max" checkbox, up to four promo icons for house apps that are
 * not yet installed, and a fullscreen promo fetched over HTTP. onCreate sets up the interstitial,
 * the Unity placement, Flurry and the checkbox, then calls initialize4Icons and starts
 * ShowFullscreenHouseAds. ads() and onBackPressed share the interstitial and fall back to the
 * Unity "video" placement, and both act only after a fixed time threshold. The working flag, set
 * in onResume and cleared in onPause, gates both the icon animation loop and the promo dialog. The
 * handler is created in initialize4Icons and cleared in onDestroy.
 */
package us.NorneRio.Thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class OptionsActivity extends Activity {
    /**
     * Created in onCreate, whose close listener reloads it; onBackPressed replaces that listener
     * with one that finishes the activity instead.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * ShowFullscreenHouseAds casts this to Activity to check isFinishing from its background and
     * post-execute code.
     */
    Context context = this;
    /**
     * True between onResume and onPause; the animation runnable and showFullscreen do nothing
     * while it is false.
     */
    private boolean working = true;
    /**
     * Assigned only in initialize4Icons; onDestroy dereferences it, so onCreate must have reached
     * that call first.
     */
    private Handler handler;
    
    private SharedPreferences prefs;

    /**
     * Shows at most one ad. The loaded interstitial wins; otherwise the Unity "video" placement is
     * shown if it is ready and its type is SHOW_AD, which is what makes the cast below valid.
     * Called by the checkbox, by empty icon slots, and when a store intent throws.
     */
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
     * Back shows an ad and finishes once it closes. If the interstitial is loaded, its listener is
     * swapped for one that calls finish, so the reload set in onCreate no longer runs. If the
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
                // The Unity listener finishes on onAdFinished regardless of the finish state, so a
                // skipped ad also closes the screen.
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
    
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_options);
        
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading after each close lets a later isLoaded check return true again.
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

        // The preferences file is named after the package; "max" reads as true when it was never
        // saved.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        CheckBox max = findViewById(R.id.max);
        max.setChecked(prefs.getBoolean("max", true));
        max.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle first tries to show an ad, then saves the new state synchronously
                // with commit.
                ads();
                prefs.edit()
                        .putBoolean("max", isChecked)
                        .commit();
            }
        });
        initialize4Icons();
        // The icons are set up synchronously; the promo download runs in the background and only
        // shows its dialog later from onPostExecute.
        new ShowFullscreenHouseAds().execute();
    }
    
    
    /**
     * Fills the four icon slots with the first uninstalled house apps in array order, then starts
     * a repeating animation. Example: with six packages where indices 0 and 2 are installed, the
     * slots get 1, 3, 4 and 5. A slot left at -1 keeps its layout image and only calls ads() when
     * tapped.
     */
    private void initialize4Icons() {
        int slot1 = -1, slot2 = -1, slot3 = -1, slot4 = -1;
        final ImageView q1 = findViewById(R.id.q1);
        final ImageView q2 = findViewById(R.id.q2);
        final ImageView q3 = findViewById(R.id.q3);
        final ImageView q4 = findViewById(R.id.q4);
        final ImageView[] iconViews = new ImageView[4];
        iconViews[0] = q1;
        iconViews[1] = q2;
        iconViews[2] = q3;
        iconViews[3] = q4;

        // Pick the first four house apps that are not installed yet
        for (int i = 0; i < MainActivity.housePackages.length; i++) {
            // Once all four slots are taken, later uninstalled entries are still checked but
            // dropped.
            if (!isPackageInstalled(MainActivity.housePackages[i])) {
                if (slot1 == -1) {
                    slot1 = i;
                } else if (slot2 == -1) {
                    slot2 = i;
                } else if (slot3 == -1) {
                    slot3 = i;
                } else if (slot4 == -1) {
                    slot4 = i;
                }
            }
        }

        // When nothing is left to promote, the view with id a is hidden, while the four icons keep
        // their ad-only click handlers.
        if (slot1 == -1) {
            findViewById(R.id.a).setVisibility(View.INVISIBLE);
        }

        if (slot1 != -1) {
            // Copied to a final local so the listener keeps this slot's index; houseIcons is read
            // with the same index, so it needs an entry for every position of housePackages.
            final int packageIndex = slot1;
            q1.setImageResource(MainActivity.houseIcons[packageIndex]);
            q1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // A market: URI opens the store page; if no app handles it, startActivity
                        // throws and an ad is tried instead.
                        intent.setData(Uri.parse("market://details?id=" + MainActivity.housePackages[packageIndex]));
                        startActivity(intent);
                    } catch (Exception e) {
                        ads();
                    }
                }
            });
        } else {
            q1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ads();
                }
            });
        }
        if (slot2 != -1) {
            final int packageIndex = slot2;
            q2.setImageResource(MainActivity.houseIcons[packageIndex]);
            q2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + MainActivity.housePackages[packageIndex]));
                        startActivity(intent);
                    } catch (Exception e) {
                        ads();
                    }
                }
            });
        } else {
            q2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ads();
                }
            });
        }
        if (slot3 != -1) {
            final int packageIndex = slot3;
            q3.setImageResource(MainActivity.houseIcons[packageIndex]);
            q3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + MainActivity.housePackages[packageIndex]));
                        startActivity(intent);
                    } catch (Exception e) {
                        ads();
                    }
                }
            });
        } else {
            q3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ads();
                }
            });
        }
        if (slot4 != -1) {
            final int packageIndex = slot4;
            q4.setImageResource(MainActivity.houseIcons[packageIndex]);
            q4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + MainActivity.housePackages[packageIndex]));
                        startActivity(intent);
                    } catch (Exception e) {
                        ads();
                    }
                }
            });
        } else {
            q4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ads();
                }
            });
        }

        // Every 5 seconds, animate one random icon while the activity is visible
        handler = new Handler();
        // The handler was created on the main thread, so this runnable already runs there. It
        // reposts itself every 5000 ms whether or not the activity is visible, until onDestroy
        // removes it. The working flag only suppresses the animation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (working) {
                    try {
                        {
                            // Any of the four views can be picked, including an empty slot, which
                            // then animates its layout image.
                            final int i = new Random().nextInt(4);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A new Random is drawn per branch, so on average half the
                                    // ticks play RubberBand, a quarter play Tada and a quarter
                                    // play nothing.
                                    if (new Random().nextBoolean())
                                        YoYo.with(Techniques.RubberBand)
                                                .duration(700)
                                                .repeat(0)
                                                .playOn(iconViews[i]);
                                    else if (new Random().nextBoolean())
                                        YoYo.with(Techniques.Tada)
                                                .duration(700)
                                                .repeat(0)
                                                .playOn(iconViews[i]);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
                handler.postDelayed(this, 5000);
            }
        }, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        working = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        working = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the self-reposting runnable would keep running and holding the views after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only NameNotFoundException counts as not installed; the task's own copy catches every
     * exception instead.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows the promo dialog only while the activity is visible. Tapping image q opens the store
     * page for packageName, falling back to ads() if that throws, and then dismisses. When bmp is
     * null, the resource res is used instead, and the task passes 0 for it.
     */
    private void showFullscreen(final Bitmap bmp, final String packageName, final int res) {
        if (working) {
            final AlertDialog dialog = new AlertDialog.Builder(OptionsActivity.this).create();
            View view = getLayoutInflater().inflate(R.layout.my_ads, null);
            dialog.setView(view);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so back and outside taps leave it open; only the two image taps
            // dismiss it.
            dialog.setCancelable(false);
            dialog.show();

            // The lookups come after show because the dialog builds its views from the set view
            // when it is first shown.
            ImageView q = dialog.findViewById(R.id.q);
            if (bmp != null) {
                q.setImageBitmap(bmp);
            } else {
                q.setImageResource(res);
            }
            q.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        startActivity(intent);
                    } catch (Exception e) {
                        ads();
                    }
                    dialog.dismiss();
                }
            });
            ImageView w = dialog.findViewById(R.id.w);
            w.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * In the background it downloads a text body whose part before the first '?' is a package
     * name, then downloads the promo image. onPostExecute shows the dialog unless the result is
     * canceled. Example: the body "a.b.c?x" gives packageName "a.b.c". The Boolean result means
     * canceled.
     */
    public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {
        private String packageName;
        private Bitmap bitmap;

        private boolean isPackageInstalled(String packagename) {
            try {
                context.getPackageManager().getPackageInfo(packagename, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean canceled = false;
            String result = null;
            try {
                // If this fails, result stays null, the split below throws into the silent catch,
                // and canceled is already true.
                result = downloadUrl(new URL("http://housead.example/fullscreenad.html"));
            } catch (Exception e) {
                canceled = true;
            }

            try {
                String[] data = result.split("\\?");
                packageName = data[0];
                // An app that is already installed is not promoted.
                if (isPackageInstalled(packageName)) {
                    canceled = true;
                } else {
                    // The image is fetched only while the activity is still alive.
                    if (!((Activity) context).isFinishing()) {
                        if (result != null && !((Activity) context).isFinishing()) {
                            String urlTitleImage = "http://housead.example/fullscreenad.jpg";
                            bitmap = getBitmapFromURL(urlTitleImage);
                        }
                    }
                }
            } catch (Exception | Error e) {
            }
            // False only when the text downloaded and the package is missing; a failed image
            // download leaves bitmap null but the dialog still shows.
            return canceled;
        }


        @Override
        protected void onPostExecute(Boolean cancelled) {
            super.onPostExecute(cancelled);

            // Runs on the main thread, so it can build the dialog; it is skipped while finishing,
            // and showFullscreen also skips it while paused.
            if (!cancelled) {
                if (!((Activity) context).isFinishing()) {
                    showFullscreen(bitmap, packageName, 0);
                }
            }
        }

        /**
         * Returns null on any failure, including a body BitmapFactory cannot decode; the nested
         * finally blocks close the stream and disconnect.
         */
        public Bitmap getBitmapFromURL(String url) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try {
                        return BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Joins lines with no separator, so the lines "a?" and "b" become "a?b"; an empty body
         * returns "".
         */
        private String downloadUrl(URL url) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String line, string = "";
            try {
                while ((line = in.readLine()) != null)
                    string += line;
            } finally {
                in.close();
            }
            return string;
        }
    }
}
