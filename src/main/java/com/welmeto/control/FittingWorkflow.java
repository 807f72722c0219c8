/*
 * Runs the A/B listening dialog for a hearing-device fitting and drives a FittingDeviceController
 * through it. show builds the dialog, asks the Connection to prepare the link, and starts a 250 ms
 * tick that advances the controller and refreshes button states. The read button listens to the
 * current settings (A). The backup button starts a run that writes target B after a journaled
 * backup. Controller stage changes come back through Host.changed, which updates the status text,
 * starts listening, reports commits and closes the dialog after a requested rollback completes.
 * linkPrepared, heardA and closing gate which buttons may be used.
 */
package com.welmeto.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.function.Consumer;

final class FittingWorkflow {
  /**
   * The device link the workflow talks to. ready is checked against the fixed device and firmware
   * before each run and on every button refresh.
   */
  interface Connection {
    void prepare(Consumer<Boolean> result);
    boolean ready(String deviceId, String firmware);
    void send(int[] frame);
    void silence();
    void hearing();
    void committed(EngineeringAudioProfile profile);
    /**
     * Used when the connection does not report its own EQ limit.
     */
    default int eqMaxDb() { return 12; }
  }

  private final Activity activity;
  private final Connection connection;
  private final SharedPreferences preferences;
  /**
   * Bound to the main looper so tick and its view updates run on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final SecureRandom random = new SecureRandom();
  private final int language;
  private final String device;
  private final String firmware;
  private final long person;
  private final long record;
  private final String source;
  private final EngineeringAudioProfile target;
  private final EngineeringAudioProfile expected;

  private FittingDeviceController controller;
  private AlertDialog dialog;
  private TextView status;
  private Button readButton;
  private Button backupButton;
  private Button retry;
  private Button save;
  private Button close;
  private CheckBox clear;
  private CheckBox comfortable;
  private CheckBox noFeedback;
  /**
   * Set only by the prepare callback; no run may start until it is true.
   */
  private boolean linkPrepared;
  /**
   * Must be true before B can be tried. It is set when the PREPARED stage is reached with
   * listening ready, or when the backup button is pressed.
   */
  private boolean heardA;
  /**
   * True while the user has asked to stop. When set, reaching RESTORED or IDLE closes the dialog.
   */
  private boolean closing;

  FittingWorkflow(Activity activity, Connection connection, SharedPreferences preferences, int language,
      String device, String firmware, long person, long record, String source,
      EngineeringAudioProfile target, EngineeringAudioProfile expected) {
    this.activity = activity;
    this.connection = connection;
    this.preferences = preferences;
    this.language = language;
    this.device = device;
    this.firmware = firmware;
    this.person = person;
    this.record = record;
    this.source = source;
    this.target = target;
    this.expected = expected;
  }

