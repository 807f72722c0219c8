/*
 * Builds a screen for adding or editing one person's name, birth date and sex, with a list of
 * stored people below it that can switch into a multi-select delete mode. Every change to the
 * name, a spinner or a sex button runs refreshForm, which recomputes the age line and enables the
 * save button only when it passes its checks. Saving, deleting, selecting and the edit and more
 * actions are handed to the Actions callbacks. Afterwards refreshList rebuilds every row from
 * store.profiles() and history.entries(). The deleting flag and the selected set are shared by the
 * list rows, the select toggle and the delete bar, and every path that changes them ends by
 * calling refreshList.
 */
package com.welmeto.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class FittingPeopleView extends HearingHubStyle {
    /**
     * Callbacks to the owner of this view; more and edit are optional and do nothing unless
     * overridden.
     */
    interface Actions {
        /**
         * A null return means nothing was saved, and the form keeps its input; day 0 means the day
         * is not given.
         */
        FittingPersonStore.Profile save(long id, String name, int year, int month, int day, int sex);
        /**
         * The owner must run done once deletion has finished, so that the view can leave delete
         * mode and rebuild.
         */
        void delete(List<Long> ids, Runnable done);
        void select(long id);
        long selectedId();
        default void more(long id) {
        }
        default void edit(long id) {
        }
    }

    private final FittingPersonStore store;
    private final FittingRecordHistory history;
    private final Actions actions;
    /**
     * 0 means a new person is being added; any other value is the id of the profile being edited
     * and lifts the people limit.
     */
    private final long editingId;
    private final EditText name;
    private final Spinner year;
    private final Spinner month;
    private final Spinner day;
    private final TextView age;
    /**
     * Index 0 is never created; sex values 1 and 2 map to indexes 1 and 2, and 0 means no sex
     * chosen.
     */
    private final Button[] sexes = new Button[3];
    private final Button add;
    private final LinearLayout deleteBar;
    private final LinearLayout list;
    private final TextView count;
    private final Button select;
    private final Button delete;
    private final int currentYear;
    /**
     * Ids ticked in delete mode; the set ignores duplicates and keeps tick order, which is the
     * order passed to Actions.delete.
     */
    private final LinkedHashSet<Long> selected = new LinkedHashSet<>();
    private boolean deleting;
    private int sex;
    /**
     * Year and month the day spinner was last built for; -1 forces the first updateDays call to
     * build it.
     */
    private int dayYear = -1;
    private int dayMonth = -1;
    private View listHeading;

    FittingPeopleView(Context context, int language, FittingPersonStore store, FittingRecordHistory history,
                      Actions actions) {
        this(context, language, store, history, actions, null);
    }

    FittingPeopleView(Context context, int language, FittingPersonStore store, FittingRecordHistory history,
                      Actions actions, FittingPersonStore.Profile editing) {
        super(context, language);
        this.store = store;
        this.history = history;
        this.actions = actions;
        editingId = editing == null ? 0 : editing.id;
        setTag("threshold.people");
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        LinearLayout formCard = card();
        formCard.addView(text(editing == null ? "添加试听者" : "编辑人员资料", 17, 0xff14252b, true));
        label(formCard, "姓名");
        name = new EditText(context);
        name.setSingleLine(true);
        name.setTextSize(16);
        name.setTextColor(0xff14252b);
        name.setHint(tr("请输入姓名"));
        name.setTag("people.name");
        // Caps the name at 30 characters as it is typed.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        name.setBackground(shape(0xffffffff, 0xffdcebea));
        name.setPadding(dp(10), dp(9), dp(10), dp(9));
        name.setMinHeight(dp(46));
        formCard.addView(name, new LinearLayout.LayoutParams(-1, -2));
        label(formCard, "出生日期");
        // At a font scale of 1.5 or more the three date spinners are stacked; otherwise they share
        // one row in equal widths.
        LinearLayout dateRow = getResources().getConfiguration().fontScale >= 1.5f ? column() : row();
        // Index 0 is the current year and the last index is 1900; with a current year of 2025
        // there are 126 entries.
        String[] years = new String[currentYear - 1899];
        String[] months = new String[12];
        for (int i = 0; i < years.length; i++) years[i] = currentYear - i + tr("年");
        for (int i = 0; i < 12; i++) months[i] = i + 1 + tr("月");
        year = spinner(years, "people.year");
        month = spinner(months, "people.month");
        // Starts with only the no-day placeholder; updateDays fills in the real days once a year
        // and month are selected.
        day = spinner(new String[]{"—"}, "people.day");
        for (Spinner box : new Spinner[]{year, month, day}) {
            LinearLayout.LayoutParams boxParams = dateRow.getOrientation() == LinearLayout.HORIZONTAL
                    ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2);
            if (box != year) {
                // Only the second and third spinners get a gap, placed on the side that faces the
                // previous spinner.
                if (dateRow.getOrientation() == LinearLayout.HORIZONTAL) boxParams.leftMargin = dp(7);
                else boxParams.topMargin = dp(7);
            }
            dateRow.addView(box, boxParams);
        }
        formCard.addView(dateRow);
        label(formCard, "性别");
        LinearLayout sexRow = row();
        String[] sexNames = {"", "男", "女"};
        for (int i = 1; i < 3; i++) {
            Button button = button(sexNames[i], false);
            button.setTag("people.sex." + i);
            int value = i;
            button.setOnClickListener(view -> {
                // Tapping the sex that is already chosen clears it back to 0, so the choice can be
                // undone.
                sex = sex == value ? 0 : value;
                refreshForm();
            });
            sexes[i] = button;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            if (i > 1) params.leftMargin = dp(7);
            sexRow.addView(button, params);
        }
        formCard.addView(sexRow);
        boolean ageStack = getResources().getConfiguration().fontScale >= 1.5f;
        LinearLayout ageRow = ageStack ? column() : row();
        ageRow.setPadding(dp(10), dp(9), dp(10), dp(9));
        ageRow.setBackground(shape(SelectionStyle.FILL, 0));
        ageRow.addView(text("当前年龄", 13, SelectionStyle.INK, false),
                ageStack ? new LinearLayout.LayoutParams(-1, -2)
                        : new LinearLayout.LayoutParams(0, -2, 1));
        age = text("", 17, SelectionStyle.INK, true);
        age.setTag("people.age");
        ageRow.addView(age);
        LinearLayout.LayoutParams ageParams = gap();
        ageParams.topMargin = dp(12);
        formCard.addView(ageRow, ageParams);
        add = button(editing == null ? "添加到人员列表" : "保存", true);
        add.setTag("people.save");
        add.setOnClickListener(view -> {
            // Checks again before saving so that a button left enabled by an older state cannot
            // save invalid input.
            refreshForm();
            if (!add.isEnabled()) return;
            FittingPersonStore.Profile saved = actions.save(editingId, name.getText().toString().trim(), birthYear(),
                    birthMonth(), day.getSelectedItemPosition(), sex);
            if (saved == null) return;
            // Only a new entry resets the form for the next person; an edit keeps its values on
            // screen.
            if (editingId == 0) {
                name.setText("");
                // Index currentYear - 1960 is the year 1960, the same default the constructor
                // uses.
                year.setSelection(currentYear - 1960);
                month.setSelection(0);
                day.setSelection(0);
                sex = 0;
            }
            refreshList();
            refreshForm();
        });
        formCard.addView(add, new LinearLayout.LayoutParams(-1, -2));
        addView(formCard, gap());

        // With large fonts the title and the select button are stacked instead of sharing a row.
        LinearLayout listTitle = getResources().getConfiguration().fontScale >= 1.5f ? column() : row();
        // When stacked, the title and count go into their own row inside the column; otherwise
        // they share the row with the select button.
        LinearLayout listTitleText = getResources().getConfiguration().fontScale >= 1.5f ? row() : listTitle;
        listTitleText.addView(text("人员列表", 16, 0xff14252b, true));
        count = text("", 12, 0xff5e7074, false);
        count.setPadding(dp(7), 0, 0, 0);
        count.setTag("people.count");
        listTitleText.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        if (getResources().getConfiguration().fontScale >= 1.5f) listTitle.addView(listTitleText);
        select = button("选择删除", false);
        select.setTextSize(12);
        // Entering or leaving delete mode always starts with no ticks.
        select.setOnClickListener(view -> {
            deleting = !deleting;
            selected.clear();
            refreshList();
        });
        listTitle.addView(select);
        addView(listTitle, gap());
        listHeading = listTitle;

        list = column();
        addView(list);

        deleteBar = row();
        delete = button("删除所选", false);
        delete.setTextColor(0xffb8342e);
        delete.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        delete.setBackground(shape(0xfffdedec, 0xfff0b4af));
        // mutate keeps the tint below from changing other users of the same drawable.
        Drawable deleteIcon = context.getDrawable(R.drawable.app2_dialog_delete).mutate();
        deleteIcon.setTint(0xffb8342e);
        deleteIcon.setBounds(0, 0, dp(18), dp(18));
        ((App2Button) delete).setCenteredIcon(deleteIcon, false, dp(6));
        // The copy keeps the list handed to the callback unchanged when selected is cleared later.
        delete.setOnClickListener(view -> actions.delete(new ArrayList<>(selected), () -> {
            selected.clear();
            deleting = false;
            refreshList();
        }));
        deleteBar.addView(delete, new LinearLayout.LayoutParams(0, -2, 1));
        Button cancel = button("取消", false);
        cancel.setOnClickListener(view -> {
            deleting = false;
            selected.clear();
            refreshList();
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, -2, 1);
        cancelParams.leftMargin = dp(8);
        deleteBar.addView(cancel, cancelParams);
        addView(deleteBar, gap());
        if (editing != null) {
            name.setText(editing.name);
            sex = editing.sex;
        }
        // Turns a birth year into a list index and clamps it to the list; with a current year of
        // 2025, 1985 gives 40, and a future year gives 0.
        year.setSelection(Math.max(0, Math.min(currentYear - 1900, currentYear - (editing == null ? 1960 : editing.birthYear))));
        // Stored months run from 1 to 12, so 1 is subtracted to get the index.
        month.setSelection(editing == null ? 0 : editing.birthMonth - 1);
        // Must run before the day selection below, or the day spinner would hold only the
        // placeholder and could not select a stored day.
        updateDays();
        // The day position equals the stored day, since position 0 is the no-day placeholder.
        day.setSelection(editing == null ? 0 : editing.birthDay);
        // A year or month change can change the number of days, so the day list is rebuilt before
        // the form is checked.
        AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDays();
                refreshForm();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        year.setOnItemSelectedListener(changed);
        month.setOnItemSelectedListener(changed);
        day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshForm();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshForm();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // In edit mode only the form is shown, as formOnly does.
        if (editing != null) {
            listTitle.setVisibility(GONE);
            list.setVisibility(GONE);
            deleteBar.setVisibility(GONE);
        }
        refreshList();
        refreshForm();
    }

    private void label(LinearLayout parent, String value) {
        TextView label = text(value, 13, 0xff5e7074, false);
        label.setPadding(0, dp(12), 0, dp(7));
        parent.addView(label);
    }

    /**
     * Hides the list, its heading and the delete bar without changing the delete-mode state.
     */
    void formOnly() {
        listHeading.setVisibility(GONE);
        list.setVisibility(GONE);
        deleteBar.setVisibility(GONE);
    }

    private Spinner spinner(String[] items, String tag) {
        Spinner value = SelectionStyle.spinner(getContext());
        value.setTag(tag);
        // Clears the tint so the shape set below is drawn in its own colours.
        value.setBackgroundTintList(null);
        value.setBackground(shape(SelectionStyle.FILL, SelectionStyle.GREEN));
        value.setPopupBackgroundDrawable(shape(0xffffffff, SelectionStyle.GREEN));
        value.setMinimumHeight(dp(46));
        value.setAdapter(adapter(items));
        return value;
    }

    private ArrayAdapter<String> adapter(String[] items) {
        return new SelectionStyle.Adapter(getContext(), items, true) {
            // Styles the closed spinner view and the dropdown rows alike; only dropdown rows get
            // the row background and the tinted check mark.
            private View style(View view, boolean drop) {
                TextView text = (TextView) view;
                text.setTextColor(SelectionStyle.INK);
                text.setTextSize(14);
                text.setPadding(dp(7), dp(10), dp(7), dp(10));
                text.setBackgroundTintList(null);
                text.setBackground(drop ? SelectionStyle.dropdownRowBackground() : null);
                if (text instanceof CheckedTextView)
                    ((CheckedTextView) text).setCheckMarkTintList(ColorStateList.valueOf(SelectionStyle.GREEN));
                return text;
            }

            public View getView(int position, View reused, ViewGroup parent) {
                return style(super.getView(position, reused, parent), false);
            }

            public View getDropDownView(int position, View reused, ViewGroup parent) {
                return style(super.getDropDownView(position, reused, parent), true);
            }
        };
    }

    private int birthMonth() {
        // Positions run from 0 to 11 and become months 1 to 12; an unselected spinner reports -1,
        // which is treated as January.
        return Math.max(0, month.getSelectedItemPosition()) + 1;
    }

    private int birthYear() {
        // Index 0 is the current year, so index 40 with a current year of 2025 gives 1985.
        return currentYear - Math.max(0, year.getSelectedItemPosition());
    }

    private void updateDays() {
        int selectedYear = birthYear();
        int selectedMonth = birthMonth();
        // Skips the rebuild when the year and month have not changed, so the spinner is not reset
        // on every selection event.
        if (dayYear == selectedYear && dayMonth == selectedMonth) return;
        int selected = Math.max(0, day.getSelectedItemPosition());
        dayYear = selectedYear;
        dayMonth = selectedMonth;
        Calendar calendar = Calendar.getInstance();
        // clear removes the current time so only the year, month and day set next are used;
        // Calendar months count from 0.
        calendar.clear();
        calendar.set(selectedYear, selectedMonth - 1, 1);
        // For example February 2024 gives 29 and February 2023 gives 28.
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        String[] items = new String[days + 1];
        items[0] = "—";
        for (int i = 1; i <= days; i++) items[i] = i + tr("日");
        day.setAdapter(adapter(items));
        // Keeps the chosen day when it still exists; day 31 becomes 30 when switching to April,
        // and the placeholder stays at 0.
        day.setSelection(Math.min(selected, days));
    }

    private String ageText(FittingPersonStore.Profile profile) {
        return ageText(profile.birthYear, profile.birthMonth, profile.birthDay);
    }

    private String ageText(int year, int month, int day) {
        int months = FittingPersonStore.ageMonths(year, month, day, System.currentTimeMillis());
        // A negative month count means the birth date is after today.
        if (months < 0) return tr("出生日期不能晚于今天");
        // Splits total months into years and months, so 30 months gives 2 and 6.
        return String.format(Locale.getDefault(), tr("%d 岁 %d 个月"), months / 12, months % 12);
    }

    private void refreshForm() {
        // add is read as null if this runs before the constructor has assigned it; the guard turns
        // such a call into a no-op.
        if (add == null) return;
        int selectedDay = Math.max(0, day.getSelectedItemPosition());
        age.setText(ageText(birthYear(), birthMonth(), selectedDay));
        for (int i = 1; i < sexes.length; i++) {
            sexes[i].setSelected(sex == i);
            sexes[i].setTextColor(sex == i ? 0xffffffff : SelectionStyle.INK);
            sexes[i].setBackgroundTintList(null);
            sexes[i].setBackground(shape(sex == i ? SelectionStyle.GREEN : 0xffffffff, SelectionStyle.GREEN));
        }
        // Editing is never blocked by the limit; adding is allowed only while fewer than
        // MAX_PEOPLE profiles are stored.
        boolean capacity = editingId > 0 || store.profiles().size() < FittingPersonStore.MAX_PEOPLE;
        // Saving needs all three checks: room for another person, a name that is not blank after
        // trimming, and a birth date that is not in the future.
        boolean canSave = capacity && !name.getText().toString().trim().isEmpty()
                && FittingPersonStore.ageMonths(birthYear(), birthMonth(), selectedDay, System.currentTimeMillis()) >= 0;
        add.setEnabled(canSave);
        add.setAlpha(canSave ? 1f : 0.45f);
    }

    void refreshPeople() {
        refreshList();
    }

    private void refreshList() {
        // Same guard as in refreshForm, for a call made before the list exists.
        if (list == null) return;
        count.setText(AppText.format(language, "%s / %s", store.profiles().size(),
                FittingPersonStore.MAX_PEOPLE));
        select.setText(tr(deleting ? "取消" : "选择删除"));
        // Rows are rebuilt from scratch each time, so their look and listeners always match the
        // current mode and selection.
        list.removeAllViews();
        for (FittingPersonStore.Profile profile : store.profiles()) {
            // In delete mode a row is marked when it is ticked; otherwise it is marked when it is
            // the owner's selected person.
            boolean picked = deleting ? selected.contains(profile.id) : actions.selectedId() == profile.id;
            LinearLayout item = row();
            item.setPadding(dp(12), dp(12), dp(12), dp(12));
            item.setBackground(shape(picked ? SelectionStyle.FILL : 0xffffffff, picked
                    ? SelectionStyle.GREEN : 0xffdcebea));
            item.setTag("people.item." + profile.id);
            item.setSelected(picked);
            item.setClickable(true);
            item.setFocusable(true);
            LinearLayout values = column();
            TextView title = text("", 16, 0xff14252b, true);
            title.setText(profile.name);
            values.addView(title);
            // Locale.ROOT keeps the digits ASCII; a profile born 7 March 1985 shows 1985-03-07,
            // and with day 0 only 1985-03.
            String birth = String.format(Locale.ROOT, "%04d-%02d", profile.birthYear, profile.birthMonth)
                    + (profile.birthDay > 0 ? String.format(Locale.ROOT, "-%02d", profile.birthDay) : "");
            // Sex 1 and 2 get their own labels, and any other value shows as not stated.
            values.addView(text(birth + " · " + tr(profile.sex == 1 ? "男" : profile.sex == 2 ? "女" : "未说明"),
                    12, 0xff5e7074, false));
            values.addView(text(ageText(profile), 12, 0xff5e7074, false));
            FittingPersonStore.Stats stats = FittingPersonStore.stats(profile, history.entries());
            // A latestAt of 0 or less means no fitting has been recorded for this person.
            String last = stats.latestAt <= 0 ? tr("暂无")
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(stats.latestAt));
            values.addView(text(tr("最近验配") + "：" + last, 12, 0xff5e7074, false));
            values.addView(text(String.format(Locale.getDefault(), tr("验配次数：%d 次"), stats.count),
                    12, 0xff5e7074, false));
            item.addView(values, new LinearLayout.LayoutParams(0, -2, 1));
            TextView mark = text(picked ? "✓" : "○", 22, SelectionStyle.GREEN, true);
            mark.setGravity(Gravity.CENTER);
            item.addView(mark, new LinearLayout.LayoutParams(dp(32), -2));
            item.setOnClickListener(view -> {
                if (deleting) {
                    // Toggles the tick: if the id was not there to remove, it is added.
                    if (!selected.remove(profile.id)) selected.add(profile.id);
                } else {
                    actions.select(profile.id);
                    // A normal tap selects the person first and then asks the owner to open the
                    // edit.
                    actions.edit(profile.id);
                }
                refreshList();
            });
            item.setOnLongClickListener(view -> {
                // Returning false in delete mode leaves the long press unhandled, so it does not
                // interfere with ticking.
                if (deleting) return false;
                actions.select(profile.id);
                refreshList();
                actions.more(profile.id);
                return true;
            });
            item.setContentDescription(profile.name + ", " + ageText(profile)
                    + ", " + tr("点击编辑，长按更多操作"));
            addViewToList(item);
        }
        // With no profiles, a placeholder line takes the place of the rows.
        if (store.profiles().isEmpty()) list.addView(text("暂无已保存人员", 14, 0xff5e7074, false));
        // The bar appears only in delete mode and never while editing, even if delete mode was
        // entered.
        deleteBar.setVisibility(deleting && editingId == 0 ? VISIBLE : GONE);
        // Deleting stays disabled until at least one person is ticked, and the label shows how
        // many are ticked.
        delete.setEnabled(!selected.isEmpty());
        delete.setAlpha(delete.isEnabled() ? 1f : 0.45f);
        delete.setText(AppText.format(language, "%s (%s)", tr("删除所选"), selected.size()));
        // The people count may have changed, which affects the add limit, so the form is checked
        // again.
        refreshForm();
    }

    private void addViewToList(View view) {
        list.addView(view, gap());
    }
}
