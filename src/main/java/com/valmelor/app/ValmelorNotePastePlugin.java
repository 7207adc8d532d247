/*
 * Pastes clipboard text into the app's note editor when the web page asks, gated by a 32-hex-digit
 * token and by checks that the WebView shows one of the app's own bundled pages. The call moves to
 * the main thread, asks the page whether the token is pending, then reads the clipboard and hands
 * the text to the page, mapping the page's reply to a result string.
 */
package com.valmelor.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Objects;

import org.json.JSONObject;

@CapacitorPlugin(name = "ValmelorNotePaste")
public final class ValmelorNotePastePlugin extends Plugin {
    /**
     * Refuses when the WebView lacks window focus, when the bridge loads from a server URL, or
     * when the current page's scheme or authority differs from the bridge's local URL; the path
     * must then be empty, root, /index.html or /android-tablet-index.html.
     */
    private boolean canPasteInto(WebView webView) {
        if (webView == null || !webView.hasWindowFocus() || getBridge().getServerUrl() != null) return false;
        String currentUrl = webView.getUrl();
        if (currentUrl == null) return false;
        Uri current = Uri.parse(currentUrl);
        Uri bridge = Uri.parse(getBridge().getLocalUrl());
        if (!Objects.equals(current.getScheme(), bridge.getScheme())
                || !Objects.equals(current.getAuthority(), bridge.getAuthority())) return false;
        String path = current.getPath();
        return path == null || path.isEmpty() || path.equals("/")
            || path.equals("/index.html") || path.equals("/android-tablet-index.html");
    }

    @PluginMethod
    public void paste(PluginCall call) {
        String token = call.getString("token");
        // A missing or malformed token resolves as stale instead of rejecting.
        if (token == null || !token.matches("[0-9a-f]{32}")) {
            finish(call, "stale");
            return;
        }
        getBridge().executeOnMainThread(() -> {
            WebView webView = getBridge().getWebView();
            if (!canPasteInto(webView)) {
                finish(call, "stale");
                return;
            }
            final String quotedToken = JSONObject.quote(token);
            // evaluateJavascript reports the JSON encoding of the value, so only a boolean true
            // yields the string true; the page check is repeated in the callback because the page
            // may have changed while the script ran.
            webView.evaluateJavascript("window.ValmelorNotePaste?.isPendingAndroid(" + quotedToken + ") === true", pending -> {
                if ("true".equals(pending) && canPasteInto(webView)) pasteIntoEditor(call, webView, quotedToken);
                else finish(call, "stale");
            });
        });
    }

    private void pasteIntoEditor(PluginCall call, WebView webView, String quotedToken) {
        final ClipboardManager clipboard = getContext().getSystemService(ClipboardManager.class);
        final ClipData clip;
        try {
            clip = clipboard == null ? null : clipboard.getPrimaryClip();
        } catch (SecurityException denied) {
            call.reject("Clipboard unavailable", "NOTE_CLIPBOARD_UNAVAILABLE");
            return;
        }
        // Only the first clip item's text is used; no clip, no items or empty text all resolve as
        // empty.
        final CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (text == null || text.length() == 0) {
            finish(call, "empty");
            return;
        }
        final String quotedText = JSONObject.quote(text.toString());
        webView.evaluateJavascript(
            "window.ValmelorNotePaste?.applyAndroid(" + quotedToken + "," + quotedText + ")",
            result -> {
                // Replies arrive as JSON-encoded strings, hence the quotes; anything other than
                // the four known values, including null when the page object is absent, maps to
                // unavailable.
                if ("\"inserted\"".equals(result)) finish(call, "inserted");
                else if ("\"empty\"".equals(result)) finish(call, "empty");
                else if ("\"full\"".equals(result)) finish(call, "full");
                else finish(call, "\"stale\"".equals(result) ? "stale" : "unavailable");
            }
        );
    }

    /**
     * Every outcome except a denied clipboard resolves with a result string.
     */
    private void finish(PluginCall call, String result) {
        JSObject response = new JSObject();
        response.put("result", result);
        call.resolve(response);
    }
}
