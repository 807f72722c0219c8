/*
 * Builds and refreshes a scrollable Android settings page for temporary input trials. Its core
 * controls are a master switch, capture gain, LT calibration and self-voice EQ, all backed by
 * InputTrialController; when a MicTrialController is given, it also adds microphone model presets,
 * a noise-floor reading and optional mic hardware rows. Each control edits by queueing a changed
 * display() config on its controller and then flushing it, either at once or when a slider drag
 * ends. bind() pushes controller state back into the widgets with the binding flag raised, so
 * listeners do not write the refreshed values back, and it decides which controls are enabled. The
 * constructor, the model buttons and bindNoise() all end by calling bind().
 */
package com.welmeto.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

final class InputTrialSettingsView extends HearingHubStyle {
  private final InputTrialController controller;
  private final MicTrialController mic;
  private final Switch master, capture, calibration, eqOverride, eqEnabled;
  private final TextView gain, status;
  private TextView micStatus;
  private final Button reset, close;
  /**
   * Slots follow valueRow indices: 0 capture gain, 1 sensitivity, 2 SNR, 3 EQ attenuation; bind()
   * reads them by these indices.
   */
  private final SeekBar[] sliders = new SeekBar[4];
  private final TextView[] values = new TextView[4];
  /**
   * Minus/plus buttons of the four value rows in build order, so row i owns entries 2i and 2i+1;
   * the rows must keep being built in index order 0–3 for bind() to match them.
   */
  private final List<Button> steps = new ArrayList<>();
  private TextView modelName, modelSpec, modelNote, modelHint, noiseText;
  private Button fill, noise;
  /**
   * binding is true while bind() pushes state into widgets, so listeners skip writes; noiseBusy
   * comes from bindNoise() and locks capture gain, reset, fill, noise reading and the mic controls
   * while set.
   */
  private boolean binding, noiseBusy;
  /**
   * Index into MicTrialModels.MODELS shown by the switcher; starts at entry 1 and changes only
   * through the prev/next buttons.
   */
  private int model = 1;
  private final List<Button> modelSteps = new ArrayList<>();
  /**
   * Indexed by mic config index rather than by row; only indices 2, 3 and 5 get sliders, and 2 and
   * 5 only with hardware controls.
   */
  private final SeekBar[] micSliders = new SeekBar[6];
  private final TextView[] micValues = new TextView[6];
  private final List<Button> micSteps = new ArrayList<>();
  /**
   * These stay null without hardware controls; bindMic() skips null entries.
   */
  private final Button[] pdm = new Button[2], phase = new Button[4];
  private Button driveDefault;
  /**
   * Last noise-floor text from bindNoise(); empty means no reading yet.
   */
  private String noiseLine = "";

