/*
 * Talks to an HTTPS backend for the terminal enrolled on this phone. It enrolls, sends on-demand
 * requests, queues task receipts and uploads device snapshots with fitting records. Every backend
 * exchange goes through call; send wraps call with an enrollment check, the per-enrollment retry
 * policy and a network check. Work runs on one shared CloudWorkQueue, and callbacks are posted to
 * the main thread. Pending receipts and per-device sync acknowledgements live in their own
 * SharedPreferences files, and a stored epoch lets queued sync work notice a later resetSyncState.
 * The static synchronized methods and the synchronized (CloudClient.class) blocks share one lock,
 * which orders preference writes against resets.
 */
package com.welmeto.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudClient {
  private static final String TAG = "BOCO_LT_CLOUD";
  /**
   * Preference file with one queued receipt per task id. Each value is a JSON string holding the
   * enrollment scope and the receipt payload.
   */
  private static final String RECEIPTS = "lt_cloud_receipts_v1";
  /**
   * Preference file that holds the sync epoch as a long under "epoch". Under each scope|deviceId
   * key it holds the JSON the backend last acknowledged for that device.
   */
  private static final String SYNC_ACKS = "lt_cloud_sync_acks_v1";
  private static final String PREFS = "app_ui";
  /**
   * Single queue for all network work here. Callers pass a key, null for plain requests, and a
   * priority of CONTROL, QUERY or SYNC.
   */
  private static final CloudWorkQueue NETWORK = new CloudWorkQueue();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * One retry policy per enrollment scope, so failures under one URL, terminal and token
   * combination do not hold back another.
   */
  private static final ConcurrentHashMap<String, CloudRetryPolicy> RETRIES =
      new ConcurrentHashMap<>();
  /**
   * Random id sent with every sync payload as _appOpenId. It is volatile because appOpened
   * replaces it while sync may read it on another thread.
   */
  private static volatile String openSession = UUID.randomUUID().toString();
  /**
   * Receipts whose upload is in flight, keyed by scope|taskId with the stored JSON as the value.
   * It stops flushReceipts from submitting a second upload for a key that is already running.
   */
  private static final ConcurrentHashMap<String, String> RECEIPT_FLUSHES =
      new ConcurrentHashMap<>();
  // Newest pending sync payload, keyed by enrollment scope and device id.
  private static final ConcurrentHashMap<String, JSONObject> PENDING_SYNCS =
      new ConcurrentHashMap<>();
  private CloudClient() {}

  static void appOpened() {
    // Each app opening gets a new random identity.
    openSession = UUID.randomUUID().toString();
  }

  /**
   * Switches the stored config to the given terminal. Sync state is wiped when an enrollment
   * existed before and afterwards the config is gone or its URL, terminal id or token differs, so
   * acknowledgements from the old enrollment are never reused. When no config existed before,
   * nothing is reset here.
   */
  static synchronized void useTerminal(Context context, String terminalId) {
    CloudConfig before = CloudConfig.read(context);
    CloudConfig after = CloudConfig.useTerminal(context, terminalId);
    if (before != null
        && (after == null
            || !before.url.equals(after.url)
            || !before.terminalId.equals(after.terminalId)
            || !before.token.equals(after.token))) {
      resetSyncState(context);
    }
  }

  /**
   * Formats epoch milliseconds as UTC ISO-8601 text with milliseconds and a literal Z. A new
   * formatter is made per call because SimpleDateFormat is not thread-safe and this runs on queue
   * threads.
   */
  static String timestamp(long milliseconds) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(milliseconds));
  }

  /**
   * User-initiated request. It skips the backoff check in send, but its failures still count
   * toward the retry policy.
   */
  static void request(
      Context context,
      String method,
      String path,
      JSONObject body,
      Consumer<JSONObject> success,
      Consumer<String> failure) {
    request(context, method, path, body, success, failure, false);
  }

  /**
   * Background request. send refuses it while the retry policy still reports a waiting delay.
   */
  static void requestAutomatic(
      Context context,
      String method,
      String path,
      JSONObject body,
      Consumer<JSONObject> success,
      Consumer<String> failure) {
    request(context, method, path, body, success, failure, true);
  }

  private static void request(
      Context context,
      String method,
      String path,
      JSONObject body,
      Consumer<JSONObject> success,
      Consumer<String> failure,
      boolean automatic) {
    // The queued lambda captures only the application context.
    Context app = context.getApplicationContext();
    // The config is read once here and handed to send, which checks again that it is still the
    // stored enrollment before touching the network.
    CloudConfig config = CloudConfig.read(context);
    // When not enrolled, failure runs at once on the calling thread and nothing is queued, unlike
    // the queued path, which always posts to the main thread.
    if (config == null || !config.registered) {
      if (failure != null) failure.accept("后台尚未登记");
      return;
    }
    // Receipt requests run ahead of other requests.
    int priority = path.contains("/receipt") ? CloudWorkQueue.CONTROL : CloudWorkQueue.QUERY;
    // With a null key, each call is queued on its own. Both callbacks are posted to the main
    // looper, and failure gets the exception message, which may be null.
    NETWORK.submit(
        null,
        priority,
        () -> {
          try {
            JSONObject response = send(app, config, method, path, body, automatic);
            if (success != null) MAIN.post(() -> success.accept(response));
          } catch (Exception error) {
            Log.w(TAG, "cloud request failed: " + error.getClass().getSimpleName());
            if (failure != null) MAIN.post(() -> failure.accept(error.getMessage()));
          }
        });
  }

  /**
   * Digests the URL, terminal id and token together, so changing any one of them gives a new
   * scope. Digest errors are rethrown unchecked so callers need no checked handling.
   */
  private static String scope(CloudConfig config) {
    try {
      return CloudSyncDelta.digest(config.url + "|" + config.terminalId + "|" + config.token);
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Creates a policy the first time a scope is seen. Entries here are never removed, so a scope
   * keeps its backoff state for the life of the process.
   */
  private static CloudRetryPolicy retry(CloudConfig config) {
    return RETRIES.computeIfAbsent(scope(config), ignored -> new CloudRetryPolicy());
  }

  /**
   * True only when the stored config still has the same URL, terminal id and token as the config
   * the work was prepared with.
   */
  private static boolean sameEnrollment(Context context, CloudConfig expected) {
    CloudConfig current = CloudConfig.read(context);
    return current != null
        && current.url.equals(expected.url)
        && current.terminalId.equals(expected.terminalId)
        && current.token.equals(expected.token);
  }

  /**
   * Online means the active network reports internet capability. A missing manager, missing
   * capabilities or a runtime error all count as offline.
   */
  static boolean networkAvailable(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    if (manager == null) return false;
    try {
      NetworkCapabilities capabilities =
          manager.getNetworkCapabilities(manager.getActiveNetwork());
      return capabilities != null && capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Milliseconds until automatic traffic may run again. Without a config it returns
   * Long.MAX_VALUE, so callers that test for a positive delay stay idle.
   */
  static long automaticDelay(Context context) {
    CloudConfig config = CloudConfig.read(context);
    return config == null ? Long.MAX_VALUE : retry(config).delay(SystemClock.elapsedRealtime());
  }

  /**
   * Forwards the connectivity-restored event to the retry policy of the current enrollment.
   * Without a config it does nothing.
   */
  static void networkRestored(Context context) {
    CloudConfig config = CloudConfig.read(context);
    if (config != null) retry(config).networkRestored();
  }

  /**
   * Picks the first matching status in this order: not registered, credentials rejected, offline,
   * backing off, and otherwise registered and waiting. The text is translated into the chosen
   * language.
   */
  static String connectionStatus(Context context, int uiLanguage) {
    CloudConfig config = CloudConfig.read(context);
    // Languages other than 1, 2 and 3 fall back to 0.
    int language = uiLanguage == AppLanguage.ENGLISH || uiLanguage == AppLanguage.JAPANESE || uiLanguage == AppLanguage.TRADITIONAL ? uiLanguage : AppLanguage.CHINESE;
    if (config == null || !config.registered)
      return AppText.translate("后台尚未登记", language);
    CloudRetryPolicy policy = retry(config);
    if (policy.needsEnrollment())
      return AppText.translate("后台凭据失效，请重新登记", language);
    if (!networkAvailable(context))
      return AppText.translate("网络不可用，记录与回执将在恢复后补传", language);
    // automaticDelay reads the config again. A positive delay means the policy is still waiting
    // after a failure.
    long delay = automaticDelay(context);
    if (delay > 0) return AppText.translate("后台连接失败，稍后自动重试", language);
    return AppText.translate("已登记，等待后台连接或设备上报", language);
  }

  /**
   * Bumps the epoch, clears the acknowledgement file and writes back only what
   * CloudReportPolicy.keepOpening keeps from each stored JSON string. For example, epoch 4 becomes
   * 5. An entry whose kept part is empty, or whose text is not JSON, is dropped. If the commit
   * fails, this throws before PENDING_SYNCS is cleared, so the in-memory pending state is kept
   * while the disk state is unchanged.
   */
  static synchronized void resetSyncState(Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences(SYNC_ACKS, Context.MODE_PRIVATE);
    // A new epoch lets queued workers from before the reset detect it.
    long generation = preferences.getLong("epoch", 0L) + 1;
    // getAll is read before editing. The editor's clear() is applied first at commit, whatever the
    // call order, so the new epoch and the migrated entries survive it.
    Map<String, ?> values = preferences.getAll();
    SharedPreferences.Editor editor = preferences.edit().clear().putLong("epoch", generation);
    for (Map.Entry<String, ?> value : values.entrySet()) {
      // Skips the old epoch long and any other value that is not a string.
      if (!(value.getValue() instanceof String)) continue;
      try {
        JSONObject migrated =
            com.welmeto.control.CloudReportPolicy.keepOpening(
                new JSONObject((String) value.getValue()));
        // Only the part kept by the report policy survives the reset.
        if (migrated.length() > 0) editor.putString(value.getKey(), migrated.toString());
      } catch (Exception ignored) {}
    }
    if (!editor.commit()) throw new IllegalStateException("同步状态保存失败");
    PENDING_SYNCS.clear();
  }

  /**
   * Tells whether a sync payload for this device under the current enrollment is still queued or
   * unfinished.
   */
  static boolean hasPendingSync(Context context, String deviceId) {
    CloudConfig config = CloudConfig.read(context);
    return config != null && PENDING_SYNCS.containsKey(scope(config) + "|" + deviceId);
  }

  /**
   * Gate for every request except enrollment. It checks the enrollment, the backoff for automatic
   * calls and connectivity, then calls the backend and reports the outcome to the retry policy.
   */
  private static JSONObject send(
      Context context,
      CloudConfig config,
      String method,
      String path,
      JSONObject body,
      boolean automatic)
      throws Exception {
    // If the config changed after the work was queued, this fails without touching the network or
    // the retry policy.
    if (!sameEnrollment(context, config))
      throw new IllegalStateException("后台登记信息已变化");
    CloudRetryPolicy policy = retry(config);
    // Automatic work refuses to run during a backoff wait. The message says whether re-enrollment
    // is needed.
    if (automatic && policy.delay(SystemClock.elapsedRealtime()) > 0)
      throw new IllegalStateException(
          policy.needsEnrollment() ? "后台凭据失效，请重新登记" : "等待网络重试");
    // Being offline fails here as well, and it is not counted as a backend failure in the policy.
    if (!networkAvailable(context))
      throw new IllegalStateException("网络不可用");
    try {
      // The bearer token is sent when present. Only a config without a token also sends its
      // terminal id in a header.
      JSONObject response =
          call(
              config.url,
              config.token,
              config.token.isEmpty() ? config.terminalId : "",
              method,
              path,
              body);
      // Reached only after a 2xx response that parsed as JSON.
      policy.succeeded();
      return response;
    } catch (Exception error) {
      // Failures that are not HTTP statuses, such as timeouts, I/O errors or invalid JSON in a 2xx
      // body, are passed on as status 0.
      int status =
          error instanceof HttpFailure ? ((HttpFailure) error).status : 0;
      // Without a token, 401/403 are not reported as credential failures.
      if (config.token.isEmpty() && (status == 401 || status == 403)) status = 0;
      // The policy gets the uptime clock, the status and a random value in [0,1). The original
      // exception is then rethrown to the caller.
      policy.failed(SystemClock.elapsedRealtime(), status, Math.random());
      throw error;
    }
  }

  /**
   * Persists a receipt for a task, then tries to upload it at once. It returns false for a
   * malformed task id, a missing registration or a failed commit. A later call with the same task
   * id replaces the stored receipt.
   */
  static synchronized boolean queueReceipt(
      Context context, String taskId, JSONObject receipt) {
    // Task ids must be exactly 43 characters drawn from A-Z, a-z, 0-9, underscore and hyphen. The
    // id is both the preference key and a URL path segment.
    if (!taskId.matches("[A-Za-z0-9_-]{43}")) return false;
    CloudConfig config = CloudConfig.read(context);
    if (config == null || !config.registered) return false;
    final String value;
    try {
      // The scope is stored next to the payload so flushReceipts can skip receipts queued under
      // another enrollment.
      value = new JSONObject()
          .put("scope", scope(config))
          .put("payload", receipt)
          .toString();
    } catch (Exception error) {
      return false;
    }
    boolean stored =
        context
            .getSharedPreferences(RECEIPTS, Context.MODE_PRIVATE)
            .edit()
            .putString(taskId, value)
            .commit();
    // Upload is tried only once the receipt is on disk. If flushing is blocked, the receipt waits
    // for a later flush.
    if (stored) flushReceipts(context);
    return stored;
  }

  /**
   * True while the task's receipt is still stored, meaning it is queued but not yet confirmed and
   * removed.
   */
  static boolean hasPendingReceipt(Context context, String taskId) {
    return context
        .getSharedPreferences(RECEIPTS, Context.MODE_PRIVATE)
        .contains(taskId);
  }

  /**
   * Submits one upload job per stored receipt unless the app is unregistered, backing off or
   * offline. Each job removes its receipt only after a successful send and only if the stored text
   * is unchanged. A receipt rewritten during the upload is therefore kept for the next flush.
   */
  static void flushReceipts(Context context) {
    Context app = context.getApplicationContext();
    CloudConfig config = CloudConfig.read(context);
    if (config == null || !config.registered) return;
    if (automaticDelay(app) > 0 || !networkAvailable(app)) return;
    SharedPreferences preferences =
        context.getSharedPreferences(RECEIPTS, Context.MODE_PRIVATE);
    for (Map.Entry<String, ?> item : preferences.getAll().entrySet()) {
      if (!(item.getValue() instanceof String)) continue;
      // The key includes the scope, so the same task id under two enrollments is tracked
      // separately.
      String receiptKey = scope(config) + "|" + item.getKey();
      String stored = (String) item.getValue();
      // An in-flight upload for this key blocks a second submission, even if the stored text has
      // changed since. The next flush picks that change up.
      if (RECEIPT_FLUSHES.putIfAbsent(receiptKey, stored) != null) continue;
      NETWORK.submit(
          "receipt:" + receiptKey,
          CloudWorkQueue.CONTROL,
          () -> {
            try {
              JSONObject receipt = new JSONObject(stored);
              // A receipt stored under another enrollment is skipped and stays stored.
              if (receipt.has("scope")
                  && !scope(config).equals(receipt.optString("scope")))
                return;
              // A stored object with no scope field is itself sent as the payload.
              JSONObject payload =
                  receipt.has("scope") ? receipt.getJSONObject("payload") : receipt;
              // automatic is true, so this upload also waits out any backoff. A failure throws and
              // leaves the receipt stored.
              send(app, config, "POST", "/api/v1/tasks/" + item.getKey() + "/receipt",
                  payload, true);
              SharedPreferences current =
                  app.getSharedPreferences(RECEIPTS, Context.MODE_PRIVATE);
              // This is the same lock as queueReceipt, so a receipt written between the check and
              // the removal cannot be deleted.
              synchronized (CloudClient.class) {
                if (!stored.equals(current.getString(item.getKey(), ""))) return;
                if (!current
                    .edit()
                    .remove(item.getKey())
                    .commit()) throw new IllegalStateException("Receipt cleanup was not persisted");
              }
            } catch (Exception error) {
              Log.w(TAG, "LT cloud receipt retained for retry");
            } finally {
              // Removes only the mapping this job added, so a newer value for the key is left
              // alone.
              RECEIPT_FLUSHES.remove(receiptKey, stored);
            }
          });
    }
  }

  /**
   * Exchanges an enrollment code for a token, saves it as the config and resets sync state before
   * reporting success on the main thread. Any failure, including a response without a token field,
   * reaches failure with the exception message.
   */
  static void enroll(
      Context context,
      String url,
      String terminalId,
      String code,
      Consumer<String> success,
      Consumer<String> failure) {
    NETWORK.execute(
        () -> {
          try {
            // Calls call directly and bypasses send, because no retry policy or enrollment check
            // applies before a token exists.
            JSONObject response =
                call(
                    url,
                    "",
                    "POST",
                    "/api/v1/enroll",
                    new JSONObject()
                        .put("terminalId", terminalId)
                        .put("code", code)
                        .put("platform", "android"));
            if (!CloudConfig.write(
                context, url, terminalId, response.getString("token")))
              throw new IllegalStateException("本机凭据保存失败");
            // Acknowledgements from an earlier enrollment must not shape the first sync under the
            // new token.
            resetSyncState(context);
            MAIN.post(() -> success.accept(terminalId));
          } catch (Exception error) {
            MAIN.post(() -> failure.accept(error.getMessage()));
          }
        });
  }

  /**
   * Package entry point that never sends a terminal-id header.
   */
  static JSONObject call(
      String baseUrl, String token, String method, String path, JSONObject body)
      throws Exception {
    return call(baseUrl, token, "", method, path, body);
  }

  /**
   * Performs one blocking HTTP exchange and returns the body as JSON. A non-2xx status becomes an
   * HttpFailure carrying the status and, when the body is JSON, its error text. An oversized body
   * or an unparsable 2xx body throws other exceptions.
   */
  private static JSONObject call(
      String baseUrl,
      String token,
      String terminalId,
      String method,
      String path,
      JSONObject body)
      throws Exception {
    if (baseUrl == null || !baseUrl.startsWith("https://"))
      throw new IllegalArgumentException("必须使用 HTTPS");
    HttpURLConnection connection =
        (HttpURLConnection) new URL(baseUrl + path).openConnection();
    connection.setRequestMethod(method);
    // Connecting may take up to 10 s and each read up to 15 s, so a stalled backend surfaces in
    // send as an exception.
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(15_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    if (!token.isEmpty())
      connection.setRequestProperty("Authorization", "Bearer " + token);
    if (!terminalId.isEmpty())
      connection.setRequestProperty("X-BOCO-Terminal-ID", terminalId);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // Error responses are read from the error stream. That stream can be null when there is no
      // body, which leaves the bytes empty and leads to the non-JSON path below.
      InputStream stream =
          status >= 200 && status < 300
              ? connection.getInputStream()
              : connection.getErrorStream();
      // The response length may be unknown; bound it while reading.
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      if (stream != null) {
        try (InputStream input = stream) {
          byte[] buffer = new byte[4096];
          int count;
          while ((count = input.read(buffer)) != -1) {
            response.write(buffer, 0, count);
            // Reading stops once more than 1,048,576 bytes have arrived, so at most one 4096-byte
            // buffer past the limit is held.
            if (response.size() > 1024 * 1024)
              throw new IllegalStateException("后台响应过大");
          }
        }
      }
      byte[] bytes = response.toByteArray();
      if (bytes.length > 1024 * 1024)
        throw new IllegalStateException("后台响应过大");
      JSONObject json;
      try {
        // Example: a 502 with an HTML page fails to parse and becomes HttpFailure(502, "HTTP
        // 502"). An empty 200 body instead rethrows the parse error.
        json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      } catch (Exception error) {
        // A non-JSON error body still reports its HTTP status.
        if (status >= 200 && status < 300) throw error;
        throw new HttpFailure(status, "HTTP " + status);
      }
      // A JSON error body supplies its error field as the message. For example, {"error":"bad
      // code"} with a 403 gives "bad code"; without that field the message is "HTTP 403".
      if (status < 200 || status >= 300)
        throw new HttpFailure(status, json.optString("error", "HTTP " + status));
      return json;
    } finally {
      // The connection is released on every path, including thrown failures.
      connection.disconnect();
    }
  }

  /**
   * Carries the HTTP status so send can tell 401 and 403 from other failures.
   */
  private static final class HttpFailure extends Exception {
    final int status;

    HttpFailure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /**
   * Adapts the app_ui preferences to CloudReadBaseline's storage and gives each key a fixed
   * prefix. Writes commit synchronously and report whether they succeeded.
   */
  private static CloudReadBaseline.Storage readBaselineStorage(SharedPreferences preferences) {
    return new CloudReadBaseline.Storage() {
      @Override public String read(String key) {
        return preferences.getString("lt_cloud_read_baseline_" + key, "");
      }
      @Override public boolean write(String key, String json) {
        return preferences.edit().putString("lt_cloud_read_baseline_" + key, json).commit();
      }
    };
  }

  /**
   * Keeps a copy of a device's read-back curve outside the EQ history, paired with that history's
   * baseline entry for the device, if there is one. It returns true only when
   * CloudReadBaseline.retain returns a value. A null profile or a runtime error gives false.
   */
  static boolean rememberReadBaseline(Context context, EngineeringAudioProfile profile) {
    if (profile == null) return false;
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      // Read-only view of the curve history.
      EqCurveHistory history = new EqCurveHistory(new EqCurveHistory.Storage() {
        @Override public String read() { return preferences.getString("comfort_eq_history_v1", EqCurveHistory.empty()); }
        @Override public boolean write(String json) { return false; }
      });
      // This is null when the history holds no baseline for the device, and then null is passed as
      // the state profile.
      EqCurveHistory.Entry stateBaseline = history.baseline(profile.deviceId);
      return CloudReadBaseline.retain(
          readBaselineStorage(preferences), profile,
          stateBaseline == null ? null : stateBaseline.profile) != null;
    } catch (RuntimeException error) {
      Log.w(TAG, "Could not retain independent device curve baseline");
      return false;
    }
  }

  /**
   * Loads the retained baseline for this device and firmware and adds a formatted readAt taken
   * from readAtMs. A missing readAtMs formats as time zero. If the put fails, the baseline is
   * discarded and null is returned.
   */
  private static JSONObject independentReadBaseline(
      Context context, String deviceId, String firmware) {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONObject baseline = CloudReadBaseline.read(
        readBaselineStorage(preferences), deviceId, firmware);
    try { if (baseline != null) baseline.put("readAt", timestamp(baseline.optLong("readAtMs"))); }
    catch (Exception error) { baseline = null; }
    return baseline;
  }

  /**
   * Saves a measurement together with the curve evidence it was taken against, under a key built
   * from the configured device id and readTokenMs. It does nothing when either input is null or
   * the baseline belongs to another device. sync reads these keys back using a record's device id
   * and record id.
   */
  static void rememberMeasurement(
      Context context,
      String configuredDeviceId,
      long readTokenMs,
      ComfortEqMeasurement measurement,
      EngineeringAudioProfile baseline) {
    if (measurement == null || baseline == null
        || !baseline.matchesDevice(configuredDeviceId)) return;
    try {
      JSONObject evidence = new JSONObject()
          .put("firmware", baseline.firmwareVersion)
          .put("eqMaxDb", baseline.eqMaxDb())
          .put("eqLeft", new JSONArray(baseline.eqLeft))
          .put("eqRight", new JSONArray(baseline.eqRight))
          .put("readAt", timestamp(baseline.savedAtMs));
      // measurement.encode(100) must produce JSON object text. Otherwise the catch drops the whole
      // evidence.
      JSONObject saved = new JSONObject()
          .put("measurement", new JSONObject(measurement.encode(100)))
          .put("baseline", evidence);
      // apply() writes asynchronously, so a failed disk write is not reported here.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString(
              "lt_cloud_evidence_" + configuredDeviceId + "_" + readTokenMs,
              saved.toString())
          .apply();
    } catch (Exception error) {
      Log.w(TAG, "Could not retain complete comfort evidence");
    }
  }

  /**
   * Looks up the applied curve for the device and firmware in a read-only view of the EQ history.
   * The result may be null.
   */
  static EqCurveHistory.Applied appliedCurve(SharedPreferences preferences, String deviceId, String firmware) {
    EqCurveHistory history = new EqCurveHistory(new EqCurveHistory.Storage() {
      @Override public String read() { return preferences.getString("comfort_eq_history_v1", EqCurveHistory.empty()); }
      @Override public boolean write(String json) { return false; }
    });
    return history.appliedRecordCurve(deviceId, firmware);
  }

  /**
   * Builds one sync payload for a connected, confirmed device and hands it to enqueueSync. Pending
   * receipts are flushed before the gate, so they move even when no snapshot can be sent. Any
   * exception while building logs a line and queues nothing.
   */
  static void sync(
      Context context,
      String terminalId,
      String deviceId,
      String firmware,
      EarphoneState state,
      boolean mainConfirmed,
      FittingRecordHistory history,
      FittingPersonStore people,
      CloudUploadBinding.Ticket upload) {
    // This may reset sync state if the terminal change alters the enrollment, and it runs before
    // the config is read below.
    useTerminal(context, terminalId);
    CloudConfig config = CloudConfig.read(context);
    if (config == null) return;
    flushReceipts(context);
    // Proceeds only with a valid upload ticket, a matching and valid terminal, a device id of
    // exactly 12 uppercase hex digits, and a firmware that is neither null nor "--".
    if (!state.connected
        || !mainConfirmed
        || upload == null
        || !upload.valid()
        || !config.registered
        || !config.terminalId.equals(terminalId)
        || !CloudConfig.validTerminal(terminalId)
        || deviceId == null
        || !deviceId.matches("[0-9A-F]{12}")
        || firmware == null
        || firmware.equals("--")) return;
    SharedPreferences preferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      JSONObject payload =
          new JSONObject()
              .put(
                  "device",
                  new JSONObject()
                      .put("id", deviceId)
                      .put("firmware", firmware));
      // These fields are always present. Later blocks add groups only when the state marks them
      // known or supported, so unknown values are omitted rather than sent as defaults.
      JSONObject snapshot =
          new JSONObject()
              .put("source", "device_readback")
              .put("readAt", timestamp(System.currentTimeMillis()))
              .put("appVersion", "V1.01.527_20261124_183558")
              .put("cloudProtocolVersion", 7)
              .put("supportedSettings", CloudSettingsContract.supported(state))
              .put("deviceName", state.deviceName)
              .put("deviceModel", state.deviceModel)
              .put("firmwareVersion", firmware)
              .put("upgradeSerial", deviceId)
              .put("controlProtocol", "GG02")
              .put("bluetoothAddress", state.bluetoothAddress)
              .put("imuChipId", state.imuChipId)
              .put("imuAddress", state.imuAddress)
              .put("environmentAddress", state.environmentAddress)
              .put("touchAddress", state.touchAddress)
              .put(
                  "touchCounts",
                  new JSONObject()
                      .put("main", state.mainTouchIrqCount)
                      .put("right", state.rightTouchIrqCount)
                      .put("left", state.leftTouchIrqCount))
              .put("confirmedMainState", mainConfirmed)
              .put(
                  "batteryPercent",
                  CloudRecordExport.batteryPercent(
                      state.diagnosticBatteryPercent,
                      state.leftBattery,
                      state.rightBattery))
              .put("charging", state.charging)
              .put("batteryFull", state.batteryFull)
              .put("batteryHealthPercent", state.batteryHealthPercent)
              .put("chargeCount", state.chargeCount)
              .put("equivalentCycles", state.equivalentCycles);
      if (mainConfirmed)
        snapshot
            .put("hearingOn", state.hearingOn)
            .put("scene", state.scene)
            .put("micLeft", state.leftVolume)
            .put("micRight", state.rightVolume)
            .put("outputLeft", state.leftOutputVolume)
            .put("outputRight", state.rightOutputVolume)
            .put("profileLeft", state.leftProfile)
            .put("profileRight", state.rightProfile)
            .put("mixMode", state.mixMode)
            .put("audioMode", state.audioMode)
            .put("hearingMode", state.hearingMode)
            .put("wearEnabled", state.wearEnabled)
            .put("selfVoiceEnabled", state.selfVoiceEnabled)
            .put("earSlideEnabled", state.earSlideEnabled)
            .put("uiLanguage", state.uiLanguage)
            .put("touchTimeoutSeconds", state.touchTimeoutSeconds)
            .put("powerSleepTimeoutSeconds", state.powerSleepTimeoutSeconds)
            .put("sleepClockRefreshMinutes", state.sleepClockRefreshMinutes)
            .put("chargeSleepEnabled", state.chargeSleepEnabled)
            .put("screenRefreshMinutes", state.screenRefreshMinutes)
            .put("motionEnabled", state.motionEnabled)
            .put("motionThreshold", state.motionThreshold);
      if (mainConfirmed) {
        JSONArray noiseReduction = new JSONArray();
        // One slot per scene index 0 to 2. A scene whose level is unknown becomes JSON null, for
        // example [6, null, 3].
        for (int index = 0; index < 3; index++) noiseReduction.put(
            state.noiseReductionKnownByScene[index]
                ? state.noiseReductionDbByScene[index] : JSONObject.NULL);
        snapshot.put("noiseReductionByScene", noiseReduction);
      }
      // When the main output volume is unknown, both output fields put above are removed rather
      // than reporting unread values.
      if (!state.mainOutputKnown) {
        snapshot.remove("outputLeft");
        snapshot.remove("outputRight");
      }
      if (mainConfirmed)
        snapshot
            .put("twsConnected", state.twsConnected)
            .put("leftEarState", state.leftEarState)
            .put("rightEarState", state.rightEarState)
            .put("deviceSleeping", state.deviceSleeping)
            .put("devicePage", state.devicePage);
      if (state.deviceTimeValid)
        snapshot
            .put("deviceTime", state.deviceTime)
            .put("deviceTimeReadAtMs", state.deviceTimeReadAtMs)
            .put("timezoneQuarters", state.timezoneQuarters);
      if (state.environmentSampleValid)
        snapshot
            .put("environmentSampleValid", true)
            .put("temperatureX10", state.temperatureX10)
            .put("humidityX10", state.humidityX10);
      if (state.imuChip > 0)
        snapshot
            .put("imuX", state.imuX)
            .put("imuY", state.imuY)
            .put("imuZ", state.imuZ)
            .put("gyroX", state.gyroX)
            .put("gyroY", state.gyroY)
            .put("gyroZ", state.gyroZ);
      if (state.diagnosticBatteryMv > 0)
        snapshot
            .put("diagnosticBatteryMv", state.diagnosticBatteryMv)
            .put("touchEnabled", state.touchEnabled)
            .put("screenLocked", state.screenLocked);
      if (state.greetingEnableKnown && state.greetingEnableSupported)
        snapshot.put("greetingEnabled", state.greetingEnabled);
      JSONArray greetings = new JSONArray();
      // Three greeting slots, where unknown text becomes null. customGreetingActive is sent as
      // stored.
      for (int slot = 0; slot < 3; slot++) {
        greetings.put(state.customGreetingKnown[slot]
            ? state.customGreetingText[slot] : JSONObject.NULL);
      }
      snapshot
          .put("customGreetingText", greetings)
          .put("customGreetingActive", new JSONArray(state.customGreetingActive));
      // Header preferences add their fields to the snapshot in place.
      CloudHeaderPreferences.snapshot(context, snapshot);
      if (state.engineeringEqLoadedLeft && state.engineeringEqLoadedRight)
        snapshot.put("engineeringEqMaxDb", state.engineeringEqMaxDb)
            .put("eqLeft", new JSONArray(state.engineeringEqLeft))
            .put("eqRight", new JSONArray(state.engineeringEqRight));
      // The applied curve comes from the local EQ history, not from a device read.
      EqCurveHistory.Applied applied = appliedCurve(preferences, deviceId, firmware);
      if (applied != null) snapshot.put("appliedCurve", CloudCurveLocalChoice.report(
          applied.curveId, applied.record, applied.percent, applied.algorithm));
      if (state.modeGain.known && state.modeGain.supported)
        snapshot.put("modeGainQ1", new JSONArray()
            .put(new JSONArray(state.modeGain.values[0]))
            .put(new JSONArray(state.modeGain.values[1])));
      if (state.motionTimingSupported)
        snapshot
            .put("motionSleepSeconds", state.motionSleepSeconds)
            .put("motionWakeSeconds", state.motionWakeSeconds);
      if (state.hourlyChimeKnown)
        snapshot.put("hourlyChimeEnabled", state.hourlyChimeEnabled);
      if (state.shutdownGreetingKnown && state.shutdownGreetingSupported)
        snapshot.put("shutdownGreetings", new JSONArray(state.shutdownGreetings));
      if (state.remoteMicConfigVersion > 0)
        snapshot.put(
            "remoteMicConfig",
            new JSONObject()
                .put("version", state.remoteMicConfigVersion)
                .put("shutdownDelaySeconds", state.remoteMicShutdownDelaySeconds)
                .put("unpairedTimeoutMinutes", state.remoteMicUnpairedTimeoutMinutes)
                .put("disconnectTimeoutSeconds", state.remoteMicDisconnectTimeoutSeconds)
                .put("attenuationDb", state.remoteMicAttenuationDb)
                .put("txAnalogStep", state.remoteMicTxAnalogStep)
                .put("txDigitalStep", state.remoteMicTxDigitalStep)
                .put("rxAnalogStep", state.remoteMicRxAnalogStep)
                .put("rxDigitalStep", state.remoteMicRxDigitalStep));
      if (state.remoteMicProtocolVersion > 0)
        snapshot
            .put("remoteMicState", state.remoteMicState)
            .put("remoteMicBatteryPercent", state.remoteMicBatteryPercent)
            .put("remoteMicAudioSource", state.remoteMicAudioSource)
            .put("remoteMicFirmwareVersion", state.remoteMicFirmwareVersion);
      ToneSettings tones =
          ToneFavorites.loadOrDefault(preferences, deviceId);
      if (tones != null) {
        JSONObject favorites = new JSONObject();
        // Bit 0 of activeMask selects left and bit 1 selects right. A mask of 2 gives only a right
        // entry, and a mask of 0 gives an empty object.
        for (int position = 0; position < 2; position++)
          if ((tones.activeMask & (1 << position)) != 0)
            favorites.put(
                position == 0 ? "left" : "right",
                CloudDeviceSettings.tone(tones, position));
        snapshot.put("toneFavorites", favorites);
      }
      // The device settings merge runs after every field set above, so it sees all of them.
      CloudDeviceSettings.merge(state, snapshot);
      payload.put("snapshot", snapshot);
      boolean personalConsent = CloudConfig.personalConsent(context);
      // Without personal consent the device snapshot is still sent, but no
      // fitting records or app location.
      payload
          .put("consent", personalConsent ? 1 : 0)
          .put("defaultAuthorizations", true);
      // The consent flag is passed so the engineering contract can choose which fields to add.
      CloudEngineeringContract.merge(state, snapshot, personalConsent);
      JSONObject currentEvidence = null;
      JSONArray records = new JSONArray();
      // Only real records with status 1 are sent. Demo entries and any other status are skipped.
      if (personalConsent) for (FittingRecordHistory.Entry entry : history.entries()) {
        if (entry.demo || entry.status != 1) continue;
        FittingPersonStore.Profile person = people.find(entry.personId);
        JSONObject age =
            new JSONObject()
                .put("name", entry.personName)
                .put("birthYear", entry.birthYear)
                .put("birthMonth", entry.birthMonth)
                .put("sex", entry.sex);
        // The birth day comes from the person store only when its birth year and month match the
        // record. That keeps one person's day from being attached to a different birth date.
        if (person != null
            && person.birthYear == entry.birthYear
            && person.birthMonth == entry.birthMonth)
          age.put("birthDay", person.birthDay);
        JSONObject record =
            CloudRecordExport.record(
                entry.id,
                EngineeringAudioProfile.normalizeIdentity(entry.deviceId),
                entry.firmware,
                entry.startedAtMs,
                entry.updatedAtMs,
                entry.finishedAtMs,
                entry.snapshot,
                entry.comfortListening,
                age);
        if (!entry.beforeDeviceSnapshot.isEmpty())
          record
              .put("beforeDeviceSnapshot", entry.beforeDeviceSnapshot)
              .put("beforeSnapshotToken", entry.beforeSnapshotToken)
              .put("beforeReadAt", entry.beforeReadAtMs);
        // Looks up evidence saved by rememberMeasurement, using the normalized record device id
        // and the record id.
        String savedEvidence =
            preferences.getString(
                "lt_cloud_evidence_" + record.optString("deviceId") + "_" + entry.id,
                "");
        // Unreadable evidence is ignored. A record whose saved measurement parses still gets it,
        // even when the baseline part is missing.
        if (!savedEvidence.isEmpty()) try {
          JSONObject saved = new JSONObject(savedEvidence);
          try {
            record.put("measurement", saved.getJSONObject("measurement"));
            // Only the first record of the current device that has evidence supplies the payload
            // baseline.
            if (currentEvidence == null
                && deviceId.equals(record.optString("deviceId")))
              currentEvidence = saved.getJSONObject("baseline");
          } catch (Exception invalidEvidence) {}
        } catch (Exception ignored) {}
        records.put(record);
      }
      payload.put("records", records);
      // Fall back to the independently retained read baseline when no record
      // evidence exists for this device or it belongs to another firmware.
      if (currentEvidence == null || !firmware.equals(currentEvidence.optString("firmware")))
        currentEvidence = independentReadBaseline(context, deviceId, firmware);
      if (currentEvidence != null)
        payload.put("baseline", currentEvidence);
      // Location is added only with consent. If report returns null, the field is omitted.
      JSONObject appLocation = personalConsent ? AppOpenLocation.report() : null;
      if (appLocation != null) payload.put("_appLocation", appLocation);
      payload.put("_appOpenId", openSession);
      // The config read at the start goes with the payload, so a later enrollment change is caught
      // by the worker's checks.
      enqueueSync(context, config, payload, upload);
    } catch (Exception error) {
      Log.w(TAG, "Could not prepare cloud snapshot");
    }
  }

  /**
   * Queues the upload of the part of a payload not yet acknowledged. The worker returns quietly
   * when the ticket, terminal, epoch, enrollment or consent no longer holds. Otherwise it sends
   * the delta, checks the reply and stores the new acknowledgement, and if records remain it
   * queues the payload again.
   */
  private static void enqueueSync(
      Context context,
      CloudConfig config,
      JSONObject payload,
      CloudUploadBinding.Ticket ticket) {
    // Queued work holds only the application context.
    Context app = context.getApplicationContext();
    SharedPreferences acknowledgements =
        app.getSharedPreferences(SYNC_ACKS, Context.MODE_PRIVATE);
    // Bind this queue entry to the sync epoch that was current when it was created.
    long generation = acknowledgements.getLong("epoch", 0L);
    // sync always sets device.id, so this key has the scope|deviceId form that hasPendingSync
    // checks.
    String deviceId = payload.optJSONObject("device").optString("id");
    String syncKey = scope(config) + "|" + deviceId;
    // Track the newest payload per device; only it may continue with more records.
    PENDING_SYNCS.put(syncKey, payload);
    NETWORK.submit(
        "sync:" + syncKey,
        CloudWorkQueue.SYNC,
        () -> {
          try {
            if (!ticket.valid() || !CloudConfig.validTerminal(config.terminalId)) {
              // The upload ticket or terminal is no longer valid.
              PENDING_SYNCS.remove(syncKey, payload);
              return;
            }
            // A reset or re-enrollment after queueing makes this payload stale, and it is dropped
            // without upload.
            if (generation != acknowledgements.getLong("epoch", 0L)
                || !sameEnrollment(app, config)) return;
            // Skip payloads prepared with personal consent that has since been withdrawn.
            if (payload.optInt("consent") == 1 && !CloudConfig.personalConsent(app)) return;
            // The last acknowledged state for this device, or an empty object when none is stored.
            JSONObject localAcknowledged =
                new JSONObject(acknowledgements.getString(syncKey, "{}"));
            CloudSyncDelta delta = new CloudSyncDelta(payload, localAcknowledged);
            // With nothing new compared to the acknowledgement, the pending mark is cleared and
            // nothing is sent.
            if (!delta.changed(localAcknowledged)) {
              PENDING_SYNCS.remove(syncKey, payload);
              return;
            }
            // Revalidate the ticket and terminal right before uploading.
            if (!ticket.valid() || !CloudConfig.validTerminal(config.terminalId)) {
              PENDING_SYNCS.remove(syncKey, payload);
              return;
            }
            // Sent as automatic, so send's backoff, enrollment and network checks apply.
            JSONObject response =
                send(app, config, "POST", "/api/v1/sync", delta.payload, true);
            // The reply must name the same device and accept exactly as many records as were sent.
            // For example, 5 sent and 4 accepted throws, so no acknowledgement is stored and the
            // payload stays pending.
            if (!payload.getJSONObject("device").getString("id")
                    .equals(response.optString("deviceId"))
                || response.optInt("acceptedRecords", -1)
                    != delta.payload.getJSONArray("records").length())
              throw new IllegalStateException("后台同步确认不完整");
            // This is the same lock resetSyncState holds, so a reset cannot slip between this
            // epoch check and the acknowledgement write.
            synchronized (CloudClient.class) {
              // Do not store an acknowledgement if the sync state was reset or
              // the enrollment changed during the upload.
              if (generation != acknowledgements.getLong("epoch", 0L)
                  || !sameEnrollment(app, config)) return;
              if (!acknowledgements
                  .edit()
                  .putString(syncKey, delta.acknowledged.toString())
                  .commit())
                throw new IllegalStateException("本机同步确认保存失败");
              // Per-device curve and settings permissions are stored as booleans, with a missing
              // flag stored as false.
              JSONObject authorizations = response.optJSONObject("authorizations");
              if (authorizations != null)
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(
                        "lt_cloud_curve_" + response.optString("deviceId"),
                        authorizations.optBoolean("curve", false))
                    .putBoolean(
                        "lt_cloud_settings_" + response.optString("deviceId"),
                        authorizations.optBoolean("settings", false))
                    .apply();
              // If records remain and no newer payload has replaced this one, the same payload is
              // queued again, and its next delta starts from the acknowledgement just written. If
              // a newer payload replaced it, that payload's own job carries on instead.
              if (delta.moreRecords && PENDING_SYNCS.get(syncKey) == payload)
                enqueueSync(app, config, payload, ticket);
              else PENDING_SYNCS.remove(syncKey, payload);
            }
          } catch (Exception error) {
            // The pending entry and the acknowledgement stay as they were, so a later sync retries
            // from the last acknowledged state.
            Log.w(TAG, "LT cloud sync retained locally: " + error.getClass().getSimpleName());
          }
        });
  }
}
