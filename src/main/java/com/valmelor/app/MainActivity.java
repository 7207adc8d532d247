/*
 * Hosts the app's web UI in a Capacitor bridge activity and takes over system-bar drawing,
 * keyboard tracking, display refresh rate and a JavaScript interface. In onCreate it registers
 * plugins before the bridge is built. It then wraps the web view in a ProtectionLayout, adds its
 * own colored bar views to the decor view, and installs inset and layout listeners. Those
 * listeners fill shared fields (bar heights in dp, keyboard state) that JsBridge reads for the
 * page, and changes are pushed back to the page through evaluateJavascript. The theme comes from
 * page localStorage via queryDarkMode into applyDarkMode, and resume and focus gain repeat the
 * window setup.
 */
package com.valmelor.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.BridgeActivity;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.insets.ColorProtection;
import androidx.core.view.insets.Protection;
import androidx.core.view.insets.ProtectionLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {
    /**
     * Window and web view background used when dark mode is off; dark mode uses plain black
     * instead.
     */
    private static final int LIGHT_BACKGROUND_COLOR = Color.rgb(246, 246, 246);
    private ProtectionLayout protectedContainer;
    private ColorProtection topProtection;
    private ColorProtection bottomProtection;
    /**
     * Plain views added to the decor view, sized to the status and navigation bar heights by
     * applySystemBarInsets and colored by applyDarkMode.
     */
    private View topBarView;
    private View bottomBarView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private UpdateManager updateManager;
    private boolean darkMode = false;
    private boolean dicomViewerMode = false;
    /**
     * -1 means no insets have been received yet; the JsBridge getters then fall back to the
     * platform dimension resource.
     */
    private int statusBarHeightDp = -1;
    private int navigationBarHeightDp = -1;
    private float requestedRefreshRateHz = 0f;
    /**
     * Volatile because JsBridge getters read these off the UI thread while the inset and layout
     * callbacks write them on it.
     */
    private volatile int imeHeightDp = 0;
    private volatile boolean imeVisible = false;
    /**
     * The keyboard has two sources: IME insets (imeInset fields) and the visible-frame measurement
     * (keyboard fields); syncKeyboardInsets takes the larger one.
     */
    private int imeInsetHeightDp = 0;
    private int keyboardHeightDp = 0;
    private boolean imeInsetPresent = false;
    private boolean keyboardOpen = false;
    /**
     * Last state sent to the page; starting at -1 makes the first sync always differ, so the page
     * gets one initial call.
     */
    private int lastSyncedKeyboardHeightDp = -1;
    private boolean lastSyncedKeyboardOpen = false;

    /**
     * In DICOM viewer mode both bars are opaque black and icons are light whatever the theme;
     * otherwise bars are transparent so the page shows beneath them. Example: dark false, viewer
     * off gives the light gray background, transparent bars and dark icons.
     */
    private void applyDarkMode(boolean dark) {
        darkMode = dark;
        Window window = getWindow();
        int backColor = dark ? Color.BLACK : LIGHT_BACKGROUND_COLOR, navBlockColor = dicomViewerMode ? Color.BLACK : Color.TRANSPARENT;
        boolean darkIcons = !dark && !dicomViewerMode;
        int statusBarColor = dicomViewerMode ? Color.BLACK : Color.TRANSPARENT, systemBarColor = dicomViewerMode ? Color.BLACK : Color.TRANSPARENT;
        // Edge-to-edge is re-applied first so the colors below act on a window that draws behind
        // the bars.
        applyImmersiveSystemUi();
        // The same color goes on the window, decor, root and content view, so any area the web
        // view leaves uncovered matches the theme.
        window.setBackgroundDrawable(new ColorDrawable(backColor));
        window.getDecorView().setBackgroundColor(backColor);
        window.getDecorView().getRootView().setBackgroundColor(backColor);
        View contentView = window.findViewById(android.R.id.content);  if (contentView != null) contentView.setBackgroundColor(backColor);
        if (topBarView != null) topBarView.setBackgroundColor(statusBarColor);  if (bottomBarView != null) bottomBarView.setBackgroundColor(navBlockColor);
        if (topProtection != null) topProtection.setColor(statusBarColor);  if (bottomProtection != null) bottomProtection.setColor(navBlockColor);
        // The divider color setter exists only from API 28, hence the version check.
        window.setStatusBarColor(statusBarColor); window.setNavigationBarColor(systemBarColor);  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window.setNavigationBarDividerColor(Color.TRANSPARENT);
        WebView webView = (bridge != null) ? bridge.getWebView() : null;  if (webView != null) webView.setBackgroundColor(backColor);
        // From API 29 the system can add its own contrast scrim over transparent bars; turning
        // enforcement off keeps them fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { window.setStatusBarContrastEnforced(false); window.setNavigationBarContrastEnforced(false); }
        // A true value for the light-appearance setters asks for dark icons, matching the light
        // background.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());  if (controller != null) { controller.setAppearanceLightStatusBars(darkIcons);  controller.setAppearanceLightNavigationBars(darkIcons); }
        // Raised again after recoloring so the bar views stay above the content in the decor
        // view's child order.
        if (topBarView != null) topBarView.bringToFront(); if (bottomBarView != null) bottomBarView.bringToFront();
    }

    /**
     * Combines the androidx edge-to-edge calls with the legacy layout flags so content lays out
     * under the status and navigation bars on older releases as well. It is called repeatedly
     * because later calls can override it.
     */
    private void applyImmersiveSystemUi() {
        Window window = getWindow();  WindowCompat.enableEdgeToEdge(window); WindowCompat.setDecorFitsSystemWindows(window, false);  window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Walks from the web view up to the decor view and clears fitsSystemWindows, padding and top
     * and bottom margins on every ancestor, so no layer reserves space for the bars. Horizontal
     * margins are left alone. It ends by requesting insets so the listeners run again on the reset
     * layout.
     */
    private void resetWebViewInsets(WebView webView) {
        if (webView == null) return;
        View decorView = getWindow().getDecorView(), view = webView;
        while (view != null && view != decorView) {
            view.setFitsSystemWindows(false); view.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
                // Layout params are reassigned only when a margin actually changes, which avoids
                // requesting a layout for nothing.
                if (margins.topMargin != 0 || margins.bottomMargin != 0) { margins.topMargin = 0; margins.bottomMargin = 0; view.setLayoutParams(margins); }
            }
            ViewParent parent = view.getParent();  view = (parent instanceof View) ? (View) parent : null;
        }
        View contentView = getWindow().findViewById(android.R.id.content);  if (contentView != null) { contentView.setFitsSystemWindows(false); contentView.setPadding(0, 0, 0, 0); }
        ViewCompat.requestApplyInsets(webView);
    }

    /**
     * Idempotent: it returns if the container exists, the content view is not a ViewGroup, or it
     * has no child yet, which is why it runs after super.onCreate. The first content child is
     * moved into a ProtectionLayout that is reinserted at index 0. Both protections start with
     * color 0 until applyDarkMode colors them.
     */
    private void installProtectionContainer() {
        if (protectedContainer != null) return;
        View oldContentView = getWindow().findViewById(android.R.id.content);  if (!(oldContentView instanceof ViewGroup)) return;
        ViewGroup contentContainer = (ViewGroup) oldContentView;  if (contentContainer.getChildCount() == 0) return;
        View webView = contentContainer.getChildAt(0);  contentContainer.removeViewAt(0);
        protectedContainer = new ProtectionLayout(this); protectedContainer.setFitsSystemWindows(false); protectedContainer.setClipToPadding(false);
        protectedContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentContainer.addView(protectedContainer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        topProtection = new ColorProtection(WindowInsetsCompat.Side.TOP, 0); bottomProtection = new ColorProtection(WindowInsetsCompat.Side.BOTTOM, 0);
        protectedContainer.setProtections(Arrays.<Protection>asList(topProtection, bottomProtection));
    }

    private void installSystemBars() {
        // The topBarView check makes repeated calls a no-op.
        View decorView = getWindow().getDecorView();  if (!(decorView instanceof ViewGroup) || topBarView != null) return;
        ViewGroup rootView = (ViewGroup) decorView;
        topBarView = createBarView(); bottomBarView = createBarView();
        // Bars start at height 0; the decor insets listener below gives them their real size.
        rootView.addView(topBarView, createBarLayoutParams(0, Gravity.TOP));
        rootView.addView(bottomBarView, createBarLayoutParams(0, Gravity.BOTTOM));
        // The listener returns the insets unchanged, so child views, including the web view, still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> applySystemBarInsets(view, insets));
        ViewCompat.requestApplyInsets(decorView);
    }

    /**
     * Wires three keyboard and inset inputs: the apply-insets listener for settled insets,
     * onProgress for each frame of an IME animation, and a global layout listener that measures
     * the visible frame.
     */
    private void setupWebView(WebView webView) {
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> applyWebInsets(webView, view, insets));
        // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets the web view's descendants receive the animation
        // as well.
        ViewCompat.setWindowInsetsAnimationCallback(webView, new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) { applyImeInsets(webView, insets); return insets; }
        });
        // Kept in a field so onDestroy can remove the same listener instance.
        layoutListener = () -> onKeyboardLayoutChanged(webView);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        ViewCompat.requestApplyInsets(webView);
    }

    private WindowInsetsCompat applySystemBarInsets(View view, WindowInsetsCompat insets) {
        // Visibility is ignored so the top bar keeps its size while the status bar is hidden;
        // heights stay in pixels because they feed layout params directly.
        Insets typedInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.captionBar());
        Insets systemBarInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
        Insets cutoutInsets = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.displayCutout());
        int statusBarHeight = typedInsets.top > 0 ? typedInsets.top : readDimenPx("status_bar_height");
        // The larger of the navigation bar and a bottom cutout is used, with the platform dimen as
        // a fallback when both are 0.
        int navigationBarHeight = Math.max(systemBarInsets.bottom, cutoutInsets.bottom);
        if (navigationBarHeight <= 0) navigationBarHeight = readDimenPx("navigation_bar_height");
        setBarHeight(topBarView, statusBarHeight, Gravity.TOP); setBarHeight(bottomBarView, navigationBarHeight, Gravity.BOTTOM);
        topBarView.bringToFront(); bottomBarView.bringToFront();
        return insets;
    }

    /**
     * Uses the currently visible system and caption bar insets, converted to dp. Example: 63 px
     * top at density 2.625 gives 24 dp. The page is then asked to resync; the && guard makes the
     * call a no-op when the page defines no syncNativeSafeArea.
     */
    private WindowInsetsCompat applyWebInsets(WebView webView, View view, WindowInsetsCompat insets) {
        Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.captionBar());
        float density = getResources().getDisplayMetrics().density;
        statusBarHeightDp = Math.max(0, Math.round(safeInsets.top / density));
        navigationBarHeightDp = Math.max(0, Math.round(safeInsets.bottom / density));
        applyImeInsets(webView, insets);
        // Posting defers the script until after inset dispatch has finished.
        webView.post(() -> webView.evaluateJavascript("window.syncNativeSafeArea&&window.syncNativeSafeArea()", null));
        return insets;
    }

    private void onKeyboardLayoutChanged(WebView webView) { updateKeyboardHeight(webView); }

    private void onDarkModeQueried(String result) { applyDarkMode("true".equals(result)); }

    private void syncKeyboardInsets(WebView webView) {
        // Each source counts only while its flag is set. Example: IME insets report 300 dp and the
        // frame measurement 310 dp, so 310 dp is sent.
        int effectiveHeightDp = Math.max(imeInsetPresent ? imeInsetHeightDp : 0, keyboardOpen ? keyboardHeightDp : 0);
        boolean effectiveVisible = effectiveHeightDp > 0;
        // The volatile fields are always updated, but the page is only called when height or
        // visibility changed.
        imeHeightDp = effectiveHeightDp;
        imeVisible = effectiveVisible;
        if (lastSyncedKeyboardHeightDp == effectiveHeightDp && lastSyncedKeyboardOpen == effectiveVisible) return;
        lastSyncedKeyboardHeightDp = effectiveHeightDp;
        lastSyncedKeyboardOpen = effectiveVisible;
        // With no web view the state is still recorded as synced, so it is not resent later unless
        // it changes again.
        if (webView == null) return;
        String script = "window.syncNativeKeyboardInsets&&window.syncNativeKeyboardInsets(" + (effectiveVisible ? "true" : "false") + "," + effectiveHeightDp + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Picks the supported mode with the current physical resolution and the highest refresh rate.
     * Example: current 1080x2400 at 60 Hz with 90 and 120 Hz offered at the same size selects 120
     * Hz. The result is stored for getRequestedRefreshRateHz.
     */
    private void requestHighRefreshRate(WebView webView) {
        Window window = getWindow();  window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        try {
            // getDisplay on the activity exists from API 30; older releases use the window
            // manager's default display.
            Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (display != null) {
                Display.Mode currentMode = display.getMode(), bestMode = currentMode;
                for (Display.Mode candidateMode : display.getSupportedModes())
                    if (candidateMode.getPhysicalWidth() == currentMode.getPhysicalWidth() && candidateMode.getPhysicalHeight() == currentMode.getPhysicalHeight() && candidateMode.getRefreshRate() > bestMode.getRefreshRate()) bestMode = candidateMode;
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.preferredDisplayModeId = bestMode.getModeId();  attributes.preferredRefreshRate = bestMode.getRefreshRate();
                window.setAttributes(attributes);  requestedRefreshRateHz = bestMode.getRefreshRate();
            }
            // API 35 adds touch frame-rate boost and a high requested frame rate for the web view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { window.setFrameRateBoostOnTouchEnabled(true); window.setFrameRatePowerSavingsBalanced(false); if (webView != null) webView.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH); }
        } catch (Exception ignored) {}
        // Outside the try, so a hardware layer is set even when the refresh-rate request failed.
        if (webView != null) webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Looks up a platform dimen by name and converts it to rounded dp; returns 0 when the resource
     * is not found.
     */
    private int readDimenDp(String name) {
        int resId = getResources().getIdentifier(name, "dimen", "android");  if (resId <= 0) return 0;
        return Math.max(0, Math.round(getResources().getDimensionPixelSize(resId) / getResources().getDisplayMetrics().density));
    }

    /**
     * Same lookup as readDimenDp but in raw pixels.
     */
    private int readDimenPx(String name) {
        int resId = getResources().getIdentifier(name, "dimen", "android");
        return resId > 0 ? Math.max(0, getResources().getDimensionPixelSize(resId)) : 0;
    }

    /**
     * Without a web view it just reapplies the cached flag. Otherwise the script reads the stored
     * theme mode, defaulting to 'system', and returns true for dark or for system with a dark
     * color-scheme preference. It returns false on any error.
     */
    private void queryDarkMode() {
        WebView webView = (bridge != null) ? bridge.getWebView() : null;  if (webView == null) { applyDarkMode(darkMode); return; }
        String js = "(function(){try{var mode=localStorage.getItem('valmelorThemeMode')||'system';return mode==='dark'||(mode==='system'&&window.matchMedia&&window.matchMedia('(prefers-color-scheme: dark)').matches)}catch(e){return false}})()";
        // The result arrives JSON-encoded on the UI thread, so only the string "true" selects dark
        // mode.
        webView.evaluateJavascript(js, this::onDarkModeQueried);
    }

    private FrameLayout.LayoutParams createBarLayoutParams(int size, int gravity) {
        // Width always fills the parent; a negative height is clamped to 0.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(0, size), gravity);
    }

    /**
     * Decorative only: not clickable, not focusable, hidden from accessibility. The high elevation
     * draws it above siblings with lower elevation.
     */
    private View createBarView() {
        View view = new View(this);
        view.setClickable(false);  view.setFocusable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setElevation(1000f);
        return view;
    }

    /**
     * Treats the part of the root view below the visible frame as occluded. Example at density 3
     * with root 2400 px and a 16 dp nav bar: the limits are 48+144=192 px and max(144, 400)=400
     * px, so 900 px occluded means open at 300 dp, while 150 px means closed.
     */
    private void updateKeyboardHeight(WebView webView) {
        if (webView == null || webView.getRootView() == null) return;
        Rect visibleFrame = new Rect();  webView.getWindowVisibleDisplayFrame(visibleFrame);
        int rootHeight = Math.max(0, webView.getRootView().getHeight());  if (rootHeight <= 0) return;
        int occludedHeight = Math.max(0, rootHeight - visibleFrame.bottom);
        // Density is clamped to at least 1 so the dp and threshold math never shrinks below pixel
        // values.
        float density = Math.max(1f, getResources().getDisplayMetrics().density);
        int navThresholdPx = Math.max(0, Math.round(Math.max(0, navigationBarHeightDp) * density));
        int keyboardThresholdPx = Math.max(Math.round(48f * density), rootHeight / 6);
        boolean keyboardOpenNow = occludedHeight > Math.max(navThresholdPx + Math.round(48f * density), keyboardThresholdPx);
        keyboardOpen = keyboardOpenNow;
        keyboardHeightDp = keyboardOpenNow ? Math.max(0, Math.round(occludedHeight / density)) : 0;
        syncKeyboardInsets(webView);
    }

    /**
     * Called from both the apply-insets listener and each animation frame. The IME counts only
     * while it is reported visible and is at least 1 dp after rounding.
     */
    private void applyImeInsets(WebView webView, WindowInsetsCompat insets) {
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        float density = Math.max(1f, getResources().getDisplayMetrics().density);
        int currentImeDp = Math.max(0, Math.round(imeInsets.bottom / density));
        imeInsetPresent = insets.isVisible(WindowInsetsCompat.Type.ime()) && currentImeDp > 0;
        imeInsetHeightDp = imeInsetPresent ? currentImeDp : 0;
        syncKeyboardInsets(webView);
    }

    private void setBarHeight(View view, int height, int gravity) {
        if (view == null) return;
        // New layout params each time, which triggers a relayout of the bar.
        view.setLayoutParams(createBarLayoutParams(height, gravity));
    }

    /**
     * While a web view exists, back is handed to the page: handleBackInput('native') if defined,
     * else goBack, else nothing. The activity is then never finished by back here; super only runs
     * without a web view.
     */
    @Override public void onBackPressed() {
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null) webView.post(() -> webView.evaluateJavascript("(typeof handleBackInput==='function' ? handleBackInput('native') : (typeof goBack==='function' ? goBack() : null))", null));
        else super.onBackPressed();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Hardware acceleration and adjust-resize are set before super.onCreate so the window has
        // them when the bridge creates its content.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        requestHighRefreshRate(null);  applyImmersiveSystemUi();
        // Plugins must be registered before super.onCreate, where the Capacitor bridge is built.
        registerPlugin(ValmelorImageCachePlugin.class); registerPlugin(ValmelorModelCachePlugin.class); registerPlugin(ValmelorAppIconPlugin.class); registerPlugin(ValmelorDicomFolderPlugin.class); registerPlugin(ValmelorNotePastePlugin.class); registerPlugin(ValmelorEnglishSpeechPlugin.class); registerPlugin(ValmelorImageDeidentificationPlugin.class); registerPlugin(ValmelorAlipayPlugin.class); registerPlugin(ValmelorWechatPayPlugin.class);
        super.onCreate(savedInstanceState);
        applyImmersiveSystemUi();
        // Clearing the translucent flags and enabling system bar backgrounds lets the
        // setStatusBarColor and setNavigationBarColor calls in applyDarkMode take effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Order matters: the container needs the content child created by super.onCreate, and
        // applyDarkMode needs the protections and bars. It starts light until the page reports its
        // theme.
        installProtectionContainer(); installSystemBars(); applyDarkMode(false);
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView != null) {
            bridge.setWebViewClient(new EncryptedModelInterceptor(bridge));
            // Remote web contents debugging is turned on only for builds flagged debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.getSettings().setSaveFormData(false);  webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.getSettings().setOffscreenPreRaster(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webView.getSettings().setSafeBrowsingEnabled(true);
            // Three named JavaScript interfaces are removed before the app's own interface is
            // added under "ValmelorAndroid".
            webView.removeJavascriptInterface("searchBoxJavaBridge_"); webView.removeJavascriptInterface("accessibility"); webView.removeJavascriptInterface("accessibilityTraversal");
            webView.addJavascriptInterface(new JsBridge(), "ValmelorAndroid");
            // The update manager's receiver is registered here and released in onDestroy.
            updateManager = new UpdateManager(this);  updateManager.registerReceiver();
            requestHighRefreshRate(webView);  resetWebViewInsets(webView);  setupWebView(webView);  queryDarkMode();
        }
        // A second theme query 500 ms later runs even without a web view, in which case it just
        // reapplies the cached flag.
        new Handler(Looper.getMainLooper()).postDelayed(this::queryDarkMode, 500);
    }

    @Override public void onDestroy() {
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        // The listener is removed only while the observer is alive, since a dead observer cannot
        // be used.
        if (webView != null && layoutListener != null && webView.getViewTreeObserver().isAlive()) webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
        if (updateManager != null) updateManager.release();
        updateManager = null;
        super.onDestroy();
    }

    /**
     * The update manager is paused before the activity itself.
     */
    @Override public void onPause() { if (updateManager != null) updateManager.onPause();  super.onPause(); }

    @Override public void onResume() {
        super.onResume();  if (updateManager != null) updateManager.onResume();
        // Cached colors are applied at once, and queryDarkMode may then replace them with the
        // page's current theme.
        requestHighRefreshRate((bridge != null) ? bridge.getWebView() : null);  applyImmersiveSystemUi();  if (bridge != null && bridge.getWebView() != null) resetWebViewInsets(bridge.getWebView());  applyDarkMode(darkMode);  queryDarkMode();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            requestHighRefreshRate((bridge != null) ? bridge.getWebView() : null);  applyImmersiveSystemUi();  applyDarkMode(darkMode);  queryDarkMode();
            // Requesting decor insets makes applySystemBarInsets resize the bar views.
            if (bridge != null && bridge.getWebView() != null) resetWebViewInsets(bridge.getWebView());  ViewCompat.requestApplyInsets(getWindow().getDecorView());
        }
    }

    /**
     * Package-private accessor; null whenever the bridge is missing.
     */
    WebView getWebView() { return (bridge != null) ? bridge.getWebView() : null; }

    static long installedVersionCode(Context context) {
        // Uses the long version code from API 28 and the int field before that; any failure yields
        // 0.
        try { PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode; }
        catch (Exception ignored) { return 0L; }
    }

    /**
     * Methods exposed to page JavaScript, which the web view calls off the UI thread. View changes
     * are therefore posted with runOnUiThread, while getters just read fields.
     */
    private class JsBridge {
        @JavascriptInterface public boolean openExternalUrl(String url) { return openUrl(url, false, false); }
        @JavascriptInterface public boolean openPaymentUrl(String url) { return openUrl(url, false, false); }
        @JavascriptInterface public boolean openUpdateUrl(String url) { return openAllowedUpdateUrl(url); }
        @JavascriptInterface public long getAppVersionCode() { return installedVersionCode(MainActivity.this); }
        /**
         * Returns false when no update manager was created, which happens when there was no web
         * view in onCreate.
         */
        @JavascriptInterface public boolean downloadAndInstallUpdate(String url, String sha256, long size, long versionCode) { return updateManager != null && updateManager.enqueueUpdate(url, sha256, size, versionCode); }
        /**
         * The -1 sentinel means no insets yet, so the platform dimen is used instead.
         */
        @JavascriptInterface public int getNavigationBarHeightDp() { return navigationBarHeightDp >= 0 ? navigationBarHeightDp : readDimenDp("navigation_bar_height"); }
        @JavascriptInterface public int getStatusBarHeightDp() { return statusBarHeightDp >= 0 ? statusBarHeightDp : readDimenDp("status_bar_height"); }
        @JavascriptInterface public int getImeHeightDp() { return Math.max(0, imeHeightDp); }
        @JavascriptInterface public boolean isImeVisible() { return imeVisible; }
        @JavascriptInterface public void setDarkMode(boolean dark) { runOnUiThread(() -> setDarkModeOnUi(dark)); }
        @JavascriptInterface public void setDicomViewerMode(boolean enabled) { runOnUiThread(() -> setDicomViewerModeOnUi(enabled)); }
        @JavascriptInterface public float getRequestedRefreshRateHz() { return requestedRefreshRateHz; }

        private void setDarkModeOnUi(boolean dark) { applyDarkMode(dark); }
        private void setDicomViewerModeOnUi(boolean enabled) { dicomViewerMode = enabled;  applyDarkMode(darkMode); }

        /**
         * Validates the URL, then launches directly on the UI thread. Otherwise it posts the
         * launch and blocks up to 2 seconds for the result; a timeout or an interrupt returns
         * false, and an interrupt also restores the thread's interrupt flag.
         */
        private boolean openUrl(String url, boolean choose, boolean requireAfdian) {
            Uri targetUri = parseAllowedUrl(url, requireAfdian);  if (targetUri == null) return false;
            if (Looper.myLooper() == Looper.getMainLooper()) return launchBrowser(targetUri, choose);
            AtomicBoolean launched = new AtomicBoolean(false);  CountDownLatch latch = new CountDownLatch(1);
            runOnUiThread(() -> openUrlAndSignal(launched, targetUri, choose, latch));
            try { if (!latch.await(2, TimeUnit.SECONDS)) return false; } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            return launched.get();
        }

        private void openUrlAndSignal(AtomicBoolean launched, Uri targetUri, boolean choose, CountDownLatch latch) {
            // countDown sits in finally so the waiting thread is released even if the launch
            // throws.
            try { launched.set(launchBrowser(targetUri, choose)); } finally { latch.countDown(); }
        }

        /**
         * When choose is set the intent is wrapped in a chooser with a fixed title. Any exception,
         * such as no matching activity, returns false.
         */
        private boolean launchBrowser(Uri targetUri, boolean choose) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);  intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (choose) intent = Intent.createChooser(intent, "\u9009\u62e9\u6d4f\u89c8\u5668\u6253\u5f00\u652f\u4ed8\u9875\u9762");
                startActivity(intent);  return true;
            } catch (Exception ignored) { return false; }
        }

        /**
         * Returns true once the URL passes the checks, before the intent is started; a failed
         * launch is not reported back.
         */
        private boolean openAllowedUpdateUrl(String url) {
            Uri targetUri = parseUpdateUrl(url);  if (targetUri == null) return false;
            runOnUiThread(() -> startViewIntent(targetUri));
            return true;
        }

        private void startViewIntent(Uri targetUri) {
            try { Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);  intent.addCategory(Intent.CATEGORY_BROWSABLE);  startActivity(intent); }
            catch (Exception ignored) {}
        }

        /**
         * Accepts only trimmed, non-empty http or https URLs, with the scheme compared
         * case-insensitively. When requireAfdian is set, the US-locale lowercased host must equal
         * one fixed domain or end with a dot plus it.
         */
        private Uri parseAllowedUrl(String url, boolean requireAfdian) {
            if (url == null || url.trim().isEmpty()) return null;
            Uri targetUri;  try { targetUri = Uri.parse(url.trim()); } catch (Exception e) { return null; }
            String scheme = targetUri.getScheme();
            if (scheme == null || (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))) return null;
            if (requireAfdian) {
                String host = targetUri.getHost() == null ? "" : targetUri.getHost().toLowerCase(Locale.US);
                if (!host.equals("afdian.com") && !host.endsWith(".afdian.com")) return null;
            }
            return targetUri;
        }

        private Uri parseUpdateUrl(String url) {
            // Stricter than parseAllowedUrl: https only, and the host must exactly match one of
            // two fixed names, so other subdomains are rejected.
            Uri targetUri = parseAllowedUrl(url, false);  if (targetUri == null || !"https".equalsIgnoreCase(targetUri.getScheme())) return null;
            String host = targetUri.getHost() == null ? "" : targetUri.getHost().toLowerCase(Locale.US);
            if (!host.equals("app-site.example") && !host.equals("download.app-site.example")) return null;
            return targetUri;
        }
    }
}
