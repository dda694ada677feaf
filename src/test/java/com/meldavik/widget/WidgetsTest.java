/*
 * Renders the custom widgets into bitmaps and checks single pixels. Attributes come from
 * progress_circle.bxml, the compiled form of progress_circle.xml. Each view is measured, laid out
 * and drawn at a fixed size. ring samples the stroke at a given angle. Native graphics mode makes
 * the drawn pixels real.
 */
package com.meldavik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The attributes of progress_circle.xml, compiled by aapt into progress_circle.bxml:
     * radius="12dp" weight="6" color="#ff0000" baseColor="#00ff00".
     */
    private static AttributeSet attributes() throws Exception {
        // XmlBlock parses the compiled binary XML into a parser that doubles as an AttributeSet;
        // the loop moves it to the first start tag, whose attributes the widget constructors read.
        try (InputStream in = WidgetsTest.class.getResourceAsStream("/progress_circle.bxml")) {
            XmlResourceParser parser = new XmlBlock(in.readAllBytes()).newParser();
            while (parser.next() != XmlPullParser.START_TAG) ;
            return parser;
        }
    }

    private static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the requested size, and layout at the origin must follow before draw
        // produces a picture of that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The pixel on a 100x100 ring of the given stroke weight, at degrees clockwise from 3 o'clock.
     */
    private static int ring(Bitmap bitmap, int weight, double degrees) {
        // Samples at radius 50 - weight from the centre: for weight 6 at 315 degrees that is (81,
        // 19), up and right, since y grows downward.
        double radius = 50 - weight;
        return bitmap.getPixel((int) Math.round(50 + radius * Math.cos(Math.toRadians(degrees))),
                (int) Math.round(50 + radius * Math.sin(Math.toRadians(degrees))));
    }

    @Test
    public void progressCircleDrawsProgressFromTheTopWithItsAttributes() throws Exception {
        CustomProgressCircle circle = new CustomProgressCircle(context, attributes());
        assertEquals(6, circle.getWeight());
        assertEquals(Color.GREEN, circle.getBaseColor());
        // 25% starting from the top covers 270 to 360 degrees clockwise, so 315 is expected in the
        // red colour and 135 in the green base colour.
        circle.setProgress(25);
        Bitmap bitmap = draw(circle, 100, 100);
        assertEquals(Color.RED, ring(bitmap, 6, 315));
        assertEquals(Color.GREEN, ring(bitmap, 6, 135));
        // Values above 100 are expected to be clamped to 100.
        circle.setProgress(500);
        assertEquals(100, circle.getProgress());
    }

    @Test
    public void progressCircle2AnimatesAGradientRingUntilStopped() throws Exception {
        CustomProgressCircle2 circle = new CustomProgressCircle2(context, attributes());
        circle.startProgress();
        // Halfway round from 3 o'clock the centred gradient has its middle colour, here over the
        // green base ring.
        int animated = ring(draw(circle, 100, 100), 6, 180);
        // The expected colour is checked with a tolerance of 4 in the red and blue channels.
        assertTrue(Math.abs(Color.red(animated) - 176) <= 4 && Math.abs(Color.blue(animated) - 96) <= 4);
        circle.stopProgress();
        // After stopProgress only the green base ring is expected at that point.
        assertEquals(Color.GREEN, ring(draw(circle, 100, 100), 6, 180));
    }

    @Test
    public void drawMarksMirroredEyesAndText() throws Exception {
        Draw overlay = new Draw(context, null);
        // The first eye is at x 600, which the mirrored drawing places at 1920 - 600 = 1320; red
        // is expected 50 pixels right of that, at 1370.
        overlay.setLoaction(new int[]{600, 540, 1300, 540});
        overlay.setAction("ENROLL");
        Bitmap bitmap = draw(overlay, 1920, 1080);
        assertTrue(Color.red(bitmap.getPixel(1920 - 600 + 50, 540)) > 200);
        // Counts pure green pixels in a 200 by 35 band at the top centre; more than 20 counts as
        // the action text being drawn.
        int green = 0;
        for (int x = 860; x < 1060; x++) {
            for (int y = 15; y < 50; y++) {
                if (bitmap.getPixel(x, y) == Color.GREEN) green++;
            }
        }
        assertTrue(green > 20);
    }
}
