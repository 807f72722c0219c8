package com.welmeto.control;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.SimpleTimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class BleEarphoneClient {
  private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
  private static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
  private static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
  private static final UUID DATAPATH_SERVICE = UUID.fromString("01000100-0000-1000-8000-009078563412");
  private static final UUID DATAPATH_TX = UUID.fromString("02000200-0000-1000-8000-009178563412");
  private static final UUID DATAPATH_RX = UUID.fromString("03000300-0000-1000-8000-009278563412");
  private static final UUID FEF8 = UUID.fromString("0000fef8-0000-1000-8000-00805f9b34fb");
  private static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
  private static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");
  /**
   * Matches commands 531 and 553 whose first argument is the tag 165 and whose second is a side of
   * 0 or 1. removeQueuedTaggedVolume looks for the same tag (0xa5) and side.
   */
  private static boolean isTaggedVolumeCommand(int commandId, int[] args) {
    return (commandId == 531 || commandId == 553) && args != null && args.length >= 3 && args[0] == 165 && args[1] >= 0 && args[1] <= 1;
  }
  /**
   * Frame layout: byte 3 holds the payload length, bytes 6 and 7 hold the command, and the payload
   * starts at byte 8. A read is a bare 8-byte frame, or 524/562 with the single argument 0, or 565
   * with arguments 0 and 0 to 2.
   */
  private static boolean isCoalescibleRead(byte[] frame) {
    if (frame == null || frame.length < 8) return false;
    int command = commandFromFrame(frame);
    if (frame.length == 9 && frame[3] == 1 && frame[8] == 0) return command == 524 || command == 562;
    if (frame.length == 10 && frame[3] == 2 && frame[8] == 0 && (frame[9] & 255) < 3) return command == 565;
    if (frame.length != 8) return false;
    return command == 532 || command == 541 || command == 543 || command == 545 || command == 548 || command == 564 || command == 567 || command == 569 || command == 571 || command == 558 || command == 559
      || command == 536 || command == 537 || command == 538 || command == 539 || command == 550 || command == 551 || command == 552 || command == 553 || command == 554;
  }
  /**
   * Command ids are big-endian, so bytes 0x02 0x12 give 530. Null or frames shorter than the
   * 8-byte header give -1.
   */
  private static int commandFromFrame(byte[] frame) {
    return frame == null || frame.length < 8 ? -1 : ((frame[6] & 255) << 8) | (frame[7] & 255);
  }
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Listener listener;
  private final Queue<byte[]> writes = new ArrayDeque<>();
  /**
   * Keyed by array identity, so tone frames with equal bytes keep separate completions. Lookups
   * must use the exact queued array.
   */
  private final IdentityHashMap<byte[], Consumer<Boolean>> toneCompletions = new IdentityHashMap<>();
  private final Runnable serviceDiscoveryTask;
  private final Runnable serviceDiscoveryTimeout;
  private final Runnable controlWriteTimeout;
  private final Runnable deviceLanguageChangeTimeout = this::expireDeviceLanguageChange;
  private final Runnable ownerPollTask = this::readControlOwnership;
  private final Runnable ownerOperationTimeout = this::ownershipOperationTimedOut;
  private int pendingDeviceLanguage = -1;
  private boolean serviceDiscoveryStarted;
  private volatile boolean initialTimeSyncSent;
  private boolean timeSyncAwaitingLanguage;
  private int[] pendingManualTimeSync;
  private volatile BluetoothGatt gatt;
  private BluetoothGattCharacteristic tx;
  private BluetoothGattCharacteristic rx;
  private volatile BluetoothGattCharacteristic otaCharacteristic;
  private boolean otaRecoveryPending;
  private boolean notificationsReady;
  private volatile boolean ownVoiceExclusive;
  private Consumer<Boolean> ownVoiceLinkReady;
  private int ownerWriteOp;
  private boolean ownerReadPending;
  private int ownerReadStartAttempts;
  private boolean ownerInitialProbe;
  private long ownerSwitchDeadline;
  private boolean ownershipPaused;
  private int connectionEpoch;
  private Runnable controlDescriptorSettleTask;
  private ControlOwnership controlOwner;
  private BluetoothGattDescriptor controlDescriptor;
  private long expectedRestartUntilMs;
  private Consumer<Boolean> fittingLinkReady;
  private volatile BooleanSupplier controlAccess = () -> true;
  private volatile boolean fittingMtuPending;
  private volatile boolean ownVoiceMtuPending;
  private volatile boolean writing;
  private byte[] hearingLevelAckFrame;
  private byte[] toneAckFrame;
  private Consumer<Boolean> toneAckCompletion;
  private byte[] controlWriteInFlight;
  private boolean controlWriteTimeoutExtended;
  private byte[] settingsSnapshotFrame;
  private boolean ownershipReleasing;
  private final TerminalStartupGate startupGate = new TerminalStartupGate();

  /**
   * Sends at most one control frame at a time. Every guard returns before polling, so a blocked
   * frame stays at the head of the queue for a later call.
   */
  private void writeNext() {
    if (ownershipReleasing) return;
    if (ownerWriteOp != 0) return;
    if (ownerReadPending) return;
    if (writing) return;
    if (hearingLevelAckFrame != null || toneAckFrame != null) return;
    if (ownVoiceLinkReady != null || ownVoiceMtuPending || fittingLinkReady != null || fittingMtuPending) return;
    if (!notificationsReady || gatt == null || rx == null) return;
    final byte[] frame;
    synchronized (writes) {
      byte[] next = writes.peek();
      boolean probe = isStartupProbe(next);
      // While OTA is active only a startup probe during OTA recovery may pass.
      if (isOtaActive() && (!otaRecoveryPending || !probe)) return;
      // While the startup gate waits only probe and restart frames may pass.
      if (startupGate.waiting() && !probe && !isRestartFrame(next)) return;
      frame = writes.poll();
    }
    if (frame == null) return;
    writing = true;
    controlWriteInFlight = Arrays.copyOf(frame, frame.length);
    controlWriteTimeoutExtended = false;
    // Hearing level requests and tone frames (530) hold back further writes until their ack or
    // timeout, 8 s and 4 s respectively.
    if (HearingLevelPacketPolicy.request(frame)) {
      hearingLevelAckFrame = Arrays.copyOf(frame, frame.length);
      handler.postDelayed(hearingLevelAckTimeout, 8_000L);
    }
    if (commandFromFrame(frame) == 530) {
      // Keeps the queued array itself rather than a copy, because the completion map is keyed by
      // identity.
      toneAckFrame = frame;
      toneAckCompletion = toneCompletions.remove(frame);
      Log.i("BTBahaGatt", "Audiometry TX payload=" + Arrays.toString(java.util.Arrays.copyOfRange(frame, 8, frame.length)));
      handler.postDelayed(toneAckTimeout, 4_000L);
    }
    // Uses write with response whenever the characteristic allows it, otherwise write without
    // response.
    int writeType = (rx.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
      ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    // From API 33 the call takes the value directly and returns a status code. Older releases need
    // the value and write type set on the characteristic first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (gatt.writeCharacteristic(rx, frame, writeType) != BluetoothStatusCodes.SUCCESS) writing = false;
    } else {
      rx.setWriteType(writeType);
      rx.setValue(frame);
      if (!gatt.writeCharacteristic(rx)) writing = false;
    }
    // A refused start is reported as a failed write and the connection is recycled. The write
    // timeout is armed only once the stack accepted the write.
    if (!writing) {
      byte[] failed = controlWriteInFlight;
      controlWriteInFlight = null;
      notifyCommandWriteComplete(failed, false);
      Log.w("BTBahaGatt", "control write start failed");
      recycleGattAndReconnect("控制通道无响应，正在重连", false);
    } else {
      // Removing first keeps exactly one 3 s write timeout pending.
      handler.removeCallbacks(controlWriteTimeout);
      handler.postDelayed(controlWriteTimeout, 3_000L);
    }
  }

  private void notifyCommandWriteComplete(byte[] frame, boolean started) {
    if (frame == null || frame.length < 8) return;
    int commandId = ((frame[6] & 255) << 8) | (frame[7] & 255);
    // A 582 frame never reaches the listener. It counts only when it equals the current settings
    // snapshot.
    if (commandId == 582) {
      byte[] snapshot = settingsSnapshotFrame;
      if (snapshot != null && Arrays.equals(frame, snapshot)) settingsSnapshotWritten(started);
      return;
    }
    // The argument count is capped by the bytes present: a 10-byte frame whose length byte says 5
    // yields 2 arguments.
    int payloadLength = Math.min(frame[3] & 255, frame.length - 8);
    byte[] args = Arrays.copyOfRange(frame, 8, 8 + payloadLength);
    // A started 540 write with argument 5 opens a 60 s window in which a restart is expected.
    if (started && commandId == 540 && args.length > 0 && (args[0] & 255) == 5) {
      expectedRestartUntilMs = SystemClock.elapsedRealtime() + 60_000L;
    }
    // 540 frames whose first argument is 128 are not passed to the listener.
    if (args.length > 0 && commandId == 540
        && (args[0] & 255) == 128) return;
    // A failed one-argument 538 write ends a pending language change at once instead of waiting
    // for its timeout.
    if (!started && commandId == 538 && args.length == 1) expireDeviceLanguageChange();
    listener.onCommandWriteComplete(commandId, args, started);
  }

  /**
   * Only responses to 538 count, with the top bit of the command masked off. Status 7, or a
   * language other than the pending one, leaves the change pending. Any other error ends it.
   */
  private synchronized void completeDeviceLanguageChange(EarphoneProtocol.Packet packet) {
    if (pendingDeviceLanguage < 0 || packet.request
      || (packet.command & 0x7fff) != 538) return;
    if (packet.status == 7) return;
    int language = packet.payload.length == 1
      ? EarphoneProtocol.displayLanguageFromCommandId(packet.payload[0] & 255) : -1;
    if (packet.status != 0 || language < 0) {
      expireDeviceLanguageChange();
      return;
    }
    if (language != pendingDeviceLanguage) return;
    // A confirmed change drops any time sync waiting on the language and re-reads the device time.
    pendingDeviceLanguage = -1;
    handler.removeCallbacks(deviceLanguageChangeTimeout);
    timeSyncAwaitingLanguage = false;
    pendingManualTimeSync = null;
    requestDeviceTime();
  }

  private synchronized void requestTimeSynchronization(int[] values) {
    // No time sync starts while a language change is pending.
    if (pendingDeviceLanguage >= 0) return;
    if (!isReady() || !controlAccess.getAsBoolean() || isOtaActive() || ownVoiceExclusive) return;
    // A manual time replaces a pending one; an automatic request keeps a pending manual time.
    if (values != null || !timeSyncAwaitingLanguage) pendingManualTimeSync = values;
    timeSyncAwaitingLanguage = true;
    initialTimeSyncSent = true;
    sendCommand(538);
  }

  private synchronized void completeTimeSynchronization(EarphoneProtocol.Packet packet) {
    if (!timeSyncAwaitingLanguage || packet.request
        || (packet.command & 0x7fff) != 538) return;
    int language = packet.payload.length == 1
        ? EarphoneProtocol.displayLanguageFromCommandId(packet.payload[0] & 255) : -1;
    if (packet.status != 0 || language < 0) {
      timeSyncAwaitingLanguage = false;
      pendingManualTimeSync = null;
      // Clearing the sent flag lets synchronizeTimeAndRequestState try again on its next call.
      initialTimeSyncSent = false;
      Log.w("BTBahaGatt", "[TIME_SYNC] language unavailable; device time preserved");
      return;
    }
    int[] manualTime = pendingManualTimeSync;
    timeSyncAwaitingLanguage = false;
    pendingManualTimeSync = null;
    // Access is checked again because it can change between the 538 request and its response. A
    // skipped sync also clears the sent flag so it is retried.
    if (!isReady() || !controlAccess.getAsBoolean() || isOtaActive() || ownVoiceExclusive) {
      initialTimeSyncSent = false;
      return;
    }
    // The offset is in quarter hours: 32 quarters is 32 × 900 000 ms = 8 h. Only the low byte is
    // sent, so -20 quarters goes out as 236.
    int quarters = AppLanguage.defaultTimezoneQuarters(language);
    // A fixed-offset zone, so no daylight saving shift applies.
    Calendar now = Calendar.getInstance(new SimpleTimeZone(quarters * 900_000, "WELMETO display time"));
    sendCommand(536,
        manualTime == null ? now.get(Calendar.HOUR_OF_DAY) : manualTime[0],
        manualTime == null ? now.get(Calendar.MINUTE) : manualTime[1],
        manualTime == null ? now.get(Calendar.SECOND) : manualTime[2],
        quarters & 255);
    Log.i("BTBahaGatt", "[TIME_SYNC] verified language=" + language
        + " timezone_quarters=" + quarters + " manual=" + (manualTime != null));
  }

  public void requestDeviceTime() {
    if (isReady()) sendCommand(536);
  }

  public void requestTouchTimeout() {
    if (isReady()) sendCommand(537);
  }

  public void requestUiLanguage() {
    if (isReady()) sendCommand(538);
  }

  public void requestAutomationState() {
    if (!isReady()) return;
    sendCommand(541);
    sendCommand(543);
  }

  public void requestLiveState() {
    if (!isReady()) return;
    sendCommand(524, 0);
    sendCommand(532);
    sendCommand(539);
    sendCommand(541);
    sendCommand(543);
    sendCommand(553);
    sendCommand(554);
  }

  public void requestInteractiveState() {
    if (!isReady()) return;
    sendCommand(524, 0);
    sendCommand(553);
    sendCommand(554);
    sendCommand(543);
  }

  public void requestHomeState() {
    if (!isReady()) return;
    sendCommand(524, 0);
    sendCommand(553);
  }

  public void requestEnvironmentState() {
    if (isReady()) sendCommand(539);
  }

  private void synchronizeTimeAndRequestState() {
    if (!isReady()) return;
    if (!initialTimeSyncSent) synchronizeTime();
    requestState();
  }

  private void send(byte[] frame) {
    synchronized (writes) {
      writes.add(frame);
    }
    writeNext();
  }

  private void removeQueuedTaggedVolume(int commandId, int side) {
    Iterator<byte[]> iterator = writes.iterator();
    while (iterator.hasNext()) {
      byte[] frame = iterator.next();
      // Needs 11 bytes: the 8-byte header plus three arguments. Byte 8 is the tag and byte 9 the
      // side.
      if (frame.length >= 11 && ((frame[6] & 255) << 8 | (frame[7] & 255)) == commandId
          && (frame[8] & 255) == 0xa5 && (frame[9] & 255) == side) iterator.remove();
    }
  }

  private boolean hasQueuedRead(byte[] frame) {
    if (!isCoalescibleRead(frame)) return false;
    boolean queued = false;
    for (byte[] other : writes) {
      // Only a matching read after the last non-read frame counts as already queued.
      if (!isCoalescibleRead(other)) queued = false;
      else if (Arrays.equals(frame, other)) queued = true;
    }
    return queued;
  }

  private void removeQueuedCommand(int commandId) {
    Iterator<byte[]> iterator = writes.iterator();
    while (iterator.hasNext()) {
      byte[] frame = iterator.next();
      // For 559 only 9-byte frames with one argument of 0 to 2 are removed. Other 559 frames stay
      // queued.
      if (frame.length >= 8 && (commandId != 559 || frame.length == 9 && frame[3] == 1 && (frame[8] & 255) <= 2)
          && (((frame[6] & 255) << 8) | (frame[7] & 255)) == commandId) {
        iterator.remove();
        Consumer<Boolean> toneCompletion = toneCompletions.remove(frame);
        // Each dropped tone frame has its completion run with false on the handler thread.
        if (toneCompletion != null) handler.post(() -> toneCompletion.accept(false));
      }
    }
  }

  private void clearQueuedControls() {
    clearHearingLevelAck();
    synchronized (writes) {
      writes.clear();
      // Every pending tone completion is told false before the map is emptied.
      for (Consumer<Boolean> completion : toneCompletions.values()) {
        handler.post(() -> completion.accept(false));
      }
      toneCompletions.clear();
    }
  }

  private int queuedWriteCount() {
    synchronized (writes) {
      return writes.size();
    }
  }

  private void completeAudiometryAck(boolean success) {
    if (toneAckFrame == null) return;
    Log.i("BTBahaGatt", "Audiometry execution ACK success=" + success + " payload="
        + Arrays.toString(java.util.Arrays.copyOfRange(toneAckFrame, 8, toneAckFrame.length)));
    // State is cleared before the completion is posted, and the next write follows after 60 ms.
    Consumer<Boolean> completion = toneAckCompletion;
    toneAckFrame = null;
    toneAckCompletion = null;
    handler.removeCallbacks(toneAckTimeout);
    if (completion != null) handler.post(() -> completion.accept(success));
    handler.postDelayed(this::writeNext, 60);
  }

  private void discoverServicesOnce() {
    // Discovery runs once per connection. The 8 s timeout is armed only when the stack accepted
    // the request.
    if (gatt == null || serviceDiscoveryStarted) return;
    if (gatt.discoverServices()) {
      serviceDiscoveryStarted = true;
      handler.removeCallbacks(serviceDiscoveryTimeout);
      handler.postDelayed(serviceDiscoveryTimeout, 8_000);
    } else {
      // Retry shortly when the stack refuses to start discovery.
      handler.postDelayed(serviceDiscoveryTask, 400);
    }
  }

  private boolean configureDataPath() {
    BluetoothGatt currentGatt = gatt;
    if (currentGatt == null) return false;
    // The OTA characteristic is looked up on its own and may be null whatever the control path is.
    BluetoothGattService ota = currentGatt.getService(OTA_SERVICE);
    otaCharacteristic = ota == null ? null : ota.getCharacteristic(OTA_CHARACTERISTIC);
    Log.i("BTBahaGatt", "OTA service discovery service=" + (ota != null) + " characteristic=" + (otaCharacteristic != null));
    // Preference order is data path, then GAIA, then FEF8, then the first service with usable
    // characteristics. tx is the notifying side and rx the written side, so GAIA command maps to
    // rx.
    BluetoothGattService data = currentGatt.getService(DATAPATH_SERVICE);
    if (data != null) {
      tx = data.getCharacteristic(DATAPATH_TX);
      rx = data.getCharacteristic(DATAPATH_RX);
    }
    // If the data path service yielded only one characteristic, the later lookups replace both.
    if (tx == null || rx == null) {
      data = currentGatt.getService(GAIA_SERVICE);
      if (data != null) {
        rx = data.getCharacteristic(GAIA_COMMAND);
        tx = data.getCharacteristic(GAIA_RESPONSE);
      }
    }
    if (tx == null || rx == null) {
      data = currentGatt.getService(FEF8);
      if (data != null) chooseByProperties(data);
    }
    if (tx == null || rx == null) {
      for (BluetoothGattService service : currentGatt.getServices()) {
        chooseByProperties(service);
        if (tx != null && rx != null) break;
      }
    }
    if (tx == null || rx == null) return false;
    // Setup fails when notifications cannot be enabled locally.
    if (!currentGatt.setCharacteristicNotification(tx, true)) return false;
    BluetoothGattDescriptor descriptor = tx.getDescriptor(CCC);
    if (descriptor != null) {
      controlDescriptor = descriptor;
      // After a short settle delay, probe ownership on the data path or enroll directly otherwise,
      // unless the connection changed meanwhile.
      int epoch = connectionEpoch;
      BluetoothGatt expectedGatt = currentGatt;
      BluetoothGattCharacteristic expectedTx = tx;
      controlDescriptorSettleTask = () -> {
        // Does nothing if the connection, gatt or tx changed during the 350 ms delay.
        if (epoch != connectionEpoch || expectedGatt != gatt || expectedTx != tx) return;
        if (DATAPATH_TX.equals(tx.getUuid())) {
          ownerInitialProbe = true;
          readControlOwnership();
        } else enrollControlOwner();
      };
      handler.postDelayed(controlDescriptorSettleTask, 350);
    } else handler.postDelayed(this::markControlReady, 300);
    return true;
  }

  /**
   * Leaves probing and pausing, cancels polling, then writes the CCC descriptor.
   */
  private void enrollControlOwner() {
    ownerInitialProbe = false;
    ownershipPaused = false;
    ownerSwitchDeadline = 0;
    handler.removeCallbacks(ownerPollTask);
    if (controlDescriptor != null) writeNotificationDescriptor(connectionEpoch, gatt, tx, controlDescriptor);
  }

  public void readControlOwnership() {
    // Only one ownership read or write runs at a time, and never during a control write.
    if (gatt == null || tx == null || ownerReadPending || ownerWriteOp != 0 || writing) return;
    if (!gatt.readCharacteristic(tx)) {
      // Up to three start attempts 500 ms apart, then the ownership failure path.
      if (++ownerReadStartAttempts < 3) handler.postDelayed(ownerPollTask, 500);
      else ownershipFailure("连接状态读取失败，请重新连接");
      return;
    }
    ownerReadStartAttempts = 0;
    ownerReadPending = true;
    handler.removeCallbacks(ownerOperationTimeout);
    handler.postDelayed(ownerOperationTimeout, 3_000);
  }

  public boolean requestControlSwitch() {
    // Switching is allowed only before notifications are ready and with no ownership operation
    // pending. The switch must finish within 6 s.
    if (gatt == null || controlOwner == null || !controlOwner.canSwitch() || ownerReadPending || ownerWriteOp != 0 || notificationsReady) return false;
    ownerSwitchDeadline = SystemClock.elapsedRealtime() + 6_000;
    ownershipPaused = true;
    listener.onConnectionChanged(false, "正在切换到本手机");
    return writeOwnership(16, controlOwner.revision);
  }
}
