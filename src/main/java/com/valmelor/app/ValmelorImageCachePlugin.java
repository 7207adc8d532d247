/*
 * Exposes an on-device image cache to the web layer as a Capacitor plugin: images are stored as
 * "<sha256>.webp" under an "atlas-images" folder in the no-backup files directory, and are served
 * only after their size and SHA-256 match the caller's metadata. Reads, listings, removals and
 * space checks run on a two-thread pool, and downloads run on a three-thread pool. Concurrent
 * downloads of one hash share a single transfer, tracked by hash in pending and by caller request
 * id in consumers. Every change to those maps, a task's consumer calls and the final rename
 * happens under the pending lock. This lets cancel, remove and destroy see a consistent state.
 */
package com.valmelor.app;

import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;

@CapacitorPlugin(name = "ValmelorImageCache")
public class ValmelorImageCachePlugin extends Plugin {
    /**
     * Upper bound enforced twice: on the declared "bytes" in parseRequest, and on the running byte
     * count while streaming.
     */
    private static final long MAX_IMAGE_BYTES = 52428800L;
    private static final String CDN_HOST = "assets.cdn.example";
    /**
     * Each key must be one of the listed prefixes, followed by a 64-hex-digit name ending in
     * ".webp". parseRequest also requires that name to equal the request's sha256, so a key cannot
     * point at a different file.
     */
    private static final Pattern IMAGE_OBJECT_KEY =
        Pattern.compile(
            "^(?:atlas-v120-full-images-v1|atlas-v130-full-images-20260808(?:-v2)?"
                + "|atlas-v150-paid-images-20260829-v1|atlas-v154-paid-images-20260906-v1"
                + "|atlas-v156-medical-images-20260908-v1|atlas-next-medical-images-20260911-v[12]"
                + "|assets/valmelor-2\\.0/images/[0-9a-f]{2})/[0-9a-f]{64}\\.webp$");
    /**
     * Serves resolve, list, removeExact and freeSpace. Hashing a large file in isVerified
     * therefore stays off the calling thread.
     */
    private final ExecutorService cacheReads = Executors.newFixedThreadPool(2);
    /**
     * Caps concurrent transfers at three; further submitted downloads queue until a worker frees
     * up.
     */
    private final ExecutorService downloads = Executors.newFixedThreadPool(3);
    /**
     * sha256 to the single live task for that hash; an entry is removed when the task settles or
     * its last consumer cancels. Guarded by synchronizing on this map.
     */
    private final Map<String, DownloadTask> pending = new ConcurrentHashMap<String, DownloadTask>();
    /**
     * requestId to the task that will settle that request; used to reject duplicate ids and to
     * find the task on cancel.
     */
    private final Map<String, DownloadTask> consumers = new ConcurrentHashMap<String, DownloadTask>();
    /**
     * sha256 to a "path:length:mtime" fingerprint recorded after a successful hash or touch. An
     * unchanged file is then not rehashed; the map lives only in memory, so the first check after
     * a restart always hashes.
     */
    private final Map<String, String> verifiedThisRun = new ConcurrentHashMap<String, String>();

