/*
 * Checks MainActivity's own behaviour through the ValmelorAndroid interface the page calls and
 * through lifecycle changes: background colours for dark and DICOM viewer modes, safe-area and
 * keyboard insets forwarded to the page, display mode choice, back handling, external and update
 * links, and the version code. The xhdpi qualifier fixes density at 2, so pixel insets become dp
 * by halving.
 */
package com.valmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/** MainActivity's own jobs, through the ValmelorAndroid interface and Android's lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WindowJobsTest {
    private static int color(View view) {
        // Each checked view must have a plain colour background, or the cast fails.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static View bar(AppHarness app, int fromEnd) {
        // fromEnd 1 is the decor view's last child and 2 the one before it; the tests read the bar
        // backgrounds there.
        ViewGroup decor = (ViewGroup) app.activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - fromEnd);
    }

    @Test
    public void darkModeFollowsPageAndStoredTheme() throws Exception {
        AppHarness app = AppHarness.launch();
        app.js("setDarkMode", true);
        // Dark mode paints both the content view and the WebView black; light mode uses rgb(246,
        // 246, 246).
        assertEquals(Color.BLACK, color(app.activity.findViewById(android.R.id.content)));
        assertEquals(Color.BLACK, shadowOf(app.webView()).getBackgroundColor());
        app.js("setDarkMode", false);
        assertEquals(Color.rgb(246, 246, 246), color(app.activity.findViewById(android.R.id.content)));
        assertEquals(Color.rgb(246, 246, 246), shadowOf(app.webView()).getBackgroundColor());
        // The stub answers true to any script mentioning valmelorThemeMode, so after resume the
        // stored theme turns dark mode back on.
        PageWebView.page = script -> script.contains("valmelorThemeMode") ? "true" : "null";
        app.controller.pause().resume();
        assertEquals(Color.BLACK, shadowOf(app.webView()).getBackgroundColor());
    }

    @Test
    public void dicomViewerModeBlackensBothBars() throws Exception {
        AppHarness app = AppHarness.launch();
        // Normally the last bar stays transparent; DICOM viewer mode blackens it and the one
        // before.
        assertEquals(Color.TRANSPARENT, color(bar(app, 1)));
        app.js("setDicomViewerMode", true);
        assertEquals(Color.BLACK, color(bar(app, 2)));
        assertEquals(Color.BLACK, color(bar(app, 1)));
    }

    @Test
    public void safeAreaAndKeyboardInsetsReachThePage() throws Exception {
        AppHarness app = AppHarness.launch();
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96)).build();
        // At density 2 the 72-pixel status bar is 36 dp and the 96-pixel navigation bar 48 dp.
        app.webView().dispatchApplyWindowInsets(bars.toWindowInsets());
        assertEquals(36, app.js("getStatusBarHeightDp"));
        assertEquals(48, app.js("getNavigationBarHeightDp"));
        assertTrue(PageWebView.scripts.contains("window.syncNativeSafeArea&&window.syncNativeSafeArea()"));

        WindowInsetsCompat keyboard = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build();
        app.webView().dispatchApplyWindowInsets(keyboard.toWindowInsets());
        // The same keyboard insets are dispatched twice, yet the keyboard script is expected once,
        // so unchanged insets are not sent again; 900 pixels at density 2 gives 450 dp.
        app.webView().dispatchApplyWindowInsets(keyboard.toWindowInsets());
        AppHarness.waitFor(() -> true, 0);
        assertEquals(true, app.js("isImeVisible"));
        assertEquals(450, app.js("getImeHeightDp"));
        String script = "window.syncNativeKeyboardInsets&&window.syncNativeKeyboardInsets(true,450)";
        assertEquals(1, PageWebView.scripts.stream().filter(script::equals).count());
    }

    @Test
    public void fastestModeAtCurrentResolutionIsRequested() throws Exception {
        AppHarness app = AppHarness.launch();
        Display.Mode current = app.activity.getDisplay().getMode();
        int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // Modes: the current one at 60 Hz, mode 7 at the same size and 120 Hz, and mode 8 at twice
        // the size and 144 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(current.getModeId(), width, height, 60f),
            new Display.Mode(7, width, height, 120f), new Display.Mode(8, width * 2, height * 2, 144f));
        // Pausing and resuming makes the activity choose a mode again.
        app.controller.pause().resume();
        assertEquals(120f, (float) app.js("getRequestedRefreshRateHz"), 0f);
        // Mode 7 wins: 144 Hz is faster but at another resolution, so only modes of the current
        // size count.
        assertEquals(7, app.activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void backIsHandedToThePage() {
        AppHarness app = AppHarness.launch();
        app.activity.onBackPressed();
        // Runs the work posted to the main looper so the script is evaluated before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(PageWebView.scripts.contains("(typeof handleBackInput==='function' ? handleBackInput('native') : (typeof goBack==='function' ? goBack() : null))"));
        // Back goes to the page's handleBackInput or goBack and does not finish the activity.
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void linksOpenInTheBrowserOnlyWhenAllowed() throws Exception {
        AppHarness app = AppHarness.launch();
        assertEquals(true, app.js("openExternalUrl", "https://example.org/a"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/a", intent.getDataString());
        // A javascript: URL is refused by openPaymentUrl and a blank URL by openExternalUrl;
        // neither starts an activity.
        assertEquals(false, app.js("openPaymentUrl", "javascript:alert(1)"));
        assertEquals(false, app.js("openExternalUrl", " "));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void updatePageOpensOnlyOnTheUpdateHosts() throws Exception {
        AppHarness app = AppHarness.launch();
        assertEquals(true, app.js("openUpdateUrl", "https://download.app-site.example/app.apk"));
        assertEquals("https://download.app-site.example/app.apk", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // A sibling subdomain of app-site.example is refused, as is plain http on the base host.
        assertEquals(false, app.js("openUpdateUrl", "https://evil.app-site.example/app.apk"));
        assertEquals(false, app.js("openUpdateUrl", "http://app-site.example/app.apk"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void appVersionCodeIsTheInstalledOne() throws Exception {
        AppHarness app = AppHarness.launch();
        // The installed version code is 1.
        assertEquals(1L, app.js("getAppVersionCode"));
    }
}
