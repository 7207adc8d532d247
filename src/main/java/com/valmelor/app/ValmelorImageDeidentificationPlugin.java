/*
 * Decodes an image data URL, finds text lines with two on-device ML Kit text recognizers, and
 * either reports their boxes (inspect) or paints black boxes over them and returns a re-encoded
 * image with a report (sanitize). Both plugin methods check the URL on the calling thread and then
 * hand the work to one single-thread executor, so requests run one at a time in arrival order and
 * the lazily created recognizers are only touched on that thread. Decoding is bounded in bytes and
 * downsampled by powers of two. Recognition merges and deduplicates the lines from both engines,
 * and lines that read as a lone orientation marker are left alone. Sanitize runs recognition a
 * second time on its output and rejects the call if any other text is still found.
 */
package com.valmelor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

@CapacitorPlugin(name = "ValmelorImageDeidentification")
public class ValmelorImageDeidentificationPlugin extends Plugin {
    private static final String REPORT_VERSION = "20260829-static-image-ocr-redaction-v1";
    /**
     * Upper bound on decoded base64 bytes, 32 MiB (33,554,432 = 32 × 1024 × 1024); larger or empty
     * payloads are rejected before any image decoding.
     */
    private static final int MAX_SOURCE_BYTES = 33_554_432;
    /**
     * Longest edge, in pixels, that sampleSize lets a decoded bitmap keep; larger images are
     * downsampled, so all reported coordinates and sizes refer to the reduced bitmap.
     */
    private static final int MAX_LONG_EDGE = 4_096;

    /**
     * One thread runs every inspect, sanitize and recognizer shutdown in submission order; that
     * ordering is what lets the unsynchronized recognizer fields below be shared without locks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created on first use inside recognize, and closed and nulled in handleOnDestroy, both on the
     * worker thread.
     */
    private TextRecognizer latinRecognizer;
    private TextRecognizer chineseRecognizer;

    /**
     * One recognized line: its whitespace-normalized text and its own copy of the bounding box in
     * bitmap pixels.
     */
    private static final class TextRegion {
        final String text;
        final Rect bounds;
        TextRegion(String text, Rect bounds) {
            this.text = text;
            this.bounds = bounds;
        }
    }

    /**
     * Checks only the data URL prefix and that a comma separates header from payload, rejecting
     * with DICOM_FRAME_INVALID otherwise; decoding and OCR happen later on the worker, which
     * resolves or rejects the call.
     */
    @PluginMethod
    public void inspect(PluginCall call) {
        String dataUrl = call.getString("dataUrl", "");
        if (dataUrl == null || !dataUrl.startsWith("data:image/") || !dataUrl.contains(",")) {
            call.reject("DICOM_FRAME_INVALID");
            return;
        }
        worker.execute(() -> inspectInBackground(call, dataUrl));
    }

    @PluginMethod
    public void sanitize(PluginCall call) {
        String dataUrl = call.getString("dataUrl", "");
        if (dataUrl == null || !dataUrl.startsWith("data:image/") || !dataUrl.contains(",")) {
            call.reject("STATIC_IMAGE_INVALID");
            return;
        }
        worker.execute(() -> sanitizeInBackground(call, dataUrl));
    }

