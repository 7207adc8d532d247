/*
 * Exercises the model cache plugin through the app bridge while CdnServer answers for the CDN host
 * names. It covers downloads with progress events, resolve, summaries and fit estimates, refused
 * downloads, ranged reads of series packs, and removal. Each test launches its own app. model()
 * builds the request descriptor a page would send, served() also registers its body with
 * CdnServer, and directory() names the folder that tests list to check what is left on disk.
 */
package com.valmelor.app;

import static com.valmelor.app.AppHarness.code;
import static com.valmelor.app.AppHarness.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ValmelorModelCache through the bridge, with the CDN hosts answered on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ModelCacheTest {
    private static final String PLUGIN = "ValmelorModelCache";

    /**
     * Builds the descriptor the plugin checks: the SHA-256 of the body, its length, an object key
     * of the form assets/valmelor-2.0/<folder>/<sha><extension>, a URL on the primary CDN host
     * built from that key, and a requestId naming the download. Nothing is served, so a descriptor
     * made only here describes a model the cache cannot fetch.
     */
    private static JSONObject model(byte[] body, String folder, String extension, String requestId) throws Exception {
        String sha = ImageCacheTest.sha256(body);
        String key = "assets/valmelor-2.0/" + folder + "/" + sha + extension;
        return new JSONObject().put("sha256", sha).put("bytes", body.length).put("objectKey", key)
            .put("url", "https://cdn-primary.example/" + key).put("requestId", requestId);
    }

    private static JSONObject served(byte[] body, String folder, String extension, String requestId) throws Exception {
        JSONObject model = model(body, folder, extension, requestId);
        // A null gate lets CdnServer answer at once; the path is the URL's path, the object key
        // with a leading slash.
        CdnServer.serve("/" + model.getString("objectKey"), body, null);
        return model;
    }

    /**
     * Reads the phase from the data of the newest event delivered to the listener, so earlier
     * progress events are ignored.
     */
    private static String lastPhase(String listener) throws Exception {
        List<JSONObject> events = AppHarness.answersTo(listener);
        return events.get(events.size() - 1).getJSONObject("data").getString("phase");
    }

    /**
     * The folder in no-backup storage that tests list to see whether a download, removal or clear
     * left files behind.
     */
    private static File directory(AppHarness app) {
        return new File(app.activity.getNoBackupFilesDir(), "verified-models-v230");
    }

    @Test
    public void downloadReportsProgressThenResolvesAndCounts() throws Exception {
        AppHarness app = AppHarness.launch();
        String listener = app.post(PLUGIN, "addListener", new JSONObject().put("eventName", "progress"));
        byte[] body = "a glb model".getBytes(StandardCharsets.UTF_8);
        JSONObject model = served(body, "models", ".glb", "heart");
        // download answers with the cached file's uri; progress events may still be arriving, so
        // the test waits for at least one before checking the last phase.
        String uri = data(app.call(PLUGIN, "download", model)).getString("uri");
        AppHarness.waitFor(() -> !AppHarness.answersTo(listener).isEmpty(), 10_000);
        assertEquals("ready", lastPhase(listener));
        assertEquals(uri, data(app.call(PLUGIN, "resolve", model)).getString("uri"));
        // summary with no options totals cached bytes, here only this one model; with capacityOnly
        // it reports free space instead.
        assertEquals(body.length, data(app.call(PLUGIN, "summary", new JSONObject())).getLong("bytes"));
        assertTrue(data(app.call(PLUGIN, "summary", new JSONObject().put("capacityOnly", true))).getLong("availableBytes") > 0);
        JSONObject missing = model("a missing model".getBytes(StandardCharsets.UTF_8), "models", ".glb", "missing");
        // The estimate splits the assets into bytes already cached (the downloaded model) and
        // bytes still to fetch (the 15 bytes of "a missing model", never served or downloaded).
        JSONObject estimate = data(app.call(PLUGIN, "estimate", new JSONObject().put("assets", new JSONArray().put(model).put(missing))));
        assertEquals(body.length, estimate.getLong("cachedBytes"));
        assertEquals(missing.getLong("bytes"), estimate.getLong("additionalBytes"));
        assertTrue(estimate.getBoolean("canFit"));
    }

    @Test
    public void refusedDownloadsKeepNothing() throws Exception {
        AppHarness app = AppHarness.launch();
        JSONObject altered = model("the expected model".getBytes(StandardCharsets.UTF_8), "models", ".glb", "altered");
        // The served body has the same length, 18 bytes, as the expected one but other bytes, so
        // only the hash can reject it.
        CdnServer.serve("/" + altered.getString("objectKey"), "an altered model!!".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("MODEL_INTEGRITY_FAILED", code(app.call(PLUGIN, "download", altered)));
        // After an integrity failure not even a partial file may remain.
        assertEquals(0, directory(app).list().length);
        // A copy with a fresh requestId; only its URL's host changes below.
        JSONObject other = new JSONObject(altered.toString()).put("requestId", "other-host");
        // A host other than the CDN hosts is refused as an invalid request.
        assertEquals("MODEL_REQUEST_INVALID", code(app.call(PLUGIN, "download",
            other.put("url", other.getString("url").replace("cdn-primary.example", "cdn.evil.example")))));
        // The secondary CDN host name with an explicit port 8443 is refused as well.
        assertEquals("MODEL_REQUEST_INVALID", code(app.call(PLUGIN, "download",
            other.put("url", other.getString("url").replace("cdn.evil.example", "cdn-secondary.example:8443")))));

        byte[] body = "a slow model".getBytes(StandardCharsets.UTF_8);
        JSONObject slow = model(body, "models", ".glb", "slow");
        // The gate holds CdnServer's answer open and hits counts requests, so the first download
        // is known to be in flight when the second starts.
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger hits = CdnServer.serve("/" + slow.getString("objectKey"), body, gate);
        String first = app.post(PLUGIN, "download", slow);
        AppHarness.waitFor(() -> hits.get() == 1, 10_000);
        // A second download of the same model while the first is still running is refused rather
        // than started alongside it.
        assertEquals("MODEL_REQUEST_EXISTS", code(app.call(PLUGIN, "download", slow)));
        gate.countDown();
        // Releasing the gate lets the first download finish; its answer is read so the test ends
        // only after it completes.
        data(AppHarness.answer(first));
    }

    @Test
    public void seriesPackIsReadByRangeAndCleared() throws Exception {
        AppHarness app = AppHarness.launch();
        // 22 bytes, so the range checks below have a known end.
        byte[] body = "0123456789 series pack".getBytes(StandardCharsets.UTF_8);
        JSONObject pack = served(body, "series", ".ctpack", "series");
        data(app.call(PLUGIN, "download", pack));
        // Offset 2 with length 4 selects bytes 2 to 5, "2345", which come back Base64-encoded in
        // data.
        JSONObject range = data(app.call(PLUGIN, "readRange", new JSONObject(pack.toString()).put("offset", 2).put("length", 4)));
        assertArrayEquals(Arrays.copyOfRange(body, 2, 6), Base64.decode(range.getString("data"), Base64.DEFAULT));
        // Offset 20 with length 4 would end at byte 24, past the 22-byte pack, so the read is
        // refused rather than shortened.
        assertEquals("SERIES_RANGE_INVALID", code(app.call(PLUGIN, "readRange", new JSONObject(pack.toString()).put("offset", body.length - 2).put("length", 4))));
        // The downloaded .ctpack in the series folder counts as one series entry.
        assertEquals(1, data(app.call(PLUGIN, "seriesSummary", new JSONObject())).getInt("count"));
        String listener = app.post(PLUGIN, "addListener", new JSONObject().put("eventName", "seriesCacheProgress"));
        // The listener is added before clearing so it receives the clear's progress events, whose
        // last phase must be complete.
        assertEquals(1, data(app.call(PLUGIN, "clearSeries", new JSONObject().put("requestId", "clear"))).getInt("removedCount"));
        AppHarness.waitFor(() -> true, 0);
        assertEquals("complete", lastPhase(listener));
        assertEquals(0, data(app.call(PLUGIN, "seriesSummary", new JSONObject())).getInt("count"));
    }

    @Test
    public void removeClearAndLeftoverPartsDeleteWhatTheyName() throws Exception {
        // A leftover part file is planted in the models folder before launch, named with 64 hex
        // characters and a .part suffix.
        File leftover = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "verified-models-v230/" + "a".repeat(64) + "-10.old.part");
        leftover.getParentFile().mkdirs();
        assertTrue(leftover.createNewFile());
        AppHarness app = AppHarness.launch();
        // Starting the app removes it, and the test waits for that.
        AppHarness.waitFor(() -> !leftover.exists(), 10_000);
        JSONObject kept = served("a model to clear".getBytes(StandardCharsets.UTF_8), "models", ".glb", "kept");
        JSONObject removed = served("a model to remove".getBytes(StandardCharsets.UTF_8), "models", ".glb", "removed");
        data(app.call(PLUGIN, "download", kept));
        data(app.call(PLUGIN, "download", removed));
        // remove deletes only the named model: the removed one no longer resolves while the kept
        // one still does.
        data(app.call(PLUGIN, "remove", removed));
        assertEquals("NOT_CACHED", code(app.call(PLUGIN, "resolve", removed)));
        data(app.call(PLUGIN, "resolve", kept));
        data(app.call(PLUGIN, "clear", new JSONObject()));
        // clear then empties the folder completely.
        assertEquals(0, directory(app).list().length);
    }
}
