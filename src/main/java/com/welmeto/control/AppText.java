package com.welmeto.control;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * The app's texts in its four languages. The Simplified Chinese source text is the key; English
 * and Japanese come from the table below, Traditional Chinese is converted from the source.
 */
final class AppText {
    private static final Map<String, String[]> TEXTS = new HashMap<>();

    /**
     * The preset shutdown greetings the device can show, indexed by the preset number it keeps
     * for each greeting slot (command 0x0234; cloud keys greetingPresetZh, En and Ja). Preset 2
     * is the device's default. Shown through translate like every other text.
     */
    static final String[] SHUTDOWN_GREETINGS = {"再见", "祝您愉快", "感谢使用"};

    static {
        put("再见", "Goodbye", "さようなら");
        put("祝您愉快", "Have a nice day", "よい一日を");
        put("感谢使用", "Thank you", "ご利用ありがとうございました");
        hearingTest();
        comfortAndCurves();
    }

    private AppText() {}

    static String translate(String source, int language) {
        if (source == null) return null;
        switch (AppLanguage.normalize(language)) {
            case AppLanguage.CHINESE:
                return source;
            case AppLanguage.TRADITIONAL:
                return TraditionalText.convert(source);
            default:
                String[] texts = TEXTS.get(source);
                // Text that is no key (already translated, a name, a message) comes back as is.
                return texts == null ? source : texts[language == AppLanguage.ENGLISH ? 0 : 1];
        }
    }

    static String format(int language, String pattern, Object... args) {
        try {
            return String.format(Locale.ROOT, translate(pattern, language), args);
        } catch (IllegalFormatException e) {
            return String.format(Locale.ROOT, pattern, args);
        }
    }

    private static void put(String zh, String en, String ja) {
        TEXTS.put(zh, new String[]{en, ja});
    }