    /**
     * Returns the boxes of recognized lines that are not orientation markers, clamped to the
     * bitmap but not padded, plus counts; recognizedRegions counts every deduplicated line
     * including skipped markers, so it can exceed unsafeRegions.
     */
    private void inspectInBackground(PluginCall call, String dataUrl) {
        Bitmap bitmap = null;
        try {
            // The payload is everything after the first comma; Base64.decode throws
            // IllegalArgumentException on malformed input, and the call is then rejected with that
            // exception's message.
            byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            if (bytes.length == 0 || bytes.length > MAX_SOURCE_BYTES) {
                throw new IllegalArgumentException("DICOM_FRAME_SIZE_UNSUPPORTED");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only pass reads the dimensions without allocating pixels, so sampleSize can
            // be chosen before the full decode; a payload that is not an image leaves outWidth and
            // outHeight at -1 and is rejected.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IllegalArgumentException("DICOM_FRAME_DECODE_FAILED");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                throw new IllegalArgumentException("DICOM_FRAME_DECODE_FAILED");
            }
            List<TextRegion> findings = recognize(bitmap);
            JSONArray regions = new JSArray();
            int unsafeRegions = 0;
            for (TextRegion finding : findings) {
                if (safeOrientationMarker(finding.text)) continue;
                JSObject region = new JSObject();
                // OCR boxes can extend past the image, so each edge is clamped to the range 0 to
                // the bitmap's width or height.
                region.put("left", Math.max(0, finding.bounds.left));
                region.put("top", Math.max(0, finding.bounds.top));
                region.put("right", Math.min(bitmap.getWidth(), finding.bounds.right));
                region.put("bottom", Math.min(bitmap.getHeight(), finding.bounds.bottom));
                regions.put(region);
                unsafeRegions++;
            }
            JSObject result = new JSObject();
            result.put("version", "20260830-dicom-frame-ocr-inspection-v1");
            result.put("width", bitmap.getWidth());
            result.put("height", bitmap.getHeight());
            result.put("recognizedRegions", findings.size());
            result.put("unsafeRegions", unsafeRegions);
            result.put("regions", regions);
            call.resolve(result);
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage() == null ? "DICOM_FRAME_INVALID" : error.getMessage());
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "DICOM_FRAME_INSPECTION_FAILED" : error.getMessage());
        } finally {
            // The bitmap is recycled on every path, after the result has been built from its
            // dimensions.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Paints padded black rectangles over every non-marker line and re-runs recognition on the
     * painted bitmap; only if nothing but markers remains does it encode losslessly and resolve
     * with the new data URL and a report, otherwise it rejects with an error code and no image.
     */
    private void sanitizeInBackground(PluginCall call, String dataUrl) {
        Bitmap source = null;
        Bitmap working = null;
        try {
            byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            if (bytes.length == 0 || bytes.length > MAX_SOURCE_BYTES) {
                throw new IllegalArgumentException("STATIC_IMAGE_SIZE_UNSUPPORTED");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IllegalArgumentException("STATIC_IMAGE_DECODE_FAILED");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (source == null) throw new IllegalArgumentException("STATIC_IMAGE_DECODE_FAILED");
            // Canvas needs a mutable bitmap, so OCR and painting both use a mutable ARGB_8888
            // copy, and the decoded source is kept only to be recycled.
            working = source.copy(Bitmap.Config.ARGB_8888, true);
            if (working == null) throw new IllegalStateException("STATIC_IMAGE_MEMORY_FAILED");
            List<TextRegion> findings = recognize(working);
            Canvas canvas = new Canvas(working);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            // Boxes grow by 0.6% of the shorter side, never under 4 px: a 2000×1500 image gives
            // round(9.0) = 9, while a 500×400 image gives round(2.4) = 2, raised to 4.
            int pad = Math.max(4, Math.round(Math.min(working.getWidth(), working.getHeight()) * 0.006f));
            int redactedRegions = 0;
            for (TextRegion finding : findings) {
                if (safeOrientationMarker(finding.text)) continue;
                // Padded edges are clamped to the bitmap, so a box hugging a border shrinks rather
                // than going out of range.
                Rect redaction = new Rect(
                    Math.max(0, finding.bounds.left - pad),
                    Math.max(0, finding.bounds.top - pad),
                    Math.min(working.getWidth(), finding.bounds.right + pad),
                    Math.min(working.getHeight(), finding.bounds.bottom + pad)
                );
                // A box left empty after clamping is neither drawn nor counted.
                if (redaction.width() > 0 && redaction.height() > 0) {
                    canvas.drawRect(redaction, paint);
                    redactedRegions++;
                }
            }
            // Run OCR again on the redacted image; any remaining text fails the whole request.
            List<TextRegion> postFindings = recognize(working);
            List<String> unresolved = new ArrayList<>();
            for (TextRegion finding : postFindings) {
                // Text is normalized again before the marker test, and a line left empty is not
                // counted.
                String text = normalized(finding.text);
                if (!text.isEmpty() && !safeOrientationMarker(text)) unresolved.add(text);
            }
            // The leftover texts are only collected; the rejection carries just the code, so no
            // recognized text is sent back.
            if (!unresolved.isEmpty()) {
                throw new IllegalStateException("STATIC_IMAGE_RECHECK_FAILED");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Bitmap.CompressFormat format;
            String mimeType;
            boolean compressed;
            // WEBP_LOSSLESS exists from API 30 (R) and older devices fall back to PNG, so both
            // branches encode losslessly from the pixel buffer alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format = Bitmap.CompressFormat.WEBP_LOSSLESS;
                mimeType = "image/webp";
                compressed = working.compress(format, 100, output);
            } else {
                format = Bitmap.CompressFormat.PNG;
                mimeType = "image/png";
                compressed = working.compress(format, 100, output);
            }
            // compress can return false or write nothing; either case rejects instead of returning
            // an empty data URL.
            if (!compressed || output.size() == 0) {
                throw new IllegalStateException("STATIC_IMAGE_ENCODE_FAILED");
            }
            JSObject data = new JSObject();
            // NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
            data.put("dataUrl", "data:" + mimeType + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
            JSObject report = new JSObject();
            report.put("version", REPORT_VERSION);
            report.put("pixelSafe", true);
            report.put("metadataStripped", true);
            report.put("ocrEngines", "latin,chinese");
            // recognizedRegions is the first-pass count including skipped markers;
            // remainingUnsafeRegions is 0 because any leftover text would already have thrown.
            report.put("recognizedRegions", findings.size());
            report.put("redactedRegions", redactedRegions);
            report.put("remainingUnsafeRegions", 0);
            report.put("width", working.getWidth());
            report.put("height", working.getHeight());
            data.put("report", report);
            call.resolve(data);
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage() == null ? "STATIC_IMAGE_INVALID" : error.getMessage());
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "STATIC_IMAGE_DEIDENTIFICATION_FAILED" : error.getMessage());
        } finally {
            // The identity check keeps one object from being recycled twice; both bitmaps are
            // freed on success and on failure.
            if (working != null && working != source) working.recycle();
            if (source != null) source.recycle();
        }
    }

    /**
     * Runs the Latin and then the Chinese recognizer on the same image, blocking the worker up to
     * 25 s each; a timeout throws TimeoutException and a recognizer failure throws
     * ExecutionException, and the callers' generic catch rejects both. Lines are merged
     * Latin-first into one list.
     */
    private List<TextRegion> recognize(Bitmap bitmap) throws InterruptedException, ExecutionException, TimeoutException {
        if (latinRecognizer == null) {
            latinRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        if (chineseRecognizer == null) {
            chineseRecognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        }
        // Rotation 0 keeps boxes in the bitmap's own pixel coordinates, matching the clamping and
        // painting the callers do.
        InputImage input = InputImage.fromBitmap(bitmap, 0);
        Text latin = Tasks.await(latinRecognizer.process(input), 25, TimeUnit.SECONDS);
        Text chinese = Tasks.await(chineseRecognizer.process(input), 25, TimeUnit.SECONDS);
        List<TextRegion> findings = new ArrayList<>();
        // The seen set is shared across both engines, so a line reported by both is kept once,
        // from the Latin result.
        Set<String> seen = new HashSet<>();
        appendFindings(latin, findings, seen);
        appendFindings(chinese, findings, seen);
        return findings;
    }

    private void appendFindings(Text result, List<TextRegion> findings, Set<String> seen) {
        for (Text.TextBlock block : result.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                // Lines without a box or with only whitespace are dropped; boxes (10,20,100,40)
                // and (12,22,103,47) both give the key 1:2:12:5, so with equal text the second is
                // skipped.
                Rect bounds = line.getBoundingBox();
                String text = normalized(line.getText());
                // Lines found by both recognizers are deduplicated on text and an 8 px grid.
                if (bounds != null && !text.isEmpty() && seen.add(text + ":" + bounds.left / 8 + ":" + bounds.top / 8
                    + ":" + bounds.right / 8 + ":" + bounds.bottom / 8)) {
                    findings.add(new TextRegion(text, new Rect(bounds)));
                }
            }
        }
    }

    /**
     * Trims and collapses whitespace runs to single spaces; null becomes the empty string, which
     * callers treat as no text.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    /**
     * True when the text, uppercased and with all whitespace deleted, is exactly one of the listed
     * letters or LEFT or RIGHT, so "l e f t" matches but "LEFT ARM" does not.
     */
    private static boolean safeOrientationMarker(String text) {
        String value = normalized(text).toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
        return value.equals("L") || value.equals("R") || value.equals("A") || value.equals("P")
            || value.equals("H") || value.equals("F") || value.equals("S") || value.equals("I")
            || value.equals("LEFT") || value.equals("RIGHT");
    }

    /**
     * Doubles the sample until the longer edge divided by it is at most 4096: a 10000×3000 image
     * tries 1 (10000), 2 (5000), then 4 (2500) and returns 4, and any image within the limit gets
     * 1.
     */
    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (Math.max(width / sample, height / sample) > MAX_LONG_EDGE) sample *= 2;
        return sample;
    }

    @Override
    protected void handleOnDestroy() {
        // The recognizers are closed on the worker, after the requests already queued, so no
        // request is dropped or reaches a closed recognizer.
        worker.execute(() -> {
            if (latinRecognizer != null) latinRecognizer.close();
            if (chineseRecognizer != null) chineseRecognizer.close();
            latinRecognizer = null;
            chineseRecognizer = null;
        });
        // shutdown still lets queued tasks run, including the close task just submitted.
        worker.shutdown();
        super.handleOnDestroy();
    }
}
