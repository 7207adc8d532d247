/*
 * Keeps a cache of model and series files on device storage for a Capacitor web layer, keyed by
 * SHA-256 digest and byte count. Each download is checked against the expected length and digest,
 * written to a ".part" file, then renamed to "<sha>-<bytes>.glb" or ".ctpack". Reads, estimates,
 * removals and sweeps run one at a time on a single-thread executor, and at most two downloads run
 * on a separate pool. A verified map stores a file's stat fingerprint after a full hash check, so
 * later checks can skip rehashing while the file is unchanged. commitLock keeps commits apart from
 * clearing, and a generation counter lets clear() and destroy void downloads already under way.
 */
package com.valmelor.app;

import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Base64;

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
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "ValmelorModelCache")
public final class ValmelorModelCachePlugin extends Plugin {
  /**
   * Lowercase hex only, so an uppercase digest fails expected().
   */
  private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");
  /**
   * Matches committed model names: group 1 is the digest, group 2 the byte count. ".ctpack" and
   * ".part" names do not match.
   */
  private static final Pattern FILE = Pattern.compile("^([0-9a-f]{64})-([0-9]+)\\.glb$");
  /**
   * 160 MiB, or 167,772,160 bytes. This is the upper bound for every requested size and for series
   * names counted by seriesFiles().
   */
  private static final long MAX_FILE = 160L * 1024L * 1024L;

  /**
   * A single thread, so queued reads, estimates, removals and sweeps run in submission order;
   * clear() stores its sweep's Future from here.
   */
  private final ExecutorService reads = Executors.newSingleThreadExecutor();
  /**
   * Two download workers. Two downloads of the same digest still run one after the other through
   * locks.
   */
  private final ExecutorService downloads = Executors.newFixedThreadPool(2);
  /**
   * Active downloads keyed by caller requestId. putIfAbsent rejects a duplicate id, and
   * runDownload removes only its own instance.
   */
  private final ConcurrentHashMap<String, DownloadRequest> requests = new ConcurrentHashMap<>();
  /**
   * One monitor per digest, created on demand and never removed. It keeps a second request for the
   * same file waiting until the first finishes.
   */
  private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();
  /**
   * Maps a digest to the fingerprint recorded after a successful hash or commit. valid() skips
   * rehashing only while the file still has that fingerprint.
   */
  private final ConcurrentHashMap<String, String> verified = new ConcurrentHashMap<>();
  /**
   * Guards seriesClear, the rename in runDownload and the deletions in clear() and clearSeries(),
   * so a commit never lands in the middle of a sweep.
   */
  private final Object commitLock = new Object();
  /**
   * Each DownloadRequest copies this value when created. Bumping it makes check() fail for every
   * request created earlier.
   */
  private volatile long generation;
  /**
   * The running series clear, or null. It is read and written only under commitLock.
   */
  private SeriesClearRequest seriesClear;
  /** The latest clear() sweep; downloads wait for it so it can't delete what they commit. */
  private volatile Future<?> clearSweep;

  @Override
  protected void handleOnDestroy() {
    // The bump fails any download that has not yet reached its next check(); cancel() then
    // disconnects connections already open.
    generation += 1;
    for (DownloadRequest request : requests.values()) request.cancel();
    // shutdownNow interrupts the workers, and check() treats the interrupt flag as a cancellation.
    reads.shutdownNow();
    downloads.shutdownNow();
    super.handleOnDestroy();
  }

  @Override
  public void load() {
    reads.execute(() -> {
      try {
        for (File file : files()) {
          // Matches the "<sha>-<bytes>.<requestId>.part" names that runDownload writes, so partial
          // files from an earlier process are dropped and committed files are kept.
          if (file.getName().matches("[0-9a-f]{64}-[0-9]+\\.[A-Za-z0-9_-]+\\.part")) file.delete();
        }
      } catch (Exception ignored) {
        // Best-effort cleanup of leftover partial downloads.
      }
    });
  }