    /** Hearing test hub, threshold tests and their prompts. */
    private static void hearingTest() {
        put("先戴一段时间，再来测", "Wear them for a while, then test again", "しばらく使ってから、もう一度測定しましょう");
        put("这次有 %1$d 个声音调到最大也没听到。刚开始用骨传导助听器时，这很常见。",
                "This time %1$d sounds were not heard even at maximum. This is common when you first start using a bone conduction hearing aid.",
                "今回は%1$d個の音が最大音量でも聞こえませんでした。骨伝導集音器を使い始めたばかりのときにはよくあることです。");
        put("适应步骤示意图：每天戴 1～2 小时，坚持约 2 周，再测一次",
                "Adaptation steps: wear them 1–2 hours a day for about 2 weeks, then test again",
                "慣れるための手順の図：1日1～2時間の装着を約2週間続け、もう一度測定します");
        put("适应后通常会有较大改善。两周后还是听不到，请到店检查。",
                "There is usually a significant improvement after adapting. If you still cannot hear them after two weeks, please have them checked at the store.",
                "慣れると通常は大きく改善します。2週間たっても聞こえない場合は、販売店で点検を受けてください。");
        put("较大改善", "significant improvement", "大きく改善");
        put("两周后提醒我", "Remind me in two weeks", "2週間後に通知する");
        put("知道了", "Got it", "わかりました");
        put("说明", "Help", "説明");
        put("一有声音就按，哪怕极轻、不确定；要找刚能听到的点，不是舒适音量。",
                "Press as soon as there is any sound, even if very faint or uncertain; you are looking for the point you can just hear, not a comfortable volume.",
                "ごく小さく、はっきりしなくても、音がしたらすぐに押してください。快適な音量ではなく、やっと聞こえる点を探します。");
        put("啭音", "Warble tone", "ウォーブルトーン");
        put("纯音", "Pure tone", "純音");
        put("最高 %d dB HL", "Max %d dB HL", "最大 %d dB HL");
        put("« 减慢", "« Slower", "« 遅く");
        put("↶ 倒退 3 秒", "↶ Back 3 s", "↶ 3秒戻す");
        put("加快 »", "Faster »", "速く »");
        put("暂停", "Pause", "一時停止");
        put("暂无播放错误", "No playback errors", "再生エラーはありません");
        put("第一次听见声音时，按“听到了”即可。",
                "When you first hear a sound, just press “Heard it”.",
                "最初に音が聞こえたら「聞こえた」を押してください。");
        put("35 dB 起，每升高 5 dB 停顿 0.6 秒；拖动调高也需松手停顿。",
                "Starts at 35 dB and pauses 0.6 s at every 5 dB step; after dragging it up, also let go and pause.",
                "35 dBから始まり、5 dB上がるごとに0.6秒止まります。ドラッグで上げたときも指を離して止めてください。");
        put("拖动选定后停留 5 秒，再继续渐变。",
                "After dragging to a choice, it stays for 5 s before the ramp continues.",
                "ドラッグで選んだ後、5秒止まってから漸増を続けます。");
        put("上升时长不含分段停顿和拖动后的 5 秒停留；听见就提前结束。",
                "The rise time excludes the step pauses and the 5 s stay after dragging; it ends early once you hear it.",
                "上昇時間には段階ごとの停止とドラッグ後の5秒の停止は含まれません。聞こえた時点で早めに終わります。");
        put("测试中可点“减慢”“加快”在 10～60 秒之间换速度，声音不中断；点“倒退 3 秒”退回一点再继续变大。",
                "During the test, tap “Slower” or “Faster” to change the speed between 10 and 60 seconds without interrupting the sound; tap “Back 3 s” to step back a little before it gets louder again.",
                "測定中は「遅く」「速く」で10～60秒の間で速さを変えられ、音は途切れません。「3秒戻す」で少し戻ってから再び大きくなります。");
        put("dB HL试验刻度，零点待校准",
                "dB HL trial scale; zero point to be calibrated",
                "dB HL試験目盛り（ゼロ点は校正待ち）");
        put("渐变测试说明", "About the ramp test", "漸増測定の説明");
        put("右耳测试中", "Testing the right ear", "右耳を測定中");
        put("左耳测试中", "Testing the left ear", "左耳を測定中");
        put("第 %d / %d 点", "Point %d / %d", "%d／%d点目");
        put("渐变模式", "Ramp mode", "漸増モード");
        put("静音", "Muted", "消音");
        put("请佩戴所选耳机并确认连接后继续试听",
                "Please wear the selected earphone and confirm the connection before listening again",
                "選んだイヤホンを装着し、接続を確認してから試聴を続けてください");
        put("已停声并记录本频点", "Sound stopped and this frequency recorded", "音を止め、この周波数を記録しました");
        put("达到上限仍未确认，请重试",
                "Limit reached without confirmation. Please try again",
                "上限に達しても確認されませんでした。もう一度お試しください");
        put("左耳已完成，请准备右耳",
                "Left ear done; please get ready for the right ear",
                "左耳が終わりました。右耳の準備をしてください");
        put("已暂停，声音已停止", "Paused; sound stopped", "一時停止しました。音は止まっています");
        put("正在停止测试音…", "Stopping the test tone…", "テスト音を停止しています…");
        put("正在准备播放…", "Preparing playback…", "再生の準備中…");
        put("声音逐渐变大，听见就点“听到了”",
                "The sound gets louder gradually; tap “Heard it” as soon as you hear it",
                "音がだんだん大きくなります。聞こえたら「聞こえた」をタップしてください");
        put("准备好了，点击下方开始", "Ready; tap below to start", "準備ができました。下をタップして開始してください");
        put("正在停顿，稍后继续增大", "Pausing; it will get louder again shortly", "一時停止中です。まもなく再び大きくなります");
        put("查看双耳测试结果", "View results for both ears", "両耳の測定結果を見る");
        put("左耳完成，下一步", "Left ear done, next", "左耳完了、次へ");
        put("开始右耳测试", "Start right ear test", "右耳の測定を開始");
        put("继续本频点", "Continue this frequency", "この周波数を続ける");
        put("听到了", "Heard it", "聞こえた");
        put("未确认，请重试", "Not confirmed. Please try again", "確認できませんでした。もう一度お試しください");
        put("开始本频点", "Start this frequency", "この周波数を開始");
        put("正在进入下一频点", "Moving to the next frequency", "次の周波数に進んでいます");
        put("继续", "Continue", "続ける");
        put("减慢", "Slower", "遅く");
        put("加快", "Faster", "速く");
        put("测试频点 · 每耳", "Test frequencies · per ear", "測定周波数・片耳あたり");
        put("个频点", "frequencies", "点");
        put("每频点渐变时长", "Ramp time per frequency", "周波数ごとの漸増時間");
        put("开始左耳测试", "Start left ear test", "左耳の測定を開始");
        put("频点曲线", "Frequency curve", "周波数カーブ");
        put("年龄评估模式", "Age-based mode", "年齢評価モード");
        put("听阈测量", "Hearing threshold test", "聴覚閾値の測定");
        put("单点听阈", "Single-point threshold", "単一周波数の聴覚閾値");
        put("向导式验配", "Guided fitting", "ガイド付きフィッティング");
        put("按步骤完成听阈测试", "Complete the threshold test step by step", "手順に沿って聴覚閾値を測定");
        put("选择频点，单独测试", "Choose a frequency and test it alone", "周波数を選んで個別に測定");
        put("资料与记录", "Details and records", "情報と記録");
        put("试听者资料", "Listener details", "試聴者情報");
        put("验配记录", "Fitting records", "フィッティング記録");
        put("查看记录，长按选择删除", "View records; long-press to select and delete", "記録を表示。長押しで選んで削除");
        put("添加、选择与管理试听者", "Add, choose and manage listeners", "試聴者の追加・選択・管理");
        put("默认曲线与已录入曲线", "Default curves and recorded curves", "既定のカーブと登録済みのカーブ");
        put("六组参考听力图与自定义配置",
                "Six reference audiograms and custom profiles",
                "6種類の参考オージオグラムとカスタムプロファイル");
        put("当前状态", "Current status", "現在の状態");
        put("最近记录", "Recent records", "最近の記録");
        put("HI 精细调节", "HI fine adjustment", "HI 細かい調整");
        put("HI 精细调节（音乐）", "HI fine adjustment (music)", "HI 細かい調整（音楽）");
        put("相对最大 dB", "Relative to maximum dB", "最大値からの差 dB");
        put("音乐音色 dB", "Music tone dB", "音楽の音質 dB");
        put("频段调节", "Band adjustment", "帯域ごとの調整");
        put("最上方 = 最大", "Top = maximum", "いちばん上＝最大");
        put("横线 = 0 dB", "Line = 0 dB", "横線＝0 dB");
        put("+12 dB（最大，测试中固定）", "+12 dB (maximum, fixed during the test)", "+12 dB（最大、測定中は固定）");
        put("整体增减", "Overall gain", "全体の増減");
        put("全部恢复最大", "Reset all to maximum", "すべて最大に戻す");
        put("HI 测试中 · 剩余 %1$s · 双耳同时 · 只在本次测试中生效",
                "HI test running · %1$s left · both ears together · applies to this test only",
                "HIテスト中・残り %1$s・両耳同時・このテストのみ有効");
        put("测试已结束", "Test ended", "テストは終了しました");
        put("0 为最大", "0 is the maximum", "0が最大");
        put("双耳 %s dB", "Both ears %s dB", "両耳 %s dB");
        put("调节范围 %s ～ %s dB", "Adjustment range %s to %s dB", "調整範囲 %s～%s dB");
        put("HI 最大助听测试", "HI maximum hearing test", "HI 最大集音テスト");
        put("测试中 · 已开到本机最大", "Testing · set to this unit's maximum", "テスト中・本体の最大に設定済み");
        put("助听模式", "Hearing mode", "集音モード");
        put("听周围的声音", "Hear the sounds around you", "周囲の音を聞く");
        put("听手机音乐", "Listen to phone music", "スマートフォンの音楽を聞く");
        put("音乐模式", "Music mode", "音楽モード");
        put("助听调节", "Hearing adjustment", "集音の調整");
        put("音乐调节", "Music adjustment", "音楽の調整");
        put("左右音乐音量", "Left and right music volume", "左右の音楽の音量");
        put("+12 dB（最大）", "+12 dB (maximum)", "+12 dB（最大）");
        put("音乐数字增益", "Music digital gain", "音楽のデジタルゲイン");
        put("低频保护", "Low-frequency protection", "低音保護");
        put("开", "On", "オン");
        put("关", "Off", "オフ");
        put("只在本次测试中生效，结束后恢复",
                "Applies to this test only and is restored afterwards",
                "このテストのみ有効で、終了後に元に戻ります");
        put("调降噪会重开一次助听，约 1 秒没有声音。",
                "Changing noise reduction restarts hearing once, with about 1 second of silence.",
                "ノイズ抑制を変えると集音が1回再起動し、約1秒間音が出ません。");
        put("降噪在手机音乐停止后生效",
                "Noise reduction takes effect once phone music stops",
                "ノイズ抑制はスマートフォンの音楽が止まってから反映されます");
        put("精细调节（12 段）", "Fine adjustment (12 bands)", "細かい調整（12帯域）");
        put("精细调节（音乐 12 段）", "Fine adjustment (music, 12 bands)", "細かい調整（音楽・12帯域）");
        put("请把手机媒体音量也调到最大。以上只在本次测试中改变。",
                "Please also turn the phone's media volume to maximum. The above changes apply to this test only.",
                "スマートフォンのメディア音量も最大にしてください。以上の変更はこのテストの間だけです。");
        put("退出本页即结束，恢复%1$s",
                "Leaving this page ends the test and restores %1$s",
                "このページを離れるとテストを終了し、%1$sに戻します");
        put("结束测试，恢复%1$s", "End test and restore %1$s", "テストを終了して%1$sに戻す");
        put("%1$d 段已调整", "%1$d bands adjusted", "%1$d帯域を調整済み");
        put("每段 +8 dB（最大）", "+8 dB per band (maximum)", "各帯域 +8 dB（最大）");
        put("%1$d 段已降低", "%1$d bands lowered", "%1$d帯域を下げています");
        put("全部为最大", "All at maximum", "すべて最大");
        put("频点 Hz", "Frequency Hz", "周波数 Hz");
        put("标准值", "Standard", "標準値");
        put("舒适 %s", "Comfortable %s", "快適 %s");
        put("舒适≈%s", "Comfortable ≈%s", "快適 ≈%s");
        put("耳机掉了", "Earphone fell out", "イヤホンが外れました");
        put("请重新戴一下耳机", "Please put the earphone back on", "イヤホンを付け直してください");
        put("测试已暂停，声音已停", "Test paused; sound stopped", "テストを一時停止しました。音は止まっています");
        put("刚才那一次回答没有记下，戴好后会重新听这一声。",
                "That last answer was not recorded; once the earphone is back on, you will hear that sound again.",
                "今の回答は記録されていません。装着し直すと、その音をもう一度聞きます。");
        put("测到一半的进度都还在。重新戴好即可接着测：",
                "Progress so far is kept. Put the earphone back on to continue:",
                "途中までの進み具合は残っています。装着し直せば続けて測定できます：");
        put("助听器没检测到耳机戴在耳朵上，测试声音放不出来。按下面三步重戴一次：",
                "The hearing aid did not detect the earphone on your ear, so the test sound cannot play. Put it back on in the three steps below:",
                "集音器がイヤホンの装着を検出できないため、テスト音を再生できません。次の3つの手順で装着し直してください：");
        put("重新佩戴三步示意图", "Three steps to put it back on", "装着し直す3つの手順の図");
        put("马上继续测试…", "Resuming the test…", "まもなくテストを再開します…");
        put("戴好后自动继续", "Continues automatically once worn", "装着すると自動で続行します");
        put("两只都戴好后，自动开始测试",
                "The test starts automatically once both are worn",
                "両方を装着すると自動でテストを開始します");
        put("戴好后，自动开始测试", "The test starts automatically once worn", "装着すると自動でテストを開始します");
        put("退出测试", "Exit test", "テストを終了");
        put("等待佩戴…", "Waiting for wearing…", "装着を待っています…");
        put("左耳耳机掉了", "Left earphone fell out", "左耳のイヤホンが外れました");
        put("右耳耳机掉了", "Right earphone fell out", "右耳のイヤホンが外れました");
        put("立即开始", "Start now", "今すぐ開始");
        put("本次不测", "Skipped this time", "今回は測定しない");
        put("没测到", "Not detected", "検出なし");
    }

