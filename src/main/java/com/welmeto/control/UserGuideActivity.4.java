package com.welmeto.control;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import java.util.List;
import java.util.function.Consumer;

// Builds the user guide's topic list.
public final class UserGuideActivity extends Activity {

    /**
     * Grey used for the intro text at size 14.
     */
    private static final int MUTED = Color.rgb(91, 105, 108);

    /**
     * All fields are final, so a topic cannot change once built; content fills the topic's card.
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

    // Adds the safe-adjustment manual topic.
    private void addSafetyManual(List<GuideTopic> topics) {
        // Each l call passes Chinese, English and Japanese wording, in that order.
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
        // The body joins the three cautions and the intro with newlines, in the order the card
        // shows them. Each string is built once and reused here and in the card, so both keep the
        // same wording.
        addTopic(
                topics, l("安全调节", "Safe adjustment", "安全にお使いいただくために"),
                firstUseBody + "\n" + cautionBody + "\n" + deviceCareBody + "\n" + introText,
                card -> {
            addMiniChecklist(card);
            addCautionBox(card, firstUseBody, false);
            // Only the symptom warning passes true; the other two boxes pass false.
            addCautionBox(card, cautionBody, true);
            addCautionBox(card, deviceCareBody, false);
            // The intro goes last, matching its last place in the body text.
            card.addView(spacedText(introText, 14, MUTED, dp(12)));
        });
    }
}