  @PluginMethod
  public void summary(PluginCall call) {
    // The capacity-only path reports free space without listing or hashing anything.
    if (Boolean.TRUE.equals(call.getBoolean("capacityOnly", Boolean.FALSE))) {
      reads.execute(() -> {
        try {
          JSObject result = new JSObject();
          result.put("availableBytes", directory().getUsableSpace());
          call.resolve(result);
        } catch (Exception ignored) {
          call.reject("MODEL_CAPACITY_UNAVAILABLE");
        }
      });
      return;
    }
    // Lists committed .glb files and rehashes any file whose fingerprint is not cached, so the
    // first call after launch may read every cached byte.
    reads.execute(() -> {
      try {
        JSArray entries = new JSArray();
        long bytes = 0;
        for (File file : files()) {
          Matcher matcher = FILE.matcher(file.getName());
          if (!matcher.matches()) continue;
          // The key is built in the flat models form; valid() only reads sha256 and bytes from the
          // entry.
          ModelEntry entry = new ModelEntry(
              matcher.group(1),
              Long.parseLong(matcher.group(2)),
              "assets/valmelor-2.0/models/" + matcher.group(1) + ".glb"
          );
          // A file whose size or digest does not match its name is deleted by valid() and left out
          // of the totals.
          if (!valid(file, entry)) continue;
          JSObject item = new JSObject();
          item.put("sha256", entry.sha256);
          item.put("bytes", entry.bytes);
          entries.put(item);
          bytes += entry.bytes;
        }
        JSObject result = new JSObject();
        result.put("backend", "native-files");
        result.put("entries", entries);
        result.put("bytes", bytes);
        result.put("availableBytes", directory().getUsableSpace());
        call.resolve(result);
      } catch (Exception ignored) {
        call.reject("MODEL_CACHE_READ_FAILED");
      }
    });
  }

  @PluginMethod
  public void estimate(PluginCall call) {
    // LinkedHashMap keeps first-seen order; a repeated digest keeps its slot and takes the later
    // entry.
    LinkedHashMap<String, ModelEntry> requested = new LinkedHashMap<>();
    try {
      JSONArray assets = call.getArray("assets");
      // Accepts 1 to 5000 items. An empty list is rejected rather than reported as zero, and any
      // bad item rejects the whole list.
      if (assets == null || assets.length() == 0 || assets.length() > 5000) throw new IOException();
      for (int index = 0; index < assets.length(); index += 1) {
        ModelEntry entry = expected(assets.getJSONObject(index));
        ModelEntry existing = requested.get(entry.sha256);
        // A digest listed twice is merged only when both sizes agree; one digest with two sizes is
        // invalid.
        if (existing != null && existing.bytes != entry.bytes) throw new IOException();
        requested.put(entry.sha256, entry);
      }
    } catch (Exception ignored) {
      call.reject("MODEL_INVENTORY_INVALID");
      return;
    }
    reads.execute(() -> {
      try {
        JSArray entries = new JSArray();
        long total = 0, cached = 0, missing = 0, largest = 0;
        for (ModelEntry entry : requested.values()) {
          // addExact throws ArithmeticException on overflow, which is reported as
          // MODEL_CAPACITY_UNAVAILABLE.
          total = Math.addExact(total, entry.bytes);
          if (valid(target(entry), entry)) {
            cached = Math.addExact(cached, entry.bytes);
            JSObject item = new JSObject();
            item.put("sha256", entry.sha256);
            item.put("bytes", entry.bytes);
            entries.put(item);
          } else {
            missing = Math.addExact(missing, entry.bytes);
            // The largest missing file tells the caller the biggest single download it will need.
            largest = Math.max(largest, entry.bytes);
          }
        }
        long available = directory().getUsableSpace();
        // Example: with 10 GiB free, 5% is 512 MiB, capped at 256 MiB. With 800 MiB free, 5% is 40
        // MiB, raised to 64 MiB.
        long reserve = reserve(available);
        JSObject result = new JSObject();
        result.put("backend", "native-files");
        result.put("totalBytes", total);
        result.put("cachedBytes", cached);
        result.put("additionalBytes", missing);
        result.put("largestFileBytes", largest);
        result.put("availableBytes", available);
        result.put("reserveBytes", reserve);
        result.put("requiredBytes", Math.addExact(missing, reserve));
        // When nothing is missing the result is true even if free space is below the reserve.
        // Example: 100 MiB missing, 1 GiB free, reserve 64 MiB, so 164 MiB is required and the
        // assets fit.
        result.put("canFit", missing == 0 || available >= Math.addExact(missing, reserve));
        result.put("entries", entries);
        call.resolve(result);
      } catch (Exception ignored) {
        call.reject("MODEL_CAPACITY_UNAVAILABLE");
      }
    });
  }

