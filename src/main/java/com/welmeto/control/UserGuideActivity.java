package com.welmeto.control;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class UserGuideActivity extends Activity {
    /**
     * One entry in the guide, never changed after it is built. code is the key for view tags,
     * saved state and findTopic. An accent equal to CAUTION switches the tile to caution colours
     * and, on machine topics, keeps the topic out of search results.
     */
    private static final class GuideTopic {
        final boolean machine;
        final String code;
        final String title;
        final int icon;
        final int accent;
        final String body;
        final String aliases;
        final Consumer<LinearLayout> content;

        /**
         * The aliases and body parameters are only used for matching. The title parameter ranks
         * above both of them in search.
         */
        GuideTopic(boolean machine, String code, String title, int icon, int accent,
                String body, String aliases, Consumer<LinearLayout> content) {
            this.machine = machine;
            this.code = code;
            this.title = title;
            this.icon = icon;
            this.accent = accent;
            this.body = body;
            this.aliases = aliases;
            this.content = content;
        }
    }

    private static final String STATE_QUERY = "guide.query";
    private static final String STATE_TOPIC = "guide.topic";
    private static final String PREF_SHOW_MACHINE = "guide_show_machine";
    private static final int SNIPPET_LEAD = 14;
    private static final int SNIPPET_LENGTH = 64;
    private static final int PAPER = Color.rgb(247, 247, 244);
    private static final int CARD = Color.WHITE;
    private static final int INK = Color.rgb(35, 48, 51);
    private static final int MUTED = Color.rgb(91, 105, 108);
    private static final int TEAL = Color.rgb(0, 111, 107);
    private static final int TEAL_DARK = Color.rgb(0, 74, 72);
    private static final int TEAL_SOFT = Color.rgb(230, 243, 241);
    private static final int LINE = Color.rgb(214, 221, 219);
    private static final int GUIDE_BLUE = Color.rgb(32, 91, 135);
    private static final int GUIDE_BLUE_SOFT = Color.rgb(235, 243, 249);
    private static final int CAUTION = Color.rgb(193, 86, 20);
    private static final int CAUTION_SOFT = Color.rgb(255, 244, 230);
    private static final int CAUTION_LINE = Color.rgb(239, 201, 165);
    private static final int DANGER = Color.rgb(177, 45, 45);
    private static final int DANGER_SOFT = Color.rgb(255, 238, 238);
    private static final int SEARCH_HIT = Color.rgb(191, 230, 224);
    private static final float LARGE_FONT_SCALE = 1.3f;
    private static final int[] APP_ICONS = new int[] {
        R.drawable.app2_link,
        R.drawable.app2_earphone,
        R.drawable.app2_phone,
        R.drawable.app2_speaker,
        R.drawable.app2_level_steps,
        R.drawable.app2_wave,
        R.drawable.app2_equalizer,
        R.drawable.app2_mic,
        R.drawable.app2_person,
        R.drawable.app2_play,
        R.drawable.app2_document,
        R.drawable.app2_sliders,
        R.drawable.app2_mix,
        R.drawable.app2_moon,
        R.drawable.app2_clock,
        R.drawable.app2_cloud,
        R.drawable.app2_refresh,
        R.drawable.app2_shield};
    private static final int[] MACHINE_ICONS = new int[] {
        R.drawable.app2_power,
        R.drawable.app2_home,
        R.drawable.app2_dialog_list,
        R.drawable.app2_settings,
        R.drawable.app2_earphone,
        R.drawable.app2_wave_circle,
        R.drawable.app2_play,
        R.drawable.app2_mic,
        R.drawable.app2_level_steps,
        R.drawable.app2_mix,
        R.drawable.app2_link,
        R.drawable.app2_battery,
        R.drawable.app2_moon,
        R.drawable.app2_info,
        R.drawable.app2_clock,
        R.drawable.app2_shield};

    private int language;
    private boolean showMachine;
    private EditText searchBox;
    private TextView clearSearch;
    private Button appTab;
    private Button machineTab;
    private View tabBar;
    private LinearLayout directoryList;
    private ScrollView directoryScroll;
    private LinearLayout directoryPage;
    private LinearLayout detailPage;
    private ScrollView detailScroll;
    private GuideTopic openTopic;
    private final List<GuideTopic> appTopics = new ArrayList<>();
    private final List<GuideTopic> machineTopics = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        language = AppLanguage.normalize(getSharedPreferences(
            "app_ui", MODE_PRIVATE).getInt("language", 2));
        showMachine = getSharedPreferences("app_ui", MODE_PRIVATE)
            .getBoolean(PREF_SHOW_MACHINE, false);
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(PAPER);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Start with the keyboard hidden and resize the page when it appears.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Insertion order is display order. It sets the order of grid tiles and, within each rank,
        // the order of search hits.
        addAppManual(appTopics);
        addUpgradeManual(appTopics);
        addSafetyManual(appTopics);
        addMachineManual(machineTopics);
        addSafetyManual(machineTopics);

        LinearLayout root = column();
        root.setBackgroundColor(PAPER);
        directoryPage = buildDirectoryPage();
        root.addView(directoryPage, fillParams());
        detailPage = column();
        detailPage.setVisibility(View.GONE);
        root.addView(detailPage, fillParams());
        root.setFitsSystemWindows(true);
        setContentView(root);

        // This must run after the views are built. setText fires the TextWatcher, which calls
        // refreshDirectory and needs tabBar, clearSearch and directoryScroll to exist.
        if (savedState != null) {
            searchBox.setText(savedState.getString(STATE_QUERY, ""));
        }
        // With no saved state, setText is never called, so nothing would fill the list without
        // this explicit refresh.
        refreshDirectory();
        // STATE_TOPIC is only written while a topic is open. A missing key gives null, and a code
        // that matches no topic also gives null, so the directory stays shown.
        GuideTopic topicFromState = savedState == null
            ? null : findTopic(savedState.getString(STATE_TOPIC));
        if (topicFromState != null) {
            showTopic(topicFromState, "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_QUERY, searchBox.getText().toString());
        // With no open topic the key is left out, so a restore shows the directory.
        if (openTopic != null) {
            outState.putString(STATE_TOPIC, openTopic.code);
        }
    }

    @Override
    public void onBackPressed() {
        if (!stepBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Unwinds one level per press: an open topic first, then a non-empty search box. It returns
     * false only when nothing is left, and the caller then finishes the activity.
     */
    private boolean stepBack() {
        if (openTopic != null) {
            closeTopic();
            return true;
        }
        if (searchBox.length() > 0) {
            searchBox.setText("");
            return true;
        }
        return false;
    }

    private GuideTopic findTopic(String code) {
        if (code == null) {
            return null;
        }
        // appTopics is scanned before machineTopics, so a code present in both lists resolves to
        // the app entry.
        for (GuideTopic topic : allTopics()) {
            if (topic.code.equals(code)) {
                return topic;
            }
        }
        return null;
    }

    private List<GuideTopic> allTopics() {
        List<GuideTopic> topics = new ArrayList<>(appTopics);
        topics.addAll(machineTopics);
        return topics;
    }

    private LinearLayout buildDirectoryPage() {
        LinearLayout page = column();
        page.addView(buildToolbar(), matchWrap());

        LinearLayout header = column();
        header.setPadding(dp(14), dp(10), dp(14), 0);
        header.addView(buildSearchBar(), matchWrap());
        tabBar = buildTabBar();
        LinearLayout.LayoutParams tabLp = matchWrap();
        tabLp.setMargins(0, dp(8), 0, 0);
        header.addView(tabBar, tabLp);
        page.addView(header, matchWrap());

        directoryScroll = new ScrollView(this);
        directoryScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        directoryList = column();
        directoryList.setPadding(dp(14), dp(8), dp(14), dp(16));
        directoryScroll.addView(directoryList, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        page.addView(directoryScroll, fillParams());
        return page;
    }

    private View buildToolbar() {
        LinearLayout bar = row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), dp(6), dp(14), dp(6));
        bar.setBackgroundColor(CARD);
        LinearLayout titleStack = row();
        titleStack.setGravity(Gravity.CENTER_VERTICAL);
        titleStack.addView(text(getString(R.string.boco_brand), 21, TEAL_DARK, true));
        TextView title = text(l("产品说明书", "Product manual",
            "製品取扱説明書"), 16, INK, true);
        title.setTag("guide.heading");
        App2Style.pageTitle(title, false);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setPadding(dp(10), 0, 0, 0);
        titleStack.addView(title, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(titleStack, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(backButton("guide.back"), backParams());
        return bar;
    }

    private View backButton(String tag) {
        App2Button back = new App2Button(this);
        App2Style.pageBackButton(
            back, l("返回", "Back", "戻る"));
        back.setTag(tag);
        // Shares stepBack with the system back key, so both unwind the same way.
        back.setOnClickListener(v -> {
            if (!stepBack()) {
                finish();
            }
        });
        return back;
    }

    private LinearLayout.LayoutParams backParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            dp(64), dp(48));
        params.setMargins(dp(12), 0, 0, 0);
        return params;
    }

    private View buildSearchBar() {
        LinearLayout bar = row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(46));
        bar.setPadding(dp(12), 0, dp(2), 0);
        bar.setBackground(background(CARD, 12, 1, LINE));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.app2_search);
        bar.addView(icon, new LinearLayout.LayoutParams(dp(21), dp(21)));

        searchBox = new EditText(this);
        searchBox.setTag("guide.search");
        searchBox.setHint(l("搜索功能，如：音量、混音、升级",
            "Search, e.g. volume, mixing, update", "機能を検索：音量、ミキシング"));
        searchBox.setHintTextColor(MUTED);
        searchBox.setTextColor(INK);
        searchBox.setTextSize(15.0f);
        searchBox.setSingleLine(true);
        searchBox.setBackground(null);
        searchBox.setPadding(0, dp(8), 0, dp(8));
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Returning true consumes the search action. Results already refresh on every keystroke,
        // so the only work left is hiding the keyboard.
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            return true;
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override public void afterTextChanged(Editable s) {
                refreshDirectory();
                // Each new query starts its results at the top instead of keeping the old scroll
                // offset.
                directoryScroll.scrollTo(0, 0);
            }
        });
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        queryParams.setMargins(dp(8), 0, 0, 0);
        bar.addView(searchBox, queryParams);

        clearSearch = text("×", 22, MUTED, false);
        clearSearch.setTag("guide.search.clear");
        clearSearch.setGravity(Gravity.CENTER);
        clearSearch.setContentDescription(l("清空搜索", "Clear search", "検索をクリア"));
        clearSearch.setOnClickListener(v -> searchBox.setText(""));
        clearSearch.setVisibility(View.GONE);
        bar.addView(clearSearch, new LinearLayout.LayoutParams(dp(44), dp(44)));
        return bar;
    }

    private View buildTabBar() {
        LinearLayout tabs = row();
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        tabs.setBackground(background(CARD, 12, 1, LINE));
        appTab = tabButton("APP", false);
        machineTab = tabButton(side(true), true);
        tabs.addView(appTab, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tabs.addView(machineTab, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return tabs;
    }

    private Button tabButton(String label, boolean machine) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(17.0f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        // Button needs both calls: setMinHeight sets the TextView minimum and setMinimumHeight
        // sets the View minimum. If either is lower, the 44dp floor does not hold.
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setMinWidth(0);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Removes the default elevation animation on press so the flat tab style is kept.
        button.setStateListAnimator(null);
        button.setOnClickListener(v -> selectSide(machine));
        return button;
    }

    private void selectSide(boolean machine) {
        // Tapping the tab that is already active does nothing. It skips the preference write and
        // does not reset the scroll position.
        if (machine == showMachine) {
            return;
        }
        showMachine = machine;
        // Saved so the same side is selected the next time onCreate reads PREF_SHOW_MACHINE.
        getSharedPreferences("app_ui", MODE_PRIVATE)
            .edit().putBoolean(PREF_SHOW_MACHINE, showMachine).apply();
        refreshDirectory();
        directoryScroll.scrollTo(0, 0);
    }

    private void styleTab(Button button, boolean selected, int accent) {
        button.setSelected(selected);
        button.setTextColor(selected ? Color.WHITE : MUTED);
        button.setBackground(background(selected ? accent : Color.TRANSPARENT, 9, 0, 0));
    }

    private void refreshDirectory() {
        String query = searchKey(searchBox.getText().toString());
        boolean searching = !query.isEmpty();
        // A search covers both lists, so the side tabs are hidden while a query is active. A query
        // of only spaces trims to empty and keeps the tabs, but the clear button still shows
        // because it checks the raw length.
        tabBar.setVisibility(searching ? View.GONE : View.VISIBLE);
        clearSearch.setVisibility(searchBox.length() > 0 ? View.VISIBLE : View.GONE);
        styleTab(appTab, !showMachine, GUIDE_BLUE);
        styleTab(machineTab, showMachine, TEAL);

        directoryList.removeAllViews();
        if (!searching) {
            addTopicGrid(showMachine ? machineTopics : appTopics);
            return;
        }
        addSearchResults(query);
    }

    private void addTopicGrid(List<GuideTopic> topics) {
        // Uses one column above 1.3x font scale and two otherwise. For example, 5 topics in 2
        // columns give rows of 2, 2 and 1.
        int columns = getResources().getConfiguration().fontScale
            > LARGE_FONT_SCALE ? 1 : 2;
        for (int first = 0; first < topics.size(); first += columns) {
            LinearLayout row = row();
            row.setBaselineAligned(false);
            // A fixed weight sum keeps a lone tile in the last row at half width instead of
            // stretching it across the row.
            row.setWeightSum(columns);
            int end = Math.min(first + columns, topics.size());
            for (int i = first; i < end; i++) {
                // MATCH_PARENT height with baseline alignment off makes both tiles in a row as
                // tall as the taller one.
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                // Only the second tile in a row gets a left gap, and only rows after the first get
                // a top gap. This leaves no stray spacing at the edges.
                if (i > first) {
                    tileParams.setMargins(dp(5), 0, 0, 0);
                }
                row.addView(topicTile(topics.get(i)), tileParams);
            }
            LinearLayout.LayoutParams rowParams = matchWrap();
            if (first > 0) {
                rowParams.setMargins(0, dp(5), 0, 0);
            }
            directoryList.addView(row, rowParams);
        }
    }

    private View topicTile(GuideTopic topic) {
        boolean caution = topic.accent == CAUTION;
        LinearLayout tile = row();
        tile.setTag("guide.topic." + topic.code);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setMinimumHeight(dp(56));
        tile.setPadding(dp(6), dp(5), dp(7), dp(5));
        tile.setBackground(background(caution ? CAUTION_SOFT : CARD, 10, 1,
            caution ? CAUTION_LINE : LINE));
        tile.setContentDescription(topic.code + " " + topic.title);
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setOnClickListener(v -> showTopic(topic, ""));
        addPressFeedback(tile);

        LinearLayout badge = column();
        badge.setGravity(Gravity.CENTER_HORIZONTAL);
        badge.setMinimumWidth(dp(36));
        badge.setPadding(dp(3), dp(3), dp(3), dp(2));
        // Caution topics get a CARD-coloured badge on a CAUTION_SOFT tile, so the badge still
        // stands out.
        badge.setBackground(background(softColor(topic), 8, 0, 0));
        ImageView icon = new ImageView(this);
        icon.setImageResource(topic.icon);
        icon.setImageTintList(ColorStateList.valueOf(topic.accent));
        badge.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView code = text(topic.code, 11, topic.accent, true);
        code.setSingleLine(true);
        code.setGravity(Gravity.CENTER);
        badge.addView(code);
        tile.addView(badge);

        TextView title = text(topic.title, 14, INK, false);
        title.setTextSize(13.5f);
        title.setLineSpacing(0, 1.08f);
        title.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMargins(dp(7), 0, 0, 0);
        tile.addView(title, titleParams);
        return tile;
    }

    private int softColor(GuideTopic topic) {
        if (topic.accent == CAUTION) {
            return CARD;
        }
        return topic.machine ? TEAL_SOFT : GUIDE_BLUE_SOFT;
    }

    private void addPressFeedback(View view) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        // resourceId is 0 when the theme attribute is missing or resolves to a plain colour. In
        // that case the view gets no press feedback.
        if (value.resourceId != 0) {
            view.setForeground(getDrawable(value.resourceId));
        }
    }

    private void addSearchResults(String query) {
        List<GuideTopic> hits = new ArrayList<>();
        // Title hits first, then alias hits, then body hits.
        for (int exactness = 0; exactness < 3; exactness++) {
            for (GuideTopic topic : allTopics()) {
                // Machine topics with the CAUTION accent never appear in search. They are
                // reachable only from the machine grid.
                boolean imprecise = topic.machine && topic.accent == CAUTION;
                if (!imprecise && matchRank(topic, query) == exactness) {
                    hits.add(topic);
                }
            }
        }
        if (hits.isEmpty()) {
            // The message echoes the typed text, trimmed, rather than the lowercased search key,
            // so the user sees their own spelling. Locale.ROOT keeps the formatting independent of
            // the device locale.
            TextView empty = spacedText(String.format(Locale.ROOT, l(
                "没有找到“%s”。可以换个词试试。", "No results for “%s”. Try another word.",
                "「%s」は見つかりません。別の言葉をお試しください。"),
                searchBox.getText().toString().trim()), 14, MUTED, dp(8));
            directoryList.addView(empty);
            return;
        }
        // Locale.ROOT keeps %d in ASCII digits whatever the device locale is.
        TextView count = text(String.format(Locale.ROOT, l("找到 %d 项",
            "%d found", "%d件見つかりました"),
            hits.size()), 13, MUTED, false);
        directoryList.addView(count);
        for (GuideTopic topic : hits) {
            directoryList.addView(searchResult(topic, query), resultParams());
        }
    }

    private LinearLayout.LayoutParams resultParams() {
        LinearLayout.LayoutParams params = matchWrap();
        params.setMargins(0, dp(8), 0, 0);
        return params;
    }

    /**
     * The query arrives already trimmed and lowercased by searchKey. Only the topic fields are
     * lowercased here. A query that appears in the title never reaches the alias or body checks.
     */
    private int matchRank(GuideTopic topic, String query) {
        if (topic.title.toLowerCase(Locale.ROOT).contains(query)) {
            return 0;
        }
        if (topic.aliases.toLowerCase(Locale.ROOT).contains(query)) {
            return 1;
        }
        if (topic.body.toLowerCase(Locale.ROOT).contains(query)) {
            return 2;
        }
        return 3;
    }

    /**
     * For language 3 the query goes through TraditionalText before matching, and topic text is not
     * converted. The result is never null, and an empty result means the query is not a search.
     */
    private String searchKey(String value) {
        if (language == 3) {
            value = TraditionalText.convert(value);
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

}
