package com.welmeto.control;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class UserGuideActivity extends Activity {
    private static final int INK = Color.rgb(35, 48, 51), MUTED = Color.rgb(91, 105, 108);
    private static final int TEAL = Color.rgb(0, 111, 107), TEAL_DARK = Color.rgb(0, 74, 72);
    private static final int TEAL_SOFT = Color.rgb(230, 243, 241), LINE = Color.rgb(214, 221, 219);
    private static final int GUIDE_BLUE = Color.rgb(32, 91, 135), GUIDE_BLUE_SOFT = Color.rgb(235, 243, 249);
    private static final int CAUTION = Color.rgb(193, 86, 20), SEARCH_HIT = Color.rgb(191, 230, 224);

    private final List<GuideTopic> appTopics = new ArrayList<>();
    private final List<GuideTopic> machineTopics = new ArrayList<>();
    private EditText searchBox;
    private LinearLayout directoryPage;
    private LinearLayout detailPage;
    private ScrollView detailScroll;
    private GuideTopic openTopic;

    private View searchResult(GuideTopic topic, String query) {
        LinearLayout card = column();
        card.setTag("guide.result." + topic.code);
        card.setPadding(dp(13), dp(11), dp(13), dp(11));
        card.setBackground(background(Color.WHITE, 12, 1, LINE));
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(v -> showTopic(topic, query));
        addPressFeedback(card);
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(topic.title, 16, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView tag = text(side(topic.machine) + " " + topic.code, 11, topic.accent, true);
        tag.setSingleLine(true);
        tag.setPadding(dp(6), dp(2), dp(6), dp(2));
        tag.setBackground(background(topic.machine ? TEAL_SOFT : GUIDE_BLUE_SOFT, 5, 0, 0));
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(-2, -2);
        tagLp.setMargins(dp(6), 0, 0, 0);
        top.addView(tag, tagLp);
        card.addView(top);
        TextView snippet = spacedText("", 13, INK, dp(6));
        snippet.setText(snippet(topic, query));
        card.addView(snippet);
        return card;
    }

    // Cuts a short excerpt of the body around the first match, marking trimmed ends with ellipses.
    private CharSequence snippet(GuideTopic topic, String query) {
        // Collapses all whitespace runs so the excerpt reads as one line. The query is expected in
        // lower case, since it is matched against the lower-cased body.
        String body = topic.body.replaceAll("\\s+", " ").trim();
        int index = body.toLowerCase(Locale.ROOT).indexOf(query);
        // When there is no match, the excerpt starts at the beginning. Otherwise it keeps up to 14
        // characters of lead-in: a match at index 30 gives start 16 and end 80.
        int start = index < 0 ? 0 : Math.max(0, index - 14);
        int end = Math.min(body.length(), start + 64);
        String shownText = (start > 0 ? "…" : "") + body.substring(start, end) + (end < body.length() ? "…" : "");
        return highlighted(shownText, query);
    }

    private CharSequence highlighted(CharSequence source, String query) {
        SpannableString spannable = new SpannableString(source);
        String lower = source.toString().toLowerCase(Locale.ROOT);
        // Matching is case-insensitive only if the query is already lower case. Spans are placed
        // on the original text at the positions found in the lower-cased copy.
        int index = lower.indexOf(query);
        while (index >= 0) {
            spannable.setSpan(new BackgroundColorSpan(SEARCH_HIT), index,
                    index + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Continues searching after the previous hit, so matches never overlap.
            index = lower.indexOf(query, index + query.length());
        }
        return spannable;
    }

    private void showTopic(GuideTopic topic, String query) {
        openTopic = topic;
        hideKeyboard();
        detailPage.removeAllViews();
        detailPage.addView(buildTopicHeader(topic), matchWrap());
        // A new ScrollView is created on every open, and scrollToMatch reads this field. It must
        // therefore be assigned before scrollToMatch runs.
        detailScroll = new ScrollView(this);
        detailScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout content = column();
        content.setPadding(dp(14), dp(5), dp(14), dp(16));
        // The topic's renderer rebuilds the body views on every open, so highlight spans from an
        // earlier search do not carry over.
        topic.content.accept(content);
        detailScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        detailPage.addView(detailScroll, fillParams());
        detailPage.addView(buildTopicNavigation(topic), matchWrap());
        directoryPage.setVisibility(View.GONE);
        detailPage.setVisibility(View.VISIBLE);
        // An empty query, as sent by the previous and next buttons, opens the topic at the top
        // with no highlighting.
        if (!query.isEmpty()) scrollToMatch(content, query);
    }

    private void closeTopic() {
        openTopic = null;
        detailPage.setVisibility(View.GONE);
        detailPage.removeAllViews();
        directoryPage.setVisibility(View.VISIBLE);
    }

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

    private View buildTopicNavigation(GuideTopic topic) {
        List<GuideTopic> side = topic.machine ? machineTopics : appTopics;
        int index = side.indexOf(topic);
        LinearLayout nav = row();
        nav.setPadding(dp(10), dp(8), dp(10), dp(8));
        nav.setBackgroundColor(Color.WHITE);
        addStepButton(nav, "guide.previous", "‹ " + l("上一节", "Previous", "前へ"),
                index > 0 ? side.get(index - 1) : null);
        Button directory = navigationButton(nav, "guide.directory", l("目录", "Contents", "目次"), true);
        directory.setOnClickListener(v -> closeTopic());
        addStepButton(nav, "guide.next", l("下一节", "Next", "次へ") + " ›",
                index + 1 < side.size() ? side.get(index + 1) : null);
        return nav;
    }

    private void addStepButton(LinearLayout bar, String tag, String label, GuideTopic target) {
        Button button = navigationButton(bar, tag, label, false);
        // At either end of the list the button stays in place but is disabled and dimmed, so the
        // bar layout does not shift.
        button.setEnabled(target != null);
        button.setAlpha(target == null ? 0.45f : 1f);
        if (target != null) button.setOnClickListener(v -> showTopic(target, ""));
    }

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
        // Removes the default press elevation animation, so the flat rounded background is drawn
        // as set.
        button.setStateListAnimator(null);
        button.setBackground(background(primary ? TEAL_DARK : TEAL_SOFT, 10, 0, 0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        // Only buttons after the first get a left margin. Equal weights then split the bar evenly
        // with 6dp gaps.
        if (bar.getChildCount() > 0) lp.setMargins(dp(6), 0, 0, 0);
        bar.addView(button, lp);
        return button;
    }

    private void scrollToMatch(View root, String query) {
        List<TextView> matches = new ArrayList<>();
        markMatches(root, query, matches);
        if (matches.isEmpty()) return;
        TextView first = matches.get(0);
        // Captured in a local so the listener scrolls the view it was attached to, even if another
        // topic is opened first.
        ScrollView scrollView = detailScroll;
        // Child positions are only valid after layout, so the scroll waits for the next layout
        // pass. The listener removes itself so it runs once.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect rect = new Rect();
                first.getDrawingRect(rect);
                // Converts the match's bounds into the scroll content's coordinates. The view is
                // then scrolled with a 12dp margin above it, never below 0.
                scrollView.offsetDescendantRectToMyCoords(first, rect);
                scrollView.scrollTo(0, Math.max(0, rect.top - dp(12)));
            }
        });
    }

    /**
     * Walks the tree depth-first and highlights every matching TextView. The first entry in
     * matches is the first match in child order, not necessarily the highest one on screen.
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
            for (int i = 0; i < group.getChildCount(); i++) markMatches(group.getChildAt(i), query, matches);
        }
    }

    private void hideKeyboard() {
        InputMethodManager manager = getSystemService(InputMethodManager.class);
        if (manager != null) manager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    private String side(boolean machine) {
        return machine ? l("机器", "Device", "本体") : "APP";
    }

    private void addTopic(List<GuideTopic> target, String title, String body, Consumer<LinearLayout> renderer) {
        // The side is decided by list identity. Any list other than machineTopics is treated as
        // the app side.
        boolean machine = target == machineTopics;
        // The icon is picked by insertion position, so each icon array needs at least as many
        // entries as topics added to that side.
        int icon = (machine ? MACHINE_ICONS : APP_ICONS)[target.size()];
        // Codes come from insertion order: the third machine topic becomes "M-03". Reordering
        // addTopic calls renumbers codes and moves the aliases keyed to them.
        String code = String.format(Locale.ROOT, "%s-%02d", machine ? "M" : "A", target.size() + 1);
        // Topics using the shield icon take the caution accent on either side.
        int accent = icon == R.drawable.app2_shield ? CAUTION : machine ? TEAL : GUIDE_BLUE;
        target.add(new GuideTopic(machine, code, title, icon, accent, body, searchAliases(code), renderer));
    }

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

    /**
     * Holds one guide entry. content fills a given layout with the topic's views each time the
     * topic is shown.
     */
    private static final class GuideTopic {
        final boolean machine;
        final String code, title, body, aliases;
        final int icon, accent;
        final Consumer<LinearLayout> content;

        GuideTopic(boolean machine, String code, String title, int icon, int accent,
                String body, String aliases, Consumer<LinearLayout> content) {
            this.machine = machine; this.code = code; this.title = title;
            this.icon = icon; this.accent = accent; this.body = body;
            this.aliases = aliases; this.content = content;
        }
    }
}
