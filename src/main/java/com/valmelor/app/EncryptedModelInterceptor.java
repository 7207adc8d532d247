/*
 * Serves selected localhost GLB model requests from encrypted APK assets and hands every other
 * request to the Capacitor bridge client. For a matching path it reads the whole .zya asset into
 * memory and checks its header. It then decrypts the data with AES-GCM, using the model path as
 * additional authenticated data, and gunzips the plaintext. The result is returned as a
 * model/gltf-binary response. Any exception along the way becomes a 500 plain-text response
 * instead of propagating.
 */
package com.valmelor.app;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 拦截 WebView 对本地模型 GLB 资产的请求，
 * 从加密存储中解密并返回给页面。
 *
 * <p>加密格式：ZYA1（4 字节魔数）+ 12 字节 IV + AES-GCM 密文+认证标签
 * <p>解密在内存中完成，解密后的字节流通过 InputStream 直接返回，不写磁盘。
 */
public final class EncryptedModelInterceptor extends BridgeWebViewClient {

    private final Context context;

    public EncryptedModelInterceptor(Bridge bridge) {
        super(bridge);
        this.context = bridge.getContext();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            android.webkit.WebView view, WebResourceRequest request) {
        String host = request.getUrl().getHost();
        String path = request.getUrl().getPath();

        // 拦截 localhost 上的解剖模型与病区模型 GLB 请求
        boolean isAnatomyModel = path != null && path.matches("/anatomy3d/models/[a-zA-Z0-9_-]+\\.glb");
        // Focus models match only body-navigation-v1.glb or focus- followed by lowercase letters,
        // for example /disease-body/focus-heart.glb.
        boolean isFocusModel = path != null && path.matches("/disease-body/(?:body-navigation-v1|focus-[a-z]+)\\.glb");
        if ("localhost".equals(host) && (isAnatomyModel || isFocusModel)) {
            // Example: /anatomy3d/models/liver.glb reads asset
            // public/anatomy3d/encrypted/liver.glb.zya and uses AAD "models/liver.glb".
            // /disease-body/focus-heart.glb reads
            // public/disease-body/encrypted/focus-heart.glb.zya and uses AAD
            // "disease-body/focus-heart.glb".
            String bundleDir = isAnatomyModel ? "anatomy3d/" : "disease-body/";
            // AAD：解剖模型为 models/<文件名>；病区模型为去掉前导斜杠的路径。
            String aadPath = isAnatomyModel
                    ? "models/" + path.substring(path.lastIndexOf('/') + 1)
                    : path.substring(1);
            try {
                // 从 APK assets 读取加密数据
                String modelName = path.substring(path.lastIndexOf('/') + 1);
                byte[] encryptedBytes;
                try (InputStream encIn = context.getAssets().open("public/" + bundleDir + "encrypted/" + modelName + ".zya")) {
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[32768];
                        int n;
                        while ((n = encIn.read(buf)) != -1) baos.write(buf, 0, n);
                        encryptedBytes = baos.toByteArray();
                    }
                }

                // 验证魔数 ZYA1
                if (encryptedBytes.length < 32
                        || encryptedBytes[0] != 'Z' || encryptedBytes[1] != 'Y'
                        || encryptedBytes[2] != 'A' || encryptedBytes[3] != '1') {
                    // 32 bytes is the smallest possible envelope: 4 magic bytes, a 12-byte IV and
                    // a 16-byte GCM tag with empty ciphertext.
                    throw new IOException("Invalid model envelope");
                }

                // AES-GCM 解密：IV 为第 4–15 字节，模型路径作为 AAD
                javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length matches the 16 tag bytes at the end of the envelope.
                // copyOfRange(4, 16) takes exactly the 12 IV bytes after the magic.
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                        new javax.crypto.spec.SecretKeySpec(XorKeyTable.deriveKey(), "AES"),
                        new javax.crypto.spec.GCMParameterSpec(128,
                                java.util.Arrays.copyOfRange(encryptedBytes, 4, 16)));
                // The AAD must be supplied before doFinal. If the asset was sealed under a
                // different path, tag verification fails, doFinal throws, and the request falls
                // into the 500 branch.
                cipher.updateAAD(aadPath.getBytes(StandardCharsets.UTF_8));

                // The input runs from offset 16 to the end, so it covers ciphertext plus tag.
                // doFinal returns plaintext only after the tag verifies.
                byte[] compressed = cipher.doFinal(encryptedBytes, 16, encryptedBytes.length - 16);

                // 解压 gzip
                byte[] raw;
                try (java.util.zip.GZIPInputStream gis = new java.util.zip.GZIPInputStream(
                        new ByteArrayInputStream(compressed));
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[32768];
                    int n;
                    while ((n = gis.read(buf)) != -1) {
                        baos.write(buf, 0, n);
                        // The limit is checked after each chunk is written, so the output can pass
                        // 40,000,000 bytes by up to one 32768-byte chunk before the throw.
                        if (baos.size() > 40000000) throw new IOException("Model too large");
                    }
                    raw = baos.toByteArray();
                }

                // no-store keeps the WebView from caching the decrypted bytes. Content-Length is
                // the gunzipped size, not the asset size.
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store, max-age=0");
                headers.put("Content-Length", String.valueOf(raw.length));
                headers.put("X-Content-Type-Options", "nosniff");
                // The encoding is null because the body is binary glTF, not text.
                return new WebResourceResponse(
                        "model/gltf-binary",
                        null,
                        200,
                        "OK",
                        headers,
                        new ByteArrayInputStream(raw)
                );
            } catch (Exception e) {
                // Missing assets, bad headers, tag failures, gzip errors and the size limit all
                // end up here with the same generic body, so the cause is not exposed to the page.
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        500,
                        "Model verification failed",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream("Model unavailable".getBytes(StandardCharsets.UTF_8))
                );
            }
        }

        // Requests from other hosts, and localhost paths that match neither pattern, follow the
        // bridge's normal handling.
        return super.shouldInterceptRequest(view, request);
    }
}
