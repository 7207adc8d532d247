/*
 * Checks the WebView client that MainActivity installs: requests for GLB models under localhost
 * are answered from encrypted APK assets, decrypted and unzipped, while other paths reach
 * Capacitor's own handler. Each test fills assets and launches the app; install() then packs them
 * into a temporary APK under assets/public/ and adds it to the activity's asset paths. request()
 * calls shouldInterceptRequest directly with a GET for a URL. encrypt() seals each envelope with
 * the derived key and an AAD naming the model, so GCM decryption succeeds only when the reader
 * supplies that same AAD.
 */
package com.valmelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's model requests, through the WebView client that MainActivity set. */
@RunWith(RobolectricTestRunner.class)
public class ModelInterceptorTest {
    private static final byte[] GLB = "glTF binary model".getBytes(StandardCharsets.UTF_8);
    /**
     * Asset path under assets/public/ mapped to file bytes; insertion order is kept when the zip
     * is written.
     */
    private final Map<String, byte[]> assets = new LinkedHashMap<>();

    /** Writes the model in its asset envelope: ZYA1, a 12-byte IV, then AES-GCM over the gzipped bytes. */
    private static byte[] encrypt(String aad) throws Exception {
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(GLB);
        }
        // A fresh random 12-byte IV per envelope, so two encryptions of one model differ.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(XorKeyTable.deriveKey(), "AES"), new GCMParameterSpec(128, iv));
        // The AAD is authenticated but not stored in the envelope, so the reader must supply the
        // same string, here the model's path.
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        envelope.write("ZYA1".getBytes(StandardCharsets.US_ASCII));
        envelope.write(iv);
        // doFinal returns the ciphertext followed by the 16-byte (128-bit) tag, so the envelope is
        // 4 magic bytes, 12 IV bytes, then ciphertext and tag.
        envelope.write(cipher.doFinal(gzipped.toByteArray()));
        return envelope.toByteArray();
    }

    /** Installs the models as an APK's assets would hold them, beside the app's own. */
    private void install(AppHarness app) throws Exception {
        File apk = File.createTempFile("models", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
                zip.putNextEntry(new ZipEntry("assets/public/" + asset.getKey()));
                zip.write(asset.getValue());
            }
        }
        // Runs after launch because it adds to the running activity's assets.
        app.activity.getAssets().addAssetPath(apk.getPath());
    }

    private static WebResourceResponse request(AppHarness app, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Calls the client directly, so no network or page load is involved.
        return shadowOf(app.webView()).getWebViewClient().shouldInterceptRequest(app.webView(), request);
    }

    private static byte[] body(WebResourceResponse response) throws Exception {
        return response.getData().readAllBytes();
    }

    @Test
    public void encryptedModelsAreServedDecrypted() throws Exception {
        // Asset names differ from URLs: anatomy3d/models/heart.glb is stored as
        // anatomy3d/encrypted/heart.glb.zya with AAD models/heart.glb, and
        // disease-body/focus-liver.glb as disease-body/encrypted/focus-liver.glb.zya with AAD
        // disease-body/focus-liver.glb.
        assets.put("anatomy3d/encrypted/heart.glb.zya", encrypt("models/heart.glb"));
        assets.put("disease-body/encrypted/focus-liver.glb.zya", encrypt("disease-body/focus-liver.glb"));
        AppHarness app = AppHarness.launch();
        install(app);
        for (String url : new String[] {"https://localhost/anatomy3d/models/heart.glb", "https://localhost/disease-body/focus-liver.glb"}) {
            WebResourceResponse response = request(app, url);
            assertEquals(200, response.getStatusCode());
            assertEquals("model/gltf-binary", response.getMimeType());
            assertArrayEquals(GLB, body(response));
        }
    }

    @Test
    public void alteredOrMissingModelIsRefused() throws Exception {
        byte[] altered = encrypt("models/heart.glb");
        // Flips one bit 20 bytes from the end, inside the ciphertext just before the 16-byte tag,
        // so GCM authentication fails.
        altered[altered.length - 20] ^= 1;
        assets.put("anatomy3d/encrypted/heart.glb.zya", altered);
        AppHarness app = AppHarness.launch();
        install(app);
        assertEquals(500, request(app, "https://localhost/anatomy3d/models/heart.glb").getStatusCode());
        // No focus-liver asset is installed in this test, so that request also answers 500.
        assertEquals(500, request(app, "https://localhost/disease-body/focus-liver.glb").getStatusCode());
    }

    @Test
    public void otherRequestsReachCapacitor() throws Exception {
        AppHarness app = AppHarness.launch();
        // index.html is not a model path, so the request reaches Capacitor's handler, which serves
        // the app's own page.
        WebResourceResponse response = request(app, "https://localhost/index.html");
        assertEquals("text/html", response.getMimeType());
        assertTrue(new String(body(response), StandardCharsets.UTF_8).contains("<title>Valmelor</title>"));
    }
}
