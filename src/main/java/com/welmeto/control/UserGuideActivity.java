/*
 * Shows an in-app product manual. onCreate fills two topic lists: phone-app topics coded A-nn and
 * device topics coded M-nn. It then shows a directory page. With an empty search box the page is a
 * tile grid for the selected side; once the box holds a search key, it is a ranked list of matches
 * from both sides. Opening a topic hides the directory behind a detail page that the topic's
 * renderer rebuilds from scratch, with previous and next buttons kept within that topic's list;
 * when opened from search, matches are highlighted and scrolled to. openTopic and the search text
 * decide what back does and survive recreation through the saved state, while the chosen side is
 * kept in shared preferences.
 */
package com.welmeto.control;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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

// Builds the user guide's topic list.
public final class UserGuideActivity extends Activity {
    /**
     * Immutable description of one manual topic. Instances are made only by addTopic, which
     * derives machine, code, icon, accent and aliases from the target list and its size at the
     * moment of adding, so a topic's identity depends on the order in which the add methods run.
     */
    private static final class GuideTopic {
        /**
         * True for topics in machineTopics; it picks the side label, the soft tint colours and the
         * list that previous/next navigation and the position line walk through.
         */
        final boolean machine;
        /**
         * Position-based code such as "A-03" or "M-12". It is unique across both lists because of
         * the prefix, and is used in view tags, saved state, findTopic and the alias lookup.
         */
        final String code;
        final String title;
        /**
         * Drawable resource taken from APP_ICONS or MACHINE_ICONS at the topic's list position.
         */
        final int icon;
        /**
         * CAUTION for the topic whose icon is the shield, otherwise TEAL for device topics and
         * GUIDE_BLUE for app topics; several checks compare this value against CAUTION to
         * recognise the safety topic.
         */
        final int accent;
        /**
         * Plain text that matchRank searches and snippet cuts excerpts from; it can hold extra
         * text, such as comparison rows or keywords, that the renderer lays out in a different
         * form.
         */
        final String body;
        /**
         * Extra search words from searchAliases, or an empty string; matched after the title and
         * before the body.
         */
        final String aliases;
        /**
         * Builds the topic's detail views into the column it receives. showTopic calls it on every
         * opening, so it has to create fresh views each time.
         */
        final Consumer<LinearLayout> content;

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

    /**
     * A screenshot with its caption, used for app-side figures; a resource of 0 makes
     * addGuideFigures skip the figure.
     */
    private static final class GuideFigure {
        final int resource;
        /**
         * Shown as the caption beside the "screen example" badge and reused as the image's content
         * description.
         */
        final String location;
        GuideFigure(int resource, String location) { this.resource = resource; this.location = location; }
    }

    /**
     * Bundle keys for the raw search text and the code of the open topic; onCreate reads them
     * back.
     */
    private static final String STATE_QUERY = "guide.query";
    private static final String STATE_TOPIC = "guide.topic";
    /**
     * Key in the "app_ui" preferences that remembers whether the device tab was the last one
     * selected.
     */
    private static final String PREF_SHOW_MACHINE = "guide_show_machine";
    /**
     * The excerpt starts this many characters before the first match, clamped at 0.
     */
    private static final int SNIPPET_LEAD = 14;
    /**
     * Characters of collapsed body shown in an excerpt, not counting the ellipses added at cut
     * ends.
     */
    private static final int SNIPPET_LENGTH = 64;
    /**
     * Page background, also used for the status and navigation bars so they blend with the page.
     */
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
    /**
     * The caution palette marks the safety topic's tile and the orange notice boxes; the DANGER
     * pair below is used only for red "do not" boxes.
     */
    private static final int CAUTION = Color.rgb(193, 86, 20);
    private static final int CAUTION_SOFT = Color.rgb(255, 244, 230);
    private static final int CAUTION_LINE = Color.rgb(239, 201, 165);
    private static final int DANGER = Color.rgb(177, 45, 45);
    private static final int DANGER_SOFT = Color.rgb(255, 238, 238);
    /**
     * Background of highlighted search matches in snippets and on the detail page.
     */
    private static final int SEARCH_HIT = Color.rgb(191, 230, 224);
    /**
     * Font scales above this switch the directory grid from two columns to one.
     */
    private static final float LARGE_FONT_SCALE = 1.3f;
    /**
     * Indexed by list position in addTopic, so its 18 entries cap the number of app topics and its
     * order fixes each topic's icon; the shield, last, is what gives the 18th app topic the
     * caution styling.
     */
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
    /**
     * Same role for device topics: 16 entries with the shield last, so the safety topic added
     * after the 15 device topics becomes M-16 with CAUTION styling.
     */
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

    /**
     * Read once in onCreate. l, terminalImage and searchKey consult it, so texts built earlier are
     * not rebuilt if the stored language changes while the screen is open.
     */
    private int language;
    /**
     * Which side the directory grid shows while no search is active; ignored during search, where
     * both sides are listed.
     */
    private boolean showMachine;
    private EditText searchBox;
    private TextView clearSearch;
    private Button appTab;
    private Button machineTab;
    /**
     * Kept in a field so refreshDirectory can hide it while results from both sides are shown.
     */
    private View tabBar;
    /**
     * Emptied and refilled on every refreshDirectory call.
     */
    private LinearLayout directoryList;
    private ScrollView directoryScroll;
    /**
     * The directory and detail pages both sit in the root at full height; at any time one is
     * visible and the other is GONE.
     */
    private LinearLayout directoryPage;
    private LinearLayout detailPage;
    /**
     * Replaced each time a topic is opened; scrollToMatch reads this field, so showTopic assigns
     * it before calling that method.
     */
    private ScrollView detailScroll;
    /**
     * Non-null exactly while the detail page is showing; stepBack and onSaveInstanceState depend
     * on that.
     */
    private GuideTopic openTopic;
    /**
     * Filled once in onCreate. List order sets each topic's code, icon, grid place and
     * previous/next order. addTopic tells the two lists apart by reference, so callers must pass
     * these exact fields.
     */
    private final List<GuideTopic> appTopics = new ArrayList<>();
    private final List<GuideTopic> machineTopics = new ArrayList<>();

    /**
     * Order matters here. The language must be known before any l call builds topic text, the
     * topics must exist before the directory is filled, and buildDirectoryPage must create
     * searchBox, tabBar and directoryScroll before text is set on the search box.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Defaults to 2 when nothing is stored; the stored value goes through
        // AppLanguage.normalize before use.
        language = AppLanguage.normalize(getSharedPreferences(
            "app_ui", MODE_PRIVATE).getInt("language", 2));
        // The side comes from preferences rather than the saved bundle, so it persists across
        // separate openings of the guide.
        showMachine = getSharedPreferences("app_ui", MODE_PRIVATE)
            .getBoolean(PREF_SHOW_MACHINE, false);
        // Bars take the page colour, and the light-status-bar flag requests dark status icons on
        // that light background.
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(PAPER);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Start with the keyboard hidden and resize the page when it appears.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // App list: A-01 to A-15 from addAppManual, A-16 and A-17 from the upgrade cards, A-18 for
        // safety. Device list: M-01 to M-15, then M-16 for safety. Reordering these calls changes
        // codes, icons, aliases and which topic gets the caution styling.
        addAppManual(appTopics);
        addUpgradeManual(appTopics);
        addSafetyManual(appTopics);
        addMachineManual(machineTopics);
        addSafetyManual(machineTopics);

        // Both pages are added with fillParams, so the visible page takes the full height and the
        // GONE one takes none.
        LinearLayout root = column();
        root.setBackgroundColor(PAPER);
        directoryPage = buildDirectoryPage();
        root.addView(directoryPage, fillParams());
        detailPage = column();
        detailPage.setVisibility(View.GONE);
        root.addView(detailPage, fillParams());
        // Lets the root take padding for the system bars, so the toolbar is not drawn under the
        // status bar.
        root.setFitsSystemWindows(true);
        setContentView(root);

        // setText fires the TextWatcher, which already refreshes the directory for the restored
        // query.
        if (savedState != null) {
            searchBox.setText(savedState.getString(STATE_QUERY, ""));
        }
        // Covers a fresh start, where no text change happens, and styles the tabs for the saved
        // side.
        refreshDirectory();
        // A code that matches no topic yields null, and the directory stays visible. The topic
        // reopens with an empty query, so highlighting from an earlier search is not restored.
        GuideTopic topicFromState = savedState == null
            ? null : findTopic(savedState.getString(STATE_TOPIC));
        if (topicFromState != null) {
            showTopic(topicFromState, "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The raw text is stored, not the normalised key, so the box shows exactly what was typed
        // after recreation.
        outState.putString(STATE_QUERY, searchBox.getText().toString());
        // Nothing is stored while the directory is showing, so a restore finds no code and stays
        // on the directory.
        if (openTopic != null) {
            outState.putString(STATE_TOPIC, openTopic.code);
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes through the same steps as the on-screen back buttons and leaves the
        // activity only when stepBack has nothing left to undo.
        if (!stepBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Undoes one level per call: first an open topic, then a non-empty search box; clearing the
     * box triggers a directory refresh through the watcher. Returns false when the directory shows
     * with an empty box, telling the caller to leave.
     */
    private boolean stepBack() {
        if (openTopic != null) {
            closeTopic();
            return true;
        }
        // Checks the raw length, so a box holding only spaces is cleared too, even though it does
        // not count as a search.
        if (searchBox.length() > 0) {
            searchBox.setText("");
            return true;
        }
        // Nothing left to undo: back handling is left to the caller.
        return false;
    }

    /**
     * Linear search over both lists by code; a null or unknown code gives null.
     */
    private GuideTopic findTopic(String code) {
        if (code == null) {
            return null;
        }
        for (GuideTopic topic : allTopics()) {
            if (topic.code.equals(code)) {
                return topic;
            }
        }
        return null;
    }

    /**
     * A new combined list with app topics first, so search results and findTopic meet app topics
     * before device ones.
     */
    private List<GuideTopic> allTopics() {
        List<GuideTopic> topics = new ArrayList<>(appTopics);
        topics.addAll(machineTopics);
        return topics;
    }

    /**
     * Builds the toolbar, a header with the search bar and tabs, and a scrolling list that takes
     * the remaining height.
     */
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

        // The list sits in a scroll view so refreshes can reset its position with scrollTo.
        directoryScroll = new ScrollView(this);
        directoryScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        directoryList = column();
        directoryList.setPadding(dp(14), dp(8), dp(14), dp(16));
        directoryScroll.addView(directoryList, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // fillParams gives the scroll view whatever height the toolbar and header leave.
        page.addView(directoryScroll, fillParams());
        return page;
    }

    /**
     * White bar holding the brand text, the localised page title and a back button that works
     * through stepBack.
     */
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
        // Weight 1 inside titleStack lets the title take the width left after the brand text;
        // titleStack itself takes the width the back button leaves.
        titleStack.addView(title, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(titleStack, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The back button keeps a fixed 64×48 dp size with a 12 dp gap; backParams gives the
        // detail header the same placement.
        bar.addView(backButton("guide.back"), backParams());
        return bar;
    }

    /**
     * The tag tells the directory and detail copies apart. A click steps back one level, and when
     * stepBack has nothing to undo the activity finishes.
     */
    private View backButton(String tag) {
        App2Button back = new App2Button(this);
        App2Style.pageBackButton(
            back, l("返回", "Back", "戻る"));
        back.setTag(tag);
        back.setOnClickListener(v -> {
            if (!stepBack()) {
                finish();
            }
        });
        return back;
    }

    /**
     * Fixed size rather than wrap content, so both back buttons line up whatever their label
     * length.
     */
    private LinearLayout.LayoutParams backParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            dp(64), dp(48));
        params.setMargins(dp(12), 0, 0, 0);
        return params;
    }