  /**
   * Must be called before any other method that touches the views, since the buttons and check
   * boxes are created here.
   */
  void show(String calculationDetails) {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Converts 18 dp to pixels with the display density, for example 36 px at density 2.0.
    int padding = Math.round(18 * activity.getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding / 2, padding, padding / 2);
    TextView intro = new TextView(activity);
    intro.setText(AppText.format(language, "%s\n%s",
        tr("先在正常助听通路试听 A，再试听 B。每次写入前备份，回读一致后才可确认。不是临床处方；刺耳、不适或啸叫时立即停止。"),
        tr("正常助听读回确认后，连续试听至少 10 秒。")));
    layout.addView(intro);
    button(layout, "查看逐频段计算明细", () -> {
      TextView details = new TextView(activity);
      details.setText(calculationDetails);
      details.setPadding(padding, padding, padding, padding);
      ScrollView scroll = new ScrollView(activity);
      scroll.addView(details);
      new AppAlertDialogBuilder(activity)
          .setTitle(tr("参数与余量"))
          .setView(scroll)
          .setPositiveButton(tr("关闭"), null)
          .show();
    });
    status = new TextView(activity);
    status.setText(tr("请先试听当前参数 A"));
    layout.addView(status);

    readButton = button(layout, "读取并试听当前参数 A", () -> start(false));
    backupButton = button(layout, "备份当前值并试听目标 B", () -> {
      heardA = true;
      start(true);
    });
    clear = check(layout, "B 比 A 清晰或不差");
    comfortable = check(layout, "小声、正常声和稍大声均舒适");
    noFeedback = check(layout, "没有啸叫、破音或刺耳");
    save = button(layout, "确认试听并保存 EQ", () ->
        controller.confirm(clear.isChecked(), comfortable.isChecked(), noFeedback.isChecked()));
    TextView effectHint = new TextView(activity);
    effectHint.setText(tr("只有 EQ 保存到设备并可重启保留；其他配置只在本次运行生效。参数回读不等同声学验证。"));
    layout.addView(effectHint);
    retry = button(layout, "重试回退原参数", () -> {
      closing = false;
      controller.retryRecovery();
    });

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(layout);
    LinearLayout shell = new LinearLayout(activity);
    shell.setOrientation(LinearLayout.VERTICAL);
    // The scrolling content is capped at half the screen height so the close button below it stays
    // visible.
    shell.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        activity.getResources().getDisplayMetrics().heightPixels / 2));
    close = button(shell, "停止试听 / 取消并回退", this::closeRequested);
    dialog = new AppAlertDialogBuilder(activity)
        .setTitle(tr("本机方案与 A/B 试听"))
        .setView(shell)
        .setCancelable(false)
        .create();
    dialog.show();
    updateButtons();
    handler.post(tick);
    // Buttons stay disabled until this callback reports success. On failure the device is left
    // untouched and the user is told to reconnect.
    connection.prepare(ready -> {
      linkPrepared = ready;
      if (!ready) status.setText(tr("验配带宽协商失败，未修改设备；请重新连接"));
      updateButtons();
    });
  }

  /**
   * Returns false when no run has started, so the frame is not consumed here.
   */
  boolean receive(byte[] frame) {
    return controller != null && controller.receive(frame);
  }

  boolean active() {
    return controller != null && controller.active();
  }

  boolean showing() {
    return dialog != null && dialog.isShowing();
  }

  void disconnected() {
    if (controller != null) controller.disconnected();
    updateButtons();
  }

  /**
   * Cancels any run and silences output so nothing keeps playing while the app is in the
   * background.
   */
  void backgrounded() {
    if (controller != null) controller.cancel();
    connection.silence();
  }

  void destroyed() {
    disconnected();
    dismiss();
  }

  /**
   * compareB false only reads and plays the current settings. compareB true writes the target,
   * journaled under the configured source; otherwise the source is "listen_current" with no
   * target.
   */
  private void start(boolean compareB) {
    // A new run never starts while one is active or while the connection does not match this
    // device and firmware.
    if (!connection.ready(device, firmware) || active()) return;
    int token;
    // The token is redrawn until nonzero, because FittingWire.packet throws on a zero token.
    do {
      token = random.nextInt();
    } while (token == 0);
    // The journal id joins the device, the hex token and the wall-clock time, for example
    // "dev:1a2b3c:…".
    String id = device + ":" + Integer.toHexString(token) + ":"
        + System.currentTimeMillis();
    FittingJournal journal = new FittingJournal(new FittingJournal.Storage() {
      public String read() {
        return preferences.getString("fitting_operations_v1", "[]");
      }

      public boolean write(String value) {
        // commit writes synchronously and returns success, so the controller learns whether the
        // backup record was stored before it goes on.
        return preferences.edit().putString("fitting_operations_v1", value).commit();
      }
    }, id, device, firmware, person, record, compareB ? source : "listen_current",
        compareB ? target : null);
    // Earlier confirmations are cleared so every new trial must be confirmed again.
    clear.setChecked(false);
    comfortable.setChecked(false);
    noFeedback.setChecked(false);
    controller = new FittingDeviceController(new FittingDeviceController.Host() {
      public void send(int[] frame) {
        connection.send(frame);
      }

      public void stopOutput() {
        connection.silence();
      }

      public void startOutput() {
        connection.hearing();
      }

      public boolean sameConnection() {
        return connection.ready(device, firmware);
      }

      public int eqMaxDb() {
        return connection.eqMaxDb();
      }

      public long elapsedMs() {
        return SystemClock.elapsedRealtime();
      }

      public long wallMs() {
        return System.currentTimeMillis();
      }

      public boolean save(String identifier, EngineeringAudioProfile before,
          EngineeringAudioProfile after, FittingDeviceSnapshot snapshot) {
        return journal.save(identifier, before, after, snapshot, System.currentTimeMillis());
      }

      // Called by the controller on each stage change. It also starts listening on TRIAL or
      // PREPARED and hands the verified profile to the connection on COMMITTED.
      public void changed(FittingTransaction.Stage stage, String message) {
        status.setText(tr(message));
        if (stage == FittingTransaction.Stage.TRIAL
            || stage == FittingTransaction.Stage.PREPARED) {
          controller.startListening();
        }
        if (stage == FittingTransaction.Stage.COMMITTED) {
          connection.committed(controller.transaction.verified());
        }
        // A requested close waits for the rollback to reach RESTORED or IDLE before the dialog
        // goes away.
        if (closing
            && (stage == FittingTransaction.Stage.RESTORED
                || stage == FittingTransaction.Stage.IDLE)) {
          dismiss();
        }
        updateButtons();
      }
    }, device, firmware, token, random.nextInt());
    // A null target means listen to A only; expected is passed in both cases.
    controller.begin(compareB ? target : null, expected);
  }

  /**
   * Recomputes every button from the link state, the controller stage and the check boxes. It runs
   * after callbacks, on every tick and on every check change.
   */
  private void updateButtons() {
    // Returns early when called before show has built the views.
    if (readButton == null) return;
    boolean ready = linkPrepared && connection.ready(device, firmware);
    FittingTransaction.Stage stage = controller == null
        ? FittingTransaction.Stage.IDLE : controller.transaction.stage();
    boolean listening = controller != null && controller.listeningReady();
    if (stage == FittingTransaction.Stage.PREPARED && listening) heardA = true;
    boolean failed = stage == FittingTransaction.Stage.FAILED;
    // Retry is shown only after a failure that left a backup and still needs recovery. It is
    // enabled only while the link is ready.
    boolean restoreOperation = failed && controller.transaction.before() != null
        && controller.transaction.recoveryRequired();
    retry.setVisibility(restoreOperation ? View.VISIBLE : View.GONE);
    retry.setEnabled(restoreOperation && ready);
    readButton.setEnabled(ready && !active() && !closing && !failed);
    backupButton.setEnabled(ready && heardA && !active() && !closing && !failed
        && target != null);
    boolean trial = stage == FittingTransaction.Stage.TRIAL;
    clear.setEnabled(trial && listening);
    comfortable.setEnabled(trial && listening);
    noFeedback.setEnabled(trial && listening);
    // Saving needs the TRIAL stage, ready listening and all three confirmations checked.
    save.setEnabled(trial && listening && clear.isChecked()
        && comfortable.isChecked() && noFeedback.isChecked());
    // Close is disabled only while a requested close is still waiting for an active run to finish
    // rolling back.
    close.setEnabled(!(closing && active()));
  }

  /**
   * When a run is active, it is cancelled and the dialog is kept open until Host.changed sees the
   * rollback finish. The exception is a failure that needs no recovery, which closes at once. With
   * no active run, the dialog silences output and closes immediately.
   */
  private void closeRequested() {
    if (active()) {
      closing = true;
      controller.cancel();
      if (controller.transaction.stage() == FittingTransaction.Stage.FAILED
          && !controller.transaction.recoveryRequired()) {
        connection.silence();
        dismiss();
      } else {
        updateButtons();
      }
      return;
    }
    connection.silence();
    dismiss();
  }

  private void dismiss() {
    // The tick callbacks are removed so the refresh loop stops with the dialog.
    handler.removeCallbacks(tick);
    if (dialog != null) dialog.dismiss();
  }

  /**
   * Stops rescheduling itself once the dialog is gone, so a dismissed dialog ends the loop even
   * without dismiss.
   */
  private final Runnable tick = new Runnable() {
    public void run() {
      if (dialog == null || !dialog.isShowing()) return;
      if (controller != null) controller.tick();
      updateButtons();
      handler.postDelayed(this, 250);
    }
  };

  private String tr(String value) {
    return AppText.translate(value, language);
  }

  private Button button(LinearLayout parent, String label, Runnable action) {
    Button button = new Button(activity);
    button.setText(tr(label));
    button.setOnClickListener(view -> action.run());
    parent.addView(button, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return button;
  }

  private CheckBox check(LinearLayout parent, String label) {
    CheckBox box = new CheckBox(activity);
    box.setText(tr(label));
    // Every checkbox change re-evaluates whether saving is allowed.
    box.setOnCheckedChangeListener((button, checked) -> updateButtons());
    parent.addView(box);
    return box;
  }
}
