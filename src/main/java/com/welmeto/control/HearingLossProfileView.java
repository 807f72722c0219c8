/*
 * Shows six preset hearing-loss threshold profiles in three labelled pairs plus one custom
 * profile, all read from and saved to HearingLossProfiles over the given SharedPreferences. render
 * rebuilds the whole surface from the stored profiles. Tapping a profile opens a modal editor with
 * one numeric field per ear and frequency. Those fields are collected into a 2×N EditText array
 * that readValues parses and validates; a successful save writes through profiles.save and
 * re-renders so the edited marker appears. When an Actions callback is supplied, the editor also
 * offers a confirmed flow that saves first and then hands the stored profile to the callback.
 */
package com.welmeto.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Bounded surface over the G15/G25/G30 presets plus one local custom profile. */
final class HearingLossProfileView extends HearingHubStyle {
    /**
     * Built from the preferences in the constructor and read again on every render and edit, so
     * the view always reflects what was last saved.
     */
    private final HearingLossProfiles profiles;
    /**
     * May be null; when it is, the editor omits the prescription button entirely, so
     * requestPrescription is only reached when this is set.
     */
    private final Actions actions;

    interface Actions {
        void requestPrescription(HearingLossProfiles.Profile profile);
    }

    private static void useBalancedLineBreaks(TextView view) {
        view.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
    }

    /**
     * Passes a null Actions, giving an editor with only cancel and save.
     */
    HearingLossProfileView(Context context, int language, SharedPreferences preferences) {
        this(context, language, preferences, null);
    }

    HearingLossProfileView(Context context, int language, SharedPreferences preferences,
                           Actions actions) {
        super(context, language);
        profiles = new HearingLossProfiles(preferences);
        this.actions = actions;
        setTag("threshold.loss.profiles");
        setPadding(dp(20), dp(12), dp(20), dp(18));
        // Builds the content immediately, so the view is populated as soon as it is constructed.
        render();
    }

