/*
 * Runs one device-discovery pass as a timed state machine over an abstract radio and scheduler. It
 * waits for the controller to go idle, scans BLE with one shorter retry, and falls back to Classic
 * discovery when BLE finds nothing or cannot start. Results filtered by address format and name
 * policy go into an insertion-ordered candidate map, and during BLE, candidates unseen for
 * FRESH_RESULT_MS are hidden. Each stage change increments token and clears the scheduler, so
 * timers and radio callbacks carrying an older token are ignored. Selecting a candidate
 * re-verifies a stale one on its transport and waits for the radio to go idle before handing it to
 * the listener.
 */
package com.welmeto.control;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class BocoDiscoverySession {
  /**
   * Sliding window for MAX_BLE_STARTS, which allows at most four BLE scan starts in any 30
   * seconds.
   */
  static final long SCAN_BUDGET_MS = 30_000L;
  static final long IDLE_TIMEOUT_MS = 4_000L;
  static final long BLE_FIRST_MS = 12_000L;
  static final long BLE_RETRY_MS = 8_000L;
  static final long CLASSIC_MS = 15_000L;
  static final long RETRY_DELAY_MS = 1_000L;
  static final long SETTLE_MS = 350L;
  static final long SELECT_BLE_CHECK_MS = 5_000L;
  static final long FRESH_RESULT_MS = 5_000L;
  static final int MAX_BLE_STARTS = 4;

  enum Stage { IDLE, WAITING, BLE, RETRY, CLASSIC, VERIFYING, SELECTING, FINISHED }

  interface Scheduler { long now(); void later(Runnable task, long delayMs); void clear(); }
  interface Radio {
    boolean available(); boolean discovering(); boolean startBle(int token); void stopBle();
    boolean startClassic(int token); void stopClassic();
  }
  interface Listener {
    void status(Stage stage, int visible); void found(String addr, String name, boolean ble);
    default void removed(String addr) {}
    void diagnostic(String message); void unavailable(); void selected(String addr, String name);
    void selectionFailed();
    default void selectionUnavailable() { selectionFailed(); }
  }

  /**
   * visible false means the listener was told of its removal; the entry stays in the map, so
   * contains() still finds it and a later sighting shows it again.
   */
  private static final class Candidate {
    String name; boolean ble; boolean visible = true; long lastSeenAt;
    Candidate(String name, boolean ble, long lastSeenAt) {
      this.name = name; this.ble = ble; this.lastSeenAt = lastSeenAt;
    }
  }

  private final Radio radio;
  private final Scheduler scheduler;
  private final Listener listener;
  private final Map<String, Candidate> candidates = new LinkedHashMap<>();
  /**
   * Start times of recent BLE scans; start() does not clear it, so the budget carries across
   * passes.
   */
  private final ArrayDeque<Long> bleStarts = new ArrayDeque<>();
  private Stage stage = Stage.IDLE;
  private int token;
  private boolean retry;
  private boolean classicStarted;
  private boolean expiryScheduled;
  private int rawResults;
  private int staleResults;
  /**
   * Uppercase address being selected; while non-null, select refuses another address.
   */
  private String pendingSelection;
  private long bleStartedAt;
  /**
   * Chooses the transport of the current VERIFYING stage, which decides whether BLE or Classic
   * callbacks are accepted there.
   */
  private boolean verifyingBle;

  BocoDiscoverySession(Radio radio, Scheduler scheduler, Listener listener) {
    this.radio = radio; this.scheduler = scheduler; this.listener = listener;
  }
  Stage stage() { return stage; }
  int token() { return token; }
  /**
   * Needs a non-null address; true only for a candidate seen over BLE within FRESH_RESULT_MS,
   * whether or not it is still visible.
   */
  boolean seenOnBle(String address) {
    Candidate candidate = candidates.get(address.toUpperCase(Locale.ROOT));
    return candidate != null && candidate.ble && fresh(candidate);
  }
  boolean selecting() { return pendingSelection != null; }
  private boolean fresh(Candidate candidate) {
    return scheduler.now() - candidate.lastSeenAt <= FRESH_RESULT_MS;
  }

  boolean contains(String address) {
    return address != null && candidates.containsKey(address.toUpperCase(Locale.ROOT));
  }

  void start() {
    // stop() first invalidates earlier timers and callbacks; if the radio stays busy for
    // IDLE_TIMEOUT_MS, the pass finishes without scanning.
    stop(); candidates.clear(); retry = false; staleResults = 0; rawResults = 0;
    change(Stage.WAITING);
    awaitIdle(scheduler.now() + IDLE_TIMEOUT_MS, () -> beginBle(false), this::finish);
  }

  /**
   * Returns to IDLE without notifying the listener and leaves the candidate map intact.
   */
  void stop() { token++; scheduler.clear(); stage = Stage.IDLE; pendingSelection = null; radio.stopBle(); radio.stopClassic(); }

  private void change(Stage next) {
    // Clearing the scheduler also drops any pending expiry timer, so expiryScheduled is reset with
    // it.
    token++; scheduler.clear(); stage = next; expiryScheduled = false;
    if (next == Stage.BLE) expireCandidates();
    listener.status(stage, visibleCount()); scheduleExpiry();
  }
  private int visibleCount() {
    int count = 0;
    for (Candidate candidate : candidates.values()) if (candidate.visible) count++;
    return count;
  }

  private void expireCandidates() {
    for (var entry : candidates.entrySet()) {
      Candidate candidate = entry.getValue();
      if (!candidate.visible || fresh(candidate)) continue;
      candidate.visible = false; listener.removed(entry.getKey());
    }
  }
  /**
   * Wakes one millisecond after the earliest visible candidate goes stale, only during BLE; e.g.
   * lastSeenAt 10_000 at now 12_000 gives 10_000 + 5_000 + 1 - 12_000 = 3_001 ms.
   */
  private void scheduleExpiry() {
    if (stage != Stage.BLE || expiryScheduled) return;
    long next = Long.MAX_VALUE;
    for (Candidate candidate : candidates.values())
      if (candidate.visible) next = Math.min(next, candidate.lastSeenAt + FRESH_RESULT_MS + 1L);
    if (next == Long.MAX_VALUE) return;
    expiryScheduled = true;
    later(Math.max(1L, next - scheduler.now()), () -> {
      expiryScheduled = false; expireCandidates(); listener.status(stage, visibleCount());
      scheduleExpiry();
    });
  }
  /**
   * The task runs only if no stage change or stop happened after scheduling.
   */
  private void later(long delay, Runnable task) {
    int epoch = token; scheduler.later(() -> { if (token == epoch) task.run(); }, delay);
  }
  private boolean checkRadio() {
    if (radio.available()) return true;
    stop(); listener.unavailable(); return false;
  }
  void radioUnavailable() {
    if (stage == Stage.IDLE || stage == Stage.FINISHED) return;
    stop(); listener.unavailable();
  }
  /**
   * Polls every 100 ms, and each poll first confirms the radio is still available, ending the pass
   * otherwise.
   */
  private void awaitIdle(long deadline, Runnable ready, Runnable timeout) {
    if (!checkRadio()) return;
    if (!radio.discovering()) { ready.run(); return; }
    if (scheduler.now() >= deadline) { timeout.run(); return; }
    later(100L, () -> awaitIdle(deadline, ready, timeout));
  }
  /**
   * Drops starts at least SCAN_BUDGET_MS old, then refuses when four remain; e.g. starts at 0, 9,
   * 18 and 27 s block a fifth until 30 s.
   */
  private boolean claimBleStart() {
    long now = scheduler.now();
    while (!bleStarts.isEmpty() && now - bleStarts.peekFirst() >= SCAN_BUDGET_MS)
      bleStarts.removeFirst();
    if (bleStarts.size() >= MAX_BLE_STARTS) return false;
    bleStarts.addLast(now); return true;
  }

  private void beginBle(boolean confirmation) {
    if (!checkRadio()) return;
    if (!claimBleStart()) {
      listener.diagnostic("BLE start budget exhausted; try Classic discovery");
      beginClassic(); return;
    }
    // token is read after change so the radio and the timeout carry this stage's token.
    retry = confirmation; change(Stage.BLE); bleStartedAt = scheduler.now();
    int epoch = token; listener.diagnostic("BLE start token=" + token + " retry=" + retry);
    if (!radio.startBle(epoch)) { bleFailed(epoch, false); return; }
    // On timeout, any candidate ends the pass; an empty first scan retries once after
    // RETRY_DELAY_MS, and an empty retry moves to Classic.
    later(retry ? BLE_RETRY_MS : BLE_FIRST_MS, () -> {
      radio.stopBle();
      listener.diagnostic("BLE end token=" + token + " results=" + rawResults
          + " stale=" + staleResults + " BOCO=" + candidates.size());
      if (!candidates.isEmpty()) finish();
      else if (retry) beginClassic();
      else retryBle();
    });
  }

  void bleFailed(int epoch, boolean rateLimited) {
    if (epoch != token) return;
    // During BLE verification, a failure ends the selection; otherwise only an active BLE stage
    // reacts.
    if (stage == Stage.VERIFYING && verifyingBle) { selectionUnavailable(); return; }
    if (stage != Stage.BLE) return;
    radio.stopBle();
    listener.diagnostic("BLE failed token=" + token + " rateLimited=" + rateLimited);
    if (!candidates.isEmpty()) finish();
    else if (!retry && !rateLimited) retryBle();
    else beginClassic();
  }
  private void retryBle() {
    change(Stage.RETRY);
    later(RETRY_DELAY_MS, () -> beginBle(true));
  }

  void bleResult(int epoch, String address, String name, long advertisementMillis) {
    if (epoch != token || (stage != Stage.BLE && !(stage == Stage.VERIFYING && verifyingBle))) return;
    rawResults++;
    // Drops advertisements older than this scan's start or than FRESH_RESULT_MS; e.g. with a start
    // at 100_000 and now 106_000, one stamped 100_500 is 5_500 ms old and counted stale.
    if (advertisementMillis < bleStartedAt
        || scheduler.now() - advertisementMillis > FRESH_RESULT_MS) {
      staleResults++; return;
    }
    add(address, name, true, advertisementMillis);
  }

  private void beginClassic() {
    radio.stopBle(); change(Stage.WAITING);
    // After stopping BLE, pauses SETTLE_MS before polling for idle; if the controller stays busy,
    // the pass finishes without Classic.
    later(SETTLE_MS, () -> awaitIdle(scheduler.now() + IDLE_TIMEOUT_MS, () -> {
      change(Stage.CLASSIC); classicStarted = false; int epoch = token;
      listener.diagnostic("Classic discovery start token=" + token);
      if (!radio.startClassic(epoch)) { finish(); return; }
      later(CLASSIC_MS, this::finish);
    }, this::finish));
  }

  void classicStarted(int epoch) {
    // Classic results and the finish are ignored until the scanner reports that discovery actually
    // started.
    if (epoch == token && classicPhase()) classicStarted = true;
  }
  void classicResult(int epoch, String address, String name) {
    if (epoch == token && classicPhase() && classicStarted) add(address, name, false, scheduler.now());
  }
  void classicFinished(int epoch) {
    if (epoch != token || !classicPhase() || !classicStarted) return;
    if (stage == Stage.VERIFYING) selectionUnavailable();
    else finish();
  }
  private boolean classicPhase() {
    return stage == Stage.CLASSIC || stage == Stage.VERIFYING && !verifyingBle;
  }

  private void add(String address, String name, boolean ble, long seenAt) {
    // Address must be six colon-separated hex pairs; keys are uppercased, so differently cased
    // sightings merge.
    if (address == null || name == null || !address.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")
        || !DeviceNamePolicy.supported(name)) return;
    String addr = address.toUpperCase(Locale.ROOT);
    if (stage == Stage.VERIFYING && !addr.equals(pendingSelection)) return;
    boolean added; Candidate candidate = candidates.get(addr);
    // A sighting counts as new when the entry is new, was hidden, changes name or first gains BLE;
    // only then is found reported.
    added = candidate == null || !candidate.visible || !candidate.name.equals(name.trim())
        || (ble && !candidate.ble) !=  false;
    // Once seen over BLE, a candidate stays marked BLE after later Classic sightings.
    boolean mergedBle = ble || candidate != null && candidate.ble;
    if (candidate == null) candidates.put(addr, new Candidate(name.trim(), mergedBle, seenAt));
    else { candidate.name = name.trim(); candidate.ble = mergedBle; candidate.visible = true;
      // max keeps lastSeenAt from moving backwards when an older advertisement arrives late.
      candidate.lastSeenAt = Math.max(candidate.lastSeenAt, seenAt); }
    // During verification, the first matching sighting hands off the selection immediately.
    if (stage == Stage.VERIFYING) { handoffSelection(); return; }
    if (added) listener.found(addr, name.trim(), mergedBle);
    scheduleExpiry();
  }

  private void finish() { radio.stopBle(); radio.stopClassic(); change(Stage.FINISHED);
    listener.diagnostic("Discovery finished BOCO=" + candidates.size()); }

  boolean select(String address) {
    if (!contains(address) || stage == Stage.IDLE || pendingSelection != null) return false;
    pendingSelection = address.toUpperCase(Locale.ROOT);
    Candidate candidate = candidates.get(pendingSelection);
    // A stale candidate is re-verified on the transport it was seen on before handoff.
    if (fresh(candidate)) handoffSelection();
    else verifySelection(candidate.ble);
    return true;
  }

  private void verifySelection(boolean bleCandidate) {
    // change runs twice: here to cancel the running scan's timers, and again after idle so the
    // verification scan gets its own token.
    verifyingBle = bleCandidate; change(Stage.VERIFYING); radio.stopBle(); radio.stopClassic();
    long deadline = scheduler.now() + IDLE_TIMEOUT_MS;
    later(SETTLE_MS, () -> awaitIdle(deadline, () -> {
      // BLE verification counts against the start budget; without a sighting within
      // SELECT_BLE_CHECK_MS or CLASSIC_MS, the selection is reported unavailable.
      if (verifyingBle && !claimBleStart()) { selectionUnavailable(); return; }
      change(Stage.VERIFYING); classicStarted = false; bleStartedAt = scheduler.now();
      int epoch = token;
      listener.diagnostic("Verify selected device token=" + token + " address=" + pendingSelection
          + " transport=" + (verifyingBle ? "BLE" : "CLASSIC"));
      if (!(verifyingBle ? radio.startBle(epoch) : radio.startClassic(epoch))) {
        selectionUnavailable(); return;
      }
      later(verifyingBle ? SELECT_BLE_CHECK_MS : CLASSIC_MS,
          this::selectionUnavailable);
    }, this::selectionUnavailable));
  }

  /**
   * Hides the unconfirmed candidate, so it is not shown again until a new sighting, and ends the
   * pass.
   */
  private void selectionUnavailable() {
    Candidate candidate = candidates.get(pendingSelection);
    if (candidate != null && candidate.visible) {
      candidate.visible = false; listener.removed(pendingSelection);
    }
    pendingSelection = null; radio.stopBle(); radio.stopClassic(); change(Stage.FINISHED);
    listener.diagnostic("Selected device not freshly confirmed; GATT handoff withheld");
    listener.selectionUnavailable();
  }

  /**
   * Stops both radios and waits for idle before reporting selected; if the radio is still busy
   * after IDLE_TIMEOUT_MS, selectionFailed is reported instead.
   */
  private void handoffSelection() {
    String selected = pendingSelection; String name = candidates.get(selected).name;
    change(Stage.SELECTING); radio.stopBle(); radio.stopClassic();
    long deadline = scheduler.now() + IDLE_TIMEOUT_MS;
    later(SETTLE_MS, () -> awaitIdle(deadline, () -> {
      pendingSelection = null; change(Stage.FINISHED); listener.selected(selected, name);
    }, () -> {
      pendingSelection = null; change(Stage.FINISHED); listener.selectionFailed();
    }));
  }
}