  @PluginMethod
  public void download(PluginCall call) {
    try {
      // The entry, requestId and URL are checked on the calling thread. The call is resolved or
      // rejected later, inside runDownload.
      ModelEntry entry = expected(call);
      String requestId = call.getString("requestId", "");
      URL url = new URL(call.getString("url", ""));
      if (!requestId.matches("[A-Za-z0-9_-]{1,120}") || !allowedURL(url, entry)) throw new IOException();
      // The generation is captured now, so a clear() that runs before the worker starts still
      // voids this request.
      DownloadRequest request = new DownloadRequest(requestId, entry, url, generation);
      // Checking seriesClear and registering under one lock means clearSeries() either sees and
      // cancels this request, or this call sees the clear and refuses.
      synchronized (commitLock) {
        String rejectionCode = null;
        if (entry.isSeries() && seriesClear != null) {
          rejectionCode = "SERIES_CACHE_CLEARING";
        } else if (requests.putIfAbsent(requestId, request) != null) {
          rejectionCode = "MODEL_REQUEST_EXISTS";
        }
        if (rejectionCode != null) {
          call.reject(rejectionCode);
          return;
        }
      }
      downloads.execute(() -> runDownload(call, request));
    } catch (Exception ignored) {
      call.reject("MODEL_REQUEST_INVALID");
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Unknown or finished ids still resolve, so calling cancel twice does no harm.
    DownloadRequest request = requests.get(call.getString("requestId", ""));
    if (request != null) request.cancel();
    call.resolve();
  }

  @PluginMethod
  public void cancelSeriesClear(PluginCall call) {
    synchronized (commitLock) {
      SeriesClearRequest current = seriesClear;
      // Only a clear with a matching requestId is flagged. The sweep reads the flag before each
      // file, so files already deleted stay deleted.
      if (current != null && current.requestId.equals(call.getString("requestId", ""))) {
        seriesClear.cancelled = true;
      }
    }
    call.resolve();
  }

  @PluginMethod
  public void clearSeries(PluginCall call) {
    // Claims the single series-clear slot, cancels active series downloads, then deletes every
    // .ctpack file on the reads thread, sending seriesCacheProgress after each one.
    String requestId = call.getString("requestId", "");
    if (!requestId.matches("[A-Za-z0-9_-]{1,120}")) {
      call.reject("SERIES_CLEAR_REQUEST_INVALID");
      return;
    }
    SeriesClearRequest clearRequest = new SeriesClearRequest(requestId);
    // This is the same lock that download() uses, so once seriesClear is set no new series
    // download can register.
    synchronized (commitLock) {
      if (seriesClear != null) {
        call.reject("SERIES_CACHE_CLEARING");
        return;
      }
      seriesClear = clearRequest;
      for (DownloadRequest request : requests.values()) {
        if (request.entry.isSeries()) request.cancel();
      }
    }
    reads.execute(() -> {
      try {
        LinkedHashMap<File, ModelEntry> entries = seriesFiles();
        int totalCount = entries.size();
        long totalBytes = 0;
        // Totals use on-disk lengths rather than the sizes in the file names.
        for (File file : entries.keySet()) totalBytes = Math.addExact(totalBytes, file.length());
        int removedCount = 0;
        long removedBytes = 0;
        seriesClearProgress(clearRequest, "clearing", removedCount, totalCount, removedBytes, totalBytes);
        for (Map.Entry<File, ModelEntry> cached : entries.entrySet()) {
          // Each deletion holds commitLock, so it cannot interleave with a rename in runDownload.
          synchronized (commitLock) {
            if (clearRequest.cancelled) break;
            File file = cached.getKey();
            // lstat is run again at delete time; an entry that is no longer a regular file aborts
            // the whole clear with SERIES_CACHE_CLEAR_FAILED.
            StructStat metadata = Os.lstat(file.getAbsolutePath());
            if (!OsConstants.S_ISREG(metadata.st_mode)) throw new IOException();
            long length = file.length();
            if (!file.delete()) throw new IOException();
            verified.remove(cached.getValue().sha256);
            removedCount += 1;
            removedBytes += length;
          }
          // Progress is sent outside the lock so listeners never run while it is held.
          seriesClearProgress(clearRequest, "clearing", removedCount, totalCount, removedBytes, totalBytes);
        }
        JSObject result = new JSObject();
        result.put("cancelled", clearRequest.cancelled);
        result.put("removedCount", removedCount);
        result.put("removedBytes", removedBytes);
        result.put("totalCount", totalCount);
        seriesClearProgress(clearRequest, clearRequest.cancelled ? "cancelled" : "complete",
            removedCount, totalCount, removedBytes, totalBytes);
        call.resolve(result);
      } catch (Exception ignored) {
        call.reject("SERIES_CACHE_CLEAR_FAILED");
      } finally {
        // Frees the slot after success, cancellation or failure, so a later clearSeries() can
        // start.
        synchronized (commitLock) {
          if (seriesClear == clearRequest) seriesClear = null;
        }
      }
    });
  }

  @PluginMethod
  public void resolve(PluginCall call) {
    try {
      ModelEntry entry = expected(call);
      reads.execute(() -> {
        try {
          File file = target(entry);
          // A file that fails the size or digest check is deleted and reported as NOT_CACHED;
          // otherwise its file URI is returned.
          if (!valid(file, entry)) {
            call.reject("NOT_CACHED");
            return;
          }
          call.resolve(record(file, entry));
        } catch (Exception ignored) {
          call.reject("MODEL_CACHE_READ_FAILED");
        }
      });
    } catch (Exception ignored) {
      call.reject("MODEL_REQUEST_INVALID");
    }
  }

  @PluginMethod
  public void readRange(PluginCall call) {
    try {
      ModelEntry entry = expected(call);
      Double rawOffset = call.getDouble("offset");
      Double rawLength = call.getDouble("length");
      // Only series packs can be read by range. Values come from JS as doubles, so each must be
      // finite and whole, length must be 1 to 1,048,576, and offset plus length must stay within
      // bytes. Example: with 3,000,000 bytes, offset 2,500,000 and length 600,000 reach 3,100,000
      // and are rejected.
      if (!entry.isSeries() || rawOffset == null || rawLength == null
          || !Double.isFinite(rawOffset) || !Double.isFinite(rawLength)
          || rawOffset != Math.floor(rawOffset) || rawLength != Math.floor(rawLength)
          || rawOffset < 0 || rawOffset > entry.bytes
          || rawLength < 1 || rawLength > 1024 * 1024
          || rawOffset + rawLength > entry.bytes) throw new IOException();
      long offset = rawOffset.longValue();
      int length = rawLength.intValue();
      reads.execute(() -> {
        try {
          File file = target(entry);
          if (!valid(file, entry)) {
            call.reject("NOT_CACHED");
            return;
          }
          byte[] data = new byte[length];
          try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offset);
            // readFully throws if the file ends early, but valid() has already confirmed its
            // length.
            input.readFully(data);
          }
          JSObject result = new JSObject();
          result.put("sha256", entry.sha256);
          result.put("bytes", entry.bytes);
          result.put("offset", offset);
          result.put("length", length);
          // NO_WRAP yields a single-line string; 1 MiB of data becomes about 1.4 million
          // characters.
          result.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
          call.resolve(result);
        } catch (Exception ignored) {
          call.reject("SERIES_RANGE_READ_FAILED");
        }
      });
    } catch (Exception ignored) {
      call.reject("SERIES_RANGE_INVALID");
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    try {
      ModelEntry entry = expected(call);
      reads.execute(() -> {
        try {
          // The fingerprint is dropped first, so a stale entry cannot vouch for a new file under
          // this name. A file that is already gone counts as removed.
          verified.remove(entry.sha256);
          File file = target(entry);
          if (file.exists() && !file.delete()) throw new IOException();
          call.resolve();
        } catch (Exception ignored) {
          call.reject("MODEL_CACHE_REMOVE_FAILED");
        }
      });
    } catch (Exception ignored) {
      call.reject("MODEL_REQUEST_INVALID");
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // The generation is bumped and downloads are cancelled under the lock, so a download cannot
    // register between the two steps.
    synchronized (commitLock) {
      generation += 1;
      for (DownloadRequest request : requests.values()) request.cancel();
    }
    // The stored Future lets runDownload wait for this sweep, so a download started after clear()
    // is not deleted by it.
    clearSweep = reads.submit(() -> {
      try {
        // The whole sweep holds commitLock. It deletes committed .glb files and every .part file
        // and keeps .ctpack files; the first failed delete aborts it before verified is cleared.
        synchronized (commitLock) {
          for (File file : files()) {
            if ((FILE.matcher(file.getName()).matches() || file.getName().endsWith(".part")) && !file.delete()) {
              throw new IOException();
            }
          }
          verified.clear();
        }
        call.resolve();
      } catch (Exception ignored) {
        call.reject("MODEL_CACHE_REMOVE_FAILED");
      }
    });
  }

  @PluginMethod
  public void seriesSummary(PluginCall call) {
    // Reports each pack's on-disk size without hashing, unlike summary().
    reads.execute(() -> {
      try {
        JSArray entries = new JSArray();
        long total = 0;
        for (Map.Entry<File, ModelEntry> item : seriesFiles().entrySet()) {
          long diskBytes = item.getKey().length();
          JSObject entry = new JSObject();
          entry.put("sha256", item.getValue().sha256);
          entry.put("bytes", item.getValue().bytes);
          entry.put("diskBytes", diskBytes);
          entries.put(entry);
          total = Math.addExact(total, diskBytes);
        }
        JSObject result = new JSObject();
        result.put("backend", "native-files");
        result.put("count", entries.length());
        result.put("bytes", total);
        result.put("entries", entries);
        synchronized (commitLock) {
          // Read under the lock, so the flag reflects the clear state at this moment, after the
          // listing was taken.
          result.put("clearing", seriesClear != null);
        }
        call.resolve(result);
      } catch (Exception ignored) {
        call.reject("SERIES_CACHE_READ_FAILED");
      }
    });
  }

  /**
   * Waits for the latest clear sweep, takes the digest's lock, and resolves at once if the file is
   * already valid. Otherwise it streams into a part file while hashing, verifies, and renames
   * under commitLock. Any failure deletes the part file and rejects the call with a MODEL_ code.
   */
  private void runDownload(PluginCall call, DownloadRequest request) {
    File partFile = null;
    try {
      Future<?> sweep = clearSweep;
      if (sweep != null) sweep.get();
      Object lock = locks.computeIfAbsent(request.entry.sha256, ignored -> new Object());
      // The lock is held for the whole download, so a second request for the same digest waits,
      // then finds the committed file valid and resolves without using the network.
      synchronized (lock) {
        check(request);
        File finalFile = target(request.entry);
        if (valid(finalFile, request.entry)) {
          call.resolve(record(finalFile, request.entry));
          return;
        }
        long available = directory().getUsableSpace();
        // Example: with 500 MiB free and a 100 MiB file, the reserve is max(64, min(256, 25)) = 64
        // MiB, so 164 MiB is needed and the download proceeds.
        if (available < Math.addExact(request.entry.bytes, reserve(available))) throw new IOException("MODEL_SPACE_INSUFFICIENT");
        // The requestId in the name keeps part files apart, and the name matches the cleanup
        // pattern in load().
        partFile = new File(directory(), request.entry.sha256 + "-" + request.entry.bytes + "." + request.requestId + ".part");
        progress(request, "connecting", 0);
        HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
        // The connection is published before connect(), so cancel() on another thread can
        // disconnect it and unblock a read.
        request.connection = connection;
        // Redirects are not followed, so a 3xx status fails as MODEL_HTTP_<status> and bytes come
        // only from the URL checked by allowedURL.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(120_000);
        // Asking for identity encoding makes Content-Length and the bytes read both count the
        // stored file, which can then be compared with entry.bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.connect();
        check(request);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("MODEL_HTTP_" + status);
        long declared = connection.getContentLengthLong();
        // A length of -1 means unknown; then only the running count below enforces the size.
        if (declared >= 0 && declared != request.entry.bytes) throw new IOException("MODEL_LENGTH_MISMATCH");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long loaded = 0;
        long lastProgress = 0;
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             FileOutputStream output = new FileOutputStream(partFile);
             BufferedOutputStream buffered = new BufferedOutputStream(output)) {
          byte[] buffer = new byte[65_536];
          while (true) {
            int count = input.read(buffer);
            if (count == -1) break;
            // Runs once per chunk, catching cancellation, a generation bump, an interrupt or the
            // deadline partway through a stream.
            check(request);
            if (count == 0) continue;
            loaded += count;
            // Stops as soon as the stream passes the expected size rather than writing past it.
            if (loaded > request.entry.bytes) throw new IOException("MODEL_LENGTH_MISMATCH");
            buffered.write(buffer, 0, count);
            digest.update(buffer, 0, count);
            long now = System.nanoTime();
            // Progress is sent at most about every 100 ms.
            if (now - lastProgress > 100_000_000L) {
              lastProgress = now;
              progress(request, "downloading", loaded);
            }
          }
          buffered.flush();
          // The file is synced to storage before the rename, so a committed file has its full
          // contents.
          output.getFD().sync();
        }
        progress(request, "verifying", loaded);
        // Both length and digest must match; a stream that ends early fails here.
        if (loaded != request.entry.bytes || !request.entry.sha256.equals(hex(digest.digest()))) {
          throw new IOException("MODEL_INTEGRITY_FAILED");
        }
        synchronized (commitLock) {
          // A final check under the lock lets a clear() that bumped the generation win; the part
          // file is then deleted in finally.
          check(request);
          if (!partFile.renameTo(finalFile)) throw new IOException("MODEL_CACHE_COMMIT_FAILED");
          verified.put(request.entry.sha256, fingerprint(finalFile));
        }
        // Cleared so that finally leaves the committed file alone.
        partFile = null;
        progress(request, "ready", loaded);
        call.resolve(record(finalFile, request.entry));
      }
    } catch (Exception exception) {
      String message = exception.getMessage();
      // After a cancellation or generation bump, any error, including I/O from a disconnect,
      // becomes MODEL_CANCELLED. Other messages pass only with a MODEL_ prefix.
      if (request.cancelled || request.generation != generation) message = "MODEL_CANCELLED";
      else if (message == null || !message.startsWith("MODEL_")) message = "MODEL_DOWNLOAD_FAILED";
      call.reject(message);
    } finally {
      if (partFile != null && partFile.exists()) partFile.delete();
      if (request.connection != null) request.connection.disconnect();
      // The two-argument remove leaves a newer request with the same id registered.
      requests.remove(request.requestId, request);
    }
  }