    private void render() {
        // Clearing first lets render be called again after a save without duplicating the header,
        // rows and custom button.
        removeAllViews();
        LinearLayout card = card();
        card.addView(text("听损配置", 18, INK, true));
        TextView desc = text("以下数值为听力图阈值（dB HL），不是助听器增益。左右耳可以分别修改。", 12,
                MUTED, false);
        desc.setPadding(0, dp(7), 0, 0);
        card.addView(desc);
        addView(card, gap());

        // Three rows of two presets map to profile indices 0 to 5: row r holds index 2r (flat
        // loss) and 2r+1 (high-frequency loss), e.g. row 1 gives indices 2 and 3 under the G25
        // badge.
        for (int row = 0; row < 3; row++) {
            int leftIndex = row * 2;
            TextView badge = text("G" + (row == 0 ? "15" : row == 1 ? "25" : "30"), 13,
                    TEAL, true);
            badge.setPadding(dp(10), dp(3), dp(10), dp(3));
            badge.setBackground(shape(0xFFE4F2EF, 0));
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2);
            badgeLp.leftMargin = dp(8); badgeLp.bottomMargin = dp(9); addView(badge, badgeLp);

            LinearLayout cards = row();
            cards.setPadding(dp(8), 0, dp(8), 0);
            for (int i = 0; i < 2; i++) {
                int index = leftIndex + i;
                HearingLossProfiles.Profile profile = profiles.get(index);
                String baseName = i == 0 ? "平坦听损" : "高频听损";
                Button button = profileButton(baseName, false);
                button.setTag("threshold.loss.preset." + index);
                // A saved preset keeps its base name but gains a second, smaller, muted line from
                // editedLabel; the content description carries the same edited marker for
                // accessibility.
                if (profile.saved) button.setText(editedLabel(baseName));
                button.setContentDescription(tr(profile.name)
                        + (profile.saved ? " · " + tr("已修改") : ""));
                // index is a fresh effectively-final local per iteration, so each listener opens
                // its own profile.
                button.setOnClickListener(v -> edit(index));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
                if (i == 1) lp.leftMargin = dp(18);
                cards.addView(button, lp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(18); addView(cards, lp);
        }

        HearingLossProfiles.Profile custom = profiles.get(HearingLossProfiles.CUSTOM);
        // A saved custom profile shows its user-entered name instead of the default label.
        Button customButton = profileButton(custom.saved ? custom.name : "自定义配置", true);
        customButton.setTag("threshold.loss.custom");
        customButton.setOnClickListener(v -> edit(HearingLossProfiles.CUSTOM));
        LinearLayout customRow = row();
        customRow.setGravity(Gravity.CENTER);
        customRow.setWeightSum(1f);
        customRow.setPadding(dp(8), dp(4), dp(8), 0);
        // With a weight sum of 1 and weight .78, the custom button spans 78% of the row and is
        // centred by the row gravity.
        customRow.addView(customButton, new LinearLayout.LayoutParams(0, -2, .78f));
        addView(customRow, gap());
    }

    private CharSequence editedLabel(String baseName) {
        SpannableStringBuilder label = new SpannableStringBuilder(tr(baseName));
        // Recorded before the newline is appended, so both spans cover the newline and the suffix
        // but leave the base name at full size and colour.
        int badgeStart = label.length();
        // Keep the localized suffix on its own line in every language.
        label.append("\n").append(tr("已修改"));
        label.setSpan(new RelativeSizeSpan(0.75f), badgeStart, label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new ForegroundColorSpan(MUTED), badgeStart, label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    private Button profileButton(String text, boolean custom) {
        Button button = button(text, custom);
        // Custom buttons are slightly taller (68dp vs 64dp); both height setters are called so the
        // minimum applies to the TextView and the View.
        button.setMinHeight(dp(custom ? 68 : 64)); button.setMinimumHeight(dp(custom ? 68 : 64));
        button.setPadding(dp(10), dp(12), dp(10), dp(12));
        button.setTextSize(16); button.setSingleLine(false);
        // Balanced breaking is applied only to preset buttons and is skipped when language is 1.
        if (!custom && language != 1) useBalancedLineBreaks(button);
        return button;
    }

    private void edit(int index) {
        HearingLossProfiles.Profile profile = profiles.get(index);
        LinearLayout editor = column();
        editor.setPadding(dp(6), dp(10), dp(6), dp(10));
        LinearLayout header = row();
        View accent = new View(getContext()); accent.setBackground(shape(TEAL, 0));
        LinearLayout.LayoutParams accentLp = new LinearLayout.LayoutParams(dp(4), dp(29));
        accentLp.rightMargin = dp(10); header.addView(accent, accentLp);
        // nameView stays null for presets; the save paths use that null to fall back to the stored
        // profile name.
        LinearLayout titleBlock = column(); EditText nameView = null;
        if (index == HearingLossProfiles.CUSTOM) {
            nameView = new EditText(getContext()); nameView.setSingleLine(true);
            nameView.setText(profile.name); nameView.setTextSize(18);
            nameView.setTextColor(INK); nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            nameView.setBackgroundColor(Color.TRANSPARENT); nameView.setPadding(0, 0, 0, 0);
            nameView.setSelectAllOnFocus(true); nameView.setTag("threshold.loss.name");
            // The custom name is capped at 32 characters while typing.
            nameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
            titleBlock.addView(nameView);
        } else {
            titleBlock.addView(text(profile.name, 18, INK, true));
        }
        TextView unit = text("左右耳六频点听阈，可分别修改", 11, MUTED, false);
        unit.setPadding(0, dp(3), 0, 0); titleBlock.addView(unit);
        header.addView(titleBlock, new LinearLayout.LayoutParams(0, -2, 1));
        TextView badge = text("dB HL", 11, TEAL, true);
        badge.setPadding(dp(10), dp(6), dp(10), dp(6));
        badge.setBackground(shape(0xFFEAF9FA, 0));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-2, -2);
        badgeLp.leftMargin = dp(8); header.addView(badge, badgeLp);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.bottomMargin = dp(12); editor.addView(header, headerLp);

        // Filled in by frequencyTile as the ear panels are built below, so every slot is set
        // before any button can call readValues.
        final EditText[][] inputs = new EditText[2]
                [HearingLossProfiles.FREQUENCIES.length];
        // Fixed workspace; only the ear panels scroll.
        LinearLayout earsColumn = column();
        for (int ear = 0; ear < 2; ear++) {
            LinearLayout.LayoutParams earLp = new LinearLayout.LayoutParams(-1, -2);
            if (ear == 1) earLp.topMargin = dp(9);
            earsColumn.addView(earPanel(ear, profile.ears, inputs), earLp);
        }
        ScrollView earsScroll = new ScrollView(getContext());
        earsScroll.setFillViewport(false);
        earsScroll.addView(earsColumn); earsScroll.setTag("threshold.loss.editor.scroll");
        // Zero height with weight 1 gives the scroll view only the space left after the header and
        // actions, so the buttons stay on screen while the panels scroll.
        editor.addView(earsScroll,
                new LinearLayout.LayoutParams(-1, 0, 1f));

        TextView error = text("", 12, Color.rgb(190, 60, 48), false);
        // Hidden until showError runs; once shown it is not hidden again while the dialog is open.
        error.setTag("threshold.loss.error"); error.setVisibility(View.GONE); editor.addView(error);
        LinearLayout actionRow = row();
        actionRow.setTag("threshold.loss.actions");
        actionRow.setPadding(dp(8), dp(8), dp(8), dp(2));
        Button cancel = compactAction("取消", false, "threshold.loss.cancel");
        Button save = compactAction("保存", true, "threshold.loss.save");
        // The large prescription button exists only when an Actions callback was supplied.
        Button prescription = actions == null ? null : button("获取处方并写入助听器", true);
        actionRow.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, -2, 1);
        saveLp.leftMargin = dp(12); actionRow.addView(save, saveLp);
        editor.addView(actionRow);
        if (prescription != null) {
            prescription.setTag("threshold.loss.request");
            prescription.setTextSize(17); prescription.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            prescription.setMinHeight(dp(56)); prescription.setMinimumHeight(dp(56));
            prescription.setPadding(dp(18), dp(12), dp(18), dp(12));
            Drawable icon = new LtPrescriptionIcon(LtPrescriptionIcon.DOCUMENT, Color.WHITE);
            icon.setBounds(0, 0, dp(24), dp(24));
            ((App2Button) prescription).setCenteredIcon(icon, false, dp(12));
            prescription.setContentDescription(tr("获取处方并写入助听器"));
            LinearLayout.LayoutParams prescriptionLp = new LinearLayout.LayoutParams(-1, -2);
            prescriptionLp.topMargin = dp(10); editor.addView(prescription, prescriptionLp);
        }
        editor.setTag("threshold.loss.editor");

        AlertDialog dialog = new AppAlertDialogBuilder(getContext())
                .setView(editor)
                .create();
        // The window is adjusted after show(), once getWindow() has a window to size.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(shape(Color.WHITE, 0));
            // Cap the height at 60% of the screen.
            int metricsHeight = getResources().getDisplayMetrics().heightPixels;
            // Height is the smaller of 60% of the screen and a fixed cap: on a 2000px-tall screen
            // at density 3, 60% is 1200px and 390dp is 1170px, so the custom editor gets 1170px.
            // Width is the screen width minus 8dp, capped at 560dp.
            int maxHeight = Math.round(metricsHeight * 0.60f);
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(8), dp(560)),
                    Math.min(maxHeight, dp(index == HearingLossProfiles.CUSTOM ? 390 : 370)));
            // Resize for the keyboard; keep it hidden when the editor opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        cancel.setOnClickListener(v -> dialog.dismiss());
        EditText finalNameView = nameView;
        TextView finalError = error;
        save.setOnClickListener(v -> {
            try {
                // Presets keep their stored name; only the custom editor takes the edited name.
                String name = finalNameView == null ? profile.name : finalNameView.getText().toString();
                int[][] values = readValues(inputs);
                // On success the dialog closes and render redraws the list so the edited marker or
                // new custom name shows; a false return keeps the dialog open with an error.
                if (profiles.save(index, name, values)) { dialog.dismiss(); render();
                    Toast.makeText(getContext(), tr("已保存到本机"),
                            Toast.LENGTH_SHORT).show(); }
                else showError(error, "保存失败，请重试");
            } catch (IllegalArgumentException ex) {
                showError(error, "请填写名称，并输入 -10～120 dB HL 的整数值");
            }
        });
        if (prescription != null) prescription.setOnClickListener(v -> {
            // Values are checked before the confirmation prompt, so invalid input shows the inline
            // error without asking the user to confirm.
            try { readValues(inputs); }
            catch (IllegalArgumentException ex) {
                showError(finalError, "请填写名称，并输入 -10～120 dB HL 的整数值");
                return;
            }
            new AppAlertDialogBuilder(getContext())
                    .setTitle(tr("获取处方并写入助听器？"))
                    .setMessage(tr("将覆盖助听器当前设置，约需 40 秒，请保持连接。"))
                    .setNegativeButton(tr("取消"), null)
                    .setPositiveButton(tr("开始写入"), (requestDialog, which) -> {
                        try {
                        String name = finalNameView == null ? profile.name
                                : finalNameView.getText().toString();
                        // Values are read again at confirmation time rather than reusing the
                        // earlier parse, so the saved data matches the fields as they are at that
                        // moment.
                        int[][] values = readValues(inputs);
                        // A failed save returns before the dialog closes or the callback runs, so
                        // nothing is requested for unsaved values.
                        if (!profiles.save(index, name, values)) {
                            showError(finalError, "保存失败，请重试"); return;
                        }
                        // Re-read after save so the callback receives the profile as stored, not
                        // the raw field values.
                        HearingLossProfiles.Profile snapshot = profiles.get(index);
                        dialog.dismiss(); render(); actions.requestPrescription(snapshot);
                        } catch (IllegalArgumentException ex) {
                            showError(finalError, "请填写名称，并输入 -10～120 dB HL 的整数值");
                        }
                    }).show();
        });
    }

    /**
     * Translates the message before display, so callers pass the untranslated key string.
     */
    private void showError(TextView error, String message) {
        error.setText(tr(message)); error.setVisibility(View.VISIBLE);
    }

    private Button compactAction(String text, boolean primary, String tag) {
        Button button = button(text, primary);
        button.setTag(tag);
        // Smaller label and control height than the shared button.
        button.setTextSize(13);
        button.setTextColor(primary ? Color.WHITE : TEAL);
        // The tint list, state animator and elevation are cleared so the custom flat background
        // shows as-is instead of the shared button styling.
        button.setBackgroundTintList(null);
        button.setBackground(primary ? App2Style.primaryBackground(getContext(), 11)
                : shape(0xFFFFFFFF, 0xFFDCE8E5));
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setMinHeight(dp(38)); button.setMinimumHeight(dp(38));
        button.setPadding(dp(3), dp(5), dp(3), dp(5)); return button;
    }

    private LinearLayout earPanel(int ear, int[][] values, EditText[][] inputs) {
        // Ear 0 is the left ear with a blue accent; ear 1 is the right ear with a pink accent,
        // used for the icon tint and label.
        int accent = ear == 0 ? 0xFF2C6DAA : 0xFFDC5369;
        // Whole panel tinted per ear.
        LinearLayout panel = row(); panel.setPadding(dp(3), dp(10), dp(3), dp(10));
        panel.setBackground(shape(ear == 0 ? 0xFFF0FAFF : 0xFFFFF5F7, 0));
        LinearLayout badge = column(); badge.setGravity(Gravity.CENTER);
        ImageView earIcon = new ImageView(getContext());
        earIcon.setImageResource(R.drawable.lt_profile_ear);
        earIcon.setImageTintList(ColorStateList.valueOf(accent));
        // The icon is skipped by accessibility because the text label beside it already names the
        // ear.
        earIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.addView(earIcon, new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView label = text(ear == 0 ? "左耳" : "右耳", 12, accent, true);
        label.setGravity(Gravity.CENTER); badge.addView(label);
        View indicator = new View(getContext());
        indicator.setBackgroundColor(ear == 0 ? 0xFF94C6E3 : 0xFFF0A7B7);
        LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(dp(20), dp(2));
        indicatorLp.topMargin = dp(2); badge.addView(indicator, indicatorLp);
        // A fixed 36dp badge column leaves the rest of the row to the frequency tiles.
        panel.addView(badge, new LinearLayout.LayoutParams(dp(36), -2));

        LinearLayout tiles = row();
        tiles.setTag("threshold.loss.frequency.row." + ear);
        for (int column = 0; column < HearingLossProfiles.FREQUENCIES.length; column++) {
            // Equal weights give every frequency tile the same width, separated by 1dp gaps.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (column > 0) lp.leftMargin = dp(1);
            tiles.addView(frequencyTile(ear, column, values, inputs), lp);
        }
        panel.addView(tiles, new LinearLayout.LayoutParams(0, -2, 1));
        return panel;
    }

    private LinearLayout frequencyTile(int ear, int column, int[][] values, EditText[][] inputs) {
        int frequency = HearingLossProfiles.FREQUENCIES[column];
        LinearLayout tile = column(); tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(dp(1), 0, dp(1), 0);
        // Frequencies of 1000 Hz and above are shortened with integer division, e.g. 2000 becomes
        // "2k" and 1500 becomes "1k"; lower ones such as 500 stay "500".
        TextView hz = text(frequency >= 1000 ? frequency / 1000 + "k" : Integer.toString(frequency),
                10, MUTED, false);
        hz.setGravity(Gravity.CENTER); tile.addView(hz);
        EditText value = new EditText(getContext());
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        value.setSingleLine(true);
        // Only the last field of ear 1 shows Done; every other field shows Next, so the keyboard
        // steps through the left ear and then the right.
        value.setImeOptions(ear == 1
                && column == HearingLossProfiles.FREQUENCIES.length - 1
                ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        value.setSelectAllOnFocus(true);
        // Four characters fit the widest values accepted by the error message's range, such as
        // "-10" and "120".
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        value.setText(AppText.format(language, "%d", values[ear][column]));
        value.setTextSize(17); value.setTypeface(Typeface.DEFAULT, Typeface.BOLD); value.setGravity(Gravity.CENTER);
        value.setPadding(0, 0, 0, 0); value.setTextColor(INK);
        value.setBackground(shape(0xFFFFFFFF, 0xFFC5E6E9));
        value.setTag("threshold.loss.value." + ear + "." + column);
        value.setContentDescription(tr(ear == 0 ? "左耳" : "右耳") + " " + frequency
                + " Hz · dB HL");
        // Registering the field here is what lets readValues find it; an unfilled slot would make
        // readValues fail.
        inputs[ear][column] = value;
        tile.addView(value, new LinearLayout.LayoutParams(-1, dp(44)));
        return tile;
    }

    /**
     * Parses every field after trimming spaces; a blank or non-integer entry throws
     * NumberFormatException, and the whole grid is then passed to validate before it is returned.
     */
    private static int[][] readValues(EditText[][] inputs) {
        int[][] values = new int[2][HearingLossProfiles.FREQUENCIES.length];
        for (int ear = 0; ear < values.length; ear++) for (int frequency = 0;
                frequency < values[ear].length; frequency++) {
            values[ear][frequency] = Integer.parseInt(inputs[ear][frequency].getText()
                    .toString().trim());
        }
        HearingLossProfiles.validate(values);
        return values;
    }
}
