/*
 * Draws one of three full-screen backgrounds, chosen by temperature, with the formatted reading
 * centered on top. setValue rounds a Celsius value, formats it in the chosen unit and calls
 * invalidate. onDraw only runs once surfaceCreated enables drawing, and it draws nothing until the
 * text is non-empty and all three bitmaps have loaded. The bitmaps and screen size are static, so
 * all instances share them, and each new instance loads them again.
 */
package us.NorneRio.Thermometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ThermoSurface extends SurfaceView implements SurfaceHolder.Callback {

    public ThermoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);

        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        // Field initializers have already set textSize to 70; it is scaled by density and rounded,
        // so a density of 2.0 gives 140 pixels.
        textSize = (int) (textSize
                * getContext().getResources().getDisplayMetrics().density + 0.5f);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "font.ttf"));

        // An OutOfMemoryError leaves this bitmap null, and then onDraw draws nothing at all.
        try {
            coldBitmap = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cold), screenWidth, screenHeight);
        } catch (OutOfMemoryError ome) {
        }
        try {
            normalBitmap = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.normal), screenWidth, screenHeight);
        } catch (OutOfMemoryError ome) {
        }
        try {
            hotBitmap = getResizedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hot), screenWidth, screenHeight);
        } catch (OutOfMemoryError ome) {
        }
    }


    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            if (coldBitmap != null && normalBitmap != null && hotBitmap != null && text != null && !text.equals("")) {
                // The thresholds apply to the rounded Celsius value: 11.9 is cold, 12 up to 26.9
                // is normal, and 27 or more is hot.
                if (temperature < 12)
                    canvas.drawBitmap(coldBitmap, 0, 0, null);
                else if (temperature < 27)
                    canvas.drawBitmap(normalBitmap, 0, 0, null);
                else
                    canvas.drawBitmap(hotBitmap, 0, 0, null);
                // x centers the measured text width; the baseline sits a third of the text size
                // below the middle of the screen.
                canvas.drawText(text, screenWidth / 2 - paint.measureText(text) / 2, screenHeight / 2 + textSize / 3, paint);
            }
        }
    }


    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // SurfaceView skips onDraw by default, so invalidate has no visible effect until this
            // runs.
            setWillNotDraw(false);
        } catch (Exception e) {
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Stretches the bitmap to exactly newWidth by newHeight, ignoring aspect ratio; a null input
     * returns null.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        Bitmap resizedBitmap = null;
        if (bm != null) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            resizedBitmap = Bitmap.createBitmap(
                    bm, 0, 0, width, height, matrix, false);
        }
        return resizedBitmap;
    }

    public void setValue(String value) {
        text = value;
        invalidate();
    }

    public void setValue(float value, boolean isFahr) {
        // Rounds to one decimal: 23.46 becomes 234.6, which rounds to 235, giving 23.5.
        float val = Math.round(value * 10.0f) / 10.0f;
        temperature = val;
        if (isFahr)
            text = CalcFahr(val) + fahrenheit;
        else
            text = val + celsius;
        // -999 clears the display
        if (val == -999) {
            text = "";
            temperature = 0;
        }
        invalidate();
    }

    private String CalcFahr(float val) {
        // Converts the already rounded Celsius value and rounds again: 23.5 gives 32 + 42.3 =
        // 74.3.
        float result = (float) (32 + 1.8 * val);
        result = Math.round(result * 10.0f) / 10.0f;
        return "" + result;
    }

    private SurfaceHolder holder;
    private static Bitmap coldBitmap, normalBitmap, hotBitmap;
    private static int screenHeight, screenWidth;
    private Paint paint;
    final String DEGREE  = "\u00b0";
    private String celsius = DEGREE + "C";
    private String fahrenheit = DEGREE + "F";
    private String text = null;
    private int textSize = 70;
    private float temperature;
}