  private static ModelEntry expected(PluginCall call) throws IOException, JSONException {
    // Call fields are copied into a JSONObject so both entry paths share one validation. Missing
    // fields default to "" or 0 and then fail it.
    JSONObject input = new JSONObject();
    input.put("sha256", call.getString("sha256", ""));
    input.put("objectKey", call.getString("objectKey", ""));
    input.put("bytes", call.getData().optLong("bytes", 0));
    return expected(input);
  }

  private static ModelEntry expected(JSONObject input) throws IOException {
    String sha256 = input.optString("sha256", "");
    String objectKey = input.optString("objectKey", "");
    long bytes = input.optLong("bytes", 0);
    // Accepts exactly three key shapes: models/<sha>.glb, models/<first two hex>/<sha>.glb and
    // series/<sha>.ctpack. substring runs only after the digest has matched 64 hex characters.
    if (!SHA.matcher(sha256).matches() || bytes <= 0 || bytes > MAX_FILE || (
        !objectKey.equals("assets/valmelor-2.0/models/" + sha256 + ".glb")
            && !objectKey.equals("assets/valmelor-2.0/models/" + sha256.substring(0, 2) + "/" + sha256 + ".glb")
            && !objectKey.equals("assets/valmelor-2.0/series/" + sha256 + ".ctpack")
    )) {
      throw new IOException("MODEL_REQUEST_INVALID");
    }
    return new ModelEntry(sha256, bytes, objectKey);
  }

