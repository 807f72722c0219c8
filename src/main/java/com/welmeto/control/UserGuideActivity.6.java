package com.welmeto.control;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.function.Consumer;

public final class UserGuideActivity extends Activity {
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
    private static final int DANGER = Color.rgb(177, 45, 45);
    private static final int DANGER_SOFT = Color.rgb(255, 238, 238);

    private int language;

    private void addGuideSection(List<GuideTopic> target, String zh, String body, int imageRes) {
        addTopic(target, zh, body, parent -> {
            addStructuredDescription(parent, body);
            // Resource id 0 means the section has no screenshot.
            if (imageRes != 0) addResourceImage(parent, imageRes);
        });
    }

    private void addTerminalGallerySection(List<GuideTopic> target, String zh, String body,
                                           int leftImage, String leftZh, int rightImage, String rightZh) {
        addTopic(target, zh, body, parent -> {
            addStructuredDescription(parent, body);
            LinearLayout row = row();
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.setMargins(0, dp(12), 0, 0);
            parent.addView(row, rowLp);
            addTerminalGalleryItem(row, leftImage, leftZh, false);
            addTerminalGalleryItem(row, rightImage, rightZh, true);
        });
    }

    private void addTerminalGalleryItem(LinearLayout row, int imageRes, String zh, boolean leftMargin) {
        LinearLayout item = column();
        TextView label = text(zh, 13, MUTED, true);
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
        // Zero width with weight 1 makes both items share the row width equally, whatever their
        // image sizes.
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        // The flag adds a 10 dp gap on the left of the second item, keeping the two images apart.
        if (leftMargin) itemLp.setMargins(dp(10), 0, 0, 0);
        row.addView(item, itemLp);
    }

