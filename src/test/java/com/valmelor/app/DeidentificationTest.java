/*
 * Checks image de-identification through the Capacitor bridge, on PNGs drawn with black text on
 * white. Images with text must report regions, come back redacted as WebP and then read as empty;
 * a lone letter must report no region, and malformed data URLs must be refused with the plugin's
 * codes.
 */
package com.valmelor.app;

import static com.valmelor.app.AppHarness.code;
import static com.valmelor.app.AppHarness.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Image de-identification through the bridge, with Tesseract reading the pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeidentificationTest {
    private static final String PLUGIN = "ValmelorImageDeidentification";

    /** A white image with the given lines drawn in black, as a PNG data URL. */
    private static String drawn(String... lines) {
        // Each line takes 120 pixels of height plus a 40-pixel margin, so two lines give a 640 by
        // 280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(640, 120 * lines.length + 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        // Baselines fall at 100 + 120 × i, so two lines sit at 100 and 220, each inside its own
        // band.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 100 + 120 * i, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void textIsFoundThenRedactedAndRechecked() throws Exception {
        AppHarness app = AppHarness.launch();
        String image = drawn("JOHN SMITH", "BORN 1970");
        JSONObject inspected = data(app.call(PLUGIN, "inspect", new JSONObject().put("dataUrl", image)));
        // At least two, one for each drawn line.
        assertTrue(inspected.toString(), inspected.getInt("unsafeRegions") >= 2);
        JSONObject sanitized = data(app.call(PLUGIN, "sanitize", new JSONObject().put("dataUrl", image)));
        assertTrue(sanitized.getString("dataUrl").startsWith("data:image/webp;base64,"));
        assertTrue(sanitized.toString(), sanitized.getJSONObject("report").getInt("redactedRegions") >= 2);
        // The redacted image is inspected again; no text region may remain.
        JSONObject again = data(app.call(PLUGIN, "inspect", new JSONObject().put("dataUrl", sanitized.getString("dataUrl"))));
        assertEquals(again.toString(), 0, again.getInt("recognizedRegions"));
    }

    @Test
    public void orientationLetterIsNotARegion() throws Exception {
        AppHarness app = AppHarness.launch();
        // A single letter such as an orientation marker must not count as a region.
        JSONObject inspected = data(app.call(PLUGIN, "inspect", new JSONObject().put("dataUrl", drawn("L"))));
        assertEquals(inspected.toString(), 0, inspected.getJSONArray("regions").length());
    }

    @Test
    public void malformedDataUrlsAreRefused() throws Exception {
        AppHarness app = AppHarness.launch();
        // The URL lacks the comma before its payload, which inspect refuses with
        // DICOM_FRAME_INVALID.
        assertEquals("DICOM_FRAME_INVALID", code(app.call(PLUGIN, "inspect", new JSONObject().put("dataUrl", "data:image/png;base64"))));
        // A text payload is not an image, so sanitize refuses it with STATIC_IMAGE_INVALID.
        assertEquals("STATIC_IMAGE_INVALID", code(app.call(PLUGIN, "sanitize", new JSONObject().put("dataUrl", "data:text/plain;base64,QUJD"))));
    }
}
