package com.valmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.insets.ProtectionLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android starts MainActivity and the bridge comes up with the app's parts joined. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchRegistersPluginsClientInterfaceAndBars() {
        AppHarness app = AppHarness.launch();
        for (String id : new String[] {"ValmelorImageCache", "ValmelorModelCache", "ValmelorAppIcon", "ValmelorDicomFolder",
                "ValmelorNotePaste", "ValmelorEnglishSpeech", "ValmelorImageDeidentification", "ValmelorAlipay", "ValmelorWechatPay"}) {
            // The id is the assertion message, so a failure names the missing plugin.
            assertNotNull(id, app.activity.getBridge().getPlugin(id));
        }
        assertTrue(shadowOf(app.webView()).getWebViewClient() instanceof EncryptedModelInterceptor);
        assertNotNull(app.javascriptInterface("ValmelorAndroid"));
        assertEquals("https://localhost", shadowOf(app.webView()).getLastLoadedUrl());
        ViewGroup content = app.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ProtectionLayout);
        ViewGroup decor = (ViewGroup) app.activity.getWindow().getDecorView();
        // The last decor child is drawn on top; its elevation of 1000 is what marks it as the
        // bottom bar here.
        View bottomBar = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(1000f, bottomBar.getElevation(), 0f);
        // Checks receivers registered on the application for the DownloadManager completion
        // action.
        assertTrue(shadowOf(app.activity.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(wrapper -> wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }
}
