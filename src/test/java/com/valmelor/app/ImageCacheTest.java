/*
 * Drives the ValmelorImageCache plugin through the bridge against CdnServer. Requests carry an
 * asset key built from a prefix and the body's SHA-256, the matching URL, the byte count and a
 * request id. The tests cover: two downloads sharing one transfer, cached files being resolved,
 * listed and removed, second-generation keys being tied to their own host, a body with the wrong
 * digest being rejected, cancelling one waiter without the other, and the capability, space and
 * text-zoom calls.
 */
package com.valmelor.app;

import static com.valmelor.app.AppHarness.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ValmelorImageCache through the bridge, with the CDN hosts answered on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private static final String PLUGIN = "ValmelorImageCache";

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, the same form image puts in the key and the sha256 field.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static JSONObject image(String prefix, String host, byte[] bytes, String requestId) throws Exception {
        String sha = sha256(bytes);
        // The key is prefix/sha.webp, and the URL path is exactly that key, so the server route is
        // "/" plus the key.
        String key = prefix + "/" + sha + ".webp";
        return new JSONObject().put("assetKey", key).put("sha256", sha).put("bytes", bytes.length)
            .put("url", "https://" + host + "/" + key).put("requestId", requestId);
    }

    @Test
    public void downloadSharesOneTransferThenResolvesListsAndRemoves() throws Exception {
        AppHarness app = AppHarness.launch();
        byte[] body = "a verified webp image".getBytes(StandardCharsets.UTF_8);
        JSONObject first = image("atlas-v120-full-images-v1", "assets.cdn.example", body, "first");
        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds the response back, so the transfer stays in flight until countDown.
        AtomicInteger hits = CdnServer.serve("/" + first.getString("assetKey"), body, gate);
        String firstCall = app.post(PLUGIN, "download", first);
        // Waiting for the first request to reach the server means the second download arrives
        // while the transfer is open.
        AppHarness.waitFor(() -> hits.get() == 1, 10_000);
        String secondCall = app.post(PLUGIN, "download", new JSONObject(first.toString()).put("requestId", "second"));
        // The bridge runs a plugin's calls in order: once this answers, the second download has joined.
        app.call(PLUGIN, "capabilities", new JSONObject());
        gate.countDown();
        JSONObject downloaded = AppHarness.answer(firstCall).getJSONObject("data");
        assertTrue(AppHarness.answer(secondCall).getBoolean("success"));
        // A single hit shows that both downloads were served by one transfer.
        assertEquals(1, hits.get());
        String sha = first.getString("sha256");
        // The cached file is named by digest under the no-backup folder's atlas-images directory.
        File file = new File(app.activity.getNoBackupFilesDir(), "atlas-images/" + sha + ".webp");
        assertEquals("file://" + file.getPath(), downloaded.getString("uri"));
        assertEquals(body.length, file.length());

        assertTrue(app.call(PLUGIN, "resolve", first).getJSONObject("data").getBoolean("cached"));
        JSONObject listed = app.call(PLUGIN, "list", new JSONObject()).getJSONObject("data");
        assertEquals(sha, listed.getJSONArray("entries").getJSONObject(0).getString("sha256"));
        // Removal reports the bytes freed, here the body's length.
        assertEquals(body.length, app.call(PLUGIN, "removeExact", first).getJSONObject("data").getLong("removedBytes"));
        // After removal, resolve rejects with NOT_CACHED.
        assertEquals("NOT_CACHED", code(app.call(PLUGIN, "resolve", first)));
    }

    @Test
    public void secondGenerationKeysUseTheirOwnHostOnly() throws Exception {
        AppHarness app = AppHarness.launch();
        byte[] body = "a 2.0 webp image".getBytes(StandardCharsets.UTF_8);
        // Second-generation keys are grouped by the first two hex characters of the digest.
        String prefix = "assets/valmelor-2.0/images/" + sha256(body).substring(0, 2);
        JSONObject request = image(prefix, "cdn2.cdn.example", body, "v2");
        CdnServer.serve("/" + request.getString("assetKey"), body, null);
        assertTrue(app.call(PLUGIN, "download", request).getBoolean("success"));
        // The same key fetched from the first-generation host is refused before any download.
        assertEquals("INVALID_DOWNLOAD_URL", code(app.call(PLUGIN, "download", image(prefix, "assets.cdn.example", body, "v2-first-host"))));
        assertEquals("INVALID_DOWNLOAD_URL", code(app.call(PLUGIN, "download", image(prefix, "other.example", body, "v2-other"))));
    }

    @Test
    public void bodyWithOtherDigestIsNotCached() throws Exception {
        AppHarness app = AppHarness.launch();
        byte[] expected = "the expected image".getBytes(StandardCharsets.UTF_8);
        JSONObject request = image("atlas-v156-medical-images-20260908-v1", "assets.cdn.example", expected, "altered");
        // Both bodies are 18 bytes, so the size matches and only the digest differs.
        CdnServer.serve("/" + request.getString("assetKey"), "the altered imagex".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("IMAGE_DOWNLOAD_FAILED", code(app.call(PLUGIN, "download", request)));
        // The rejected body must not be left in the cache.
        assertEquals(0, app.call(PLUGIN, "list", new JSONObject()).getJSONObject("data").getJSONArray("entries").length());
    }

    @Test
    public void cancellingOneOfTwoConsumersKeepsTheOther() throws Exception {
        AppHarness app = AppHarness.launch();
        byte[] body = "an image two views wait for".getBytes(StandardCharsets.UTF_8);
        JSONObject request = image("atlas-v154-paid-images-20260906-v1", "assets.cdn.example", body, "view-a");
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger hits = CdnServer.serve("/" + request.getString("assetKey"), body, gate);
        String viewA = app.post(PLUGIN, "download", request);
        AppHarness.waitFor(() -> hits.get() == 1, 10_000);
        String viewB = app.post(PLUGIN, "download", new JSONObject(request.toString()).put("requestId", "view-b"));
        // Cancelling view-a while view-b still waits leaves one consumer, and the shared transfer
        // keeps going.
        JSONObject cancelled = app.call(PLUGIN, "cancel", new JSONObject().put("requestId", "view-a")).getJSONObject("data");
        assertEquals(1, cancelled.getInt("remainingConsumers"));
        // Only the cancelled request is rejected; view-b is still open.
        assertEquals("IMAGE_CANCELLED", code(AppHarness.answer(viewA)));
        gate.countDown();
        assertTrue(AppHarness.answer(viewB).getBoolean("success"));
    }

    @Test
    public void capabilitiesSpaceAndTextZoom() throws Exception {
        AppHarness app = AppHarness.launch();
        assertEquals("atlas-images", app.call(PLUGIN, "capabilities", new JSONObject()).getJSONObject("data").getString("scope"));
        assertTrue(app.call(PLUGIN, "freeSpace", new JSONObject()).getJSONObject("data").getLong("availableBytes") > 0);
        // Asking for 150 returns 108, and the WebView's setting below shows that 108 is the value
        // actually applied.
        assertEquals(108, app.call(PLUGIN, "setTextZoom", new JSONObject().put("percent", 150)).getJSONObject("data").getInt("percent"));
        assertEquals(108, app.webView().getSettings().getTextZoom());
    }
}