  InputTrialSettingsView(Context context, int language, InputTrialController controller,
      MicTrialController mic, boolean hardwareControls, Runnable readNoise, Runnable close) {
    super(context, language);
    this.controller = controller; this.mic = mic;
    setTag("input.trial.page"); setBackgroundColor(0xfff2f8f7);
    TextView title = text("助听输入调试", 16, INK, true); title.setGravity(Gravity.CENTER); title.setTag("input.trial.title"); addView(title, new LinearLayout.LayoutParams(-1, dp(38)));
    // The longer note, which excepts the drive setting, appears only when the drive row (section
    // 9) is built, because that setting is saved on the device.
    addView(text(mic != null && hardwareControls ? "除 9 号驱动档外，仅本次开机有效，设备重启恢复关闭和初始化参数"
        : "仅本次开机有效，设备重启恢复关闭和初始化参数", 12, MUTED, false), gap());
    master = toggle(this, "临时试验总开关", InputTrialController.MASTER);
    ScrollView scroll = new ScrollView(context); scroll.setFillViewport(false);
    LinearLayout page = column(); scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
    addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // Model presets and the noise floor exist only with a mic controller; without one, sections
    // also get no numbered titles.
    if (mic != null) {
      LinearLayout part = compact(); title(part, 1, "麦克风型号");
      LinearLayout switcher = row();
      Button prev = button("‹", false), next = button("›", false);
      prev.setTag("input.trial.model.prev"); next.setTag("input.trial.model.next");
      for (Button b : new Button[] { prev, next }) {
        b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(0, 0, 0, 0);
        AdjustmentControl.styleStep(b, b == next);
        modelSteps.add(b);
      }
      modelName = new TextView(context);
      modelName.setTextSize(13); modelName.setTextColor(INK);
      modelName.setGravity(Gravity.CENTER); modelName.setTag("input.trial.model.name");
      // Adding the length before subtracting keeps the left operand non-negative, since Java's %
      // keeps a negative sign; from entry 0, prev wraps to the last entry.
      prev.setOnClickListener(v -> { model = (model + MicTrialModels.MODELS.length - 1) % MicTrialModels.MODELS.length; bind(); });
      next.setOnClickListener(v -> { model = (model + 1) % MicTrialModels.MODELS.length; bind(); });
      switcher.addView(prev, new LinearLayout.LayoutParams(dp(32), dp(32)));
      switcher.addView(modelName, new LinearLayout.LayoutParams(0, dp(36), 1));
      switcher.addView(next, new LinearLayout.LayoutParams(dp(32), dp(32)));
      part.addView(switcher);
      modelSpec = text("", 12, INK, false);
      modelNote = text("", 11, MUTED, false);
      modelHint = text("", 11, TEAL, false);
      part.addView(modelSpec); part.addView(modelNote); part.addView(modelHint);
      if (hardwareControls) part.addView(text("硬件起点：采样相位 3、驱动档 6、供电先试 1.8 V", 11, MUTED, false));
      part.addView(text("「填入推荐值」只改 3–5 号，并打开总开关、采集增益和标定开关", 11, MUTED, false));
      fill = button("填入推荐值", false); fill.setTag("input.trial.model.fill");
      fill.setOnClickListener(v -> fillModel()); part.addView(fill, new LinearLayout.LayoutParams(-1, dp(40)));
      page.addView(part, gap());
      part = compact(); title(part, 2, "底噪读数");
      noiseText = text("未测量", 13, INK, true);
      noiseText.setTag("input.trial.noise.value"); part.addView(noiseText);
      part.addView(text("约 3 秒，期间助听暂停。在安静环境下同条件对比新旧麦；直接读麦克风，不含 3–5 号的增益和补偿；全频带读数，不能直接等同规格书 dB(A)", 11, MUTED, false));
      noise = button("读取底噪", false); noise.setTag("input.trial.noise.read");
      // The measurement itself is done by the caller's Runnable; results come back through
      // bindNoise().
      noise.setOnClickListener(v -> { if (readNoise != null) readNoise.run(); });
      part.addView(noise, new LinearLayout.LayoutParams(-1, dp(40)));
      page.addView(part, gap());
    }
    // Section numbers are fixed per section, so without hardware controls the sequence jumps from
    // 6 to 11.
    LinearLayout part = compact(); if (mic != null) title(part, 3, "采集增益");
    capture = toggle(part, "采集增益试验", InputTrialController.CAPTURE);
    // Row 0's minimum is read through captureMin(), so it can become −12 once the mic reports
    // support.
    part.addView(valueRow(0, "额外增益", 0, 12));
    gain = text("采集实际增益：等待回读", 11, MUTED, false); gain.setTag("input.trial.gains");
    part.addView(gain); if (mic != null) part.addView(text("生效：立即；需打开总开关和本项开关，仅助听模式", 11, MUTED, false));
    page.addView(part, gap());
    part = compact(); if (mic != null) title(part, 4, "LT 输入标定");
    calibration = toggle(part, "LT 输入标定试验", InputTrialController.CALIBRATION);
    part.addView(valueRow(1, "灵敏度", -45, -25));
    part.addView(valueRow(2, "信噪比", 40, 75));
    if (mic != null) part.addView(text("生效：短暂重开助听后；需打开总开关和本项开关，仅助听模式", 11, MUTED, false));
    page.addView(part, gap());
    if (mic != null) {
      part = compact(); title(part, 5, "高频补偿");
      // Mic config index 3; bindMic() shows it negated, so a stored 4 reads −4 dB.
      part.addView(micRow(3, "8 kHz 压低", 0, 6));
      part.addView(text("4 kHz 以下不变，往上逐渐压低，到 8 kHz 压低设定值；已在 −12 dB 下限的频带不再压低。生效：立即，仅助听模式，不受总开关控制", 11, MUTED, false));
      page.addView(part, gap());
      part = compact(); title(part, 6, "降噪");
      part.addView(text("降噪量在「助听等级」页调整（会保存），本页不改", 11, MUTED, false));
      page.addView(part, gap());
      if (hardwareControls) {
        part = compact(); title(part, 7, "时钟频率");
        LinearLayout row = row();
        for (int i = 0; i < 2; i++) {
          pdm[i] = button("", false); pdm[i].setTag("input.trial.pdm." + i);
          // value copies i because a lambda can capture only an effectively final local; button i
          // writes i into mic field 0 and flushes at once, and bindMic() labels 0 as 3.07 MHz and
          // 1 as 1.54 MHz.
          int value = i; pdm[i].setOnClickListener(v -> { mic.queue(mic.display().with(0, value)); mic.flush(); });
          LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(40), 1);
          if (i == 0) p.rightMargin = dp(8); row.addView(pdm[i], p);
        }
        part.addView(row);
        part.addView(text("默认 3.07 MHz；1.54 MHz 时钟边沿少一半，信噪比约低 1 dB。频率为推算值，需示波器确认；改动会短暂重开助听", 11, MUTED, false));
        page.addView(part, gap());
        part = compact(); title(part, 8, "采样相位");
        row = row();
        for (int i = 0; i < 4; i++) {
          phase[i] = button("", false); phase[i].setTag("input.trial.phase." + i);
          // Same pattern for mic field 1: buttons 0–3 write phase 0–3 and flush immediately.
          int value = i; phase[i].setOnClickListener(v -> { mic.queue(mic.display().with(1, value)); mic.flush(); });
          LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(40), 1);
          if (i < 3) p.rightMargin = dp(6); row.addView(phase[i], p);
        }
        part.addView(row);
        part.addView(text("默认 3。逐个试，选底噪最低、没有沙沙声的一档；相邻两档都干净说明余量够。改动会短暂重开助听", 11, MUTED, false));
        page.addView(part, gap());
        part = compact(); title(part, 9, "时钟驱动档");
        part.addView(micRow(5, "驱动档", 1, 15));
        driveDefault = button("默认 6", false); driveDefault.setTag("input.trial.drive.default");
        // Writes 6 straight into mic field 5 and flushes; bindMic() disables this button while the
        // drive is already 6.
        driveDefault.setOnClickListener(v -> { mic.queue(mic.display().with(5, 6)); mic.flush(); });
        part.addView(driveDefault, new LinearLayout.LayoutParams(-1, dp(40)));
        part.addView(text("立即生效并保存到设备，与 AT=PADDRV 同一设置：重启和恢复初始化不清除，恢复出厂设置回到 6；点「默认 6」也可回到默认。振铃、过冲大时调低，边沿慢时调高", 11, MUTED, false));
        page.addView(part, gap());
        part = compact(); title(part, 10, "麦克风供电");
        // Field 2 is in tenths of a volt, so the range 18–22 spans 1.8–2.2 V.
        part.addView(micRow(2, "供电", 18, 22));
        part.addView(text("默认 2.2 V，左右两只共用；建议先试 1.8 V，最低 1.8 V。立即生效，修改时可能有轻响", 11, MUTED, false));
        page.addView(part, gap());
        page.addView(text("7–10 项在音乐和通话下也生效；7、8、10 项在重启或恢复初始化后回到默认，9 项驱动档会保存，恢复出厂设置后回到 6", 11, MUTED, false), gap());
      }
    }
    part = compact(); if (mic != null) title(part, 11, "自声 EQ");
    eqOverride = toggle(part, "自声 EQ 试验", InputTrialController.EQ_OVERRIDE);
    eqEnabled = toggle(part, "启用自声衰减", InputTrialController.EQ_ENABLED);
    // Row 3 holds attenuation; bind() prefixes a minus, so a stored 5 reads −5 dB.
    part.addView(valueRow(3, "衰减量", 0, 12)); page.addView(part, gap());
    page.addView(text("开始前降低耳机音量。自声 EQ 也影响同频带外部讲话；标定参数调整会短暂重开助听", 11, MUTED, false), gap());
    status = text("", 12, TEAL, false); status.setTag("input.trial.status");
    page.addView(status, gap());
    if (mic != null) { micStatus = text("", 12, TEAL, false); micStatus.setTag("input.trial.mic.status"); page.addView(micStatus, gap()); }
    LinearLayout bottom = row();
    reset = button("恢复初始化", false); this.close = button("返回", true);
    reset.setTag("input.trial.reset"); this.close.setTag("input.trial.close");
    // Resets both controllers; only the mic is flushed explicitly here.
    reset.setOnClickListener(v -> { controller.reset(); if (mic != null) { mic.reset(); mic.flush(); } });
    this.close.setOnClickListener(v -> close.run());
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, dp(46), 1); param.rightMargin = dp(8);
    bottom.addView(reset, param);
    bottom.addView(this.close, new LinearLayout.LayoutParams(0, dp(46), 1));
    // bind() runs last because it touches every widget created above.
    addView(bottom); bind();
  }

  InputTrialSettingsView(Context context, int language, InputTrialController controller, Runnable close) {
    // Without a mic there are no model, noise or hardware sections and no section numbers, and the
    // capture minimum stays 0.
    this(context, language, controller, null, false, null, close);
  }

  private LinearLayout compact() {
    LinearLayout part = card(); part.setPadding(dp(10), dp(6), dp(10), dp(8));
    return part;
  }

  /**
   * Prefixes the translated title with its number and two spaces, e.g. "3  " plus the title; the
   * tag carries the same number.
   */
  private void title(LinearLayout part, int number, String value) {
    TextView view = text("", 14, INK, true);
    view.setText(number + "  " + tr(value));
    view.setTag("input.trial.section." + number);
    part.addView(view, new LinearLayout.LayoutParams(-1, dp(28)));
  }

  private Switch toggle(LinearLayout part, String label, int flag) {
    Switch view = new Switch(getContext()); view.setText(tr(label));
    view.setTextSize(13); view.setTextColor(INK); view.setMinHeight(dp(36));
    view.setTag("input.trial.switch." + flag);
    // ColorStateList uses the first matching state set, so disabled wins over checked, and the
    // empty set is the fallback colour.
    int[][] states = new int[][] { new int[] { -android.R.attr.state_enabled },
      new int[] { android.R.attr.state_checked }, new int[] {} };
    view.setThumbTintList(new ColorStateList(states, new int[] {
      0xffb8c4c4, TEAL, 0xff829a9a }));
    view.setTrackTintList(new ColorStateList(states, new int[] {
      0xffe5ecec, 0xffade3d8, 0xffd9e5e5 }));
    // Skipped while binding, so that bind()'s setChecked does not echo state back; otherwise it
    // toggles the given flag bit and flushes immediately.
    view.setOnCheckedChangeListener((button, checked) -> { if (!binding) { controller.queue(controller.display().flag(flag, checked)); controller.flush(); } });
    part.addView(view, new LinearLayout.LayoutParams(-1, dp(38))); return view;
  }

  /**
   * Connects a value row to the shared slider builder, reading through value() and writing through
   * setValue(); writes are queued and sent by controller::flush.
   */
  private View valueRow(int index, String label, int minimum, int maximum) {
    return slider("input.trial.", index, label, () -> index == 0 ? captureMin() : minimum,
      () -> maximum, () -> value(index), value -> setValue(index, value),
      controller::flush, sliders, values, steps);
  }

  /**
   * Same for mic rows: reads and writes field index of mic.display(), and mic::flush sends them.
   */
  private View micRow(int index, String label, int minimum, int maximum) {
    return slider("input.trial.mic.", index, label, () -> minimum, () -> maximum,
      () -> mic.display().get(index), value -> mic.queue(mic.display().with(index, value)),
      mic::flush, micSliders, micValues, micSteps);
  }

  /**
   * Builds a row of label, minus, SeekBar, plus and value text. The SeekBar works in offsets from
   * the minimum, so progress = value − minimum; for sensitivity −45..−25 the max is 20 and −38
   * sits at progress 7. Minus and plus go into stepList as a consecutive pair, and the bar and
   * value text go into the arrays at index.
   */
  private View slider(String prefix, int index, String label, IntSupplier minimum,
      IntSupplier maximum, IntSupplier read, IntConsumer write, Runnable flush,
      SeekBar[] sliderList, TextView[] textList, List<Button> stepList) {
    LinearLayout layout = row();
    TextView text = text(label, 12, INK, false);
    text.setMaxLines(1); text.setGravity(Gravity.CENTER_VERTICAL);
    text.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
    layout.addView(text, new LinearLayout.LayoutParams(dp(61), dp(40)));
    Button minus = button("−", false), plus = button("+", false);
    for (Button button : new Button[] { minus, plus }) {
      button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(0, 0, 0, 0);
      AdjustmentControl.styleStep(button, button == plus);
      stepList.add(button);
    }
    minus.setTag(prefix + "minus." + index); plus.setTag(prefix + "plus." + index);
    layout.addView(minus, new LinearLayout.LayoutParams(dp(28), dp(32)));
    SeekBar seek = new SeekBar(getContext());
    sliderList[index] = seek; seek.setTag(prefix + "slider." + index);
    // Uses the minimum at build time; bind() resets the max of the value rows because captureMin()
    // can change later.
    seek.setMax(maximum.getAsInt() - minimum.getAsInt()); seek.setContentDescription(tr(label));
    AdjustmentControl.styleSlider(seek);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean user) {
        // During a drag, each user move is only queued and the flush waits for release;
        // setProgress calls from bind() are ignored through the user and binding checks.
        if (user && !binding) write.accept(progress + minimum.getAsInt());
      }
      @Override
      public void onStartTrackingTouch(SeekBar bar) {}
      @Override
      public void onStopTrackingTouch(SeekBar bar) { flush.run(); }
    });
    layout.addView(seek, new LinearLayout.LayoutParams(0, dp(40), 1));
    layout.addView(plus, new LinearLayout.LayoutParams(dp(28), dp(32)));
    // Steps clamp to the range, e.g. minus at −45 stays at −45, and flush right away.
    minus.setOnClickListener(v -> { write.accept(Math.max(minimum.getAsInt(), read.getAsInt() - 1)); flush.run(); });
    plus.setOnClickListener(v -> { write.accept(Math.min(maximum.getAsInt(), read.getAsInt() + 1)); flush.run(); });
    TextView value = text("", 12, TEAL, true); value.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    textList[index] = value; layout.addView(value, new LinearLayout.LayoutParams(dp(58), dp(40))); return layout;
  }

  /**
   * Negative capture gain is offered only when the mic is both known and supported.
   */
  private int captureMin() { return mic != null && mic.known && mic.supported ? -12 : 0; }

  /**
   * Row 0 combines two sources when negative gain is allowed: captureDb minus the mic's cut, so
   * captureDb 0 with cut 5 shows −5. Rows 1–3 read sensitivity, snr and eqDb directly.
   */
  private int value(int index) {
    InputTrialController.Config value = controller.display();
    return index == 0 ? value.captureDb - (captureMin() < 0 ? mic.display().cut : 0)
      : index == 1 ? value.sensitivity : index == 2 ? value.snr : value.eqDb;
  }

  /**
   * Splits row 0 into a non-negative controller gain and a non-negative mic field 4: −5 gives gain
   * 0 and field 4 = 5, while 7 gives gain 7 and field 4 = 0. The mic part is flushed here; the
   * controller part waits for the caller's flush.
   */
  private void setValue(int index, int value) {
    if (index == 0 && captureMin() < 0) {
      controller.queue(controller.display().value(0, Math.max(0, value)));
      mic.queue(mic.display().with(4, Math.max(0, -value))); mic.flush();
    } else controller.queue(controller.display().value(index, value));
  }

  /**
   * Applies the selected preset: ORs 7 into flags (the three lowest bits), splits the model gain
   * as setValue() does, copies LT sensitivity and SNR, keeps eqDb, and writes high-frequency
   * compensation into mic field 3. Clock, phase, drive and supply are left unchanged.
   */
  private void fillModel() {
    MicTrialModels.Model value = MicTrialModels.MODELS[model];
    InputTrialController.Config config = controller.display();
    controller.queue(new InputTrialController.Config(config.flags | 7,
      Math.max(0, value.gain), value.ltSensitivity, value.ltSnr, config.eqDb));
    controller.flush();
    mic.queue(mic.display().with(4, Math.max(0, -value.gain)).with(3, value.hf)); mic.flush();
  }

  /**
   * A null reading is stored as empty, which bindMic() shows as not measured.
   */
  void bindNoise(boolean measuring, String data) { noiseBusy = measuring; noiseLine = data == null ? "" : data; bind(); }
  /**
   * Uses a true minus sign: 3 gives "+3", −3 gives "−3" and 0 gives "0".
   */
  private static String signed(int value) { return value > 0 ? "+" + value : value < 0 ? "−" + (-value) : "0"; }

  void bind() {
    // binding stays true until the end of the method, so the setChecked and setProgress calls
    // below trigger no writes.
    binding = true; InputTrialController.Config config = controller.display();
    boolean writable = controller.canEdit(), live = (config.flags & InputTrialController.MASTER) != 0;
    Switch[] switches = { master, capture, calibration, eqOverride, eqEnabled };
    int[] flags = { InputTrialController.MASTER, InputTrialController.CAPTURE, InputTrialController.CALIBRATION, InputTrialController.EQ_OVERRIDE, InputTrialController.EQ_ENABLED }; int[] minimums = { captureMin(), -45, 40, 0 };
    int[] maximums = { 12, -25, 75, 12 };
    for (int i=0;i<5;i++) {
      switches[i].setChecked((config.flags & flags[i]) != 0);
      // Master needs only writable; the other switches also need master on, and eqEnabled (index
      // 4) additionally needs EQ override.
      switches[i].setEnabled(writable && (i == 0 || live) && (i != 4 || (config.flags & InputTrialController.EQ_OVERRIDE) != 0));
    }
    for (int i=0;i<4;i++) {
      int value=value(i);
      // Row 0 needs the capture flag, rows 1–2 need calibration, and row 3 needs both EQ override
      // and EQ enabled; row 0 is also locked during a noise measurement.
      boolean enabled=writable&&live&&(config.flags&(i==0?InputTrialController.CAPTURE:i==3?InputTrialController.EQ_OVERRIDE:InputTrialController.CALIBRATION))!=0&&(i!=3||(config.flags&InputTrialController.EQ_ENABLED)!=0)&&(i!=0||!noiseBusy);
      // The max is reset on every pass because captureMin() may have changed; with minimum −12, a
      // capture value of −5 gives progress 7.
      sliders[i].setMax(maximums[i]-minimums[i]); sliders[i].setProgress(value-minimums[i]); sliders[i].setEnabled(enabled);
      // Step buttons grey out at the range bounds, using the 2i/2i+1 pairing in steps.
      steps.get(i*2).setEnabled(enabled&&value>minimums[i]); steps.get(i*2+1).setEnabled(enabled&&value<maximums[i]);
      // With a mic, row 0 shows an explicit sign (+7 dB, −5 dB); row 3 shows attenuation with a
      // minus; other rows print the number as is.
      values[i].setText(i==0&&mic!=null ? AppText.format(language,"%s dB",signed(value))
        : AppText.format(language,"%s%s dB",i==3&&value>0?"−":"",value));
    }
    // Shows each mic's gain pair: channels 0→1 for MIC0 and 2→3 for MIC1.
    String line = tr("采集实际增益：")+"MIC0 "+gainPair(0)+" / MIC1 "+gainPair(2);
    gain.setText(line);
    String message = tr(controller.message);
    // Any runtime bit from 6 upward, with master and EQ override both on, appends the note that
    // engineering EQ overrides self-voice EQ.
    if ((controller.runtime >>> 6) != 0 && live && (config.flags & InputTrialController.EQ_OVERRIDE) != 0)
      message += "\n" + tr("工程 EQ 优先，自声 EQ 试验在相应耳被覆盖");
    status.setText(message);
    if (mic != null) bindMic();
    // Close is held while either controller is writing; reset also waits for any noise measurement
    // to finish.
    reset.setEnabled(controller.canReset()&&!noiseBusy); close.setEnabled(!controller.writing()&&(mic==null||!mic.writing()));
    binding=false;
  }

  private void bindMic() {
    MicTrialModels.Model entry = MicTrialModels.MODELS[model];
    modelName.setText(entry.name);
    modelSpec.setText(AppText.format(language,
      "灵敏度 %1$s dBFS · 信噪比 %2$s dB(A) · 过载点 %3$s dBSPL",
      entry.sensitivity, entry.snr, entry.aop));
    modelNote.setText(tr(entry.note));
    modelHint.setText(AppText.format(language,
      "推荐：采集增益 %1$s dB · LT 灵敏度 %2$d · LT 信噪比 %3$d · 高频补偿 %4$d dB · 时钟 %5$s MHz",
      signed(entry.gain), entry.ltSensitivity, entry.ltSnr, entry.hf,
      entry.pdmHalf == 1 ? "1.54" : "3.07"));
    // quiescent gates every mic control: the mic must be editable and no noise measurement may be
    // running.
    boolean quiescent = mic.canEdit() && !noiseBusy; MicTrialController.Config display = mic.display();
    fill.setEnabled(controller.canEdit() && quiescent);
    // Reading noise also requires that neither controller has queued but unsent changes.
    noise.setEnabled(!noiseBusy && !controller.pending && !mic.pending && controller.canEdit());
    noiseText.setText(noiseBusy ? tr("正在测量，助听暂停")
      : noiseLine.isEmpty() ? tr("未测量") : noiseLine);
    // These arrays are indexed by mic config index, not by row. micSteps rows follow build order:
    // hf (3), then drive (5), then supply (2). The latter two only exist with hardwareControls.
    int[] minimums={0,0,18,0,0,1}, maximums={1,3,22,6,12,15};
    // Rows are visited as hf, drive, supply; rows that were not built are skipped, and the max set
    // at build time is kept.
    int[] indices={3,5,2};
    for(int index : indices) if(micSliders[index]!=null){int value=display.get(index);
      micSliders[index].setProgress(value-minimums[index]);micSliders[index].setEnabled(quiescent);
      // Maps the config index back to its build-order row to find that row's step pair.
      int row=index==3?0:index==5?1:2;micSteps.get(row*2).setEnabled(quiescent&&value>minimums[index]);
      micSteps.get(row*2+1).setEnabled(quiescent&&value<maximums[index]);
      // Supply 18 prints "1.8 V", hf 4 prints "−4 dB", and drive prints plain.
      micValues[index].setText(index==2?(value/10)+"."+(value%10)+" V":index==3?
        AppText.format(language,"%s dB",signed(-value)):String.valueOf(value));}
    // A check mark flags the active clock choice; button 0 is 3.07 MHz.
    for(int i=0;i<2;i++) if(pdm[i]!=null){pdm[i].setText((display.pdmHalf==i?"✓ ":"")+(i==0?"3.07 MHz":"1.54 MHz"));pdm[i].setEnabled(quiescent);}
    for(int i=0;i<4;i++) if(phase[i]!=null){phase[i].setText((display.phase==i?"✓ ":"")+i);phase[i].setEnabled(quiescent);}
    if(driveDefault!=null) driveDefault.setEnabled(quiescent&&display.drive!=6);
    micStatus.setText(tr(mic.message));
  }
  /**
   * Prints channel and channel+1 as a before → after pair; formatGain turns 7 into "+3.5 dB" and
   * −3 into "−1.5 dB" (since −3 % 2 is −1), and 0 into "+0 dB".
   */
  private String gainPair(int channel) { return formatGain(controller.gains[channel]) + " → " + formatGain(controller.gains[channel + 1]); }
  // Gains are counted in half-dB steps; -128 marks a missing reading.
  private String formatGain(int value) { return value == -128 ? "—" : (value < 0 ? "−" : "+") + Math.abs(value) / 2 + (value % 2 != 0 ? ".5" : "") + " dB"; }
}
