/*
 * Launches the app under Robolectric and prints the ids of the plugins the Capacitor bridge
 * registered and the first URL the WebView loaded.
 */
package com.valmelor.app;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start here: Robolectric stands for Android and launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness app = AppHarness.launch();
        // The plugins map is private in Bridge, so reflection is the only way to list it here.
        Field plugins = com.getcapacitor.Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins registered: " + ((Map<?, ?>) plugins.get(app.activity.getBridge())).keySet());
        System.out.println("WebView loaded: " + org.robolectric.Shadows.shadowOf(app.webView()).getLastLoadedUrl());
    }
}
