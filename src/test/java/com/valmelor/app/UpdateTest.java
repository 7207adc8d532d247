/*
 * Runs the page's downloadAndInstallUpdate through the bridge while the test plays the download
 * service: completeDownload() finds the queued request, writes the given bytes to its destination,
 * marks it successful and broadcasts completion. The tests then expect the installer to start when
 * the bytes match the requested SHA-256 and length, and the file to be deleted with no installer
 * otherwise.
 */
package com.valmelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's downloadAndInstallUpdate, with the test doing the download service's part. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = "an update apk".getBytes(StandardCharsets.UTF_8);

    /**
     * Lowercase hex, two digits per byte, 64 characters in all, the form passed to
     * downloadAndInstallUpdate.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Writes the bytes where the request asked and reports the download done, as the download service does. */
    private static File completeDownload(AppHarness app, byte[] bytes) throws Exception {
        DownloadManager downloads = app.activity.getSystemService(DownloadManager.class);
        long id;
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            // The first row is taken as the app's download, so a test must queue one download
            // before calling this.
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        Files.write(file.toPath(), bytes);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the finished download's id, as the download service's does.
        app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }

    @Test
    public void verifiedDownloadIsHandedToTheInstaller() throws Exception {
        AppHarness app = AppHarness.launch();
        // Grants install permission in the shadow package manager.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Arguments are the URL, expected hash, expected length and the update's version code 2.
        assertEquals(true, app.js("downloadAndInstallUpdate", "https://download.app-site.example/v2.apk", sha256(APK), (long) APK.length, 2L));
        // A second identical request while the first is queued is refused with false.
        assertEquals(false, app.js("downloadAndInstallUpdate", "https://download.app-site.example/v2.apk", sha256(APK), (long) APK.length, 2L));
        completeDownload(app, APK);
        Intent[] installer = new Intent[1];
        AppHarness.waitFor(() -> (installer[0] = shadowOf(app.activity).getNextStartedActivity()) != null, 10_000);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The installer gets a FileProvider content URI for update-2.apk, named after version code
        // 2, with read permission granted.
        assertEquals("content://com.valmelor.app.fileprovider/updates/update-2.apk", installer[0].getDataString());
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadWithOtherBytesIsDeleted() throws Exception {
        AppHarness app = AppHarness.launch();
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Here the URL uses the app-site.example host itself, which is accepted as well.
        assertEquals(true, app.js("downloadAndInstallUpdate", "https://app-site.example/v2.apk", sha256(APK), (long) APK.length, 2L));
        // 14 bytes instead of the expected 13, with another hash, so verification fails.
        File file = completeDownload(app, "an altered apk".getBytes(StandardCharsets.UTF_8));
        AppHarness.waitFor(() -> !file.exists(), 10_000);
        // A short pause after the file disappears gives any late installer start time to happen
        // before the null check.
        Thread.sleep(100);
        AppHarness.waitFor(() -> true, 0);
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void refusedRequestsAreNotQueued() throws Exception {
        AppHarness app = AppHarness.launch();
        // Plain http is refused.
        assertEquals(false, app.js("downloadAndInstallUpdate", "http://app-site.example/v2.apk", sha256(APK), (long) APK.length, 2L));
        // Version code 1 is not newer than the installed code 1 (see getAppVersionCode in
        // WindowJobsTest), so it is refused.
        assertEquals(false, app.js("downloadAndInstallUpdate", "https://app-site.example/v1.apk", sha256(APK), (long) APK.length, 1L));
        // Neither refused request reached the download queue.
        assertFalse(app.activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query()).moveToFirst());
    }
}
