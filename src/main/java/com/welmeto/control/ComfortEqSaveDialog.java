/*
 * Builds two Android dialogs for the comfort curve: a first choice between only saving and
 * applying, and a compensation-percent picker whose confirmed value goes to an IntConsumer. The
 * picker lists ComfortEqPlan's percents and preselects the caller's value or the default. It shows
 * an example line that follows the spinner and chooses its explanation text by algorithm. The
 * picker, example and explanation views carry fixed tags so they can be located by tag.
 */
package com.welmeto.control;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

/** Dialogs for saving or applying a comfort curve. */
final class ComfortEqSaveDialog {
  static final String PICKER_TAG = "comfort.eq.compensation";
  static final String EXAMPLE_TAG = "comfort.eq.compensation.example";
  static final String EXPLANATION_TAG = "comfort.eq.compensation.explanation";

  private ComfortEqSaveDialog() {
  }

  /**
   * Each callback runs only from its button click; dismissing the dialog without a button runs
   * neither.
   */
  static AlertDialog showActions(Context context, int language, Runnable saveOnly, Runnable apply) {
    AlertDialog dialog = new AppAlertDialogBuilder(context)
        .setTitle(AppText.translate("频率曲线应用", language))
        .setMessage(AppText.translate("仅保存曲线会保留本次测试结果；使用本次测试曲线时，再选择补偿比例并应用到耳机。",
            language))
        .setNegativeButton(AppText.translate("仅保存", language), (d, which) -> saveOnly.run())
        .setPositiveButton(AppText.translate("使用曲线", language), (d, which) -> apply.run())
        .show();
    // Buttons exist only after show(), so this styling must follow it. It turns off all-caps and
    // lets long translated labels wrap onto several lines.
    for (int whichButton : new int[] {
        AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
      Button button = dialog.getButton(whichButton);
      button.setAllCaps(false);
      button.setSingleLine(false);
      button.setMaxLines(Integer.MAX_VALUE);
    }
    return dialog;
  }

  /** Shows the picker with the V2 explanation. */
  static AlertDialog showPercentage(Context context, int language, int selected,
      IntConsumer consumer) {
    return showPercentage(context, language, selected, ComfortEqPlan.ALGORITHM_V2, consumer);
  }

  static AlertDialog showPercentage(Context context, int language, int selected,
      int algorithm, IntConsumer consumer) {
    int[] percentages = ComfortEqPlan.compensationPercents();
    String[] labels = new String[percentages.length];
    // Starts at the default percent's index and is overridden only by an exact match for selected,
    // so an unsupported value such as 75 opens on 100%.
    int selectedIndex = 0;
    for (int i = 0; i < percentages.length; i++) {
      labels[i] = percentages[i] + "%";
      if (percentages[i] == ComfortEqPlan.DEFAULT_COMPENSATION_PERCENT) {
        selectedIndex = i;
      }
    }
    for (int i = 0; i < percentages.length; i++) {
      if (percentages[i] == selected) {
        selectedIndex = i;
      }
    }
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    int padding = SelectionStyle.dp(context, 20);
    content.setPadding(padding, padding / 2, padding, padding / 2);
    content.addView(label(context, language, "补偿强度"));
    Spinner spinner = SelectionStyle.spinner(context);
    spinner.setTag(PICKER_TAG);
    spinner.setContentDescription(AppText.translate("补偿强度", language));
    spinner.setAdapter(new SelectionStyle.Adapter(context, labels));
    // Set before the listener is attached, so no selection callback fires here; the example is
    // filled by the direct run below.
    spinner.setSelection(selectedIndex, false);
    content.addView(spinner, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    TextView example = label(context, language, "");
    example.setTag(EXAMPLE_TAG);
    // Shows the selected percent divided by 10 with integer division, i.e. the dB applied for 10
    // dB of threshold deviation: 80% shows 8 and 120% shows 12.
    Runnable updateExample = () -> example.setText(String.format(Locale.getDefault(),
        AppText.translate("每 10 dB 听阈偏差，基础补偿 %d dB", language),
        percentages[spinner.getSelectedItemPosition()] / 10));
    updateExample.run();
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view,
          int position, long id) {
        updateExample.run();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    content.addView(example);
    // The V1 text is used only for ALGORITHM_V1; any other value gets the V2 text.
    TextView explanation = label(context, language, algorithm == ComfortEqPlan.ALGORITHM_V1
        ? "此曲线按旧版算法重新计算：听阈与年龄参考的差值按比例补偿，再加上舒适试听时相对起始音量的调高或调低（仅按听阈生成的曲线不加），结果可能低于初始频率曲线；超过耳机上限时封顶。"
        : "默认 100%：按听阈与年龄参考的差值补偿，好于参考的频点不补偿，超过耳机上限时封顶。");
    explanation.setTag(EXPLANATION_TAG);
    content.addView(explanation);
    content.addView(label(context, language, "保存后会更新耳机音色并自动重启，可从频率曲线记录恢复。"));
    content.addView(label(context, language, "请取下耳机，待重启后，重新佩戴使用。"));
    ScrollView scrollView = new ScrollView(context);
    scrollView.addView(content);
    // The positive button reads the spinner at click time and passes that percent; cancel passes
    // nothing.
    return new AppAlertDialogBuilder(context)
        .setTitle(AppText.translate("选择补偿比例", language))
        .setView(scrollView)
        .setNegativeButton(AppText.translate("取消", language), null)
        .setPositiveButton(AppText.translate("保存并应用", language), (d, which) ->
            consumer.accept(percentages[spinner.getSelectedItemPosition()]))
        .show();
  }

  /**
   * The text is translated here, so callers pass untranslated strings; the empty string used for
   * the example is replaced at once.
   */
  private static TextView label(Context context, int language, String text) {
    TextView view = new TextView(context);
    view.setText(AppText.translate(text, language));
    view.setTextSize(15);
    view.setTextColor(SelectionStyle.INK);
    view.setPadding(0, SelectionStyle.dp(context, 8), 0, SelectionStyle.dp(context, 8));
    return view;
  }
}
