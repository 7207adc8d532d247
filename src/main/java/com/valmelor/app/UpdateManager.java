/*
 * Downloads, verifies and installs an app update in three steps, each run by a different caller.
 * enqueueUpdate checks the page's request and starts the DownloadManager transfer, recording the
 * id, file, hash and size it expects. The completion broadcast leads to onDownloadComplete, which
 * hashes the file on the worker thread and posts onVerified back to the main looper. onVerified
 * keeps a matching APK until installIfReady finds the activity resumed. The activity must call
 * registerReceiver before any completion can be seen, onResume and onPause to gate installs, and
 * release at the end; the synchronized methods guard fields read from the JS, main and worker
 * threads.
 */
package com.valmelor.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an update APK with DownloadManager into the app's external files folder, checks its
 * size and SHA-256 off the main thread, and hands a matching APK to the package installer while
 * the activity is resumed.
 */
final class UpdateManager {
    /**
     * Used twice: as the download request's type and as the installer intent's type.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private final Activity activity;
    /**
     * One thread, so verifications run one after another and never on the main thread; release
     * stops it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries verification results back to the main thread, where installIfReady starts
     * activities.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // The extra defaults to -1 when absent, and onDownloadComplete ignores that id.
        @Override public void onReceive(Context context, Intent intent) { onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)); }
    };
    /**
     * Lets registerReceiver and release each run more than once without registering or
     * unregistering twice.
     */
    private boolean registered = false;
    private boolean resumed = false;
    /**
     * Limits the unknown-sources settings screen to one opening per verified APK; onVerified
     * resets it.
     */
    private boolean installSettingOpened = false;
    /** -1 while no accepted update is downloading or being verified. */
    private long downloadId = -1L;
    /**
     * Set together by enqueueUpdate and read once at completion; forget clears the file and hash.
     */
    private File downloadFile;
    private String expectedSha256;
    private long expectedSize;
    /**
     * Kept until the installer has been started, so a failed start is retried on the next resume.
     */
    private File verifiedApk;

    UpdateManager(Activity activity) { this.activity = activity; }

    void registerReceiver() {
        if (registered) return;
        // Registered on the activity, so completions are only seen between this call and release.
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        registered = true;
    }

    /**
     * Called on the WebView's JS thread with the page's values unchecked. Accepts only an https
     * URL on the update hosts, a 64-hex SHA-256, a positive size and a newer version code.
     */
    synchronized boolean enqueueUpdate(String url, String sha256, long size, long versionCode) {
        // A pending id refuses a second update until the first is forgotten; a version code equal
        // to the installed one, say 42 against 42, is also refused.
        if (downloadId != -1L || url == null || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}") || size <= 0 || versionCode <= MainActivity.installedVersionCode(activity)) return false;
        Uri uri = Uri.parse(url.trim());
        // A missing host becomes "", which matches neither allowed host, so such a URL is refused
        // below.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || (!host.equals("app-site.example") && !host.equals("download.app-site.example"))) return false;
        // Null when external storage is unavailable, in which case nothing is enqueued.
        File folder = activity.getExternalFilesDir("updates");  if (folder == null) return false;
        String fileName = "update-" + versionCode + ".apk";
        // Clears any file left from an earlier attempt at the same version code, so the hash is
        // taken over this transfer's bytes.
        File file = new File(folder, fileName);  file.delete();
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri).setMimeType(APK_MIME_TYPE).setDestinationInExternalFilesDir(activity, "updates", fileName);
            // downloadId is set only once enqueue returns; if it throws, the method returns false
            // with the id still -1.
            downloadId = activity.getSystemService(DownloadManager.class).enqueue(request);
        } catch (Exception e) { return false; }
        // Lowercased because sha256Of produces lowercase hex, and the two are compared with
        // equals.
        downloadFile = file;  expectedSha256 = sha256.toLowerCase(Locale.US);  expectedSize = size;
        return true;
    }

    private synchronized void onDownloadComplete(long id) {
        // Broadcasts for other downloads, or for one already forgotten, are dropped.
        if (id == -1L || id != downloadId) return;
        boolean successful = false;
        try (Cursor cursor = activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query().setFilterById(id))) {
            // Success needs a row and STATUS_SUCCESSFUL; a null cursor, no row or a query
            // exception all count as failure.
            successful = cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception ignored) {}
        // Copied into locals so the worker reads this download's values even after forget clears
        // the fields.
        File file = downloadFile;  String sha256 = expectedSha256;  long size = expectedSize;
        // A failed transfer deletes the partial file and frees the slot for a new update.
        if (!successful) { file.delete();  forget(id);  return; }
        worker.execute(() -> {
            // The cheap size check comes first; sha256Of returns null on a read error, and equals
            // then gives false.
            boolean matches = file.length() == size && sha256.equals(sha256Of(file));
            if (!matches) file.delete();
            // downloadId stays set until onVerified runs, so no new update can start during
            // hashing.
            mainHandler.post(() -> onVerified(id, matches ? file : null));
        });
    }

    private synchronized void onVerified(long id, File apk) {
        // forget only clears the fields if the id still matches, which guards against an id that
        // was already replaced.
        forget(id);
        if (apk == null) return;
        // A new APK gets its own single chance to open the install-permission setting.
        verifiedApk = apk;  installSettingOpened = false;
        installIfReady();
    }

    private synchronized void forget(long id) {
        if (downloadId != id) return;
        downloadId = -1L;  downloadFile = null;  expectedSha256 = null;
    }

    private static String sha256Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, so the 32-byte digest becomes 64 characters, the
            // form enqueueUpdate requires.
            for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (Exception e) { return null; }
    }

    /**
     * Starts the installer only while resumed. Where the app may not install packages yet, the
     * setting is opened once and the APK waits for the next resume.
     */
    private synchronized void installIfReady() {
        // With no resumed activity the APK waits; onResume calls this again.
        if (!resumed || verifiedApk == null) return;
        // From Android O the app needs the user's permission to install packages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Already opened for this APK: the next resume either finds permission granted and
            // installs, or returns here.
            if (installSettingOpened) return;
            installSettingOpened = true;
            // A failed start is ignored, and the flag stays set, so the screen is not retried for
            // this APK.
            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (Exception ignored) {}
            return;
        }
        try {
            // The authority must match the FileProvider the app declares, or getUriForFile throws
            // and the APK is kept.
            Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", verifiedApk);
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, APK_MIME_TYPE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // Cleared only after startActivity returns, so a throw leaves the APK for the next
            // resume.
            verifiedApk = null;
        } catch (Exception ignored) {}
    }

    synchronized void onPause() { resumed = false; }

    /**
     * Sets resumed before calling installIfReady, which returns at once unless resumed is true.
     */
    synchronized void onResume() { resumed = true;  installIfReady(); }

    void release() {
        if (registered) { try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {} registered = false; }
        // shutdownNow interrupts a running hash and drops queued ones.
        worker.shutdownNow();
    }
}