    /**
     * Rounded search field made of an icon, a single-line query box and a clear button that
     * appears once the box holds any characters.
     */
    private View buildSearchBar() {
        LinearLayout bar = row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(46));
        bar.setPadding(dp(12), 0, dp(2), 0);
        bar.setBackground(background(CARD, 12, 1, LINE));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.app2_search);
        bar.addView(icon, new LinearLayout.LayoutParams(dp(21), dp(21)));

        // Kept in a field because refreshDirectory, stepBack, hideKeyboard and the saved state all
        // read it.
        searchBox = new EditText(this);
        searchBox.setTag("guide.search");
        searchBox.setHint(l("搜索功能，如：音量、混音、升级",
            "Search, e.g. volume, mixing, update", "機能を検索：音量、ミキシング"));
        searchBox.setHintTextColor(MUTED);
        searchBox.setTextColor(INK);
        searchBox.setTextSize(15.0f);
        searchBox.setSingleLine(true);
        // A null background removes the EditText underline so the bar's rounded outline is the
        // only frame.
        searchBox.setBackground(null);
        searchBox.setPadding(0, dp(8), 0, dp(8));
        // The keyboard shows a search action. Results already update on each keystroke, so the
        // action only hides the keyboard, and returning true consumes it.
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            return true;
        });
        // Only afterTextChanged does work; the other two callbacks are required by the interface.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            // Rebuilds the results as the text changes and returns to the top so the first hit is
            // in view.
            @Override public void afterTextChanged(Editable s) {
                refreshDirectory();
                directoryScroll.scrollTo(0, 0);
            }
        });
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        queryParams.setMargins(dp(8), 0, 0, 0);
        bar.addView(searchBox, queryParams);

        // Starts hidden; refreshDirectory shows it whenever the box has any characters.
        clearSearch = text("×", 22, MUTED, false);
        clearSearch.setTag("guide.search.clear");
        clearSearch.setGravity(Gravity.CENTER);
        clearSearch.setContentDescription(l("清空搜索", "Clear search", "検索をクリア"));
        // Clearing goes through the watcher like typing, so the grid returns without any extra
        // call here.
        clearSearch.setOnClickListener(v -> searchBox.setText(""));
        clearSearch.setVisibility(View.GONE);
        bar.addView(clearSearch, new LinearLayout.LayoutParams(dp(44), dp(44)));
        return bar;
    }

    /**
     * Two equal-weight tabs: the literal "APP" and the localised device label. Tapping one selects
     * that side.
     */
    private View buildTabBar() {
        LinearLayout tabs = row();
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        tabs.setBackground(background(CARD, 12, 1, LINE));
        // The second argument is the side the tab selects, captured by its click listener.
        appTab = tabButton("APP", false);
        machineTab = tabButton(side(true), true);
        tabs.addView(appTab, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tabs.addView(machineTab, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return tabs;
    }

    /**
     * Overrides Button theme defaults so the tabs stay compact. Both minimum-height setters are
     * called because TextView and View each keep their own minimum. The minimum width is cleared,
     * and removing the state list animator drops the press elevation change.
     */
    private Button tabButton(String label, boolean machine) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(17.0f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setMinWidth(0);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setStateListAnimator(null);
        button.setOnClickListener(v -> selectSide(machine));
        return button;
    }

    /**
     * A tap on the side already shown is ignored. Otherwise the choice is stored asynchronously in
     * preferences, so the next opening starts on this side, and the grid is rebuilt from the top.
     */
    private void selectSide(boolean machine) {
        if (machine == showMachine) {
            return;
        }
        showMachine = machine;
        getSharedPreferences("app_ui", MODE_PRIVATE)
            .edit().putBoolean(PREF_SHOW_MACHINE, showMachine).apply();
        refreshDirectory();
        // The grid for the other side would otherwise open at the old scroll offset.
        directoryScroll.scrollTo(0, 0);
    }

    /**
     * The selected tab is filled with its accent and shows white text; the other is transparent
     * with muted text.
     */
    private void styleTab(Button button, boolean selected, int accent) {
        button.setSelected(selected);
        button.setTextColor(selected ? Color.WHITE : MUTED);
        button.setBackground(background(selected ? accent : Color.TRANSPARENT, 9, 0, 0));
    }

    /**
     * Rebuilds the directory from scratch for the current text and side. Example: "  Volume "
     * becomes the key "volume", so results show and the tabs hide. "   " becomes an empty key, so
     * the grid returns while the clear button, which checks raw length, stays visible.
     */
    private void refreshDirectory() {
        String query = searchKey(searchBox.getText().toString());
        boolean searching = !query.isEmpty();
        tabBar.setVisibility(searching ? View.GONE : View.VISIBLE);
        clearSearch.setVisibility(searchBox.length() > 0 ? View.VISIBLE : View.GONE);
        // Tabs are restyled on every refresh, which is why selectSide does not style them itself.
        styleTab(appTab, !showMachine, GUIDE_BLUE);
        styleTab(machineTab, showMachine, TEAL);

        // Removing old rows first means a refresh never stacks a second copy of the grid or
        // results.
        directoryList.removeAllViews();
        if (!searching) {
            // Without a key, only the selected side is shown, as a grid.
            addTopicGrid(showMachine ? machineTopics : appTopics);
            return;
        }
        addSearchResults(query);
    }

    /**
     * Lays topics out in rows of `columns` tiles. Example with 18 app topics: at normal font size,
     * 9 rows of two; at font scale 1.5, 18 rows of one.
     */
    private void addTopicGrid(List<GuideTopic> topics) {
        int columns = getResources().getConfiguration().fontScale
            > LARGE_FONT_SCALE ? 1 : 2;
        for (int first = 0; first < topics.size(); first += columns) {
            LinearLayout row = row();
            // With baseline alignment off, tiles whose titles wrap differently are not shifted
            // vertically; the MATCH_PARENT tile height stretches the shorter tile to the row
            // height.
            row.setBaselineAligned(false);
            // The weight sum equals the column count, so a lone tile in a short final row keeps
            // half the width. Example: 15 topics in two columns leave one tile, at half width, in
            // row 8.
            row.setWeightSum(columns);
            // Clamps the last row to the list end, so an odd count does not index past it.
            int end = Math.min(first + columns, topics.size());
            for (int i = first; i < end; i++) {
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
                // 5 dp gaps go between tiles in a row and between rows, never before the first of
                // either.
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

    /**
     * The tag "guide.topic.<code>" and a content description of code plus title identify the tile.
     * A click opens the topic with an empty query, so nothing is highlighted.
     */
    private View topicTile(GuideTopic topic) {
        // The safety topic is recognised by its accent and gets the warm background and border.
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
        // Added after the background is set, since the ripple goes into the foreground and leaves
        // the rounded background in place.
        addPressFeedback(tile);

        LinearLayout badge = column();
        badge.setGravity(Gravity.CENTER_HORIZONTAL);
        badge.setMinimumWidth(dp(36));
        badge.setPadding(dp(3), dp(3), dp(3), dp(2));
        // Icon badge on softColor, with the icon tinted and the code printed in the topic's
        // accent.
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
        // Overrides the 14 sp passed to text. Balanced breaking evens out the line lengths in the
        // narrow tile.
        title.setTextSize(13.5f);
        title.setLineSpacing(0, 1.08f);
        title.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMargins(dp(7), 0, 0, 0);
        tile.addView(title, titleParams);
        return tile;
    }

    /**
     * Badge background: plain white on caution tiles, whose own background is already tinted;
     * otherwise the side's soft colour.
     */
    private int softColor(GuideTopic topic) {
        if (topic.accent == CAUTION) {
            return CARD;
        }
        return topic.machine ? TEAL_SOFT : GUIDE_BLUE_SOFT;
    }

    /**
     * Puts the theme's selectable-item drawable in the foreground, giving touch feedback without
     * replacing the rounded background.
     */
    private void addPressFeedback(View view) {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        // resolveAttribute leaves resourceId at 0 when the attribute resolves to a direct value
        // rather than a resource; no foreground is set then.
        if (value.resourceId != 0) {
            view.setForeground(getDrawable(value.resourceId));
        }
    }

    /**
     * Collects hits in three passes, ranks 0 to 2, so results are ordered by match strength and,
     * within a rank, by allTopics order. matchRank gives each topic one rank, so no topic is added
     * twice.
     */
    private void addSearchResults(String query) {
        List<GuideTopic> hits = new ArrayList<>();
        // Title hits first, then alias hits, then body hits.
        for (int exactness = 0; exactness < 3; exactness++) {
            for (GuideTopic topic : allTopics()) {
                // The device safety topic M-16 has the same text as the app safety topic A-18;
                // leaving it out keeps one copy in the results.
                boolean hiddenFromSearch = topic.machine && topic.accent == CAUTION;
                if (!hiddenFromSearch && matchRank(topic, query) == exactness) {
                    hits.add(topic);
                }
            }
        }
        // The message shows the user's trimmed text rather than the lower-cased key. That text is
        // a format argument, so a % in it is printed as typed.
        if (hits.isEmpty()) {
            TextView empty = spacedText(String.format(Locale.ROOT, l(
                "没有找到“%s”。可以换个词试试。", "No results for “%s”. Try another word.",
                "「%s」は見つかりません。別の言葉をお試しください。"),
                searchBox.getText().toString().trim()), 14, MUTED, dp(8));
            directoryList.addView(empty);
            return;
        }
        // Count line above the cards, for example "3 found" in English.
        TextView count = text(String.format(Locale.ROOT, l("找到 %d 项",
            "%d found", "%d件見つかりました"),
            hits.size()), 13, MUTED, false);
        directoryList.addView(count);
        // resultParams is called per card, so each card gets its own params object with the 8 dp
        // top gap.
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
     * Returns the best place the key occurs: 0 for the title, 1 for the aliases, 2 for the body, 3
     * for nowhere. Texts are lower-cased with Locale.ROOT, as searchKey does. Example in English:
     * "volume" against "Adjust the volume" gives 0; "too loud", found only in A-04's aliases,
     * gives 1.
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
     * Turns typed text into the search key: trimmed and lower-cased with Locale.ROOT. Under
     * language 3 it first goes through TraditionalText.convert, the same call l applies to
     * displayed text for that language, so both sides of the comparison are converted the same
     * way.
     */
    private String searchKey(String value) {
        if (language == 3) {
            value = TraditionalText.convert(value);
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }


    /**
     * Builds a result card: a bold title, a side and code tag such as "APP A-04", and a body
     * excerpt with matches highlighted.
     */
    private View searchResult(GuideTopic topic, String query) {
        LinearLayout card = column();
        card.setTag("guide.result." + topic.code);
        card.setPadding(dp(13), dp(11), dp(13), dp(11));
        card.setBackground(background(Color.WHITE, 12, 1, LINE));
        card.setClickable(true);
        card.setFocusable(true);
        // The key is passed on, so the detail page highlights it and scrolls to the first match.
        card.setOnClickListener(v -> showTopic(topic, query));
        addPressFeedback(card);
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(topic.title, 16, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        // The tag uses the side's soft colour behind accent text, so device and app results can be
        // told apart in the mixed list.
        TextView tag = text(side(topic.machine) + " " + topic.code, 11, topic.accent, true);
        tag.setSingleLine(true);
        tag.setPadding(dp(6), dp(2), dp(6), dp(2));
        tag.setBackground(background(topic.machine ? TEAL_SOFT : GUIDE_BLUE_SOFT, 5, 0, 0));
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(-2, -2);
        tagLp.setMargins(dp(6), 0, 0, 0);
        top.addView(tag, tagLp);
        card.addView(top);
        // Created empty and then given the spanned snippet, because text() takes a String and
        // would drop the highlight spans.
        TextView snippet = spacedText("", 13, INK, dp(6));
        snippet.setText(snippet(topic, query));
        card.addView(snippet);
        return card;
    }

    // Cuts a short excerpt of the body around the first match, marking trimmed ends with ellipses.
    private CharSequence snippet(GuideTopic topic, String query) {
        // Runs of whitespace, including the blank lines between sections, become single spaces, so
        // the excerpt reads as one line and the indexes below refer to the collapsed text.
        String body = topic.body.replaceAll("\\s+", " ").trim();
        // -1 when the key occurs only in the title or aliases; the excerpt then starts at the
        // beginning.
        int index = body.toLowerCase(Locale.ROOT).indexOf(query);
        // Example: a match at index 50 in a 200-character body gives start 36 and end 100, shown
        // as "…" + 64 characters + "…". A match at index 5 gives start 0 and no leading ellipsis.
        int start = index < 0 ? 0 : Math.max(0, index - SNIPPET_LEAD);
        // A short body ends the excerpt at its own length, and then no trailing ellipsis is added.
        int end = Math.min(body.length(), start + SNIPPET_LENGTH);
        // The key may reappear in the excerpt or be cut at an edge; highlighted marks only what
        // remains in the shown text.
        String shownText = (start > 0 ? "…" : "") + body.substring(start, end) + (end < body.length() ? "…" : "");
        return highlighted(shownText, query);
    }

    /**
     * Marks each non-overlapping occurrence of query with SEARCH_HIT; the search resumes after the
     * end of the previous match, so "aaa" with "aa" gets one span. query must be non-empty,
     * because an empty string is found at the same index forever. Both callers pass only a
     * non-empty key.
     */
    private CharSequence highlighted(CharSequence source, String query) {
        SpannableString spannable = new SpannableString(source);
        // Matching runs on a lower-cased copy, and the spans go onto the original text at the same
        // indexes, so case does not stop a match.
        String lower = source.toString().toLowerCase(Locale.ROOT);
        int index = lower.indexOf(query);
        while (index >= 0) {
            spannable.setSpan(new BackgroundColorSpan(SEARCH_HIT), index,
                    index + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = lower.indexOf(query, index + query.length());
        }
        return spannable;
    }

    /**
     * Rebuilds the detail page for topic: a header, a new scroll view holding fresh renderer
     * content, and the navigation bar, then swaps page visibility. It works whether the detail
     * page is hidden or already showing another topic.
     */
    private void showTopic(GuideTopic topic, String query) {
        // Set first, so back handling and saved state reflect the new topic.
        openTopic = topic;
        // Hides any keyboard that a search left open.
        hideKeyboard();
        // Views of a previously shown topic are discarded before the new ones go in.
        detailPage.removeAllViews();
        detailPage.addView(buildTopicHeader(topic), matchWrap());
        detailScroll = new ScrollView(this);
        detailScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout content = column();
        content.setPadding(dp(14), dp(5), dp(14), dp(16));
        // The renderer fills only the padded content column; the header and navigation bar stay
        // fixed outside the scroll view.
        topic.content.accept(content);
        detailScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        detailPage.addView(detailScroll, fillParams());
        detailPage.addView(buildTopicNavigation(topic), matchWrap());
        // The directory page is only hidden, so its search text and scroll position are still
        // there on return.
        directoryPage.setVisibility(View.GONE);
        detailPage.setVisibility(View.VISIBLE);
        // A non-empty key arrives only from a search result; tiles and previous/next pass an empty
        // string.
        if (!query.isEmpty()) scrollToMatch(content, query);
    }

    /**
     * Returns to the directory as it was left. Clearing openTopic means the next back clears the
     * search or leaves.
     */
    private void closeTopic() {
        openTopic = null;
        detailPage.setVisibility(View.GONE);
        // Detail views are dropped; showTopic rebuilds them on the next opening.
        detailPage.removeAllViews();
        directoryPage.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the title, a coloured code tag and a position line such as "Device · Item 3 of 16",
     * taken from the topic's index in its own list. The back button here also goes through
     * stepBack.
     */
    private View buildTopicHeader(GuideTopic topic) {
        List<GuideTopic> side = topic.machine ? machineTopics : appTopics;
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(14), dp(6), dp(14), dp(6));
        header.setBackgroundColor(Color.WHITE);
        LinearLayout labels = column();
        labels.addView(text(topic.title, 18, INK, true));
        LinearLayout meta = row();
        meta.setGravity(Gravity.CENTER_VERTICAL);
        TextView codeTag = text(topic.code, 11, Color.WHITE, true);
        codeTag.setTag("guide.detail.code");
        codeTag.setSingleLine(true);
        codeTag.setPadding(dp(5), dp(1), dp(5), dp(1));
        codeTag.setBackground(background(topic.accent, 4, 0, 0));
        meta.addView(codeTag);
        TextView count = text(String.format(Locale.ROOT, l("%s · 第 %d 项，共 %d 项",
                "%s · Item %d of %d", "%s・%d／%d項目"), side(topic.machine),
                side.indexOf(topic) + 1, side.size()), 12, MUTED, false);
        count.setPadding(dp(6), 0, 0, 0);
        meta.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams metaLp = matchWrap();
        metaLp.setMargins(0, dp(3), 0, 0);
        labels.addView(meta, metaLp);
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(backButton("guide.detail.back"), backParams());
        return header;
    }

    /**
     * Previous and next stay within the topic's own list. At the first or last topic the matching
     * button is disabled and dimmed. Buttons are added left to right, and navigationButton adds
     * the left margin from the second child on, so this order fixes the spacing.
     */
    private View buildTopicNavigation(GuideTopic topic) {
        List<GuideTopic> side = topic.machine ? machineTopics : appTopics;
        int index = side.indexOf(topic);
        LinearLayout nav = row();
        nav.setPadding(dp(10), dp(8), dp(10), dp(8));
        nav.setBackgroundColor(Color.WHITE);
        addStepButton(nav, "guide.previous", "‹ " + l("上一节", "Previous", "前へ"),
                index > 0 ? side.get(index - 1) : null);
        // The middle Contents button is the primary, dark one and returns straight to the
        // directory, skipping the search-clearing step of stepBack.
        Button directory = navigationButton(nav, "guide.directory", l("目录", "Contents", "目次"), true);
        directory.setOnClickListener(v -> closeTopic());
        // Example: on A-18, index 17 + 1 equals the size 18, so Next is disabled.
        addStepButton(nav, "guide.next", l("下一节", "Next", "次へ") + " ›",
                index + 1 < side.size() ? side.get(index + 1) : null);
        return nav;
    }

    /**
     * A null target gives a dimmed, disabled button with no click listener. Otherwise the captured
     * target opens with an empty query.
     */
    private void addStepButton(LinearLayout bar, String tag, String label, GuideTopic target) {
        Button button = navigationButton(bar, tag, label, false);
        button.setEnabled(target != null);
        button.setAlpha(target == null ? 0.45f : 1f);
        if (target != null) button.setOnClickListener(v -> showTopic(target, ""));
    }

    /**
     * Adds an equal-weight bold button to bar. The primary button is dark teal with white text;
     * the others are soft teal with dark text.
     */
    private Button navigationButton(LinearLayout bar, String tag, String label, boolean primary) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setText(label);
        button.setTextSize(15f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? Color.WHITE : TEAL_DARK);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setStateListAnimator(null);
        button.setBackground(background(primary ? TEAL_DARK : TEAL_SOFT, 10, 0, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        // The first button gets no left margin, so the row's outer padding stays even.
        if (bar.getChildCount() > 0) lp.setMargins(dp(6), 0, 0, 0);
        bar.addView(button, lp);
        return button;
    }

    /**
     * Highlights each key occurrence in the new content and, if there are any, scrolls to the
     * first. Positions are valid only after layout, so the scroll runs in a one-shot global layout
     * listener. A key found only in the title or aliases marks nothing, and the page stays at the
     * top.
     */
    private void scrollToMatch(View root, String query) {
        List<TextView> matches = new ArrayList<>();
        markMatches(root, query, matches);
        if (matches.isEmpty()) return;
        TextView first = matches.get(0);
        // Captured locally, so the listener scrolls the scroll view it was attached to.
        ScrollView scrollView = detailScroll;
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Removed on the first call, so later layouts do not jump back to the match.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect rect = new Rect();
                first.getDrawingRect(rect);
                // Converts the match's bounds into the scroll view's coordinates.
                scrollView.offsetDescendantRectToMyCoords(first, rect);
                // Example at density 2: a match top of 500 px scrolls to 476, leaving 12 dp above
                // it; a match near the top clamps to 0.
                scrollView.scrollTo(0, Math.max(0, rect.top - dp(12)));
            }
        });
    }

    /**
     * Depth-first walk in child order, so the list is in reading order and its first entry is the
     * topmost match. Any TextView subclass counts, and matched views get their text replaced by a
     * highlighted copy.
     */
    private void markMatches(View view, String query, List<TextView> matches) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().toString().toLowerCase(Locale.ROOT).contains(query)) {
                textView.setText(highlighted(textView.getText(), query));
                matches.add(textView);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Group children are visited in index order, which keeps the reading order the caller
            // relies on.
            for (int i = 0; i < group.getChildCount(); i++) markMatches(group.getChildAt(i), query, matches);
        }
    }

    /**
     * Uses the search box's window token. Both pages share one window, so this also works from the
     * detail page. A null manager is skipped.
     */
    private void hideKeyboard() {
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    /**
     * Label for a side: the localised device name, or the literal "APP".
     */
    private String side(boolean machine) {
        return machine ? l("机器", "Device", "本体") : "APP";
    }

    /**
     * Creates a topic and appends it to target. The side comes from comparing target to
     * machineTopics by reference, and the list size picks the icon and code. Example: when the
     * third app topic is added the size is 2, giving APP_ICONS[2] and code "A-03". More topics
     * than icons make the array lookup throw.
     */
    private void addTopic(List<GuideTopic> target, String title, String body, Consumer<LinearLayout> renderer) {
        boolean machine = target == machineTopics;
        int icon = (machine ? MACHINE_ICONS : APP_ICONS)[target.size()];
        String code = String.format(Locale.ROOT, "%s-%02d", machine ? "M" : "A", target.size() + 1);
        // The shield is last in both icon arrays, so only the topic added at that position gets
        // CAUTION.
        int accent = icon == R.drawable.app2_shield ? CAUTION : machine ? TEAL : GUIDE_BLUE;
        // Aliases are looked up from the new code, so they follow the topic's position, not its
        // title.
        target.add(new GuideTopic(machine, code, title, icon, accent, body, searchAliases(code), renderer));
    }

    /**
     * Extra search words chosen by code, and so by list position. Codes that share a case get the
     * same words. Other codes get an empty string, which a non-empty key never matches.
     */
    private String searchAliases(String code) {
        switch (code) {
            case "M-01": return l("开机 关机 重启 解锁 按钮",
                    "power on power off restart unlock", "電源 再起動 解除");
            case "M-05": case "A-04": return l("声音小 声音大 太响 调音量",
                    "too quiet too loud", "音が小さい 音が大きい");
            case "M-11": case "A-01": return l("连不上 连接失败 配对",
                    "cannot connect pairing", "つながらない 接続できない ペアリング");
            case "M-12": return l("没电 充不进电 电量",
                    "low battery", "電池切れ 充電できない");
            case "M-16": case "A-18": return l("头晕 刺耳 不舒服 使用前确认",
                    "dizzy harsh discomfort before use", "めまい 不快 ご使用前の確認");
            case "A-03": return l("手机声音 看视频 没声音",
                    "phone sound video no sound", "動画 音が出ない");
            case "A-16": case "A-17": return l("新版本 升级",
                    "new version upgrade", "新しいバージョン アップデート");
            default: return "";
        }
    }

    // Adds the device manual topics; 0 means the section has no image.
    private void addMachineManual(List<GuideTopic> out) {
        // Device topics are added in order M-01 to M-15, and the aliases for M-01, M-05, M-11 and
        // M-12 depend on that order. Screenshots come from terminalImage in the reader's language.
        addGuideSection(out, l("按键与触摸操作速查", "Button and touch quick guide", "ボタン・タッチ操作早見表"), l(
            "【实体按键】（以下连续单击以触摸已锁定的主页为起点）\n• 第1次单击：解锁触摸操作。\n• 第2次单击：从主页进入主菜单。\n• 菜单或设置页中单击：返回主页，触摸保持解锁。\n• 返回主页后再单击：锁定触摸。\n• 双击：返回首页并锁屏。三击：显示当前状态总览；单击返回首页。\n• 长按：按住约3秒后释放可关机；持续按住约6秒会强制重启。\n\n【机器主触摸区】\n• 滑动：主页中调节音量；菜单中选择上一项或下一项。\n• 单击：菜单中返回上一层。为避免把双击误作返回，单击后会短暂等待约0.45秒。\n• 双击：主页进入菜单，菜单中确认当前项目或进入下一级。请在同一侧触摸区连续轻点两次；助听音量浮层显示时，在“耳机输出”和“MIC”调节之间切换。\n• 长按：当前不用于普通设置。\n\n【左右耳触摸区】\n需先佩戴对应耳机，并开启“助听器滑动调节”。\n• 第一次滑动仅唤醒音量界面，不改变音量；3秒内再次滑动才开始调节，停止操作后需重新唤醒。左右耳分别唤醒。\n• 向上/增大方向滑动：调高对应耳音量；向下/减小方向滑动：调低。\n• 双击：助听模式下切换该耳的“耳机输出/MIC”调节目标；音乐模式保持左右耳独立音量，远程 MIC 模式保持耳机输出。\n• 长按：助听模式下依次切换该耳的音质档位。",
            "[Physical button] (the sequence below starts on a touch-locked Home screen)\n• 1st press: unlock touch operation.\n• 2nd press: open the Main menu from Home.\n• Single-press in a menu or settings page: return to Home with touch unlocked.\n• Press once more after returning to Home: lock touch.\n• Double-press: return to Home and lock touch. Triple-press: show the current status summary; press once to return Home.\n• Press and hold: release after about 3 seconds to power off; keep holding for about 6 seconds to force a restart.\n\n[Main-unit touch area]\n• Swipe: adjust volume on Home; move to the previous or next item in a menu.\n• Single-tap: go back one level in menus. A short delay of about 0.45 seconds prevents a double-tap from returning early.\n• Double-tap: open the menu from Home, or confirm/open the selected menu item. Tap twice on the same touch strip. While a hearing-volume overlay is visible, switch the target between earpiece output and MIC.\n• Long-press: currently has no normal settings function.\n\n[Left/right earpiece touch area]\nThe corresponding earpiece must be worn and Earphone swipe control must be enabled.\n• The first swipe only wakes the volume display. Swipe again within 3 seconds to adjust; each ear wakes independently. After inactivity, wake the display again.\n• Swipe up/increase: raise that ear's volume; swipe down/decrease: lower it.\n• Double-tap: in Hearing mode, switch that ear between earpiece output and MIC. Music keeps independent left/right volume; Remote MIC stays on earpiece output.\n• Long-press: cycle that ear's tone profile in Hearing mode.",
            "【本体ボタン】（以下の連続短押しは、タッチがロックされたホーム画面から開始します）\n• 1回目の短押し：タッチ操作を解除します。\n• 2回目の短押し：ホームからメインメニューを開きます。\n• メニュー・設定画面で1回押す：ホームへ戻ります。タッチ操作は解除されたままです。\n• ホームへ戻った後にもう1回押す：タッチをロックします。\n• 2回続けて押す：ホームに戻り、タッチをロックします。3回：現在の状態一覧を表示します。1回押すとホームに戻ります。\n• 長押し：約3秒で離すと電源OFF、約6秒まで押し続けると強制再起動します。\n\n【本体メインタッチ部】\n• スライド：ホームでは音量を調整し、メニューでは前後の項目を選びます。\n• 1回タップ：メニューでは1つ前へ戻ります。ダブルタップの誤判定を防ぐため、約0.45秒待ってから戻ります。\n• ダブルタップ：ホームではメニューを開き、メニューでは選択項目を決定します。同じ側のタッチ部を続けて2回軽くタップしてください。集音音量調整の表示中は、イヤホン出力とMICの調整対象を切り替えます。\n• 長押し：通常設定では使用しません。\n\n【左右イヤホンのタッチ部】\n対象イヤホンを装着し、「イヤホンのスワイプ調整」を有効にしてください。\n• 最初のスライドは音量表示のみで、音量は変えません。3秒以内の次のスライドから調整します。左右は個別に操作を開始します。\n• 上／増加方向へスライド：その耳の音量を上げ、下／減少方向で下げます。\n• ダブルタップ：集音モードでは、その耳のイヤホン出力とMICを切り替えます。音楽は左右の個別音量、送信機はイヤホン出力のままです。\n• 長押し：集音モードで、その耳の音質設定を順番に切り替えます。"),
            terminalImage(R.drawable.guide_terminal_home_cn, R.drawable.guide_terminal_home_en, R.drawable.guide_terminal_home_ja));
        // Gallery topics show two captioned screenshots side by side instead of one centred image.
        addTerminalGallerySection(out, l("主页、锁定与佩戴提示", "Home, touch lock and wearing status", "ホーム・タッチロック・装着表示"), l(
            "主页显示模式、时间、温湿度和电池。触摸自动锁定后，方框内显示“锁屏中”，左上角会显示 L/R 佩戴标记及其耳机输出（喇叭）音量：黑底 L/R 表示已佩戴，带斜线的空心 L/R 表示未佩戴，旁边数字是对应耳朵的音量，不是 MIC 音量。佩戴状态变化只更新提示，不会自动解锁；请单击实体按键解锁。",
            "Home shows mode, time, temperature, humidity and battery. After touch lock, the framed label reads LOCKED and the upper-left L/R badges show wearing state and earpiece (speaker) output: a solid L/R means worn, while an outlined badge with a diagonal strike means not worn. The adjacent number is that ear's output level, not MIC volume. Wearing changes update the badge but do not unlock the controls; press the physical button once to unlock.",
            "ホームにはモード、時刻、温湿度、電池残量を表示します。タッチロック後、枠内に「ロック中」と表示され、左上のL/R表示で装着状態とイヤホン（スピーカー）出力音量を確認できます。黒地のL/Rは装着中、斜線付きの白抜きL/Rは未装着で、隣の数字はMICではなく各耳の出力音量です。装着状態が変わっても自動解除はされません。本体ボタンを1回押して解除してください。"),
            terminalImage(R.drawable.guide_terminal_home_cn, R.drawable.guide_terminal_home_en, R.drawable.guide_terminal_home_ja),
            l("机器主页", "Home", "本体のホーム画面"), terminalImage(R.drawable.guide_terminal_home_volume_cn, R.drawable.guide_terminal_home_volume_en, R.drawable.guide_terminal_home_volume_ja), l("锁定后的佩戴与音量", "Locked: wear and volume", "ロック中の装着・音量"));
        addGuideSection(out, l("进入菜单与基本操作", "Open the menu and navigate", "メニューと基本操作"), l(
            "触摸已解锁时，在主页双击主触摸区进入菜单；滑动选择项目，双击确认，单击返回上一层。单击返回会短暂等待约0.45秒，双击请在同一侧连续轻点两次。“电源”页面用于选择关机或重启；关机画面按关机寄语设置保留。“初始化”先选择执行，再确认是否继续。",
            "With touch unlocked, double-tap the main touch area on Home to open the menu. Swipe to select, double-tap to confirm, and single-tap to go back. A single-tap waits about 0.45 seconds; double-tap the same strip. Power offers shutdown or restart. The power-off screen follows the message setting. Initialize requires Execute followed by confirmation.",
            "タッチ解除中にホームでメインタッチ部をダブルタップすると、メニューが開きます。スライドで選び、ダブルタップで決定、1回タップで戻ります。戻る操作は約0.45秒待ってから実行されます。ダブルタップは同じ側を続けて2回タップしてください。「電源」で電源OFFまたは再起動を選びます。電源OFF後の画面はメッセージ設定に従います。「初期化」は実行を選んだ後、続行を確認します。"),
            terminalImage(R.drawable.guide_terminal_menu_cn, R.drawable.guide_terminal_menu_en, R.drawable.guide_terminal_menu_ja));
        addTerminalGallerySection(out, l("主菜单与设置顺序", "Main menu and settings order", "メインメニューと設定の順序"), l(
            "“设置”的菜单顺序为：1 场景模式、2 助听等级、3 耳机音量、4 麦克风音量、5 混音。原“音质调整”改为“助听等级”，滑动选择 【1】弱、【2】稍微弱、【3】标准、【4】稍微强、【5】强，双击确认。选择后双耳同步应用该级已保存的耳机、麦克风、增益和音色，并保存到机器。混音可选择不混音、左耳混音或右耳混音。",
            "Settings are ordered: 1 Scene, 2 Hearing level, 3 Earpiece volume, 4 Microphone volume, 5 Mixing. Hearing level replaces Sound quality. Swipe to choose 【1】Weak, 【2】Slightly weak, 【3】Standard, 【4】Slightly strong or 【5】Strong and double-tap to confirm. The selected level's saved earpiece, microphone, gain and tone settings are applied to both ears and saved on the device. Mixing offers None, Left or Right.",
            "「設定」の順序は、1 環境設定、2 集音レベル、3 イヤホン音量、4 マイク音量、5 ミキシングです。音質調整は集音レベルに変わりました。スライドで【1】弱・【2】やや弱・【3】標準・【4】やや強・【5】強を選び、ダブルタップで決定します。そのレベルに保存されたイヤホン・マイク・ゲイン・音色を両耳に適用し、本体に保存します。ミキシングは、なし・左耳・右耳から選べます。"),
            terminalImage(R.drawable.guide_terminal_main_menu_cn, R.drawable.guide_terminal_main_menu_en, R.drawable.guide_terminal_main_menu_ja),
            l("主菜单", "Main MENU", "メインメニュー"), terminalImage(R.drawable.guide_terminal_aid_menu_cn, R.drawable.guide_terminal_aid_menu_en, R.drawable.guide_terminal_aid_menu_ja), l("设置顺序", "Settings order", "設定の順序"));
        addGuideSection(out, l("佩戴与调节音量", "Wearing and volume", "装着と音量調整"), l(
            "主界面会显示左右耳佩戴状态。进入“助听设置”，分别调节左/右 MIC 音量和左/右耳机输出音量。首次佩戴请从较低音量开始，再逐级增加。",
            "The home screen shows the wearing state of each ear. Open Hearing settings to adjust left/right microphone level and left/right earpiece output separately. Start low when first wearing the device, then increase gradually.",
            "ホーム画面には左右の装着状態が表示されます。「設定」で左右のマイク音量とイヤホン出力を個別に調整します。初回は低い音量から始め、段階的に上げてください。"),
            terminalImage(R.drawable.guide_terminal_volume_cn, R.drawable.guide_terminal_volume_en, R.drawable.guide_terminal_volume_ja));
        addGuideSection(out, l("助听模式", "Hearing mode", "集音モード"), l(
            "位置：主机主页进入主菜单，在模式设置中选择“助听模式”。该模式用于日常环境收音；配置摘要会显示当前佩戴检测、聆听场景、自声调节、混音，以及左右耳机和 MIC 音量。在“助听设置”中可分别调整左右耳机与 MIC 音量；“助听等级”会将该级音色与增益同步用于双耳。改变后先试听再继续微调。",
            "Location: open the Main menu from the device Home screen, then select Hearing mode under Mode. Use this mode for everyday environmental listening. Configuration summary shows wear detection, listening scene, own-voice processing, sound mixing, and left/right earpiece and microphone levels. Adjust earpiece and microphone volumes separately under Hearing settings. Hearing level applies the level's tone and gain to both ears together. Listen before making another change.",
            "場所：本体のホームからメインメニューを開き、「モード切替」で「集音モード」を選びます。日常の周囲音を聞くためのモードです。設定一覧には、装着検出、環境、自声音処理、ミックス、左右のイヤホン／マイク音量が表示されます。「設定」で左右のイヤホンとマイク音量を個別に調整します。「集音レベル」は音色とゲインを両耳へ同時に適用します。変更後はしばらく聞いてから微調整してください。"),
            terminalImage(R.drawable.guide_terminal_mode_hearing_cn, R.drawable.guide_terminal_mode_hearing_en, R.drawable.guide_terminal_mode_hearing_ja));
        // An image of 0 gives this topic text only.
        addGuideSection(out, l("音乐模式", "Music mode", "音楽モード"), l(
            "位置：主机主页进入主菜单，在模式设置中选择“音乐模式”。该模式播放手机的蓝牙音乐和媒体声音；左右耳音乐音量可分别调节并独立保存，初始值均为 100%。没有声音时，先检查手机系统蓝牙中的音频连接；需要退出时切回“助听模式”。",
            "Location: open the Main menu from device Home, then select Music mode under Mode. This mode plays phone music and media over Bluetooth. Left and right music volume can be adjusted and saved independently, both starting at 100%. If there is no sound, check the phone's Bluetooth audio connection first. Select Hearing mode to exit.",
            "場所：本体のホームからメインメニューを開き、「モード切替」で「音楽モード」を選びます。スマートフォンの音楽やメディア音声をBluetoothで再生するモードです。左右の音楽音量は個別に調整・保存でき、初期値はいずれも100%です。音が出ない場合はスマートフォンのBluetoothオーディオ接続を確認し、終了時は「集音モード」に戻してください。"),
            0);
        addGuideSection(out, l("远程 MIC 模式", "Remote MIC mode", "送信機モード"), l(
            "位置：先打开远程 MIC 发射器，再从主机主菜单的模式设置中选择“远程 MIC 模式”。连接后，发射器采集的声音会送到助听器播放；主机主页会显示“远程 MIC / 已连接”和 2.4G 链路图标。关闭发射器后，信号默认持续中断约 60 秒会自动切回助听模式，并恢复此前保存的本机 MIC 音量；也可在模式设置中立即切回助听模式。",
            "Location: power on the Remote MIC transmitter first, then select Remote MIC mode under Mode in the device Main menu. Once linked, transmitter audio plays through the hearing aid. Device Home shows Remote MIC / Connected with the 2.4 GHz link icon. After the transmitter is turned off and its signal remains absent for about 60 seconds by default, the device returns to Hearing mode and restores the saved built-in microphone levels. You can also select Hearing mode immediately.",
            "場所：先に送信機の電源を入れ、本体のメインメニューにある「モード切替」で「送信機モード」を選びます。接続後、送信機が収音した音声を集音器で再生します。本体ホームには「送信機／接続済」と2.4 GHzリンクアイコンが表示されます。送信機を切り、信号が初期値で約60秒途切れると集音モードへ自動復帰し、保存済みの本体マイク音量を復元します。「集音モード」を選んですぐに終了することもできます。"),
            terminalImage(R.drawable.guide_terminal_mode_remote_mic_cn, R.drawable.guide_terminal_mode_remote_mic_en, R.drawable.guide_terminal_mode_remote_mic_ja));
        addGuideSection(out, l("助听等级与保存", "Hearing levels and saving", "集音レベルと保存"), l(
            "在机器“设置 › 助听等级”选择级别。五级出厂参数与 APP 的助听等级一致；通过 APP 修改某级后，机器再次选择该级会使用修改后的参数。已确认保存的等级和参数在关机、重启后保留。APP 的“恢复默认值”只恢复当前等级，不是整机初始化。",
            "Choose a level in device Settings > Hearing level. Its five factory profiles match the app. After editing a level in the app, selecting it on the device uses the edited settings. Confirmed levels and settings survive power-off and restart. The app's Restore defaults resets only the selected level, not the whole device.",
            "本体の「設定 › 集音レベル」で選択します。5段階の初期値はアプリと共通です。アプリで編集したレベルを本体で選ぶと、編集後の設定を使います。保存を確認したレベルと設定は電源オフ・再起動後も保持されます。アプリの「初期値に戻す」は選択中のレベルだけを戻し、本体全体の初期化は行いません。"),
            terminalImage(R.drawable.guide_terminal_hearing_level_cn, R.drawable.guide_terminal_hearing_level_en, R.drawable.guide_terminal_hearing_level_ja));
        addGuideSection(out, l("混音", "Mixing", "ミキシング"), l(
            "“混音”位于设置菜单第五项，选择不混音、左耳混音或右耳混音。",
            "Mixing is the fifth Settings item. Select None, Left or Right.",
            "「ミキシング」は設定メニューの5番目です。なし・左耳・右耳から選びます。"),
            terminalImage(R.drawable.guide_terminal_mix_menu_cn, R.drawable.guide_terminal_mix_menu_en, R.drawable.guide_terminal_mix_menu_ja));
        addGuideSection(out, l("蓝牙连接与音频播放", "Bluetooth and audio playback", "Bluetooth接続と音声再生"), l(
            "机器蓝牙默认保持开启。未连接时，主页底部不显示蓝牙图标；连接后显示蓝牙符号，中部左右各有一个小实心圆点。“蓝牙设置”仅保留手机配对：未配对时可开始配对，已配对时可查看设备或删除配对。助听、远程 MIC 和音乐模式下收到来电时都会先播放提示音，并由通话立即接管；通话结束后自动恢复之前的模式。",
            "Bluetooth stays on by default. The Bluetooth icon at the bottom of Home is hidden when disconnected. When connected, it appears with one small solid dot on each side of its center. Device Bluetooth settings contains only phone pairing: start pairing when empty, or view/delete the paired device. In Hearing, Remote MIC and Music modes, an incoming call plays an alert and immediately takes audio priority; the previous mode resumes when the call ends.",
            "本体のBluetoothは常時ONです。未接続時はホーム画面下部のBluetoothアイコンを表示しません。接続すると、アイコンの中央付近の左右に小さな黒い丸を1つずつ表示します。「Bluetooth」にはスマートフォンのペアリングだけが表示され、未登録時はペアリング開始、登録済み時は端末確認またはペアリング削除を選べます。集音・送信機・音楽の各モードで着信音を鳴らして通話へ直ちに切り替え、終了後は直前のモードへ自動復帰します。"),
            0);
        addTerminalGallerySection(out, l("电池充电、充满与休眠", "Charging, full battery and sleep", "充電・満充電・休止"), l(
            "接入充电时机器默认开机，且“充电时休眠”默认关闭。主页右下角电池图标内出现闪电符号，同时红色指示灯亮；充满后主页显示 100% 和满格电池，指示灯变为绿色。",
            "Connecting power turns the device on by default, and Charge sleep defaults to Off. A lightning symbol appears in the Home battery icon and the LED lights red; at full charge, Home shows 100% and the LED turns green.",
            "充電接続時は初期設定で本体が起動し、「充電中休止」は初期設定でOFFです。ホームの電池アイコン内に稲妻マークが現れ、赤色ランプが点灯します。満充電では100%と満量電池を表示し、ランプは緑色になります。"),
            terminalImage(R.drawable.guide_terminal_charging_cn, R.drawable.guide_terminal_charging_en, R.drawable.guide_terminal_charging_ja),
            l("主页充电符号", "Charging on Home", "ホームの充電表示"), terminalImage(R.drawable.guide_terminal_sleep_cn, R.drawable.guide_terminal_sleep_en, R.drawable.guide_terminal_sleep_ja), l("休眠状态", "Sleep", "休止状態"));
        addGuideSection(out, l("休眠、语言和机器设置", "Sleep, language and device settings", "休止・言語・本体設定"), l(
            "进入“系统设置”可管理蓝牙配对、耳滑控制、触摸休眠、整机休眠、显示语言和当前显示时间。中文默认 UTC+8、英文 UTC+2、日文 UTC+9。同版本正常关机、重启后恢复已保存的模式、音量、助听等级和参数。整机初始化恢复设备默认值；APP 恢复默认值只恢复当前助听等级。新版本升级的默认规则见软件升级说明。",
            "System settings manages pairing, ear-slide control, touch/device sleep, language and time. Chinese, English and Japanese default to UTC+8, UTC+2 and UTC+9. Normal power-off and restart on the same firmware restore saved mode, volume, hearing level and settings. Device Initialize restores device defaults; the app's Restore defaults affects only the selected hearing level. See Software updates for new-version defaults.",
            "「設定」でペアリング、イヤホンスライド、タッチ／本体休止、言語、時刻を設定します。中文・ENGLISH・日本語の初期時差はUTC+8・UTC+2・UTC+9です。同じバージョンでの通常の電源オフ・再起動では保存済みモード・音量・集音レベルと設定を復元します。本体の初期化は本体設定全体を、アプリの初期値に戻す操作は選択中の集音レベルだけを戻します。新バージョンの初期値は更新の説明を確認してください。"),
            terminalImage(R.drawable.guide_terminal_settings_cn, R.drawable.guide_terminal_settings_en, R.drawable.guide_terminal_settings_ja));
        addGuideSection(out, l("设备信息与销售区域", "Device information and sales region", "本機情報と販売地域"), l(
            "在机器“系统”→“设备信息”中查看品牌、型号、区域、完整版本和 MAC 地址。区域用于标注销售地，默认日本，可设为中国、日本、欧洲、北美、澳洲、东南亚或非洲。该字段独立保存；切换显示语言只翻译区域名称，不会更改销售区域、时间或声音设置。",
            "Open System > Device info to view the brand, model, region, full version and MAC address. Region identifies the sales destination and defaults to Japan. Available regions are China, Japan, Europe, North America, Australia, Southeast Asia and Africa. It is saved independently; changing the display language only translates its name and does not change the sales region, time or audio settings.",
            "本体の「設定」→「本機情報」でブランド、型番、地域、バージョン全体、MACアドレスを確認できます。地域は販売先を示し、初期値は日本です。中国、日本、ヨーロッパ、北米、オーストラリア、東南アジア、アフリカに対応します。表示言語とは別に保存され、言語を切り替えても地域名の表示が変わるだけで、販売地域・時刻・音声設定は変わりません。"),
            terminalImage(R.drawable.guide_terminal_device_info_cn, R.drawable.guide_terminal_device_info_en, R.drawable.guide_terminal_device_info_ja));
        addGuideSection(out, l("使用期限与剩余时间", "Usage term and time remaining", "利用期限と残り時間"), l(
            "在机器“系统”→“使用期限”中查看当前模式。页面中间放大显示剩余天数和小时，例如“7天 12小时”，与 APP 的设备详情采用相同计算；不足一小时显示“不足1小时”。下方显示起始日期和总时长。正常模式不显示此菜单；配置异常会显示对应提示。只累计开机时间（含待机），关机暂停，查看不会重新发放时长。",
            "Open System > Usage term on the device. The remaining days and hours appear prominently, for example 7D 12H, using the same calculation as App device details. Less than one hour is shown separately. The start date and total allowance appear below. This menu is hidden in Normal mode; configuration errors show a status message. Only powered-on time, including standby, counts; power-off pauses it. Viewing does not restart the allowance.",
            "本体の「システム」→「利用期限」で現在のモードを確認できます。中央に「7日 12時間」のように残り日数と時間を大きく表示し、アプリの本体詳細と同じ方法で計算します。1時間未満は別途表示します。下部に開始日と総利用時間を表示します。通常モードではこのメニューを表示せず、設定異常時は状態を表示します。待機を含む電源オン中のみ計時し、電源オフ中は停止します。確認だけでは利用時間は変更されません。"),
            terminalImage(R.drawable.guide_terminal_usage_cn, R.drawable.guide_terminal_usage_en, R.drawable.guide_terminal_usage_ja));
    }

    // Adds the fifteen APP topics, A-01 to A-15. addTopic takes APP_ICONS[target.size()], so the
    // order here follows the icons, and the upgrade and safety topics that onCreate adds next land
    // on A-16 to A-18. searchAliases keys A-01, A-03 and A-04 to the connection, phone-sound and
    // volume topics, so those three must keep their places.
    private void addAppManual(List<GuideTopic> out) {
        // Topics with figures pass them as the trailing varargs of addAppSection; topics without
        // figures pass none.
        addAppSection(out, l("连接助听器", "Connect the hearing aid", "集音器との接続"), l(
            "打开手机蓝牙，并允许 APP 使用附近设备（蓝牙）。APP 先用低功耗蓝牙搜索约 12 秒，未找到时再搜索一次，仍未找到时改用经典蓝牙搜索约 15 秒。列表只显示名称以 BOCO 或 HA6- 开头的助听器，名称最后 4 位取自设备地址末尾。点选后，APP 先确认该助听器仍在附近，再建立控制通道，状态依次显示“已连接，正在发现控制服务”和“蓝牙与控制通道已连接”。\n\n【断开与自动重连】\n助听器暂时离开范围、休眠或重启后，APP 会自动重连，状态中显示第几次（最多 5 次）。仍连不上时，请唤醒助听器后重新选择。验配或固件升级期间，通知栏显示“BoCo-HA 正在保持助听器连接”。\n\n【另一部手机正在控制】\n提示“设备正由另一部手机连接”时，可切换到本手机，状态显示“正在切换到本手机”。原手机会显示“控制已让给另一部手机，请手动连接”。提示“设备忙，请完成当前操作后重试”时，请先在原手机上完成当前操作。",
            "Turn on phone Bluetooth and allow the app to use nearby devices (Bluetooth). The app first scans with Bluetooth Low Energy for about 12 seconds, scans once more if nothing is found, and if there is still nothing, searches with classic Bluetooth for about 15 seconds. Only hearing aids whose names start with BOCO or HA6- are listed; the last 4 characters of the name come from the end of the device address. After you tap one, the app checks that it is still nearby and then opens the control channel; the status shows Connected, discovering control service and then Bluetooth and control channel connected.\n\n[Disconnection and automatic reconnection]\nWhen the hearing aid leaves range for a while, sleeps or restarts, the app reconnects by itself and shows the attempt number (up to 5). If it still cannot connect, wake the hearing aid and select it again. During fitting or a firmware update, the notification BoCo-HA is keeping the hearing aid connected stays in the status bar.\n\n[Another phone has control]\nIf the app reports that the device is connected to another phone, you can switch control to this phone; the status shows Switching to this phone. The other phone then reports that control was handed to another phone. If the device is busy, finish the current operation on the other phone first.",
            "スマートフォンのBluetoothをオンにし、アプリに付近のデバイス（Bluetooth）の使用を許可してください。アプリはまずBluetooth Low Energyで約12秒検索し、見つからない場合はもう一度検索し、それでも見つからない場合はクラシックBluetoothで約15秒検索します。一覧には名前がBOCOまたはHA6-で始まる集音器だけが表示され、名前の最後の4文字は機器アドレスの末尾です。選ぶと、アプリはその集音器が近くにあることを確認してから制御チャネルを開き、「接続済み、制御サービスを検索中」「Bluetoothと制御チャネルに接続済み」の順に表示します。\n\n【切断と自動再接続】\n集音器が一時的に範囲外になった場合や、休止・再起動した後は、アプリが自動で再接続し、何回目か（最大5回）を表示します。それでも接続できない場合は、集音器を起こしてから選び直してください。フィッティングやファームウェア更新中は、通知に「BoCo-HAが集音器との接続を維持しています」と表示されます。\n\n【別のスマートフォンが操作中】\n別のスマートフォンに接続中と表示された場合は、このスマートフォンへ操作を切り替えられます。元のスマートフォンには、操作が別のスマートフォンへ移ったことが表示されます。機器が使用中と表示された場合は、元のスマートフォンで現在の操作を終えてから再試行してください。"));
        // The wear figure shows the re-wear prompt that the second block describes.
        addAppSection(out, l("主页与佩戴状态", "Home and wearing status", "ホームと装着状態"), l(
            "连接后，主页显示助听器名称、左右耳电量和充电状态、每只耳朵是否佩戴、当前模式、音量和固件版本。尚未从助听器读到的数值显示为“--”，不会显示为 0。未连接时名称显示“未连接助听器”。\n\n【测试中耳机掉了】\n听力测试或试听时，助听器检测到耳机没有戴好，APP 会停声并提示“耳机掉了”：测到一半的进度都保留，刚才那一次回答不记下，戴好后会重新听这一声。按示意图重新佩戴，对应的耳朵显示“已戴好”后自动继续；也可以点“退出测试”。",
            "Once connected, Home shows the hearing aid's name, left and right battery and charging, whether each ear is worn, the current mode, volume and the firmware version. Values not yet read from the hearing aid show as --, never as 0. While nothing is connected, the name reads No hearing aid connected.\n\n[Earpiece came off during a test]\nDuring a hearing test or listening trial, if the hearing aid detects that an earpiece is not worn, the app stops the sound and shows Earpiece came off. Progress so far is kept; the last answer is not recorded and that sound is played again after you put the earpiece back. Re-wear it as pictured; when that ear shows Worn, the test continues by itself. You can also tap Exit test.",
            "接続後、ホームには集音器の名前、左右の電池残量と充電状態、各耳の装着状態、現在のモード、音量、ファームウェアのバージョンを表示します。集音器からまだ読み取っていない値は0ではなく「--」と表示します。未接続のときは名前の欄に未接続と表示します。\n\n【テスト中にイヤホンが外れた】\n聴力測定や試聴の途中で集音器がイヤホンの未装着を検出すると、アプリは音を止めて「イヤホンが外れました」と表示します。途中までの結果は残り、直前の回答は記録されず、装着し直した後にその音をもう一度再生します。図のとおり装着し直し、その耳が「装着済み」になると自動で再開します。「テストを終了」で終えることもできます。"),
            figure(appImage(R.drawable.guide_current_wear_cn, R.drawable.guide_current_wear_en,
                    R.drawable.guide_current_wear_ja),
                    l("测试中 › 耳机掉了", "During a test › Earpiece came off", "テスト中 › イヤホンが外れた")));
        addAppSection(out, l("手机声音与来电", "Phone sound and calls", "スマートフォンの音声と着信"), l(
            "APP 的控制连接使用低功耗蓝牙；手机的音乐、视频和通话声音还需要经典蓝牙音频配对。在 APP 中连接音乐蓝牙时，请确认手机弹出的配对提示，状态显示“音乐蓝牙已连接”后，手机媒体声音即从助听器播放。只完成控制配对时，APP 会提示并自动修复音频配对。显示“请在系统蓝牙设置中重新配对”时，请在手机系统蓝牙中删除该设备后重新配对。\n\n【来电】\n在手机设置中允许 BoCo-HA 读取通知后，APP 会把来电、通话中和挂断的状态发送给助听器，可在助听器上接听或挂断。响铃时，APP 通过音乐蓝牙在佩戴中的助听器上播放手机铃声；手机处于勿扰、静音或振动、铃声音量为 0 时不播放。\n\n【没有声音】\n先确认状态为“音乐蓝牙已连接”，再确认助听器已切到音乐模式。",
            "The app's control link uses Bluetooth Low Energy; phone music, video and call audio also need classic Bluetooth audio pairing. When you connect music Bluetooth in the app, confirm the pairing request on the phone. Once the status shows Music Bluetooth connected, phone media plays through the hearing aid. If only the control pairing exists, the app says so and repairs the audio pairing by itself. If it asks you to pair again in the system Bluetooth settings, remove the device there and pair it again.\n\n[Incoming calls]\nAfter you allow BoCo-HA to read notifications in the phone settings, the app sends ringing, in-call and ended states to the hearing aid, and calls can be answered or ended from the hearing aid. While the phone rings, the app plays the phone's ringtone on the worn hearing aid over music Bluetooth; not in Do Not Disturb, silent or vibrate mode, or with ring volume 0.\n\n[No sound]\nFirst check that the status is Music Bluetooth connected, then that the hearing aid is in Music mode.",
            "アプリの制御接続はBluetooth Low Energyを使います。スマートフォンの音楽・動画・通話の音声には、クラシックBluetoothのオーディオペアリングも必要です。アプリで音楽用Bluetoothを接続するときは、スマートフォンに表示されるペアリングを確認してください。音楽用Bluetoothに接続済みと表示されると、メディア音声が集音器から流れます。制御用のペアリングだけの場合は、アプリが表示したうえでオーディオペアリングを自動で修復します。システムのBluetooth設定で再ペアリングするよう表示された場合は、そこで機器を削除してからペアリングし直してください。\n\n【着信】\nスマートフォンの設定でBoCo-HAに通知へのアクセスを許可すると、着信・通話中・終了の状態を集音器へ送り、集音器で応答や終話ができます。着信中は音楽用Bluetoothを通じて、装着中の集音器でスマートフォンの着信音を鳴らします。おやすみモード、マナーモード（消音・バイブ）、着信音量0のときは鳴らしません。\n\n【音が出ない】\nまず音楽用Bluetoothに接続済みであることを、次に集音器が音楽モードであることを確認してください。"));
        // The volume controls sit in the hearing-level page, so both figures come from there.
        addAppSection(out, l("调节音量", "Adjust the volume", "音量の調整"), l(
            "音量在“助听等级”页的“双耳同步设置”中调节，对当前等级的两只耳朵同时生效：\n• 耳机音量：0～5 档。\n• 麦克风音量：0～5 档。\n• 增益：0～12 dB，每步 0.5 dB。\n• 降噪：调节环境噪声的抑制程度。\n点“−”或“+”每次调一步并立即发送；拖动滑块时随手应用，松手后保存。\n\n【单耳额外加强】\n两耳听感不同时，可在“单耳额外加强”中只给左耳或右耳加强，最多 +9 dB，换档时保留；“恢复为 0”清除两耳的加强。首次使用时按两耳的差距自动设置。\n\n声音太小或太大时，先一步一步调节，再考虑换一个助听等级。",
            "Volume is set under Both-ear settings on the Hearing level page and applies to both ears of the current level:\n• Earpiece volume: steps 0 to 5.\n• Microphone volume: steps 0 to 5.\n• Gain: 0 to 12 dB in 0.5 dB steps.\n• Noise: how strongly ambient noise is reduced.\nEach tap on − or + changes one step and is sent at once; dragging a slider applies as you move and saves when you let go.\n\n[Extra boost for one ear]\nIf the ears hear differently, Extra boost for one ear adds level to the left or right ear only, up to +9 dB, and is kept when you change levels. Reset to 0 clears the boost of both ears. On first use it is set from the difference between the ears.\n\nIf sound is too quiet or too loud, change it one step at a time before trying another hearing level.",
            "音量は「集音レベル」画面の「両耳共通設定」で調整し、現在のレベルの両耳に同時に適用されます。\n• イヤホン音量：0～5段階。\n• マイク音量：0～5段階。\n• ゲイン：0～12 dB、0.5 dB刻み。\n• 抑制：周囲の騒音を抑える強さ。\n「−」「+」は1回で1段階変わり、すぐに送信されます。スライダーは動かしている間に反映され、指を離すと保存されます。\n\n【片耳だけ強める】\n左右で聞こえ方が違う場合は、「片耳だけ強める」で左耳または右耳だけを最大 +9 dB 強められます。レベルを切り替えても保持され、「0に戻す」で両耳の追加分を消去します。初回は左右の差から自動で設定されます。\n\n音が小さすぎる・大きすぎる場合は、1段階ずつ調整してから別の集音レベルを試してください。"),
            figure(appImage(R.drawable.guide_current_volume_cn, R.drawable.guide_current_volume_en,
                    R.drawable.guide_current_volume_ja),
                    l("助听等级 › 双耳同步设置", "Hearing level › Both-ear settings", "集音レベル › 両耳共通設定")));
        // The five level names are the same as the device manual's hearing-level section.
        addAppSection(out, l("助听等级", "Hearing level", "集音レベル"), l(
            "助听等级共 5 级：【1】弱、【2】稍微弱、【3】标准、【4】稍微强、【5】强。每一级分别保存耳机音量、麦克风音量、增益、降噪和音色。点选某一级后，APP 读取该级的设置；修改后点“完成”，APP 写入助听器并回读确认，显示“已保存并应用”。在机器上选择同一级时使用相同的设置。\n\n“恢复默认”只把当前等级的音量、麦克风、降噪和音色恢复为默认值，其他等级不变。\n\n【无法调节时】\n提示“请切换到助听模式后重试”时，请先切换到助听模式；提示“设备暂不可调节，请稍后重试”时，稍候再试；提示“更新固件后可使用助听等级”时，请先更新固件。",
            "There are 5 hearing levels: 【1】Weak, 【2】Slightly weak, 【3】Standard, 【4】Slightly strong and 【5】Strong. Each level keeps its own earpiece volume, microphone volume, gain, noise reduction and tone. When you tap a level, the app reads its settings; after changing them, tap Done and the app writes them to the hearing aid, reads them back and shows Saved and applied. Choosing the same level on the device uses the same settings.\n\nRestore defaults resets only the current level's volume, microphone, noise reduction and tone; other levels stay unchanged.\n\n[If a level cannot be changed]\nIf asked to switch to Hearing mode, do that first. If the device is temporarily unavailable, try again shortly. If the app asks for a firmware update, update the firmware first.",
            "集音レベルは【1】弱・【2】やや弱・【3】標準・【4】やや強・【5】強の5段階です。各レベルにイヤホン音量、マイク音量、ゲイン、抑制、音色が個別に保存されます。レベルを選ぶとアプリがその設定を読み取り、変更後に「完了」を押すと集音器へ書き込んで読み戻しを確認し、「保存して適用しました」と表示します。本体で同じレベルを選ぶと同じ設定を使います。\n\n「初期値に戻す」は現在のレベルの音量・マイク・抑制・音色だけを初期値に戻し、他のレベルは変わりません。\n\n【調整できない場合】\n集音モードへの切り替えを求められた場合は先に切り替えてください。一時的に調整できない場合は、少し待ってから再試行してください。ファームウェア更新を求められた場合は、先に更新してください。"),
            figure(appImage(R.drawable.guide_current_hearing_level_cn, R.drawable.guide_current_hearing_level_en,
                    R.drawable.guide_current_hearing_level_ja),
                    l("助听等级", "Hearing level", "集音レベル")));
        // The mode and tone topics list their choices as comparison rows. Their bodies repeat the
        // rows after the intro so that search finds the row text too.
        String modeIntro = l(
                "在 APP 中选择模式后，APP 把新模式发送给助听器并反复读取，约 4 秒内读到新模式才显示为已切换；否则提示切换失败，助听器保持原模式。开始固件升级时，APP 会先切换到助听模式。",
                "After you choose a mode, the app sends it to the hearing aid and reads it back repeatedly; only when the new mode is read within about 4 seconds is it shown as switched. Otherwise the app reports a failure and the hearing aid keeps its mode. Starting a firmware update switches to Hearing mode first.",
                "モードを選ぶと、アプリは集音器へ送信して読み戻しを繰り返し、約4秒以内に新しいモードを読み取れた場合だけ切り替え済みと表示します。読み取れない場合は失敗と表示し、集音器は元のモードのままです。ファームウェア更新を開始すると、先に集音モードへ切り替わります。");
        // Name and description pairs. The renderer loop steps by two, so the array length must
        // stay even.
        String[] modes = {
                l("助听模式", "Hearing mode", "集音モード"),
                l("听周围的声音。助听等级只能在此模式下调整。", "Hear the sounds around you. Hearing levels can be changed only in this mode.", "周囲の音を聞きます。集音レベルはこのモードでのみ調整できます。"),
                l("音乐模式", "Music mode", "音楽モード"),
                l("听手机音乐和媒体声音，需要音乐蓝牙已连接。", "Hear phone music and media; music Bluetooth must be connected.", "スマートフォンの音楽やメディアを聞きます。音楽用Bluetoothの接続が必要です。"),
                l("远程 MIC 模式", "Remote MIC mode", "送信機モード"),
                l("播放远程 MIC 发射器收到的声音。发射器电量降到 20%、10%、5% 时各提示一次，充电时不提示。", "Play the sound picked up by the Remote MIC transmitter. The app warns once each when its battery falls to 20%, 10% and 5%, but not while it charges.", "送信機が収音した音声を再生します。送信機の電池が20%・10%・5%になると1回ずつ通知します。充電中は通知しません。")};
        // The figure is made once and captured by the renderer, which reuses it on every opening.
        GuideFigure modeFigure = figure(
                appImage(R.drawable.guide_current_mode_cn, R.drawable.guide_current_mode_en,
                        R.drawable.guide_current_mode_ja),
                l("主页 › 模式", "Home › Mode", "ホーム › モード"));
        // The searchable body joins the intro and all pairs. The renderer shows the intro as a
        // text block and each pair as a comparison row.
        addTopic(out, l("切换模式", "Switch modes", "モード切替"),
                modeIntro + "\n" + TextUtils.join("\n", modes), card -> {
            addStructuredDescription(card, modeIntro);
            for (int i = 0; i < modes.length; i += 2) addComparisonRow(card, modes[i], modes[i + 1]);
            addGuideFigures(card, modeFigure);
        });
        // Names and descriptions follow ToneSettings.NAMES and DESCRIPTIONS in the same order,
        // with the custom tone last as in the hearing-level page.
        String toneIntro = l(
                "在“助听等级”页的“音色”中点选一种音色，APP 立即把它应用到当前等级。曲线图显示音色与增益，左耳实线、右耳虚线。",
                "Under Tone on the Hearing level page, tap a tone and the app applies it to the current level at once. The chart shows tone and gain, left ear solid and right ear dashed.",
                "「集音レベル」画面の「音色」で音色を選ぶと、アプリは現在のレベルにすぐ適用します。グラフは音色とゲインを示し、左耳は実線、右耳は破線です。");
        // Seven name and description pairs, read by the renderer two entries at a time.
        String[] tones = {
                l("自然", "Natural", "ナチュラル"), l("保留原有听感", "Keeps the original sound", "元の聞こえ方を保ちます"),
                l("清晰轻盈", "Clear and light", "クリア・軽やか"), l("低音减弱 · 高音微增", "Less bass, slightly more treble", "低音を抑え、高音を少し強めます"),
                l("人声偏重", "Voice focus", "声を重視"), l("突出中频层次", "Brings out the mid range", "中音域を際立たせます"),
                l("柔和", "Soft", "やわらか"), l("减轻尖锐感", "Reduces sharpness", "鋭さを和らげます"),
                l("低音减弱", "Less bass", "低音控えめ"), l("减少低频厚重", "Reduces low-frequency heaviness", "低音の重さを減らします"),
                l("温暖饱满", "Warm and full", "あたたかく豊か"), l("低频略丰厚", "Slightly fuller bass", "低音を少し豊かにします"),
                l("我的自定义音色", "My custom tone", "マイカスタム音色"), l("使用在“精细调节”中保存的音色。", "Uses the tone saved in Fine tuning.", "「詳細調整」で保存した音色を使います。")};
        GuideFigure toneFigure = figure(
                appImage(R.drawable.guide_current_tone_cn, R.drawable.guide_current_tone_en,
                        R.drawable.guide_current_tone_ja),
                l("助听等级 › 音色", "Hearing level › Tone", "集音レベル › 音色"));
        // Same pattern as the mode topic, with the tone pairs as rows.
        addTopic(out, l("音色", "Tone", "音色"),
                toneIntro + "\n" + TextUtils.join("\n", tones), card -> {
            addStructuredDescription(card, toneIntro);
            for (int i = 0; i < tones.length; i += 2) addComparisonRow(card, tones[i], tones[i + 1]);
            addGuideFigures(card, toneFigure);
        });
        addAppSection(out, l("自动升降档", "Automatic level change", "自動レベル切替"), l(
            "“自动升降档”按助听器左右 MIC 测到的环境声音，自动升高或降低助听等级。请先连接并唤醒助听器。\n\n【设置步骤】\n1. 打开“启用自动升降档”，点“读取设备参数”。\n2. 在平常的环境中读取环境音量，作为升降档基准。“开始采集”只更新实时仪表，不改变基准。\n3. 设置升档：环境增加多少 dB、持续多少秒后升几档；降档同样设置。\n4. 设置允许的最低档位和最高档位，点“保存并应用”。\n\n升档阈值须高于降档阈值，最低档位不能超过最高档位。\n\n【我的规则】\n以规则设置时，点“＋ 新建规则”，选择升档或降档、相对基准或绝对 dB、连续观察时长和每次调整幅度。同类规则最多 2 条；保存后显示“已启用自动升降档”。",
            "Automatic level change raises or lowers the hearing level by itself, following the ambient sound measured by the hearing aid's left and right MICs. Connect and wake the hearing aid first.\n\n[Setting it up]\n1. Turn on Enable automatic level change and tap Read device settings.\n2. Read the ambient level in an everyday environment as the baseline. Start sampling only updates the live meters and does not change the baseline.\n3. Set the rise: how many dB louder, held for how many seconds, raises how many levels; set the drop the same way.\n4. Set the lowest and highest allowed level and tap Save and apply.\n\nThe rise threshold must be above the drop threshold, and the lowest level cannot exceed the highest.\n\n[My rules]\nWhen rules are used, tap + New rule and choose rise or drop, relative to the baseline or absolute dB, how long to observe and the step per change. Up to 2 rules of each kind; after saving, the app shows Automatic level change enabled.",
            "「自動レベル切替」は、集音器の左右のMICで測った周囲の音に合わせて、集音レベルを自動で上げ下げします。先に集音器を接続し、起動しておいてください。\n\n【設定の手順】\n1. 「自動レベル切替を有効にする」をオンにし、「設定読込」を押します。\n2. ふだんの環境で周囲の音量を読み取り、切替の基準にします。「収集開始」はリアルタイムのメーターを更新するだけで、基準は変わりません。\n3. 上げる条件（何dB大きくなり、何秒続いたら何段階上げるか）を設定します。下げる条件も同様です。\n4. 最小と最大のレベルを設定し、「保存・適用」を押します。\n\n上げるしきい値は下げるしきい値より高くし、最小レベルは最大レベルを超えないようにしてください。\n\n【マイルール】\nルールで設定する場合は「＋ 新規ルール」を押し、上げる・下げる、基準からの相対値・絶対dB、観察時間、1回の変更幅を選びます。同じ種類のルールは2件までです。保存すると自動レベル切替が有効になったと表示します。"));
        addAppSection(out, l("首次设置", "First-time setup", "初回設定"), l(
            "首次使用时，APP 显示“首次设置”：戴好助听器，听一组提示音，APP 会按你的听力调好声音。共 4 步，页面显示“第 1／4 步”等。\n1. 准备：连接助听器，戴好两只耳机，填写年龄、性别和听损情况，选择测试方式（年龄评估或渐变）。听损情况只影响开始的音量，不影响测试结果；超过 80 岁按 80 岁的参考开始测试。\n2. 测听：先左耳、再右耳，各 8 个声音，听到就点。\n3. 方案：APP 生成左右耳声音曲线并建议日常音量档，可以现在改，也可以以后在主页改。\n4. 生效：点“保存并启用”，APP 写入左右耳声音曲线和音量档，助听器重启一次，再核对设置一致，完成后自动回到主页。保存时请不要关闭 APP 和蓝牙，并按提示取下耳机。\n\n不需要时可选“以后再说”或“已在门店调好，不用设置”。保存失败时测听结果保留；重试时先读取助听器里的实际设置，再重新生成方案，不会重复叠加。",
            "On first use the app shows First-time setup: wear the hearing aid, listen to a set of tones, and the app adjusts the sound to your hearing. There are 4 steps, shown as Step 1/4 and so on.\n1. Prepare: connect the hearing aid, wear both earpieces, enter age, sex and degree of hearing loss, and choose the test method (age assessment or ramp). The degree of loss only sets the starting volume and does not change the results; above 80 years, the test starts from the 80-year reference.\n2. Test: left ear first, then right, 8 sounds each; tap when you hear one.\n3. Plan: the app creates left and right sound curves and suggests a daily volume level, which you can change now or later on Home.\n4. Apply: tap Save and enable. The app writes both curves and the volume level, the hearing aid restarts once, the settings are checked, and the app returns to Home. While saving, keep the app and Bluetooth on and take the earpieces off when asked.\n\nIf you do not need it, choose Later or Already adjusted in store. If saving fails, the test results are kept; a retry first reads the hearing aid's actual settings and builds the plan again, so nothing is applied twice.",
            "初めて使うと、アプリに「初回設定」が表示されます。集音器を装着して一連の音を聞くと、アプリが聞こえに合わせて音を調整します。4つのステップがあり、「ステップ 1／4」のように表示します。\n1. 準備：集音器を接続して両耳に装着し、年齢・性別・難聴の程度を入力し、測定方法（年齢評価または漸増）を選びます。難聴の程度は開始時の音量にだけ影響し、結果には影響しません。80歳を超える場合は80歳の基準で開始します。\n2. 測定：左耳、右耳の順に8音ずつ、聞こえたらタップします。\n3. プラン：アプリが左右の音のカーブを作り、普段の音量段階を提案します。今変えることも、後でホームで変えることもできます。\n4. 適用：「保存して有効にする」を押すと、アプリが左右のカーブと音量段階を書き込み、集音器が1回再起動し、設定が一致することを確認してからホームに戻ります。保存中はアプリとBluetoothを閉じず、案内に従ってイヤホンを外してください。\n\n不要な場合は「後で」または「店舗で調整済み」を選べます。保存に失敗しても測定結果は残ります。再試行では集音器の実際の設定を読み取ってからプランを作り直すため、重ねて適用されることはありません。"));
        addAppSection(out, l("听力测试", "Hearing test", "聴力測定"), l(
            "在“听阈测量”中选择：\n• 单点听阈：选择频点，单独测试。\n• 向导式验配：按步骤完成听阈测试，先填写试听者资料，再选“年龄评估模式”或“渐变模式”。\n\n【两种测试方式】\n年龄评估模式按年龄从合适的音量开始，每个声音回答听得到或听不到；每只耳朵测标准 8 个频点（250～8000 Hz），可追加精测频点。渐变模式中声音从无声慢慢变大，听到就点“听到了”；默认 30 秒，测试中可以加快、减慢或倒退 3 秒。\n\n【试听者资料】\n在“资料与记录 › 试听者资料”中添加、选择和管理试听者：姓名、出生日期和性别，出生日期不能晚于今天。\n\n请在安静的地方测试。有声音调到最大也没听到时，APP 会提示“先戴一段时间，再来测”，可以选择“两周后提醒我”。",
            "Under Hearing threshold, choose:\n• Single-point threshold: pick a frequency and test it alone.\n• Guided fitting: complete the threshold test step by step; fill in the listener's details, then choose Age assessment mode or Ramp mode.\n\n[The two test methods]\nAge assessment mode starts each sound at a volume suited to the age, and you answer heard or not heard; each ear is tested at the 8 standard frequencies (250 to 8000 Hz), and fine points can be added. In Ramp mode the sound rises slowly from silence; tap Heard it as soon as you hear it. It takes 30 seconds by default, and during the test you can speed up, slow down or go back 3 seconds.\n\n[Listener profiles]\nUnder Profiles and records › Listener profiles you add, choose and manage listeners: name, date of birth and sex; the date of birth cannot be later than today.\n\nTest in a quiet place. If a sound at maximum volume is still not heard, the app suggests wearing the hearing aid for a while before testing again, and can remind you in two weeks.",
            "「聴力測定」で次から選びます。\n• 単点測定：周波数を選んで個別に測定します。\n• ガイド付きフィッティング：手順に沿って測定します。試聴者の情報を入力してから、「年齢評価モード」または「漸増モード」を選びます。\n\n【2つの測定方法】\n年齢評価モードは年齢に合った音量から始め、音ごとに聞こえる・聞こえないで答えます。各耳で標準の8周波数（250～8000 Hz）を測り、詳細測定の周波数を追加できます。漸増モードでは無音から少しずつ大きくなり、聞こえたらすぐ「聞こえた」を押します。初期値は30秒で、測定中に速く・遅くしたり、3秒戻したりできます。\n\n【試聴者情報】\n「情報と記録 › 試聴者情報」で試聴者を追加・選択・管理します。氏名、生年月日、性別を入力し、生年月日は今日より後にはできません。\n\n静かな場所で測定してください。最大音量でも聞こえない音があった場合は、しばらく装着してから測り直すよう案内し、2週間後に通知することもできます。"));
        addAppSection(out, l("验配记录", "Fitting records", "フィッティング記録"), l(
            "“验配记录”列出已保存的测试，长按可选择删除，正在进行的记录不能删除。打开一条记录可查看试听者、测试日期、开始和结束时间、测试用时、测试的耳朵和测试音（纯音或啭音），以及“频点测试结果”表。\n\n【读表】\n每格显示实测值和与同龄人参考的差值：↑ 比参考好，↓ 比参考差；NR = 未响应，— = 暂无数值；小字为舒适值，≈ 为按听阈估算。点“参考年龄”可换一个年龄对比，不会修改原始测试数据或试听者资料。\n\n【更多操作】\n“复制完整记录”把记录复制为表格文本，可粘贴到电子表格；“逐点舒适试听”按此记录的频点试听；“关联频率曲线”列出由此记录生成的曲线。标为“示例数据”的记录仅供查看。",
            "Fitting records lists the saved tests; long-press to select and delete them. A record in progress cannot be deleted. Open a record to see the listener, test date, start and end time, duration, the ears tested and the test tone (pure or warble), and the frequency results table.\n\n[Reading the table]\nEach cell shows the measured value and its difference from the same-age reference: ↑ better than the reference, ↓ worse. NR means no response and — means no value yet; small figures are comfort values, and ≈ marks an estimate from the threshold. Tap Reference age to compare with another age; this changes neither the test data nor the listener profile.\n\n[More]\nCopy full record copies the record as table text that can be pasted into a spreadsheet. Point-by-point comfort listening plays this record's frequencies. Linked frequency curves lists the curves made from the record. Records marked as sample data are for viewing only.",
            "「フィッティング記録」には保存したテストが並び、長押しで選んで削除できます。実施中の記録は削除できません。記録を開くと、試聴者、測定日、開始・終了時刻、所要時間、測定した耳と測定音（純音またはウォーブル音）、周波数ごとの結果表を確認できます。\n\n【表の見方】\n各欄には実測値と同年齢の基準との差を表示します。↑は基準より良く、↓は基準より悪い値です。NRは無反応、—は値なしです。小さい数字は快適値、≈は聴力閾値からの推定です。「基準年齢」で別の年齢と比べても、元の測定データや試聴者情報は変わりません。\n\n【その他の操作】\n「記録をすべてコピー」で表形式のテキストとしてコピーし、表計算ソフトに貼り付けられます。「1点ずつ快適試聴」はこの記録の周波数で試聴します。「関連する周波数カーブ」にはこの記録から作られたカーブが並びます。サンプルデータと表示された記録は閲覧専用です。"),
            figure(appImage(R.drawable.guide_current_record_cn, R.drawable.guide_current_record_en,
                    R.drawable.guide_current_record_ja),
                    l("资料与记录 › 验配记录", "Profiles and records › Fitting records", "情報と記録 › フィッティング記録")));
        addAppSection(out, l("精细调节", "Fine tuning", "詳細調整"), l(
            "在“助听等级”页点“精细调节 ›”进入。选择左耳、右耳或双耳，在 12 个频段（250 Hz 以下 至 6～8 kHz）上下调节，或用“整体增减”一起调高调低；打开“双耳联动”时两耳同步。修改会立即应用试听；图中左耳实线、右耳虚线，轻点曲线显示操作，也可以切换“横屏调节”。\n\n【保存】\n点“保存为我的自定义音色”保存，之后可在“音色”中选择“我的自定义音色”。“恢复默认”会清除自定义音色。未保存就离开时，APP 提示“精细调节的修改还没有保存。”，可以保存、放弃或继续编辑。\n\n【低音调节】\n“低音调节”单独调整低音厚度和局部低频，保存后显示“低频参数已保存”。\n\n启用个人听力补偿时，补偿曲线不在此图显示。",
            "On the Hearing level page, tap Fine tuning ›. Choose the left ear, right ear or both, then move the 12 bands (below 250 Hz to 6–8 kHz) up or down, or use Overall to raise or lower them together; with Link both ears on, the ears change together. Changes are applied at once so you can listen. The chart shows the left ear solid and the right ear dashed; tap the curve to show its controls, or switch to landscape adjustment.\n\n[Saving]\nTap Save as my custom tone; afterwards My custom tone can be chosen under Tone. Restore defaults clears the custom tone. If you leave without saving, the app reminds you that the fine-tuning changes are not saved, and you can save, discard or keep editing.\n\n[Bass adjustment]\nBass adjustment sets bass thickness and local low frequencies separately and shows Low-frequency settings saved after saving.\n\nWhen personal hearing compensation is active, its curve is not shown in this chart.",
            "「集音レベル」画面で「詳細調整 ›」を押します。左耳・右耳・両耳を選び、12の帯域（250 Hz以下～6～8 kHz）を上下に調整するか、「全体の増減」でまとめて上げ下げします。「両耳連動」がオンのときは両耳が同時に変わります。変更はすぐに適用され、聞きながら調整できます。グラフは左耳が実線、右耳が破線で、カーブをタップすると操作が表示されます。横画面での調整にも切り替えられます。\n\n【保存】\n「マイカスタム音色として保存」で保存すると、「音色」で「マイカスタム音色」を選べます。「初期値に戻す」はカスタム音色を消去します。保存せずに離れようとすると、詳細調整の変更が保存されていないことを知らせ、保存・破棄・編集を続けるから選べます。\n\n【低音調整】\n「低音調整」では低音の厚みと部分的な低音域を個別に調整し、保存すると低音域の設定を保存したと表示します。\n\n個人の聴力補正が有効な場合、その補正カーブはこのグラフに表示されません。"),
            figure(appImage(R.drawable.guide_current_fine_cn, R.drawable.guide_current_fine_en,
                    R.drawable.guide_current_fine_ja),
                    l("助听等级 › 精细调节", "Hearing level › Fine tuning", "集音レベル › 詳細調整")));
        addAppSection(out, l("频率曲线", "Frequency curves", "周波数カーブ"), l(
            "“频率曲线”保存这台助听器用过的声音曲线。第一次点“读取出厂原始音色”时保留“初始备份基线”：它是当时的原始音色，包含当时的设置，不代表平直的 0 dB 曲线。之后验配生成的曲线也列在这里，正在使用的标为“当前使用”。连接助听器后点“确认当前曲线”读取并核对；确认前只显示上次使用的记录。\n\n【每条曲线可以】\n• 查看左右耳曲线、关联的验配记录和补偿比例。\n• 舒适试听：按关联验配记录的频点试听。\n• 修改名称。\n• 恢复此曲线或恢复初始备份基线：重新写入助听器，重启后回读核对。\n• 删除曲线记录（初始备份基线不能删除）。\n\n【生成新曲线】\n舒适试听后点“频率曲线应用”：“仅保存”只保留本次测试结果；“使用曲线”再选择补偿比例（默认 100%），点“保存并应用”。助听器更新音色后自动重启，请先取下耳机，重启后重新佩戴。",
            "Frequency curves keeps the sound curves this hearing aid has used. The first tap on Read factory original tone keeps the Initial backup baseline: the original tone at that time, including the settings then in use, not a flat 0 dB curve. Curves made by fitting are listed here too, and the one in use is marked Current. With the hearing aid connected, tap Confirm current curve to read and check it; until then only the last-used record is shown.\n\n[For each curve you can]\n• See the left and right curves, the linked fitting record and the compensation ratio.\n• Comfort listening: listen at the frequencies of the linked fitting record.\n• Rename it.\n• Restore this curve or restore the initial backup baseline: it is written to the hearing aid again and read back after the restart.\n• Delete the curve record (the initial backup baseline cannot be deleted).\n\n[Making a new curve]\nAfter comfort listening, tap Apply frequency curve: Save only keeps this test's results; Use curve then asks for a compensation ratio (100% by default) before Save and apply. The hearing aid updates its tone and restarts by itself; take the earpieces off first and put them back on after the restart.",
            "「周波数カーブ」には、この集音器で使った音のカーブが保存されます。最初に「工場出荷時の音色を読み取る」を押すと「初期バックアップ基準」を残します。これは当時の設定を含む元の音色で、平らな0 dBのカーブではありません。フィッティングで作ったカーブもここに並び、使用中のものには「使用中」と表示されます。集音器を接続して「現在のカーブを確認」を押すと読み取って照合します。確認するまでは前回使用した記録だけを表示します。\n\n【各カーブでできること】\n• 左右のカーブ、関連するフィッティング記録、補正率を見る。\n• 快適試聴：関連するフィッティング記録の周波数で試聴する。\n• 名前を変更する。\n• このカーブまたは初期バックアップ基準に戻す：集音器へ書き込み直し、再起動後に読み戻して確認します。\n• カーブの記録を削除する（初期バックアップ基準は削除できません）。\n\n【新しいカーブを作る】\n快適試聴の後に「周波数カーブを適用」を押します。「保存のみ」は今回の結果だけを残し、「カーブを使う」では補正率（初期値100%）を選んで「保存して適用」を押します。集音器は音色を更新して自動で再起動するため、先にイヤホンを外し、再起動後に装着し直してください。"),
            figure(appImage(R.drawable.guide_current_curve_cn, R.drawable.guide_current_curve_en,
                    R.drawable.guide_current_curve_ja),
                    l("资料与记录 › 频率曲线", "Profiles and records › Frequency curves", "情報と記録 › 周波数カーブ")));
        addAppSection(out, l("舒适试听与 A/B 试听", "Comfort listening and A/B trial", "快適試聴とA/B試聴"), l(
            "【逐点舒适试听】\n听阈测试后，可以逐个频点试听。每个频点从“实测听阈 + 试听起点”开始（默认 +15 dB，可在 0～30 dB 之间调整），按“太轻 →”“舒服 →”或“太响 →”调节，再点“确认舒适值”。结果自动保存到验配记录；所选耳机未佩戴时不会播放。\n\n【A/B 试听】\n在“本机方案与 A/B 试听”中，先点“读取并试听当前参数 A”，再点“备份当前值并试听目标 B”。每次写入前先备份，回读一致后才可确认。连续试听至少 10 秒，勾选“B 比 A 清晰或不差”“小声、正常声和稍大声均舒适”“没有啸叫、破音或刺耳”三项后，点“确认试听并保存 EQ”。只有 EQ 保存到设备；“停止试听 / 取消并回退”恢复原来的参数。\n\n这不是临床处方；出现刺耳、不适或啸叫时立即停止。",
            "[Point-by-point comfort listening]\nAfter a threshold test you can listen frequency by frequency. Each point starts at the measured threshold plus the starting offset (+15 dB by default, adjustable from 0 to 30 dB). Answer Too soft →, Comfortable → or Too loud →, then tap Confirm comfort level. Results are saved to the fitting record automatically; nothing plays while the chosen earpiece is not worn.\n\n[A/B trial]\nIn Device plan and A/B trial, first tap Read and listen to current settings A, then Back up and listen to target B. Every write is backed up first and can be confirmed only after the readback matches. Listen for at least 10 seconds, tick the three checks (B is clearer than A or no worse; quiet, normal and slightly loud sounds are all comfortable; no whistling, distortion or harshness), then tap Confirm and save EQ. Only the EQ is saved to the device; Stop / cancel and roll back restores the previous settings.\n\nThis is not a clinical prescription. Stop at once if the sound is harsh, uncomfortable or whistles.",
            "【1点ずつの快適試聴】\n聴力閾値の測定後、周波数ごとに試聴できます。各周波数は「実測の閾値＋試聴の開始値」（初期値 +15 dB、0～30 dBで調整可）から始まり、「小さい →」「ちょうどよい →」「大きい →」で調整してから「快適値を確定」を押します。結果はフィッティング記録に自動保存されます。選んだイヤホンを装着していないときは再生しません。\n\n【A/B試聴】\n「本体プランとA/B試聴」で、まず「現在の設定Aを読み取って試聴」、次に「現在値をバックアップして目標Bを試聴」を押します。書き込みの前には必ずバックアップし、読み戻しが一致してから確定できます。10秒以上続けて試聴し、「BはAより明瞭または同等」「小さい音・普通の音・やや大きい音がすべて快適」「ハウリング・音割れ・耳障りな音がない」の3項目を確認してから「試聴を確定してEQを保存」を押します。本体に保存されるのはEQだけです。「試聴を停止／取消して元に戻す」で元の設定に戻ります。\n\n臨床的な処方ではありません。耳障りな音や不快感、ハウリングがあればすぐに中止してください。"),
            figure(appImage(R.drawable.guide_current_trial_cn, R.drawable.guide_current_trial_en,
                    R.drawable.guide_current_trial_ja),
                    l("本机方案与 A/B 试听", "Device plan and A/B trial", "本体プランとA/B試聴")));
        // The app's language codes: 0 Chinese, 1 English, 2 Japanese (the default), 3 Traditional
        // Chinese, which is converted from the Chinese text.
        addAppSection(out, l("语言与时间", "Language and time", "言語と時刻"), l(
            "APP 可显示简体中文、English、日本語或繁體中文，默认为日本語；本说明书也按同一语言显示。连接后，APP 先读取助听器的显示语言，再按该语言的时区把当前时间同步到助听器：中文 UTC+8、English UTC+2、日本語 UTC+9。\n\n【更改助听器语言】\n在 APP 中更改助听器的显示语言后，助听器确认新语言，APP 再重新读取助听器时间。约 15 秒内没有确认时，助听器保持原来的语言和时间。助听器未就绪或正在升级固件时不能更改。",
            "The app can be shown in Simplified Chinese, English, Japanese or Traditional Chinese; Japanese is the default, and this manual follows the same language. After connecting, the app first reads the hearing aid's display language and then sets the hearing aid's clock to the current time in that language's time zone: Chinese UTC+8, English UTC+2, Japanese UTC+9.\n\n[Changing the hearing aid's language]\nWhen you change the hearing aid's display language in the app, the hearing aid confirms the new language and the app reads its time again. Without confirmation within about 15 seconds, the hearing aid keeps its previous language and time. It cannot be changed while the hearing aid is not ready or a firmware update is running.",
            "アプリは簡体字中国語・English・日本語・繁体字中国語で表示でき、初期値は日本語です。この説明書も同じ言語で表示されます。接続後、アプリはまず集音器の表示言語を読み取り、その言語の時差で現在時刻を集音器に同期します（中国語 UTC+8、English UTC+2、日本語 UTC+9）。\n\n【集音器の言語を変える】\nアプリで集音器の表示言語を変えると、集音器が新しい言語を確認し、アプリが時刻を読み直します。約15秒以内に確認されない場合、集音器は元の言語と時刻のままです。集音器の準備ができていないときやファームウェア更新中は変更できません。"));
    }

    // Adds the safe-adjustment manual topic.
    private void addSafetyManual(List<GuideTopic> topics) {
        // The texts are kept separate so each can go into its own styled box below.
        String introText = l(
                "按当前页面查找操作。图中数值和设备信息仅作示例，以实际显示为准。",
                "Find instructions by screen. Pictured values and device details are examples; use your actual readings.",
                "現在の画面に沿った操作案内です。図の数値・機器情報は例です。実際の表示を確認してください。");
        String firstUseBody = l(
                "初次使用和更换模式后，从较低音量开始，再逐级增加。",
                "Start at a low level for first use and after changing modes, then increase gradually.",
                "初めて使用するときやモード変更後は、音量を小さめに設定し、少しずつ上げてください。");
        String cautionBody = l(
                "出现刺耳、头晕、疼痛或明显不适时，立即降低音量并停止使用。",
                "Lower the volume and stop using the device immediately if sound is harsh or causes dizziness, pain or marked discomfort.",
                "強い刺激音、めまい、痛み、著しい不快感がある場合は、すぐに音量を下げて使用を中止してください。");
        String deviceCareBody = l(
                "升级和恢复设置时保持机器有电、手机靠近，不要中断蓝牙或强制关机。",
                "During updates or reset, keep the device powered and the phone nearby; do not interrupt Bluetooth or force power-off.",
                "更新・初期化中は本体の電源を確保し、スマートフォンを近くに置いて、Bluetooth切断や強制電源オフを行わないでください。");
        // Called once for each list, each call making its own topic that lands on the shield
        // position. The search body puts the three notices before the intro.
        addTopic(
                topics, l("安全调节", "Safe adjustment", "安全にお使いいただくために"),
                firstUseBody + "\n" + cautionBody + "\n" + deviceCareBody + "\n" + introText,
                card -> {
            // Render order: checklist, low-volume caution, red "do not" box for discomfort,
            // device-care caution, then the muted intro line.
            addMiniChecklist(card);
            addCautionBox(card, firstUseBody, false);
            addCautionBox(card, cautionBody, true);
            addCautionBox(card, deviceCareBody, false);
            card.addView(spacedText(introText, 14, MUTED, dp(12)));
        });
    }

    /**
     * Adds two step-by-step cards to the app list, one for updating the app and one for the
     * firmware.
     */
    private void addUpgradeManual(List<GuideTopic> list) {
        // The app and firmware cards share one summary and the Software updates figure.
        String summary = l("同一个框同时显示固件与 APP，分别检查和升级",
                "One card shows Firmware and APP; check and update each separately",
                "同じカードに本体とAPPを表示し、個別に確認・更新します");
        String versionLocation = l("设置 › 软件升级", "Settings › Software updates", "設定 › ソフトウェア更新");
        // A single figure object is shared by both cards; each renderer adds its own image view
        // from it.
        GuideFigure versionFigure = figure(
                appImage(R.drawable.guide_current_updates_cn, R.drawable.guide_current_updates_en,
                        R.drawable.guide_current_updates_ja),
                versionLocation);

        // Each card gets a title, a goal line, four numbered steps, a success line and a warning.
        // The shared summary is appended to the searchable body and shown under the card.
        addUpgradeCard(list, summary,
                versionFigure, l("更新 BoCo-HA APP", "Update the BoCo-HA app", "BoCo-HAアプリを更新する"),
                l("设置 › 软件升级 › APP", "Settings › Software updates › APP", "設定 › ソフトウェア更新 › APP"),
                new String[]{
                        l("连接稳定网络，在“软件升级”框下半部的 APP 区域点击“检查更新”。", "Use a stable network. In the APP section of the shared Software updates card, tap Check for updates.", "安定したネットワークに接続し、ソフトウェア更新カード下部のAPP欄で更新を確認します。"),
                        l("发现新版本后等待下载和校验完成，再点击深色的“点击安装”。如显示“已是最新版本”，无需重复下载。", "If an update is available, wait for download and verification, then tap the dark Tap to install button. If it reports Up to date, no download is needed.", "更新がある場合はダウンロードと検証を待ち、濃い色のインストールボタンを押します。最新と表示された場合、再ダウンロードは不要です。"),
                        l("按 Android 安装界面完成安装。首次提示允许此来源时，为 BoCo-HA 开启安装权限后返回继续。", "Complete the Android installation. If asked, allow installation from BoCo-HA and return to continue.", "Androidの画面でインストールします。許可を求められた場合はBoCo-HAからのインストールを許可し、戻って続行します。"),
                        l("重新打开 BoCo-HA，核对 APP 的当前版本已更新。", "Reopen BoCo-HA and check the current APP version.", "BoCo-HAを再度開き、APPの現在のバージョンが更新されたことを確認します。")
                },
                l("安装完成，重新打开后的 APP 当前版本与目标版本一致。", "Installation completes and the reopened app shows the target version.", "インストール完了後に開いたアプリのバージョンが対象と一致します。"),
                l("下载完成不等于安装完成；请完成 Android 安装步骤。",
                        "Downloading alone does not install the update; finish the Android installation.",
                        "ダウンロードだけでは更新されません。Androidでのインストールも完了してください。"));

        addUpgradeCard(list, summary,
                versionFigure, l("更新 HA-6A1 固件", "Update HA-6A1 firmware", "HA-6A1のファームウェア更新"),
                l("设置 › 软件升级 › 固件", "Settings › Software updates › Firmware", "設定 › ソフトウェア更新 › ファームウェア"),
                new String[]{
                        l("连接正确的助听器，核对设备名称、MAC 地址和当前版本；保持设备电量充足，手机靠近设备。", "Connect the correct hearing aid and verify its name, MAC address and current version. Keep it charged and the phone nearby.", "正しい本体へ接続し、機器名・MACアドレス・現在のバージョンを確認します。十分な電池残量を確保し、スマートフォンを近くに置きます。"),
                        l("在“软件升级”框上半部的固件区域点击“检查更新”，等待固件下载和校验。下载完成后主要按钮变为深色“开始安全升级”。", "In the Firmware section at the top of Software updates, tap Check for updates and wait for download and verification. The main action then becomes the dark Start safe update button.", "ソフトウェア更新カード上部のファームウェア欄で更新を確認し、ダウンロードと検証を待ちます。完了すると安全に更新を開始する濃い色のボタンになります。"),
                        l("点击“开始安全升级”，阅读确认窗口并继续。进度百分比显示在进度条中；传输期间保持 APP 前台运行，不要断开蓝牙、调节音量或关闭机器。", "Tap Start safe update, review the confirmation and continue. The percentage is inside the progress bar. Keep the app in the foreground and do not disconnect Bluetooth, change volume or turn off the device during transfer.", "安全な更新の開始を押し、確認内容を読んで続行します。割合は進捗バー内に表示します。転送中はアプリを前面に保ち、Bluetooth切断・音量操作・本体の電源オフを行わないでください。"),
                        l("到 100% 后继续等待设备重启、重新连接及版本回读。确认当前固件版本与目标版本一致。", "After 100%, wait for restart, reconnection and version readback. Verify that current firmware matches the target version.", "100%後も再起動・再接続・バージョンの読み戻しを待ち、現在のバージョンが対象と一致することを確認します。")
                },
                l("设备重连且版本回读一致，才表示升级完成。已保存的助听等级定义、音量、增益、音色和试用剩余时间保留。新固件版本按既有升级规则恢复触摸/整机休眠、运动检测、佩戴阈值及工程 EQ 的升级默认值，请升级后核对这些设置。开始升级会先切换到助听模式，完成后也请核对模式。",
                        "Completion requires reconnection and matching version readback. Saved hearing-level profiles, volume, gain, tone and trial balance are retained. Under the existing new-version policy, touch/device sleep, motion detection, wear thresholds and engineering EQ use upgrade defaults; check these settings afterward. Starting the update switches to Hearing mode, so also check the mode after completion.",
                        "再接続とバージョンの一致で完了を確認します。保存済みの集音レベル設定・音量・ゲイン・音色・お試し残量は保持されます。新バージョンでは従来の更新規則によりタッチ／本体休止、動作検知、装着閾値、エンジニアリングEQを更新時の初期値へ戻します。更新後に確認してください。開始時は集音モードに切り替わるため、完了後もモードを確認してください。"),
                l("若提示失败，请按当前提示处理并确认连接后重试；不要把下载完成或进度 100% 当作最终升级成功。",
                        "If an error appears, follow its instructions and check the connection before retrying. Download completion or 100% progress alone is not final success.",
                        "失敗時は表示された案内に従い、接続を確認して再試行します。ダウンロード完了や100%の表示だけでは更新完了ではありません。"));
    }

    /**
     * Topic whose detail is the formatted body plus, unless imageRes is 0, one centred device
     * screenshot.
     */
    private void addGuideSection(List<GuideTopic> target, String title, String body, int imageRes) {
        addTopic(target, title, body, parent -> {
            addStructuredDescription(parent, body);
            if (imageRes != 0) addResourceImage(parent, imageRes);
        });
    }

    /**
     * Like addGuideSection, but with two captioned images sharing one row equally; the right image
     * gets the 10 dp gap.
     */
    private void addTerminalGallerySection(List<GuideTopic> target, String title, String body,
                                           int leftImage, String leftCaption, int rightImage, String rightCaption) {
        addTopic(target, title, body, parent -> {
            addStructuredDescription(parent, body);
            LinearLayout row = row();
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.setMargins(0, dp(12), 0, 0);
            parent.addView(row, rowLp);
            addTerminalGalleryItem(row, leftImage, leftCaption, false);
            addTerminalGalleryItem(row, rightImage, rightCaption, true);
        });
    }

    /**
     * Puts the caption above an image scaled to the item width; adjustViewBounds keeps its aspect
     * ratio.
     */
    private void addTerminalGalleryItem(LinearLayout row, int imageRes, String caption, boolean leftMargin) {
        LinearLayout item = column();
        TextView label = text(caption, 13, MUTED, true);
        label.setGravity(Gravity.CENTER);
        item.addView(label, new LinearLayout.LayoutParams(-1, -2));
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(imageRes);
        image.setBackground(background(Color.WHITE, 16, 1, LINE));
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(-1, -2);
        imageLp.setMargins(0, dp(6), 0, 0);
        item.addView(image, imageLp);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        if (leftMargin) itemLp.setMargins(dp(10), 0, 0, 0);
        row.addView(item, itemLp);
    }

    /**
     * Body plus full-width app screenshots; figures may be empty.
     */
    private void addAppSection(List<GuideTopic> target, String title, String body,
                               GuideFigure... figures) {
        addTopic(target, title, body, parent -> {
            addStructuredDescription(parent, body);
            addGuideFigures(parent, figures);
        });
    }

    /**
     * Device screenshots are shown 176 dp wide and centred under a blue "screen reference" badge.
     */
    private void addResourceImage(LinearLayout parent, int imageRes) {
        LinearLayout badgeRow = row();
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(this);
        bar.setBackgroundColor(GUIDE_BLUE);
        badgeRow.addView(bar, new LinearLayout.LayoutParams(dp(3), dp(16)));
        TextView badge = text(l("画面位置示例", "SCREEN REFERENCE", "画面位置の例"), 12, GUIDE_BLUE, true);
        badge.setPadding(dp(7), 0, 0, 0);
        badgeRow.addView(badge);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(-1, -2);
        badgeLp.setMargins(0, dp(14), 0, 0);
        parent.addView(badgeRow, badgeLp);
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(l("对应操作的画面位置示例", "Screen reference for this operation", "操作箇所の画面例"));
        image.setBackground(background(Color.WHITE, 16, 1, LINE));
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        image.setImageResource(imageRes);
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(dp(176), -2);
        imageLp.gravity = Gravity.CENTER_HORIZONTAL;
        imageLp.setMargins(0, dp(7), 0, 0);
        parent.addView(image, imageLp);
    }

    private GuideFigure figure(int imageRes, String caption) {
        return new GuideFigure(imageRes, caption);
    }

    /**
     * Null arrays, null entries and zero resources are skipped, so an app section may be given no
     * figures.
     */
    private void addGuideFigures(LinearLayout parent, GuideFigure... figures) {
        if (figures == null) return;
        for (GuideFigure figure : figures) {
            if (figure == null || figure.resource == 0) continue;
            addLocalFigure(parent, figure);
        }
    }

    /**
     * A header with the badge and location caption, then the screenshot at full width.
     */
    private void addLocalFigure(LinearLayout parent, GuideFigure figure) {
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(this);
        bar.setBackgroundColor(GUIDE_BLUE);
        header.addView(bar, new LinearLayout.LayoutParams(dp(3), dp(16)));
        TextView badge = text(l("界面示例", "SCREEN EXAMPLE", "画面例"), 11, GUIDE_BLUE, true);
        badge.setPadding(dp(7), 0, 0, 0);
        header.addView(badge);
        TextView caption = text(figure.location, 12, INK, true);
        caption.setPadding(dp(8), 0, 0, 0);
        header.addView(caption, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.setMargins(0, dp(14), 0, 0);
        parent.addView(header, headerLp);
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(figure.resource);
        image.setContentDescription(figure.location);
        image.setBackground(background(Color.WHITE, 14, 1, LINE));
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(-1, -2);
        imageLp.setMargins(0, dp(7), 0, 0);
        parent.addView(image, imageLp);
    }

    /**
     * Lays a body out as white cards: blank lines split it into blocks and single newlines into
     * lines. Example: "[No sound]\nFirst check..." becomes a card titled "No sound" with one line.
     * A block whose only line is bracketed stays ordinary text, since a title needs at least one
     * more line after it.
     */
    private void addStructuredDescription(LinearLayout parent, String body) {
        if (body == null || body.trim().isEmpty()) return;
        // The pattern also treats lines holding only spaces as block separators.
        String[] blocks = body.trim().split("\\n\\s*\\n");
        for (String rawBlock : blocks) {
            String block = rawBlock.trim();
            if (block.isEmpty()) continue;
            LinearLayout section = column();
            section.setPadding(dp(12), dp(10), dp(12), dp(10));
            section.setBackground(background(Color.WHITE, 8, 1, LINE));
            String[] lines = block.split("\\n");
            int start = 0;
            if (lines.length > 1 && isBlockTitle(lines[0])) {
                // Removes every bracket character of both styles, not only the outer pair.
                String title = lines[0].replace("【", "").replace("】", "").replace("[", "").replace("]", "").trim();
                section.addView(text(title, 14, TEAL_DARK, true));
                start = 1;
            }
            for (int i = start; i < lines.length; i++) {
                String value = lines[i].trim();
                // Empty lines inside a block are dropped instead of becoming blank text views.
                if (value.isEmpty()) continue;
                TextView lineView = text(value, 14, INK, false);
                lineView.setLineSpacing(dp(2), 1.13f);
                // The 4 dp gap goes only between lines, not above the first line after a title.
                if (i > start) lineView.setPadding(0, dp(4), 0, 0);
                section.addView(lineView);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, dp(9), 0, 0);
            parent.addView(section, lp);
        }
    }

    /**
     * True for a line wrapped in 【】 or [] after trimming; a null line counts as empty and is not a
     * title.
     */
    private boolean isBlockTitle(String line) {
        String value = line == null ? "" : line.trim();
        return (value.startsWith("【") && value.endsWith("】")) ||
                (value.startsWith("[") && value.endsWith("]"));
    }

    /**
     * The searchable body joins goal, steps, success, warning and keywords, one per line. The
     * detail shows a card with the goal header, numbered steps, a green completion box and an
     * orange caution, then the keywords and the figure.
     */
    private void addUpgradeCard(List<GuideTopic> target, String keywords, GuideFigure figure,
                                String title, String goal, String[] steps, String success, String warning) {
        addTopic(target, title, goal + "\n" + TextUtils.join("\n", steps) + "\n" +
                success + "\n" + warning + "\n" + keywords, parent -> {
            LinearLayout goalBox = card();
            LinearLayout goalHead = row();
            goalHead.setGravity(Gravity.CENTER_VERTICAL);
            goalHead.setPadding(dp(11), dp(9), dp(11), dp(9));
            goalHead.setBackground(background(GUIDE_BLUE_SOFT, 8, 0, 0));
            goalHead.addView(text("●", 10, GUIDE_BLUE, true));
            TextView goalText = text(goal, 14, GUIDE_BLUE, true);
            goalText.setPadding(dp(8), 0, 0, 0);
            goalHead.addView(goalText, new LinearLayout.LayoutParams(0, -2, 1.0f));
            LinearLayout.LayoutParams goalLp = new LinearLayout.LayoutParams(-1, -2);
            goalLp.setMargins(0, dp(10), 0, dp(2));
            goalBox.addView(goalHead, goalLp);

            // Steps are numbered from 1; each step except the last gets the connector line down to
            // the next badge.
            for (int i = 0; i < steps.length; i++) addNumberedStep(goalBox, i + 1, steps[i], i < steps.length - 1);
            addResultBox(goalBox, success);
            addCautionBox(goalBox, warning, false);

            LinearLayout.LayoutParams goalCardLp = cardParams();
            goalCardLp.setMargins(0, dp(9), 0, dp(10));
            parent.addView(goalBox, goalCardLp);
            // The shared summary appears under the card, so the text that search matched is also
            // on the page.
            parent.addView(spacedText(keywords, 13, MUTED, dp(4)));
            addGuideFigures(parent, figure);
        });
    }

    /**
     * A round teal number badge in a 34 dp column beside the text. A connector draws a 22 dp line
     * under the badge and adds bottom padding. Only step 1 gets a top margin, so later steps stack
     * directly and the lines join up.
     */
    private void addNumberedStep(LinearLayout parent, int number, String value, boolean connector) {
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        LinearLayout left = column();
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView badge = text(String.valueOf(number), 13, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(background(TEAL, 16, 0, 0));
        badge.setMinHeight(dp(30));
        left.addView(badge, new LinearLayout.LayoutParams(dp(30), -2));
        if (connector) {
            View line = new View(this);
            line.setBackgroundColor(LINE);
            LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(dp(2), dp(22));
            lineLp.gravity = Gravity.CENTER_HORIZONTAL;
            left.addView(line, lineLp);
        }
        row.addView(left, new LinearLayout.LayoutParams(dp(34), -2));
        TextView text = text(value, 14, INK, false);
        text.setPadding(dp(9), dp(3), 0, connector ? dp(8) : 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.setMargins(0, number == 1 ? dp(12) : 0, 0, 0);
        parent.addView(row, rowLp);
    }

    /**
     * Teal completion box with a check mark and a "completion" label above the value.
     */
    private void addResultBox(LinearLayout parent, String value) {
        LinearLayout box = row();
        box.setGravity(Gravity.TOP);
        box.setPadding(dp(11), dp(10), dp(11), dp(10));
        box.setBackground(background(TEAL_SOFT, 8, 1, Color.rgb(185, 217, 211)));
        TextView mark = text("✓", 18, TEAL_DARK, true);
        mark.setGravity(Gravity.CENTER);
        box.addView(mark, new LinearLayout.LayoutParams(dp(26), dp(26)));
        LinearLayout textCol = column();
        textCol.addView(text(l("完成标志", "COMPLETION", "完了の目安"), 11, TEAL_DARK, true));
        textCol.addView(text(value, 14, INK, false));
        box.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(12), 0, 0);
        parent.addView(box, lp);
    }

    /**
     * danger switches the orange caution styling and label to red with a "do not" label.
     */
    private void addCautionBox(LinearLayout parent, String value, boolean danger) {
        int accent = danger ? DANGER : CAUTION;
        int bg = danger ? DANGER_SOFT : CAUTION_SOFT;
        LinearLayout box = row();
        box.setGravity(Gravity.TOP);
        box.setPadding(dp(11), dp(10), dp(11), dp(10));
        box.setBackground(background(bg, 8, 1, accent));
        TextView mark = text("!", 15, Color.WHITE, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(background(accent, 12, 0, 0));
        box.addView(mark, new LinearLayout.LayoutParams(dp(24), dp(24)));
        LinearLayout textCol = column();
        textCol.setPadding(dp(9), 0, 0, 0);
        textCol.addView(text(l(danger ? "禁止" : "注意", danger ? "DO NOT" : "CAUTION",
                danger ? "禁止" : "注意"), 11, accent, true));
        textCol.addView(text(value, 14, INK, false));
        box.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(8), 0, 0);
        parent.addView(box, lp);
    }

    /**
     * A fixed 96 dp label beside a flexible explanation, used for the mode and tone rows.
     */
    private void addComparisonRow(LinearLayout parent, String picture, String explanation) {
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.setBackground(background(Color.rgb(249, 249, 247), 8, 1, LINE));
        TextView label = text(picture, 13, TEAL_DARK, true);
        label.setGravity(Gravity.CENTER);
        label.setBackground(background(TEAL_SOFT, 6, 0, 0));
        label.setPadding(dp(7), dp(4), dp(7), dp(4));
        row.addView(label, new LinearLayout.LayoutParams(dp(96), -2));
        TextView text = text(explanation, 13, INK, false);
        text.setPadding(dp(10), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(9), 0, 0);
        parent.addView(row, lp);
    }

    /**
     * Fixed three-item pre-use checklist at the top of the safety topic.
     */
    private void addMiniChecklist(LinearLayout parent) {
        LinearLayout box = column();
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackground(background(Color.rgb(249, 249, 247), 8, 1, LINE));
        box.addView(text(l("使用前确认", "BEFORE USE", "ご使用前の確認"), 12, INK, true));
        box.addView(spacedText(l(
                "□ 机器有电    □ 手机蓝牙已开启    □ 初始音量较低",
                "□ Device charged    □ Phone Bluetooth on    □ Start at low volume",
                "□ 本体を充電    □ スマートフォンのBluetoothをオン    □ 音量は小さめから"),
                13, MUTED, dp(5)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(12), 0, 0);
        parent.addView(box, lp);
    }

    // Language codes: 1 = English, 2 = Japanese, 3 = Traditional Chinese, otherwise Simplified Chinese.
    private int terminalImage(int chinese, int english, int japanese) {
        int code = language;
        // Code 3 falls through to the Chinese image: l converts the text for that code, while
        // images have no converted form.
        if (code == 1) return english;
        if (code == 2) return japanese;
        return chinese;
    }

    /**
     * App screenshots follow the same language choice as device screenshots.
     */
    private int appImage(int chinese, int english, int japanese) {
        return terminalImage(chinese, english, japanese);
    }

    /**
     * Picks a translation by language. Code 3 returns the Chinese text after
     * TraditionalText.convert; any code other than 1, 2 or 3 gets the Chinese text unchanged. All
     * three arguments are built before the call, whatever the language.
     */
    private String l(String zh, String en, String ja) {
        int code = language;
        if (code == 3) return TraditionalText.convert(zh);
        if (code == 1) return en;
        if (code == 2) return ja;
        return zh;
    }

    /**
     * White rounded card with a thin border, used to hold the upgrade instructions.
     */
    private LinearLayout card() {
        LinearLayout box = column();
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        box.setBackground(background(Color.WHITE, 12, 1, LINE));
        box.setElevation(0);
        return box;
    }

    /**
     * 10 dp bottom margin; addUpgradeCard replaces the margins it needs.
     */
    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(10));
        return lp;
    }

    /**
     * -1 and -2 here and elsewhere are MATCH_PARENT and WRAP_CONTENT.
     */
    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Zero height with weight 1 makes the view take the remaining height of its vertical parent.
     */
    private LinearLayout.LayoutParams fillParams() {
        return new LinearLayout.LayoutParams(-1, 0, 1f);
    }

    /**
     * Vertical container built on ActionColumnLayout; row() uses a plain LinearLayout.
     */
    private LinearLayout column() {
        LinearLayout box = new ActionColumnLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    private LinearLayout row() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        return box;
    }

    /**
     * TextView with a size in sp, a colour and optional bold, plus a 1.16 line-spacing multiplier
     * that callers may override.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.16f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * The params are set on the view itself, so a plain addView(view) keeps the top margin.
     */
    private TextView spacedText(String value, int sp, int color, int topMargin) {
        TextView view = text(value, sp, color, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, topMargin, 0, 0);
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Rounded rectangle. Radius and stroke width are in dp, and a stroke width of 0 draws no
     * border.
     */
    private GradientDrawable background(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), strokeColor);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding. Example at density 2.75: dp(14) is 38.5, which rounds
     * to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