    private void addAppSection(List<GuideTopic> target, String zh, String body,
                               GuideFigure... figures) {
        addTopic(target, zh, body, parent -> {
            addStructuredDescription(parent, body);
            addGuideFigures(parent, figures);
        });
    }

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
        // This reference image is fixed at 176 dp wide and centred, while addLocalFigure images
        // fill the full width.
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(dp(176), -2);
        imageLp.gravity = Gravity.CENTER_HORIZONTAL;
        imageLp.setMargins(0, dp(7), 0, 0);
        parent.addView(image, imageLp);
    }

    private GuideFigure figure(int imageRes, String caption) {
        return new GuideFigure(imageRes, caption);
    }

    private void addGuideFigures(LinearLayout parent, GuideFigure... figures) {
        if (figures == null) return;
        for (GuideFigure figure : figures) {
            // Null entries and resource id 0 are skipped, so callers can pass 0 for a language
            // that has no screenshot.
            if (figure == null || figure.resource == 0) continue;
            addLocalFigure(parent, figure);
        }
    }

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
        // The caption takes the width left after the bar and badge, so long locations wrap instead
        // of pushing the badge off-screen.
        header.addView(caption, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.setMargins(0, dp(14), 0, 0);
        parent.addView(header, headerLp);
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(figure.resource);
        // The location text is both the visible caption and the image's accessibility description.
        image.setContentDescription(figure.location);
        image.setBackground(background(Color.WHITE, 14, 1, LINE));
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(-1, -2);
        imageLp.setMargins(0, dp(7), 0, 0);
        parent.addView(image, imageLp);
    }

    private void addStructuredDescription(LinearLayout parent, String body) {
        if (body == null || body.trim().isEmpty()) return;
        // Blocks are separated by a blank line, including one holding only spaces or tabs, so
        // "A\nB\n  \nC" gives two cards: "A\nB" and "C".
        String[] blocks = body.trim().split("\\n\\s*\\n");
        for (String rawBlock : blocks) {
            String block = rawBlock.trim();
            if (block.isEmpty()) continue;
            LinearLayout section = column();
            section.setPadding(dp(12), dp(10), dp(12), dp(10));
            section.setBackground(background(Color.WHITE, 8, 1, LINE));
            String[] lines = block.split("\\n");
            int start = 0;
            // A bracketed first line becomes a heading only if the block has more lines after it;
            // a block made of just "【Note】" is shown as body text, brackets included.
            if (lines.length > 1 && isBlockTitle(lines[0])) {
                // Every bracket in the line is removed, not only the outer pair, so "【A】【B】"
                // becomes "AB".
                String title = lines[0].replace("【", "").replace("】", "").replace("[", "").replace("]", "").trim();
                section.addView(text(title, 14, TEAL_DARK, true));
                start = 1;
            }
            for (int i = start; i < lines.length; i++) {
                String value = lines[i].trim();
                if (value.isEmpty()) continue;
                TextView body1 = text(value, 14, INK, false);
                // This replaces the 1.16 multiplier set in text() for description lines: 2 dp of
                // extra space plus a 1.13 multiplier.
                body1.setLineSpacing(dp(2), 1.13f);
                // Only lines after the first shown line get the extra top gap, so a card never
                // opens with blank space whether or not it has a heading.
                if (i > start) body1.setPadding(0, dp(4), 0, 0);
                section.addView(body1);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, dp(9), 0, 0);
            parent.addView(section, lp);
        }
    }

    private boolean isBlockTitle(String line) {
        String value = line == null ? "" : line.trim();
        // Both ends must use the same bracket style; "【x]" is not a heading. A null line counts as
        // not a heading.
        return (value.startsWith("【") && value.endsWith("】")) ||
                (value.startsWith("[") && value.endsWith("]"));
    }

    private void addUpgradeCard(List<GuideTopic> target, String keywords, GuideFigure figure,
                                String title, String goal, String[] steps, String success, String warning) {
        // The topic body is a flat, newline-joined copy of every field, keywords included, while
        // the cards on screen are built separately below; change one and the other does not
        // follow. Steps must not be null.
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

            // Every step except the last gets a connector line down to the next badge. With no
            // steps, the result box follows the goal header directly.
            for (int i = 0; i < steps.length; i++) addNumberedStep(goalBox, i + 1, steps[i], i < steps.length - 1);
            addResultBox(goalBox, success);
            addCautionBox(goalBox, warning, false);

            LinearLayout.LayoutParams goalCardLp = cardParams();
            goalCardLp.setMargins(0, dp(9), 0, dp(10));
            parent.addView(goalBox, goalCardLp);
            // The keywords are also shown as plain muted text under the card, not only included in
            // the body.
            parent.addView(spacedText(keywords, 13, MUTED, dp(4)));
            // A null figure arrives as a one-element array holding null and is skipped by
            // addGuideFigures.
            addGuideFigures(parent, figure);
        });
    }

    private void addNumberedStep(LinearLayout parent, int number, String value, boolean connector) {
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        LinearLayout left = column();
        left.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView badge = text(String.valueOf(number), 13, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(background(TEAL, 16, 0, 0));
        // A 30 dp minimum height in a 30 dp wide cell, with a 16 dp corner radius, draws the
        // number as a circle when it fits on one line.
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
        // The extra bottom padding matches the connector, so the text does not end above the line
        // it sits next to.
        text.setPadding(dp(9), dp(3), 0, connector ? dp(8) : 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        // Only the first step is pushed down from the goal header; later rows sit directly under
        // the previous connector.
        rowLp.setMargins(0, number == 1 ? dp(12) : 0, 0, 0);
        parent.addView(row, rowLp);
    }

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

    private void addCautionBox(LinearLayout parent, String value, boolean danger) {
        // The danger flag picks both the colour pair and the label. The Chinese and Japanese
        // labels are the same characters.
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

    private void addComparisonRow(LinearLayout parent, String picture, String explanation) {
        LinearLayout row = row();
        row.setGravity(Gravity.TOP);
        row.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.setBackground(background(Color.rgb(249, 249, 247), 8, 1, LINE));
        TextView label = text(picture, 13, TEAL_DARK, true);
        label.setGravity(Gravity.CENTER);
        label.setBackground(background(TEAL_SOFT, 6, 0, 0));
        label.setPadding(dp(7), dp(4), dp(7), dp(4));
        // The label column is fixed at 96 dp so explanations line up across rows; a longer picture
        // label wraps inside it.
        row.addView(label, new LinearLayout.LayoutParams(dp(96), -2));
        TextView text = text(explanation, 13, INK, false);
        text.setPadding(dp(10), 0, 0, 0);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(9), 0, 0);
        parent.addView(row, lp);
    }

    private void addMiniChecklist(LinearLayout parent) {
        LinearLayout box = column();
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        box.setBackground(background(Color.rgb(249, 249, 247), 8, 1, LINE));
        box.addView(text(l("使用前确认", "BEFORE USE", "ご使用前の確認"), 12, INK, true));
        // The three checks are one TextView with spacing between them, so on narrow screens they
        // wrap as text, not as separate items.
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
        // Traditional Chinese (3) has no separate image and falls through to the Simplified
        // Chinese one.
        int code = language;
        if (code == 1) return english;
        if (code == 2) return japanese;
        return chinese;
    }

    private int appImage(int chinese, int english, int japanese) {
        return terminalImage(chinese, english, japanese);
    }

    private String l(String zh, String en, String ja) {
        int code = language;
        // Traditional Chinese is converted from the Simplified Chinese string, so only zh needs
        // writing; en and ja are ignored for this code.
        if (code == 3) return TraditionalText.convert(zh);
        if (code == 1) return en;
        if (code == 2) return ja;
        return zh;
    }

    private LinearLayout card() {
        LinearLayout box = column();
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        box.setBackground(background(Color.WHITE, 12, 1, LINE));
        box.setElevation(0);
        return box;
    }

    private LinearLayout.LayoutParams cardParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(10));
        return lp;
    }

    private LinearLayout.LayoutParams matchWrap() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private LinearLayout.LayoutParams fillParams() {
        // Zero height with weight 1 lets the view take whatever vertical space is left in a
        // vertical parent.
        return new LinearLayout.LayoutParams(-1, 0, 1f);
    }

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

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        // The size is in sp, so it also follows the user's font-scale setting.
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.16f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView spacedText(String value, int sp, int color, int topMargin) {
        TextView view = text(value, sp, color, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, topMargin, 0, 0);
        view.setLayoutParams(lp);
        return view;
    }

    private GradientDrawable background(int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        // Stroke width 0 means no border; width and radius are both given in dp.
        if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), strokeColor);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels: dp(16) at density 2.75 is 44 px, and dp(1) at density 1.5 rounds
        // up to 2 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static final class GuideTopic {
        final boolean machine;
        final String code;
        final String title;
        final int icon;
        final int accent;
        final String body;
        final String aliases;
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

    private static final class GuideFigure {
        final int resource;
        final String location;

        GuideFigure(int resource, String location) {
            this.resource = resource;
            this.location = location;
        }
    }
}