    /** Comfort listening and frequency curves. */
    private static void comfortAndCurves() {
        put("频率曲线应用", "Apply frequency curve", "周波数カーブの適用");
        put("仅保存曲线会保留本次测试结果；使用本次测试曲线时，再选择补偿比例并应用到耳机。",
                "Save only keeps this test's results; to use this test's curve, choose a compensation ratio and apply it to the earphones.",
                "「保存のみ」は今回の測定結果を残します。今回の測定カーブを使うときは、補償率を選んでイヤホンに適用してください。");
        put("仅保存", "Save only", "保存のみ");
        put("使用曲线", "Use curve", "カーブを使用");
        put("补偿强度", "Compensation strength", "補償の強さ");
        put("每 10 dB 听阈偏差，基础补偿 %d dB",
                "%d dB of base compensation per 10 dB of threshold deviation",
                "聴覚閾値の差10 dBごとに基本補償%d dB");
        put("此曲线按旧版算法重新计算：听阈与年龄参考的差值按比例补偿，再加上舒适试听时相对起始音量的调高或调低（仅按听阈生成的曲线不加），结果可能低于初始频率曲线；超过耳机上限时封顶。",
                "This curve is recalculated with the old algorithm: the difference between the thresholds and the age reference is compensated in proportion, plus the raise or cut made during comfort listening relative to the starting volume (not added for curves built from thresholds only). The result may be lower than the initial frequency curve, and it is capped at the earphone limit.",
                "このカーブは旧方式で再計算されます。聴覚閾値と年齢基準値の差を比率に応じて補償し、快適試聴で開始音量から上げ下げした分を加えます（聴覚閾値のみで作ったカーブには加えません）。結果が最初の周波数カーブより低くなることがあります。イヤホンの上限を超える分は上限に合わせます。");
        put("默认 100%：按听阈与年龄参考的差值补偿，好于参考的频点不补偿，超过耳机上限时封顶。",
                "Default 100%: compensates the difference between the thresholds and the age reference; frequencies better than the reference get none, and anything above the earphone limit is capped.",
                "既定は100%：聴覚閾値と年齢基準値の差を補償します。基準より良い周波数は補償せず、イヤホンの上限を超える分は上限に合わせます。");
        put("保存后会更新耳机音色并自动重启，可从频率曲线记录恢复。",
                "Saving updates the earphone's tone and restarts it automatically; you can restore it from the frequency curve records.",
                "保存するとイヤホンの音質が更新され、自動で再起動します。周波数カーブの記録から復元できます。");
        put("请取下耳机，待重启后，重新佩戴使用。",
                "Please take off the earphones and put them back on after the restart.",
                "イヤホンを外し、再起動後にもう一度装着してください。");
        put("选择补偿比例", "Choose compensation ratio", "補償率を選択");
        put("保存并应用", "Save and apply", "保存して適用");
        put("所选耳机未佩戴，请佩戴后再试听",
                "The selected earphone is not worn. Please put it on before listening",
                "選んだイヤホンが装着されていません。装着してから試聴してください");
        put("普通助听尚未完全停止，请重新播放",
                "Normal hearing mode has not fully stopped. Please play again",
                "通常の集音がまだ完全に止まっていません。もう一度再生してください");
        put("设备未确认播放，点击重播",
                "The device did not confirm playback. Tap to replay",
                "本体が再生を確認できませんでした。タップして再生し直してください");
        put("测试音停止未确认，请重试停止",
                "Test tone stop not confirmed. Please stop again",
                "テスト音の停止が確認できません。もう一度停止してください");
        put("自动验配已完成", "Auto fitting complete", "自動フィッティングが完了しました");
        put("本次试听方案", "This listening plan", "今回の試聴プラン");
        put("18 点初始音量由前次舒适值线性计算，可逐点调整",
                "The initial volume of the 18 points is calculated linearly from the last comfortable values and can be adjusted point by point",
                "18点の開始音量は前回の快適値から直線的に計算され、1点ずつ調整できます");
        put("未听到的频点按最大音量试听",
                "Frequencies not heard are played at maximum volume",
                "聞こえなかった周波数は最大音量で試聴します");
        put("沿用本次听阈测试，按顺序完成 %d 项试听",
                "Uses this hearing test; complete %d listening items in order",
                "今回の聴力測定を使い、%d項目の試聴を順に行います");
        put("开始逐点试听", "Start point-by-point listening", "1点ずつ試聴を開始");
        put("查看听阈结果", "View threshold results", "聴覚閾値の結果を見る");
        put("右耳 R", "Right ear R", "右耳 R");
        put("左耳 L", "Left ear L", "左耳 L");
        put("使用原验配频点和已保存的舒适值；缺少舒适值时按听阈 +15 dB，且不超过测试上限",
                "Uses the original fitting frequencies and saved comfortable values; where a comfortable value is missing, threshold +15 dB, not above the test limit",
                "元のフィッティング周波数と保存済みの快適値を使います。快適値がない場合は聴覚閾値+15 dBとし、測定上限を超えません");
        put("测试频点", "Test frequencies", "測定周波数");
        put("本次听阈", "This threshold", "今回の聴覚閾値");
        put("初始试听", "Initial listening", "開始試聴");
        put("暂停试听", "Pause listening", "試聴を一時停止");
        put("播放中", "Playing", "再生中");
        put("正在准备试听…", "Preparing to listen…", "試聴の準備中…");
        put("再次播放 %d 个频点", "Play %d frequencies again", "%d個の周波数をもう一度再生");
        put("继续本轮试听", "Continue this round", "このラウンドを続ける");
        put("开始 %d 点试听", "Start %d-point listening", "%d点の試聴を開始");
        put("开始试听", "Start listening", "試聴を開始");
        put("重播当前频点", "Replay this frequency", "この周波数を再生し直す");
        put("单点重听", "Re-listen to one point", "1点を聞き直す");
        put("重听当前频点", "Re-listen to this frequency", "この周波数を聞き直す");
        put("本轮 18 点试听已完成",
                "All 18 points of this round have been listened to",
                "このラウンドの18点の試聴が完了しました");
        put("按初始音量试听，尚未确认舒适值",
                "Played at the initial volume; comfortable value not yet confirmed",
                "開始音量で試聴しました。快適値はまだ確定していません");
        put("按此记录的舒适音量试听，不修改原始结果",
                "Plays at the recorded comfortable volume without changing the original results",
                "記録された快適音量で試聴します。元の結果は変更しません");
        put("这次听起来怎样？", "How did that sound?", "今の音はどうでしたか？");
        put("每次调整", "Each adjustment", "1回の調整量");
        put("偏大", "Too loud", "大きい");
        put("偏小", "Too soft", "小さい");
        put("刚好", "Just right", "ちょうどよい");
        put("重播", "Replay", "再生し直す");
        put("确认舒适值", "Confirm comfortable level", "快適音量を確定");
        put("记录 · 下一点", "Record · Next point", "記録・次の点へ");
        put("结束本次试听", "End this listening", "今回の試聴を終了");
        put("本次试听记录", "This listening record", "今回の試聴記録");
        put("双耳共同听感，单耳记录分别保留",
                "Shared binaural impression; each ear's record is kept separately",
                "両耳で聞いた印象です。片耳ごとの記録はそれぞれ残ります");
        put("试听结果已自动保存", "Listening results saved automatically", "試聴結果を自動で保存しました");
        put("按舒适度微调曲线", "Fine-tune the curve by comfort", "快適さに合わせてカーブを微調整");
        put("频率曲线记录", "Frequency curve records", "周波数カーブの記録");
        put("返回频点试听", "Back to frequency listening", "周波数の試聴に戻る");
        put("退出 18 频点细调？", "Exit the 18-frequency fine adjustment?", "18周波数の微調整を終了しますか？");
        put("还没点“频率曲线应用”的细调结果不会保存。",
                "Fine adjustments not yet applied with “Apply frequency curve” will not be saved.",
                "「周波数カーブの適用」をまだ押していない微調整は保存されません。");
        put("继续细调", "Keep adjusting", "微調整を続ける");
        put("退出", "Exit", "終了");
        put("舒适试听记录", "Comfort listening records", "快適試聴の記録");
        put("实测听阈 dB HL · 与同龄标准相比",
                "Measured threshold dB HL · compared with the same age standard",
                "実測の聴覚閾値 dB HL・同年代の標準との比較");
        put("确认音量 dB HL · 与同龄标准相比",
                "Confirmed volume dB HL · compared with the same age standard",
                "確定音量 dB HL・同年代の標準との比較");
        put("左右耳 LR", "Both ears LR", "両耳 LR");
        put("试听起点 = 实测听阈 +", "Listening start = measured threshold +", "試聴の開始音量 = 実測の聴覚閾値 +");
        put("每频点从这个音量开始试听，最高 %d dB HL；可在 %d–%d dB 之间调整",
                "Each frequency starts at this volume, up to %d dB HL; adjustable between %d and %d dB",
                "各周波数はこの音量から試聴を始めます。最大%d dB HL、%d～%d dBの間で調整できます");
        put("左耳未佩戴，请戴好后再试听",
                "The left earphone is not worn. Please put it on before listening",
                "左耳のイヤホンが装着されていません。装着してから試聴してください");
        put("右耳未佩戴，请戴好后再试听",
                "The right earphone is not worn. Please put it on before listening",
                "右耳のイヤホンが装着されていません。装着してから試聴してください");
        put("左右耳未佩戴，请戴好后再试听",
                "Neither earphone is worn. Please put them on before listening",
                "両耳のイヤホンが装着されていません。装着してから試聴してください");
        put("目标：调到听着舒服的音量", "Goal: set a volume that sounds comfortable", "目標：聞いていて快適な音量に合わせる");
        put("太响 →", "Too loud →", "大きすぎる →");
        put("太轻 →", "Too soft →", "小さすぎる →");
        put("舒服 →", "Comfortable →", "快適 →");
        put("男", "Male", "男性");
        put("女", "Female", "女性");
        put("年龄参考 %d 岁", "Age reference %d years", "年齢基準 %d歳");
        put("年龄未设置", "Age not set", "年齢未設定");
        put("左耳试听", "Left ear listening", "左耳で試聴");
        put("双耳试听", "Both ears listening", "両耳で試聴");
        put("右耳试听", "Right ear listening", "右耳で試聴");
        put("EQ 增益曲线", "EQ gain curve", "EQゲインカーブ");
        put("频率 %d Hz，左耳 %s dB，右耳 %s dB",
                "Frequency %d Hz, left ear %s dB, right ear %s dB",
                "周波数 %d Hz、左耳 %s dB、右耳 %s dB");
        put("增益（dB）", "Gain (dB)", "ゲイン（dB）");
        put("频率（Hz）", "Frequency (Hz)", "周波数（Hz）");
        put("未确认前仅显示上次使用记录",
                "Until confirmed, only the last used record is shown",
                "確認するまでは前回使用した記録のみを表示します");
        put("连接助听器后可确认当前曲线",
                "Connect the hearing aid to confirm the current curve",
                "集音器を接続すると現在のカーブを確認できます");
        put("确认当前曲线", "Confirm current curve", "現在のカーブを確認");
        put("读取出厂原始音色", "Read the original factory tone", "工場出荷時の元の音質を読み込む");
        put("首次读取后保留当时的原始音色，作为后续曲线的起点",
                "After the first read, the original tone at that time is kept as the starting point for later curves",
                "初回の読み込み時の元の音質を残し、以降のカーブの出発点にします");
        put("当前使用", "In use", "使用中");
        put("上次确认", "Last confirmed", "前回確認");
        put("仅保存曲线", "Curve saved only", "カーブのみ保存");
        put("首次读取时的原始音色，包含当时的设置，不代表平直的 0 dB 曲线。",
                "The original tone from the first read, including the settings at that time; it is not a flat 0 dB curve.",
                "初回の読み込み時の元の音質で、その時点の設定を含みます。平坦な0 dBのカーブではありません。");
        put("初始备份包含当时启用的自声抑制设置，已保留在基线中。",
                "The initial backup includes the own-voice suppression setting enabled at that time, kept in the baseline.",
                "初期バックアップにはその時点で有効だった自声抑制の設定が含まれ、ベースラインに残っています。");
        put("本次曲线未写入耳机", "This curve was not written to the earphones", "このカーブはイヤホンに書き込まれていません");
        put("此记录尚未完成重启回读验证",
                "This record has not completed the restart readback check",
                "この記録は再起動後の読み戻し確認がまだ完了していません");
        put("%s：%s", "%s: %s", "%s：%s");
        put("试听者", "Listener", "試聴者");
        put("未记录人员", "No person recorded", "人物の記録なし");
        put("测试时间", "Test time", "測定日時");
        put("查看验配记录", "View fitting record", "フィッティング記録を見る");
        put("原验配记录不可用", "Original fitting record unavailable", "元のフィッティング記録を利用できません");
        put("补偿比例未记录", "Compensation ratio not recorded", "補償率の記録なし");
        put("初始备份基线", "Initial backup baseline", "初期バックアップのベースライン");
        put("补偿比例", "Compensation ratio", "補償率");
        put("这条曲线缺少生成过程记录，仅显示最终保存的曲线。",
                "This curve has no record of how it was created; only the final saved curve is shown.",
                "このカーブには作成過程の記録がないため、最終的に保存されたカーブのみを表示します。");
        put("舒适试听", "Comfort listening", "快適試聴");
        put("按关联验配记录的已有频点试听",
                "Listen at the frequencies of the linked fitting record",
                "関連するフィッティング記録の周波数で試聴します");
        put("此记录没有可用的试听数据", "This record has no usable listening data", "この記録には使える試聴データがありません");
        put("修改名称", "Edit name", "名前を変更");
        put("恢复初始备份基线", "Restore the initial backup baseline", "初期バックアップのベースラインに復元");
        put("恢复此曲线", "Restore this curve", "このカーブに復元");
        put("删除曲线记录", "Delete curve record", "カーブの記録を削除");
        put("频率曲线", "Frequency curve", "周波数カーブ");
        put("基线 + 本次新增补偿 = 最终 EQ。听阈与 EQ 使用不同刻度。",
                "Baseline + new compensation = final EQ. Thresholds and EQ use different scales.",
                "ベースライン＋今回追加した補償＝最終EQ。聴覚閾値とEQは目盛りが異なります。");
        put("右耳曲线", "Right ear curve", "右耳のカーブ");
        put("左耳曲线", "Left ear curve", "左耳のカーブ");
        put("上一个频点", "Previous frequency", "前の周波数");
        put("下一个频点", "Next frequency", "次の周波数");
        put("本次未测试", "Not tested this time", "今回は未測定");
        put("右耳", "Right ear", "右耳");
        put("左耳", "Left ear", "左耳");
        put("%s：基线 %s / 本次 %s / 最终 %s dB",
                "%s: baseline %s / new %s / final %s dB",
                "%s：ベースライン %s／今回 %s／最終 %s dB");
        put("点选频点查看增益", "Tap a frequency to see its gain", "周波数をタップしてゲインを表示");
        put("本次新增补偿", "New compensation", "今回追加した補償");
        put("最终 EQ", "Final EQ", "最終EQ");
        put("生成基线 EQ", "Build baseline EQ", "ベースラインEQを作成");
        put("关闭", "Close", "閉じる");
        put("重试回退原参数", "Retry restoring the original parameters", "元のパラメーターへの戻しを再試行");
        put("连接或设备已变化，请重新连接后重试",
                "The connection or device has changed. Please reconnect and try again",
                "接続または本体が変わりました。再接続してからもう一度お試しください");
        put("验配带宽协商失败，未修改设备；请重新连接",
                "Fitting bandwidth negotiation failed; the device was not changed. Please reconnect",
                "フィッティング用の帯域の調整に失敗しました。本体は変更されていません。再接続してください");
        put("正在读取并备份初始频率曲线",
                "Reading and backing up the initial frequency curve",
                "初期の周波数カーブを読み込んでバックアップしています");
        put("频率曲线记录无法读取，请检查后重试",
                "The frequency curve records cannot be read. Please check and try again",
                "周波数カーブの記録を読み込めません。確認してからもう一度お試しください");
        put("初始频率曲线备份失败，未修改设备",
                "Could not back up the initial frequency curve; the device was not changed",
                "初期の周波数カーブをバックアップできませんでした。本体は変更されていません");
        put("验证记录保存失败，请重试",
                "Could not save the check record. Please try again",
                "確認記録を保存できませんでした。もう一度お試しください");
        put("正在确认当前使用的频率曲线", "Confirming the frequency curve in use", "使用中の周波数カーブを確認しています");
        put("正在备份并写入频率曲线", "Backing up and writing the frequency curve", "周波数カーブをバックアップして書き込んでいます");
        put("频率曲线与当前设备不匹配",
                "The frequency curve does not match the current device",
                "周波数カーブが現在の本体と一致しません");
        put("曲线超过当前设备支持的 EQ 上限，请更新固件或重新生成曲线",
                "The curve exceeds the EQ limit this device supports. Please update the firmware or create the curve again",
                "カーブがこの本体の対応するEQ上限を超えています。ファームウェアを更新するか、カーブを作り直してください");
        put("频率曲线数据不完整，未修改设备",
                "The frequency curve data is incomplete; the device was not changed",
                "周波数カーブのデータが不完全です。本体は変更されていません");
        put("重启前等级保存未确认，未发送重启",
                "Level save before restart not confirmed; restart not sent",
                "再起動前のレベル保存が確認できないため、再起動を送信していません");
        put("频率曲线已保存，重启前连接已断开，未发送重启；请重新连接后重试",
                "Frequency curve saved, but the connection dropped before the restart, so no restart was sent. Please reconnect and try again",
                "周波数カーブは保存しましたが、再起動前に接続が切れたため再起動を送信していません。再接続してからもう一度お試しください");
        put("助听器自动重启", "Hearing aid restarts automatically", "集音器の自動再起動");
        put("戴着重启，助听器会误认为还戴着。请先取下，重启完成后再戴上。",
                "If it restarts while worn, the hearing aid will wrongly think it is still worn. Please take it off first and put it back on after the restart.",
                "装着したまま再起動すると、集音器はまだ装着中だと誤って判断します。先に外し、再起動が終わってから装着してください。");
        put("请先取下耳机", "Please take off the earphones first", "先にイヤホンを外してください");
        put("检测不到取下，仍然重启", "Removal not detected; restart anyway", "外したことを検出できません。このまま再起動");
        put("已取下", "Removed", "外しました");
        put("等待取下…", "Waiting for removal…", "外すのを待っています…");
        put("取下后自动开始", "Starts automatically once removed", "外すと自動で開始します");
        put("正在重启…", "Restarting…", "再起動しています…");
        put("耳机未接受频率曲线命令，请确认固件版本后重试",
                "The earphones did not accept the frequency curve command. Please check the firmware version and try again",
                "イヤホンが周波数カーブのコマンドを受け付けませんでした。ファームウェアのバージョンを確認してからもう一度お試しください");
        put("频率曲线已保存，验配退出尚未确认，未发送重启；请重新连接后重试",
                "Frequency curve saved, but leaving fitting is not yet confirmed, so no restart was sent. Please reconnect and try again",
                "周波数カーブは保存しましたが、フィッティングの終了が確認できないため再起動を送信していません。再接続してからもう一度お試しください");
        put("连接已中断，频率曲线状态尚未确认",
                "Connection lost; the frequency curve state is not yet confirmed",
                "接続が切れました。周波数カーブの状態はまだ確認できていません");
        put("重启后频率曲线不一致，请重新选择曲线恢复",
                "The frequency curve differs after the restart. Please choose a curve to restore again",
                "再起動後の周波数カーブが一致しません。もう一度カーブを選んで復元してください");
        put("正在停止并回退频率曲线", "Stopping and rolling back the frequency curve", "周波数カーブを停止して元に戻しています");
        put("保存确认超时，请重新读取终端配置",
                "Save confirmation timed out. Please read the device configuration again",
                "保存確認がタイムアウトしました。本体の設定をもう一度読み込んでください");
        put("频率曲线读取超时，请确认耳机固件支持后重试",
                "Reading the frequency curve timed out. Please make sure the earphone firmware supports it and try again",
                "周波数カーブの読み込みがタイムアウトしました。イヤホンのファームウェアが対応しているか確認してからもう一度お試しください");
    }
}