    /**
     * Resolves a fixed feature description so the web side can detect which operations this build
     * supports; no cache state is read.
     */
    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject result = new JSObject();
        result.put("apiVersion", 1);
        result.put("scope", "atlas-images");
        result.put("catalogue", true);
        result.put("space", true);
        result.put("exactRemove", true);
        result.put("cancelConsumer", true);
        call.resolve(result);
    }

    /**
     * Answers from disk only and never downloads. A file with the wrong length or digest is
     * deleted by isVerified and reported as NOT_CACHED. A symbolic link at the target path throws
     * and becomes CACHE_READ_FAILED.
     */
    @PluginMethod
    public void resolve(PluginCall call) {
        ImageRequest request = parseRequest(call, false);
        if (request == null) return;
        cacheReads.execute(() -> {
            try {
                File file = targetFile(request.sha256);
                if (!isVerified(file, request)) {
                    call.reject("NOT_CACHED");
                    return;
                }
                // Refreshes the mtime that list reports as lastAccess and re-records the
                // fingerprint with the new mtime.
                touch(file, request.sha256);
                call.resolve(fileResult(file, true));
            } catch (Exception exception) {
                call.reject("CACHE_READ_FAILED");
            }
        });
    }

    /**
     * Joins an in-flight transfer of the same hash or starts a new one. The PluginCall stays open
     * until downloadOnce, cancel or handleOnDestroy settles it, so each call is resolved or
     * rejected exactly once by whichever removes it from consumerCalls.
     */
    @PluginMethod
    public void download(PluginCall call) {
        ImageRequest request = parseRequest(call, true);
        if (request == null) return;
        String rawRequestId = call.getString("requestId", "");
        // A caller that omits requestId gets a generated id that is never returned. Such a
        // download cannot be cancelled individually.
        String requestId = rawRequestId.isEmpty() ? "legacy-" + UUID.randomUUID() : rawRequestId;
        if (!requestId.matches("^[a-zA-Z0-9._:-]{1,160}$")) {
            call.reject("INVALID_REQUEST_ID");
            return;
        }

        boolean startTransport;
        DownloadTask task;
        // Checking conflicts, choosing the task and registering the consumer in one block keeps
        // cancel and downloadOnce from seeing a task whose consumer is only half registered.
        synchronized (pending) {
            if (consumers.containsKey(requestId)) {
                call.reject("REQUEST_ID_CONFLICT");
                return;
            }
            DownloadTask existing = pending.get(request.sha256);
            // Two requests claiming the same hash with different sizes cannot share one transfer,
            // because the size check in fetchToFile would fail one of them.
            if (existing != null && existing.request.bytes != request.bytes) {
                call.reject("CACHE_SHA_SIZE_CONFLICT");
                return;
            }
            // A cancelled task is replaced rather than joined. For example, cancelling the only
            // consumer and then downloading the same hash again starts a fresh transfer with a new
            // token.
            startTransport = existing == null || existing.cancelled;
            task = startTransport ? new DownloadTask(request) : existing;
            if (startTransport) pending.put(request.sha256, task);
            task.consumerCalls.put(requestId, call);
            consumers.put(requestId, task);
        }

        // Joining callers return here; the existing worker will settle their call along with the
        // others.
        if (!startTransport) return;

        try {
            // The future is stored so cancel can interrupt the worker. It is assigned outside the
            // lock, so a cancel in between sees a null transport.
            task.transport = downloads.submit(() -> downloadOnce(task));
            // Re-checking after assignment covers that gap: if the last consumer cancelled before
            // transport was set, the new future is cancelled here instead.
            if (task.cancelled) task.transport.cancel(true);
        } catch (RejectedExecutionException exception) {
            List<PluginCall> rejectedCalls;
            synchronized (pending) {
                if (pending.get(request.sha256) == task) pending.remove(request.sha256);
                rejectedCalls = new ArrayList<PluginCall>(task.consumerCalls.values());
                for (String id : task.consumerCalls.keySet()) {
                    if (consumers.get(id) == task) consumers.remove(id);
                }
                task.consumerCalls.clear();
            }
            for (PluginCall rejectedCall : rejectedCalls) rejectedCall.reject("IMAGE_CANCELLED");
        }
    }

    /**
     * Detaches one consumer. Its pending download call is rejected with IMAGE_CANCELLED, while
     * this call itself always resolves with a summary, including for an unknown id (cancelled
     * false, zero remaining).
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        String requestId = call.getString("requestId", "");
        if (!requestId.matches("^[a-zA-Z0-9._:-]{1,160}$")) {
            call.reject("INVALID_REQUEST_ID");
            return;
        }
        PluginCall latestCall = null;
        int remainingConsumers = 0;
        boolean stopTransport = false;
        DownloadTask task;
        synchronized (pending) {
            task = consumers.remove(requestId);
            if (task != null) {
                latestCall = task.consumerCalls.remove(requestId);
                remainingConsumers = task.consumerCalls.size();
                // The transfer is stopped only when no consumer is left. With two callers on one
                // hash, cancelling one reports remainingConsumers 1, and the download continues
                // for the other.
                if (task.consumerCalls.isEmpty()) {
                    stopTransport = true;
                    task.cancelled = true;
                    // Removing the task from pending at once lets a new download of the same hash
                    // start a separate transfer instead of joining a dying one.
                    if (pending.get(task.request.sha256) == task) pending.remove(task.request.sha256);
                }
            }
        }
        // Rejection and I/O teardown happen after the lock is released, so a slow disconnect does
        // not block other plugin calls.
        if (latestCall != null) latestCall.reject("IMAGE_CANCELLED");
        if (stopTransport) {
            // Disconnecting unblocks a worker stuck in a socket read, which an interrupt alone
            // might not do.
            // Read once: the worker nulls the field when it finishes.
            HttpURLConnection connection = task.connection;
            if (connection != null) connection.disconnect();
            if (task.transport != null) task.transport.cancel(true);
        }
        JSObject result = new JSObject();
        result.put("requestId", requestId);
        result.put("cancelled", latestCall != null);
        result.put("remainingConsumers", remainingConsumers);
        result.put("transportStopRequested", stopTransport);
        call.resolve(result);
    }

    /**
     * Reports cache entries from a plain directory scan, without hashing. Only regular, non-link
     * files named "<64 hex>.webp" with a positive length are listed; everything else, including
     * in-progress ".part" files, only adds to retainedUnknownBytes.
     */
    @PluginMethod
    public void list(PluginCall call) {
        cacheReads.execute(() -> {
            try {
                File root = imageDirectory();
                JSONArray entries = new JSArray();
                long retainedUnknownBytes = 0L;
                // listFiles returns null on an I/O error; this is turned into a rejection instead
                // of an empty listing.
                File[] files = root.listFiles();
                if (files == null) throw new IllegalStateException("CACHE_LIST_FAILED");
                for (File file : files) {
                    if (Files.isSymbolicLink(file.toPath()) || !file.isFile()) continue;
                    final String name = file.getName();
                    final long bytes = file.length();
                    if (!name.matches("^[0-9a-f]{64}\\.webp$") || bytes <= 0L) {
                        // Files that are not cache entries are counted but left in place.
                        retainedUnknownBytes = Math.addExact(retainedUnknownBytes, bytes);
                        continue;
                    }
                    final JSObject item = new JSObject();
                    item.put("sha256", name.substring(0, 64));
                    item.put("bytes", bytes);
                    // lastAccess is the file mtime, which touch updates on every successful
                    // resolve or download.
                    item.put("lastAccess", file.lastModified());
                    entries.put(item);
                }
                JSObject result = new JSObject();
                result.put("scope", "atlas-images");
                result.put("entries", entries);
                result.put("retainedUnknownBytes", retainedUnknownBytes);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("CACHE_LIST_FAILED");
            }
        });
    }

    /**
     * Deletes the cached file for one validated hash and reports how many bytes were freed; a
     * missing file still succeeds with removedBytes 0.
     */
    @PluginMethod
    public void removeExact(PluginCall call) {
        final ImageRequest request = parseRequest(call, false);
        if (request == null) return;
        cacheReads.execute(() -> {
            try {
                final long removedBytes;
                // Holding the pending lock means no download can register this hash or perform its
                // final rename while the file is checked and deleted.
                synchronized (pending) {
                    // A hash with a live transfer is refused rather than deleted under it.
                    if (pending.containsKey(request.sha256)) {
                        call.reject("CACHE_BUSY");
                        return;
                    }
                    final File file = targetFile(request.sha256);
                    // A link at the target path is refused, so the delete never acts on a link.
                    if (Files.isSymbolicLink(file.toPath())) {
                        call.reject("CACHE_PATH_INVALID");
                        return;
                    }
                    // The size is read before deletion because the file is gone afterwards.
                    removedBytes = file.exists() ? file.length() : 0L;
                    // Also drops the remembered fingerprint, so a later file at this path is
                    // hashed again. It throws if delete fails, which the outer catch reports as
                    // CACHE_REMOVE_FAILED.
                    invalidate(file, request.sha256);
                    if (file.exists()) {
                        call.reject("CACHE_REMOVE_FAILED");
                        return;
                    }
                }
                JSObject result = new JSObject();
                result.put("removed", true);
                result.put("stillExists", false);
                result.put("removedBytes", removedBytes);
                result.put("sha256", request.sha256);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("CACHE_REMOVE_FAILED");
            }
        });
    }

    /**
     * Public alias with the same validation and result as removeExact; unlike the private
     * overload, it takes a plugin call.
     */
    @PluginMethod
    public void invalidate(PluginCall call) {
        removeExact(call);
    }

    /**
     * Reports usable space on the volume holding the no-backup files directory. downloadOnce
     * compares the same kind of figure, from the image folder, against the request size.
     */
    @PluginMethod
    public void freeSpace(PluginCall call) {
        cacheReads.execute(() -> {
            try {
                final File root = getContext().getNoBackupFilesDir();
                if (!root.isDirectory() || !root.canWrite()) {
                    throw new IllegalStateException("CACHE_SPACE_UNAVAILABLE");
                }
                final JSObject result = new JSObject();
                result.put("scope", "images-filesystem");
                result.put("available", true);
                result.put("availableBytes", root.getUsableSpace());
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("CACHE_SPACE_UNAVAILABLE");
            }
        });
    }

    /**
     * Clamps the requested WebView text zoom to 80 through 108 percent. For example, 150 becomes
     * 108 and 50 becomes 80, and the resolved percent is the clamped value.
     */
    @PluginMethod
    public void setTextZoom(PluginCall call) {
        final Integer rawPercent = call.getInt("percent", 100);
        int percent = rawPercent != null ? rawPercent : 100;
        final int boundedPercent = Math.max(80, Math.min(108, percent));
        if (getBridge() == null || getBridge().getWebView() == null) {
            call.reject("WEBVIEW_UNAVAILABLE");
            return;
        }
        // WebView settings are changed from a task posted to the WebView, so the change runs on
        // the thread that owns the view.
        getBridge().getWebView().post(() -> {
            try {
                getBridge().getWebView().getSettings().setTextZoom(boundedPercent);
                JSObject result = new JSObject();
                result.put("percent", boundedPercent);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("TEXT_ZOOM_FAILED");
            }
        });
    }

    /**
     * Cancels every live transfer and rejects every waiting download call before the pools stop.
     * The lock keeps download and cancel from registering or removing tasks mid-sweep.
     */
    @Override
    protected void handleOnDestroy() {
        synchronized (pending) {
            for (DownloadTask task : pending.values()) {
                task.cancelled = true;
                HttpURLConnection connection = task.connection;
                if (connection != null) connection.disconnect();
                if (task.transport != null) task.transport.cancel(true);
                for (PluginCall consumerCall : task.consumerCalls.values()) {
                    consumerCall.reject("IMAGE_CANCELLED");
                }
                task.consumerCalls.clear();
            }
            pending.clear();
            consumers.clear();
        }
        // shutdownNow interrupts running workers. checkCancelled and the interrupted flag then
        // make them abort, and they find no consumers left to settle.
        cacheReads.shutdownNow();
        downloads.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Worker body for one task: reuse a verified file, or stream to a uniquely named partial file,
     * verify its digest, then rename it into place. Every outcome ends in the settle block at the
     * bottom, which is the only place a completed transfer answers its consumers.
     */
    private void downloadOnce(DownloadTask task) {
        File partial = null;
        JSObject result = null;
        String errorCode = null;
        try {
            checkCancelled(task);
            ImageRequest request = task.request;
            File file = targetFile(request.sha256);
            // Another task or an earlier run may already have stored a verified copy; that is
            // returned with cached true and no network use.
            if (isVerified(file, request)) {
                touch(file, request.sha256);
                result = fileResult(file, true);
            } else {
                File root = imageDirectory();
                // Fails early when the volume cannot hold the declared size; the partial file and
                // the final rename both need that space.
                if (root.getUsableSpace() < request.bytes) throw new IllegalStateException("CACHE_NO_SPACE");
                // The task token in the name keeps a cancelled task and its replacement for the
                // same hash from writing to one partial file.
                partial = new File(root, request.sha256 + "." + task.token + ".part");
                fetchToFile(task, partial);
                checkCancelled(task);
                // A partial file whose digest does not match is deleted inside isVerified. On
                // success, its fingerprint is remembered under the partial path until touch
                // replaces it after the rename.
                if (!isVerified(partial, request)) throw new IllegalStateException("IMAGE_INTEGRITY");
                synchronized (pending) {
                    // Plugin cancellation cannot interleave with the final
                    // rename. A race that started before cancellation must not
                    // resolve after its public cancel call has returned.
                    checkCancelled(task);
                    try {
                        Files.move(
                            partial.toPath(),
                            file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE
                        );
                    } catch (Exception atomicFailure) {
                        // An atomic rename can fail on some file systems. Cancellation is
                        // rechecked before the plain replace, which is still inside the same lock.
                        checkCancelled(task);
                        Files.move(
                            partial.toPath(),
                            file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING
                        );
                    }
                }
                // Records the fingerprint under the final path, so the next resolve of this hash
                // does not rehash the file.
                touch(file, request.sha256);
                result = fileResult(file, false);
            }
        } catch (Exception exception) {
            // Specific internal reasons such as CACHE_NO_SPACE or IMAGE_HTTP_FAILED are collapsed
            // into these two codes; callers only learn whether the failure came from cancellation.
            errorCode =
                task.cancelled || Thread.currentThread().isInterrupted()
                    ? "IMAGE_CANCELLED"
                    : "IMAGE_DOWNLOAD_FAILED";
        } finally {
            // The partial file is removed on every path. After a successful rename it no longer
            // exists, so only abandoned data is deleted.
            if (partial != null && partial.exists()) partial.delete();
            task.connection = null;
        }

        final List<PluginCall> calls;
        synchronized (pending) {
            // Removal is conditional because cancel may already have put a replacement task under
            // this hash; that task must stay registered.
            if (pending.get(task.request.sha256) == task) pending.remove(task.request.sha256);
            calls = new ArrayList<PluginCall>(task.consumerCalls.values());
            for (String requestId : task.consumerCalls.keySet()) {
                if (consumers.get(requestId) == task) consumers.remove(requestId);
            }
            task.consumerCalls.clear();
        }
        for (PluginCall call : calls) {
            // A task cancelled after its result was built still rejects. Once cancel has run, no
            // consumer receives a success.
            if (result != null && !task.cancelled) {
                call.resolve(result);
            } else {
                call.reject(errorCode != null ? errorCode : "IMAGE_CANCELLED");
            }
        }
    }

    /**
     * Streams the HTTP body into the partial file while enforcing the request's exact size and the
     * global cap. Throws on any deviation, and always releases the connection.
     */
    private void fetchToFile(DownloadTask task, File partial) throws IOException {
        ImageRequest request = task.request;
        URL url = new URL(request.url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Published before any network wait, so cancel and handleOnDestroy can disconnect a
        // request that is still connecting or reading.
        task.connection = connection;
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(45_000);
        // Redirects are not followed, so only the host approved by isAllowedDownloadUrl is
        // contacted. A 3xx response fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "image/webp,image/*;q=0.8");
        connection.setRequestProperty("User-Agent", "ImageCache-Android/1.0");
        try {
            checkCancelled(task);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("IMAGE_HTTP_FAILED");
            }
            long declaredLength = connection.getContentLengthLong();
            // A missing or unknown length (-1) is accepted and checked after streaming; a declared
            // length that disagrees fails before any byte is written.
            if (declaredLength > 0 && declaredLength != request.bytes) {
                throw new IllegalStateException("IMAGE_LENGTH_INVALID");
            }
            // String.valueOf turns a missing header into "null", which fails the type check.
            String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
            if (!contentType.startsWith("image/") && !contentType.startsWith("application/octet-stream")) {
                throw new IllegalStateException("IMAGE_TYPE_INVALID");
            }
            long copied = 0L;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(partial))) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    checkCancelled(task);
                    if (read == 0) continue;
                    copied += read;
                    // Checked before writing, so an oversized body stops at the first excess
                    // chunk. For example, with bytes 100000, a body of 100001 bytes throws when
                    // copied reaches 100001, and that chunk is never written.
                    if (copied > request.bytes || copied > MAX_IMAGE_BYTES) {
                        throw new IllegalStateException("IMAGE_TOO_LARGE");
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            checkCancelled(task);
            // Catches bodies that end short, such as 99999 of 100000 bytes. The digest check in
            // downloadOnce then confirms the content.
            if (copied != request.bytes) throw new IllegalStateException("IMAGE_SIZE_MISMATCH");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Shared abort check. It covers both the plugin-level cancelled flag and thread interruption
     * from future cancellation or pool shutdown.
     */
    private void checkCancelled(DownloadTask task) {
        if (task.cancelled || Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("IMAGE_CANCELLED");
        }
    }

    /**
     * Builds the success payload. The hash comes from the first 64 characters of the file name, so
     * this expects a file named "<sha256>.webp".
     */
    private JSObject fileResult(File file, boolean cached) {
        JSObject result = new JSObject();
        result.put("uri", Uri.fromFile(file).toString());
        result.put("bytes", file.length());
        result.put("cached", cached);
        result.put("sha256", file.getName().substring(0, 64));
        result.put("verified", true);
        result.put("persisted", true);
        return result;
    }

    /**
     * Creates the cache folder on demand and refuses it when it is not a directory or is a link.
     * Every target path depends on this check.
     */
    private File imageDirectory() {
        File directory = new File(getContext().getNoBackupFilesDir(), "atlas-images");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("CACHE_DIRECTORY_UNAVAILABLE");
        }
        if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
            throw new IllegalStateException("CACHE_DIRECTORY_UNAVAILABLE");
        }
        return directory;
    }

    /**
     * Accepts only https URLs on the host tied to the key's prefix: keys under
     * "assets/valmelor-2.0/" use the second host, all others CDN_HOST. The decoded path must equal
     * "/" plus the key; the query string is not compared, and any parse failure counts as
     * rejection.
     */
    private boolean isAllowedDownloadUrl(String rawUrl, String assetKey) {
        try {
            URL url = new URL(rawUrl);
            String allowedHost =
                assetKey.startsWith("assets/valmelor-2.0/")
                    ? "cdn2.cdn.example"
                    : CDN_HOST;
            return "https".equalsIgnoreCase(url.getProtocol())
                && allowedHost.equalsIgnoreCase(url.getHost())
                && Uri.decode(url.getPath()).equals("/" + assetKey);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns true only for a regular file whose length and SHA-256 match the request. Any
     * mismatch deletes the file and returns false, so a later call starts clean, and a link at the
     * path throws rather than being read.
     */
    private boolean isVerified(File file, ImageRequest request)
        throws IOException, NoSuchAlgorithmException {
        if (Files.isSymbolicLink(file.toPath())) throw new IllegalStateException("CACHE_PATH_INVALID");
        if (!file.isFile() || file.length() != request.bytes) {
            invalidate(file, request.sha256);
            return false;
        }
        // Length and mtime are part of the fingerprint, so any rewrite that changes either forces
        // a full rehash.
        String fingerprint = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        String remembered = verifiedThisRun.get(request.sha256);
        if (fingerprint.equals(remembered)) return true;

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        // Compared against the lowercase hex produced by toHex; parseRequest has already
        // lowercased the requested hash.
        boolean verified = request.sha256.equals(toHex(digest.digest()));
        if (!verified) {
            invalidate(file, request.sha256);
            return false;
        }
        verifiedThisRun.put(request.sha256, fingerprint);
        return true;
    }

    /**
     * Forgets the fingerprint before deleting, so a failed delete cannot leave a stale verified
     * state. It throws if the file exists but cannot be removed.
     */
    private void invalidate(File file, String sha256) {
        verifiedThisRun.remove(sha256);
        if (file.exists() && !file.delete()) throw new IllegalStateException("CACHE_REMOVE_FAILED");
    }

    /**
     * The fingerprint reads the mtime back from the file, so it stays consistent with what
     * isVerified will compute even if setLastModified fails.
     */
    private void touch(File file, String sha256) {
        file.setLastModified(System.currentTimeMillis());
        verifiedThisRun.put(sha256, file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified());
    }

    /**
     * Validates the shared image metadata and rejects the call itself on the first problem,
     * returning null so callers just return. The URL is checked only when requireSafeUrl is true,
     * which download alone passes.
     */
    private ImageRequest parseRequest(PluginCall call, boolean requireSafeUrl) {
        String assetKey = call.getString("assetKey", "").trim();
        String sha256 = call.getString("sha256", "").trim().toLowerCase(Locale.US);
        long bytes = call.getData().optLong("bytes", 0L);
        String url = call.getString("url", "").trim();
        // bytes must be in 1..MAX_IMAGE_BYTES; a missing or non-numeric value becomes 0 and is
        // rejected.
        if (!sha256.matches("^[0-9a-f]{64}$") || bytes <= 0 || bytes > MAX_IMAGE_BYTES) {
            call.reject("INVALID_ASSET_METADATA");
            return null;
        }
        if (!IMAGE_OBJECT_KEY.matcher(assetKey).matches() || !assetKey.endsWith("/" + sha256 + ".webp")
            || assetKey.contains("..") || assetKey.contains("\\")) {
            call.reject("INVALID_ASSET_KEY");
            return null;
        }
        if (requireSafeUrl && !isAllowedDownloadUrl(url, assetKey)) {
            call.reject("INVALID_DOWNLOAD_URL");
            return null;
        }
        return new ImageRequest(assetKey, sha256, bytes, url);
    }

    /**
     * The name depends only on the hash, so every asset key with the same hash shares one file.
     * imageDirectory may create the folder or throw.
     */
    private File targetFile(String sha256) {
        return new File(imageDirectory(), sha256 + ".webp");
    }

    /**
     * Formats each byte as two hex digits; %02x treats a negative byte as unsigned, so -1 becomes
     * "ff" and 10 becomes "0a".
     */
    private String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value));
        return builder.toString();
    }

    /**
     * One shared transfer for a hash. consumerCalls is not thread-safe and is only touched under
     * the pending lock. The volatile fields are written by request threads and read by the worker,
     * or the reverse.
     */
    private static final class DownloadTask {
        /**
         * Unique per task, so partial files of successive transfers of the same hash never
         * collide.
         */
        final String token = UUID.randomUUID().toString();
        final ImageRequest request;
        /**
         * Insertion-ordered, so waiting callers are settled in the order they joined.
         */
        final Map<String, PluginCall> consumerCalls = new LinkedHashMap<>();
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        volatile Future<?> transport;

        DownloadTask(ImageRequest request) {
            this.request = request;
        }
    }

    /**
     * Validated request data produced only by parseRequest; url is whatever the caller sent and is
     * checked only for downloads.
     */
    private static final class ImageRequest {
        final String assetKey;
        final String sha256;
        final long bytes;
        final String url;

        ImageRequest(String assetKey, String sha256, long bytes, String url) {
            this.assetKey = assetKey;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.url = url;
        }
    }
}