  private static boolean allowedURL(URL url, ModelEntry entry) {
    // Requires https on the default port, one of two fixed hosts, no user info, and a path equal
    // to "/" plus the objectKey.
    return "https".equalsIgnoreCase(url.getProtocol())
        && (url.getPort() == -1 || url.getPort() == 443)
        && ("cdn-primary.example".equalsIgnoreCase(url.getHost())
        || "cdn-secondary.example".equalsIgnoreCase(url.getHost()))
        && url.getUserInfo() == null
        && url.getPath().equals("/" + entry.objectKey);
  }

  private File directory() throws IOException {
    File directory = new File(getContext().getNoBackupFilesDir(), "verified-models-v230");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("MODEL_CACHE_UNAVAILABLE");
    return directory;
  }

  private File[] files() throws IOException {
    File[] files = directory().listFiles();
    // listFiles returns null on an I/O error, which is treated as an empty directory.
    return files == null ? new File[0] : files;
  }

  private LinkedHashMap<File, ModelEntry> seriesFiles() throws ErrnoException, IOException {
    // lstat means a symlink in place of the directory is refused.
    StructStat root = Os.lstat(directory().getAbsolutePath());
    if (!OsConstants.S_ISDIR(root.st_mode)) throw new IOException("SERIES_CACHE_UNAVAILABLE");
    LinkedHashMap<File, ModelEntry> result = new LinkedHashMap<>();
    // A size with a leading zero or a value of 0 does not match.
    Pattern seriesFile = Pattern.compile("^([0-9a-f]{64})-([1-9][0-9]*)\\.ctpack$");
    for (File file : files()) {
      Matcher matcher = seriesFile.matcher(file.getName());
      if (!matcher.matches()) continue;
      long bytes;
      try {
        bytes = Long.parseLong(matcher.group(2));
      } catch (NumberFormatException ignored) {
        continue;
      }
      if (bytes > MAX_FILE) continue;
      StructStat fileStat = Os.lstat(file.getAbsolutePath());
      if (!OsConstants.S_ISREG(fileStat.st_mode)) continue;
      result.put(file, new ModelEntry(
          matcher.group(1), bytes, "assets/valmelor-2.0/series/" + matcher.group(1) + ".ctpack"));
    }
    return result;
  }

  private void seriesClearProgress(SeriesClearRequest request, String phase, int removedCount,
                                   int totalCount, long removedBytes, long totalBytes) {
    JSObject progress = new JSObject();
    progress.put("requestId", request.requestId);
    progress.put("phase", phase);
    progress.put("completed", removedCount);
    progress.put("total", totalCount);
    progress.put("removedBytes", removedBytes);
    progress.put("totalBytes", totalBytes);
    notifyListeners("seriesCacheProgress", progress);
  }

  private File target(ModelEntry entry) throws IOException {
    // The name depends only on digest, size and kind, so both .glb key shapes for one digest share
    // a file.
    return new File(directory(), entry.sha256 + "-" + entry.bytes + (entry.isSeries() ? ".ctpack" : ".glb"));
  }

  private boolean valid(File file, ModelEntry entry) throws ErrnoException, IOException, NoSuchAlgorithmException {
    // Cheap checks come first; a missing, non-regular or wrong-sized file is deleted and
    // forgotten.
    if (!file.isFile() || file.length() != entry.bytes) {
      if (file.exists()) file.delete();
      verified.remove(entry.sha256);
      return false;
    }
    String identity = fingerprint(file);
    if (identity.equals(verified.get(entry.sha256))) return true;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      byte[] buffer = new byte[65_536];
      while (true) {
        int count = input.read(buffer);
        if (count == -1) break;
        if (count > 0) digest.update(buffer, 0, count);
      }
    }
    // The fingerprint taken before hashing must equal one taken after, so a file that changed
    // while being read is rejected.
    if (!entry.sha256.equals(hex(digest.digest())) || !identity.equals(fingerprint(file))) {
      file.delete();
      verified.remove(entry.sha256);
      return false;
    }
    verified.put(entry.sha256, identity);
    return true;
  }

  private String fingerprint(File file) throws ErrnoException, IOException {
    StructStat metadata = Os.lstat(file.getAbsolutePath());
    if (!OsConstants.S_ISREG(metadata.st_mode)) throw new IOException("MODEL_CACHE_FILE_INVALID");
    // Combines device, inode, size, modification time in milliseconds and ctime; replacing or
    // rewriting the file changes at least one of them.
    return metadata.st_dev + ":" + metadata.st_ino + ":" + metadata.st_size + ":" + file.lastModified()
        + ":" + metadata.st_ctime;
  }

  private JSObject record(File file, ModelEntry entry) {
    JSObject result = new JSObject();
    result.put("sha256", entry.sha256);
    result.put("bytes", entry.bytes);
    result.put("uri", Uri.fromFile(file).toString());
    return result;
  }

  private void progress(DownloadRequest request, String phase, long loaded) {
    JSObject value = new JSObject();
    value.put("requestId", request.requestId);
    value.put("phase", phase);
    value.put("loaded", loaded);
    value.put("total", request.entry.bytes);
    notifyListeners("progress", value);
  }

  private void check(DownloadRequest request) throws IOException {
    if (request.cancelled || request.generation != generation || Thread.currentThread().isInterrupted()) {
      throw new IOException("MODEL_CANCELLED");
    }
    if (System.nanoTime() > request.deadlineNanos) throw new IOException("MODEL_TIMEOUT");
  }

  private static long reserve(long available) {
    // Reserves 5% of free space, clamped to 64–256 MiB. Example: 2 GiB free gives 102.4 MiB.
    return Math.max(64L * 1024L * 1024L, Math.min(256L * 1024L * 1024L, available / 20));
  }

  private String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder(64);
    // Formatting a byte with %02x gives two lowercase hex digits even for negative values, so the
    // output matches SHA.
    for (byte item : bytes) output.append(String.format(Locale.US, "%02x", item));
    return output.toString();
  }

  /**
   * Holds a validated digest, size and object key; the key decides the file extension.
   */
  private static final class ModelEntry {
    final String sha256;
    final long bytes;
    final String objectKey;

    ModelEntry(String sha256, long bytes, String objectKey) {
      this.sha256 = sha256;
      this.bytes = bytes;
      this.objectKey = objectKey;
    }

    boolean isSeries() {
      return objectKey.endsWith(".ctpack");
    }
  }

  /**
   * One download's fixed inputs, plus the cancel flag and live connection shared with cancel().
   */
  private static final class DownloadRequest {
    final String requestId;
    final ModelEntry entry;
    final URL url;
    final long generation;
    final long deadlineNanos;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;

    DownloadRequest(String requestId, ModelEntry entry, URL url, long generation) {
      this.requestId = requestId;
      this.entry = entry;
      this.url = url;
      this.generation = generation;
      // The deadline starts at creation, so time spent waiting for locks or a sweep counts: 3.6e12
      // ns (60 minutes) for series and 10 minutes for models.
      this.deadlineNanos = System.nanoTime() + (entry.isSeries() ? 60L * 60_000_000_000L : 10L * 60_000_000_000L);
    }

    /**
     * The flag is set before disconnecting, so the read that fails afterwards maps to
     * MODEL_CANCELLED.
     */
    void cancel() {
      cancelled = true;
      HttpURLConnection active = connection;
      if (active != null) active.disconnect();
    }
  }

  /**
   * Identifies one series clear and carries the cancel flag that the sweep reads under commitLock.
   */
  private static final class SeriesClearRequest {
    final String requestId;
    volatile boolean cancelled;

    SeriesClearRequest(String requestId) {
      this.requestId = requestId;
    }
  }
}
