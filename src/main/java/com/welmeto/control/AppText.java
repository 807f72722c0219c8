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
        fitting();
        levelsAndTone();
        environment();
        cloudAndDevice();
        linkAndHome();
        deviceTools();
        sound();
        hearingTestPages();
        cloudAndUpdates();
        curvesAndRecords();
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

    /** First-use setup, people, fitting records and prescriptions. */
    private static void fitting() {
        put("让声音更适合你", "Make the sound suit you better", "あなたに合った音に");
        put("设备或版本已变化，请重新开始首次设置",
                "The device or version has changed. Please start the first-time setup again",
                "本体またはバージョンが変わりました。初回設定をやり直してください");
        put("首次设置核对超时，请检查连接后重试",
                "First-time setup check timed out. Please check the connection and try again",
                "初回設定の確認がタイムアウトしました。接続を確認してからもう一度お試しください");
        put("请更新配套固件后完成首次设置",
                "Please update the matching firmware to finish the first-time setup",
                "初回設定を完了するには、対応するファームウェアに更新してください");
        put("重启后助听等级不一致，首次设置未完成",
                "Hearing level differs after the restart; first-time setup not finished",
                "再起動後の集音レベルが一致しません。初回設定は完了していません");
        put("设备等级参数不完整，首次设置未完成",
                "Device level parameters are incomplete; first-time setup not finished",
                "本体のレベルのパラメーターが不完全です。初回設定は完了していません");
        put("设备配置已变化，请重新确认",
                "The device configuration has changed. Please confirm again",
                "本体の設定が変わりました。もう一度確認してください");
        put("首次设置记录保存失败，请重试",
                "Could not save the first-time setup record. Please try again",
                "初回設定の記録を保存できませんでした。もう一度お試しください");
        put("频点曲线保存或重启核对失败，首次设置未完成",
                "Saving the frequency curve or checking the restart failed; first-time setup not finished",
                "周波数カーブの保存または再起動後の確認に失敗しました。初回設定は完了していません");
        put("首次设置完成，已应用最新配置",
                "First-time setup complete; the latest configuration is applied",
                "初回設定が完了し、最新の設定を適用しました");
        put("等待助听器连接", "Waiting for the hearing aid to connect", "集音器の接続を待っています");
        put("测到的听力需要较大的声音，已建议最强的一档。",
                "The measured hearing needs louder sound, so the strongest level is suggested.",
                "測定した聴力では大きめの音が必要なため、いちばん強いレベルをおすすめしています。");
        put("人员资料保存失败，请重试",
                "Could not save the person's details. Please try again",
                "人物情報を保存できませんでした。もう一度お試しください");
        put("首次设置", "First-time setup", "初回設定");
        put("测一测听力，调整适合你的声音",
                "Check your hearing and tune the sound for you",
                "聴力をチェックして、あなたに合った音に調整します");
        put("开始首次设置", "Start first-time setup", "初回設定を開始");
        put("听得清，也更从容", "Hear clearly, with more ease", "はっきり聞こえて、もっとゆったり");
        put("戴好助听器，听一组提示音，APP 会按你的听力自动调好声音。",
                "Wear the hearing aids and listen to a set of prompt tones; the APP tunes the sound to your hearing automatically.",
                "集音器を装着して一連の案内音を聞くと、APPがあなたの聴力に合わせて音を自動で調整します。");
        put("听提示音", "Listen to prompt tones", "案内音を聞く");
        put("戴好两只耳机，选年龄", "Wear both earphones, choose age", "両耳のイヤホンを装着し、年齢を選ぶ");
        put("确认方案", "Confirm plan", "プランを確認");
        put("保存后助听器重启一次，自动生效",
                "After saving, the hearing aid restarts once and the settings take effect automatically",
                "保存後に集音器が1回再起動し、自動で反映されます");
        put("先左耳、再右耳，各 8 个声音，听到就点",
                "Left ear first, then right; 8 sounds each; tap when you hear one",
                "左耳、右耳の順に各8つの音。聞こえたらタップ");
        put("开始设置", "Start setup", "設定を開始");
        put("以后再说", "Later", "あとで");
        put("已在门店调好，不用设置", "Already tuned at the store; no setup needed", "販売店で調整済みのため設定不要");
        put("准备", "Prepare", "準備");
        put("方案", "Plan", "プラン");
        put("测听", "Hearing test", "聴力測定");
        put("生效", "Apply", "反映");
        put("第 %d／4 步", "Step %d/4", "ステップ %d／4");
        put("立即停止", "Stop now", "今すぐ停止");
        put("保存并启用", "Save and enable", "保存して有効にする");
        put("正在核对设备配置…", "Checking the device configuration…", "本体の設定を確認しています…");
        put("以后再说（测听结果已保留）", "Later (hearing test results kept)", "あとで（聴力測定の結果は保存済み）");
        put("回到方案重试", "Back to the plan and retry", "プランに戻って再試行");
        put("重新开始", "Start over", "最初からやり直す");
        put("请不要关闭 APP 和蓝牙，完成后自动回到主页",
                "Please don't close the APP or Bluetooth; you will return to the home page automatically when done",
                "APPとBluetoothを閉じないでください。完了すると自動でホーム画面に戻ります");
        put("戴好两只耳机", "Wear both earphones", "両耳のイヤホンを装着");
        put("戴好后自动识别，不用点确认",
                "Detected automatically once worn; no need to tap confirm",
                "装着すると自動で認識されます。確認をタップする必要はありません");
        put("戴了没反应？", "Worn but nothing happens?", "装着しても反応しない場合");
        put("选择助听器", "Choose hearing aid", "集音器を選択");
        put("先测左耳", "Test the left ear first", "まず左耳を測定");
        put("再测右耳", "Then the right ear", "次に右耳を測定");
        put("填写资料", "Fill in details", "情報を入力");
        put("年龄", "Age", "年齢");
        put("岁", " years", "歳");
        put("性别", "Gender", "性別");
        put("未指定", "Not specified", "指定なし");
        put("年龄上下滑动，停在哪个数就是哪个数。",
                "Scroll the age up or down; the number it stops on is your age.",
                "年齢を上下にスクロールし、止まった数字が年齢になります。");
        put("超过 80 岁按 80 岁的参考开始测试。",
                "Over 80 starts the test with the reference for age 80.",
                "80歳を超える場合は80歳の基準で測定を始めます。");
        put("听损情况", "Hearing loss", "難聴の程度");
        put("不清楚", "Not sure", "わからない");
        put("中度", "Moderate", "中等度");
        put("极重度", "Profound", "重度以上");
        put("轻度", "Mild", "軽度");
        put("重度", "Severe", "高度");
        put("只影响开始的音量，不影响测试结果。",
                "Only affects the starting volume, not the test results.",
                "開始時の音量にのみ影響し、測定結果には影響しません。");
        put("测试方式", "Test method", "測定方法");
        put("年龄评估", "Age-based", "年齢による評価");
        put("渐变", "Ramp", "漸増");
        put("请在安静的地方测试，每只耳朵 8 个声音。",
                "Please test in a quiet place; 8 sounds for each ear.",
                "静かな場所で測定してください。片耳につき8つの音です。");
        put("开始测听", "Start hearing test", "聴力測定を開始");
        put("还差：戴好两只耳机", "Still needed: wear both earphones", "残り：両耳のイヤホンを装着");
        put("声音从小慢慢变大，听到就点。默认 30 秒，测试中可以加快、减慢或倒退 3 秒。",
                "The sound grows slowly from soft to loud; tap when you hear it. 30 seconds by default; during the test you can speed up, slow down or go back 3 seconds.",
                "音は小さい音からゆっくり大きくなります。聞こえたらタップしてください。標準は30秒で、測定中に速くする・遅くする・3秒戻すことができます。");
        put("按年龄从合适的音量开始，每个声音回答听得到或听不到。",
                "Starts at a suitable volume for your age; answer heard or not heard for each sound.",
                "年齢に合った音量から始めます。音ごとに「聞こえる」か「聞こえない」かで答えてください。");
        put("助听器已连接", "Hearing aid connected", "集音器に接続しました");
        put("已戴好", "Worn", "装着済み");
        put("已摘下", "Removed", "外しています");
        put("等待佩戴状态…", "Waiting for wearing state…", "装着状態を待っています…");
        put("还差：连接助听器", "Still needed: connect the hearing aid", "残り：集音器を接続");
        put("还差：戴好左耳", "Still needed: wear the left earphone", "残り：左耳のイヤホンを装着");
        put("还差：戴好右耳", "Still needed: wear the right earphone", "残り：右耳のイヤホンを装着");
        put("保存音量档", "Save volume level", "音量レベルを保存");
        put("写入左右耳声音曲线", "Write the left and right sound curves", "左右の音のカーブを書き込む");
        put("助听器重启", "Hearing aid restarts", "集音器の再起動");
        put("核对设置一致", "Check settings match", "設定の一致を確認");
        put("重新连接", "Reconnect", "再接続");
        put("已选中", "Selected", "選択中");
        put("新设置还没有生效", "The new settings have not taken effect yet", "新しい設定はまだ反映されていません");
        put("未确认的设置不会显示为完成",
                "Unconfirmed settings are not shown as complete",
                "確認できていない設定は完了と表示されません");
        put("测听结果已保留，不用重新测试。",
                "Hearing test results kept; no need to test again.",
                "聴力測定の結果は保存済みです。測定し直す必要はありません。");
        put("重试时会先读助听器里的实际设置，再重新生成方案，不会重复叠加。",
                "A retry first reads the hearing aid's actual settings, then creates the plan again, so nothing is added twice.",
                "再試行では、まず集音器の実際の設定を読み込んでからプランを作り直すため、重ねて加算されることはありません。");
        put("左右耳声音曲线", "Left and right sound curves", "左右の音のカーブ");
        put("两只耳各按自己的测试结果补偿。",
                "Each ear is compensated by its own test result.",
                "それぞれの耳を、その耳の測定結果に合わせて補償します。");
        put("正在生成左右耳曲线…", "Creating the left and right curves…", "左右のカーブを作成しています…");
        put("日常音量档", "Daily volume level", "普段の音量レベル");
        put("两耳相同", "Same for both ears", "両耳とも同じ");
        put("正在读取设备等级参数…", "Reading the device level parameters…", "本体のレベルのパラメーターを読み込んでいます…");
        put("已选中建议的一档。可以现在改，也可以以后在主页改。",
                "The suggested level is selected. You can change it now or later on the home page.",
                "おすすめのレベルを選択しました。今変更することも、あとでホーム画面で変更することもできます。");
        put("整体听力损失由音量档承担一部分，损失越大建议的档位越强；其余部分和各频点的差异由上面的曲线补偿。",
                "The volume level covers part of the overall hearing loss: the greater the loss, the stronger the suggested level. The rest, and the differences between frequencies, are compensated by the curve above.",
                "全体的な聴力低下の一部は音量レベルで補います。低下が大きいほど強いレベルをおすすめします。残りの分と周波数ごとの差は上のカーブで補償します。");
        put("保存时助听器会重启一次，到时请按提示取下耳机。",
                "When saving, the hearing aid restarts once; take off the earphones when prompted.",
                "保存時に集音器が1回再起動します。案内が出たらイヤホンを外してください。");
        put("先不用取下耳机，重启前会提示",
                "No need to take off the earphones yet; you will be prompted before the restart",
                "まだイヤホンを外す必要はありません。再起動の前にお知らせします");
        put("正在保存新设置", "Saving the new settings", "新しい設定を保存しています");
        put("取下后助听器才会重启", "The hearing aid restarts only after removal", "外すと集音器が再起動します");
        put("现在请取下耳机", "Please take off the earphones now", "イヤホンを外してください");
        put("助听器正在重启", "The hearing aid is restarting", "集音器を再起動しています");
        put("重启完成前请先不要戴上",
                "Please don't put them on until the restart finishes",
                "再起動が終わるまで装着しないでください");
        put("可以重新戴上了", "You can put them back on now", "もう一度装着できます");
        put("正在核对最新设置", "Checking the latest settings", "最新の設定を確認しています");
        put("建议", "Suggested", "おすすめ");
        put("添加试听者", "Add listener", "試聴者を追加");
        put("编辑人员资料", "Edit personal details", "人物情報を編集");
        put("姓名", "Name", "名前");
        put("请输入姓名", "Please enter a name", "名前を入力してください");
        put("出生日期", "Date of birth", "生年月日");
        put("年", "Year", "年");
        put("月", "Month", "月");
        put("当前年龄", "Current age", "現在の年齢");
        put("保存", "Save", "保存");
        put("添加到人员列表", "Add to the people list", "人物リストに追加");
        put("人员列表", "People list", "人物リスト");
        put("选择删除", "Select to delete", "選んで削除");
        put("删除所选", "Delete selected", "選択した項目を削除");
        put("日", "Day", "日");
        put("出生日期不能晚于今天", "Date of birth cannot be later than today", "生年月日に今日より後の日付は指定できません");
        put("%d 岁 %d 个月", "%d years %d months", "%d歳%dか月");
        put("未说明", "Not stated", "未記入");
        put("暂无", "None yet", "まだありません");
        put("最近验配", "Last fitting", "前回のフィッティング");
        put("验配次数：%d 次", "Fittings: %d", "フィッティング回数：%d回");
        put("点击编辑，长按更多操作", "Tap to edit; long-press for more", "タップで編集、長押しでその他の操作");
        put("暂无已保存人员", "No saved people yet", "保存された人物はまだいません");
        put("返回验配记录", "Back to fitting records", "フィッティング記録に戻る");
        put("验配记录详情", "Fitting record details", "フィッティング記録の詳細");
        put("更多", "More", "その他");
        put("复制完整记录", "Copy full record", "記録全体をコピー");
        put("频点测试结果", "Frequency test results", "周波数ごとの測定結果");
        put("项结果", "results", "件の結果");
        put("参考年龄", "Reference age", "基準年齢");
        put("偏差值对比所选年龄参考。",
                "Deviations are compared with the selected age reference.",
                "偏差は選択した年齢基準との比較です。");
        put("NR = 未响应；— = 暂无数值。", "NR = no response; — = no value yet.", "NR＝無反応、—＝値なし。");
        put("项未响应", "no response", "件の無反応");
        put("0 与参考相同", "0 same as reference", "0 基準と同じ");
        put("↑ 比参考好", "↑ better than reference", "↑ 基準より良い");
        put("↓ 比参考差", "↓ worse than reference", "↓ 基準より悪い");
        put("格内：实测值 + 与参考的差值（↑ 比参考好，↓ 比参考差）；小字为舒适值，≈ 为按听阈估算。",
                "In each cell: measured value + difference from the reference (↑ better than reference, ↓ worse than reference); small text is the comfortable value, ≈ means estimated from the threshold.",
                "マス内：実測値＋基準との差（↑ 基準より良い、↓ 基準より悪い）。小さい文字は快適値、≈ は聴覚閾値からの推定です。");
        put("逐点舒适试听", "Point-by-point comfort listening", "1点ずつの快適試聴");
        put("本次测试", "This test", "今回の測定");
        put("已完成", "Completed", "完了");
        put("测试中", "Testing", "測定中");
        put("未完成", "Not completed", "未完了");
        put("示例数据（非真实测试），仅供查看，不用于验配下发。",
                "Sample data (not a real test), for viewing only and not used for fitting.",
                "サンプルデータ（実際の測定ではありません）。閲覧専用で、フィッティングには使用しません。");
        put("出生年月", "Date of birth", "生年月");
        put("双耳", "Both ears", "両耳");
        put("标准 8 频点", "Standard 8 frequencies", "標準8周波数");
        put("标准8频点＋精测", "Standard 8 frequencies + fine test", "標準8周波数＋精密測定");
        put("测试日期", "Test date", "測定日");
        put("开始时间", "Start time", "開始時刻");
        put("测试用时", "Test duration", "測定時間");
        put("结束时间", "End time", "終了時刻");
        put("年龄参考", "Age reference", "年齢基準");
        put("%s：dB HL · %s%s · %s\n%s", "%s: dB HL · %s%s · %s\n%s", "%s：dB HL・%s%s・%s\n%s");
        put("参考值单位", "Reference unit", "基準値の単位");
        put("同龄人参考值", "Same age reference", "同年代の基準値");
        put("切换参考年龄不会修改原始测试数据或试听者资料。",
                "Changing the reference age does not change the original test data or the listener's details.",
                "基準年齢を変えても、元の測定データや試聴者の情報は変わりません。");
        put("%02d分%02d秒", "%02d min %02d s", "%02d分%02d秒");
        put("关联频率曲线", "Linked frequency curve", "関連する周波数カーブ");
        put("尚未生成频率曲线", "No frequency curve created yet", "周波数カーブはまだ作成されていません");
        put("生成时间", "Created", "作成日時");
        put("测试模式", "Test mode", "測定モード");
        put("测试状态", "Test status", "測定状態");
        put("耳侧", "Ear", "耳");
        put("频点", "Frequency", "周波数");
        put("实测值", "Measured", "実測値");
        put("舒适值", "Comfortable", "快適値");
        put("偏差值", "Deviation", "偏差");
        put("参考值", "Reference", "基準値");
        put("右", "R", "右");
        put("左", "L", "左");
        put("舒适值优先显示实际确认值；未确认时按听阈 +15 dB 估算，不超过测试上限。",
                "Comfortable values show the actually confirmed value first; when unconfirmed, they are estimated as threshold +15 dB, not above the test limit.",
                "快適値は実際に確定した値を優先して表示します。未確定の場合は聴覚閾値+15 dBで推定し、測定上限を超えません。");
        put("读取参数已变化，请重新计算后再应用",
                "The read parameters have changed. Please recalculate before applying",
                "読み込んだパラメーターが変わりました。再計算してから適用してください");
        put("用户请求重试回退", "Retry rollback requested by the user", "ユーザーが元に戻す操作の再試行を要求しました");
        put("正在读取设备原参数", "Reading the device's original parameters", "本体の元のパラメーターを読み込んでいます");
        put("设备或固件与本次事务不一致",
                "The device or firmware does not match this transaction",
                "本体またはファームウェアが今回の処理と一致しません");
        put("参数能力不一致，未修改设备",
                "Parameter capabilities do not match; the device was not changed",
                "パラメーターの対応範囲が一致しません。本体は変更されていません");
        put("原参数保存失败，未修改设备",
                "Could not save the original parameters; the device was not changed",
                "元のパラメーターを保存できませんでした。本体は変更されていません");
        put("原参数已真实读取并保存",
                "Original parameters actually read and saved",
                "元のパラメーターを実際に読み込んで保存しました");
        put("回退回读不一致，保持停止；需要重新连接检查",
                "Rollback read back differently; staying stopped. Please reconnect and check",
                "元に戻した後の読み戻しが一致しません。停止したままです。再接続して確認してください");
        put("设备已回退，但回退记录保存失败",
                "The device was rolled back, but the rollback record could not be saved",
                "本体は元に戻しましたが、その記録を保存できませんでした");
        put("已回退并逐项回读确认", "Rolled back and confirmed item by item", "元に戻し、項目ごとに読み戻して確認しました");
        put("目标与回读不一致", "The target and readback do not match", "目標値と読み戻しが一致しません");
        put("验证记录保存失败", "Could not save the check record", "確認記録を保存できませんでした");
        put("参数回读一致，等待正常助听试听确认",
                "Parameters read back the same; waiting for confirmation by listening in normal hearing mode",
                "パラメーターの読み戻しは一致しました。通常の集音での試聴確認を待っています");
        put("设备拒绝应用", "The device refused to apply", "本体が適用を拒否しました");
        put("设备未确认保存", "The device did not confirm saving", "本体が保存を確認しませんでした");
        put("设备拒绝回退，保持停止",
                "The device refused to roll back; staying stopped",
                "本体が元に戻すことを拒否しました。停止したままです");
        put("已确认保存并回读；声学效果仍以试听/测量结果为准",
                "Saving confirmed and read back; the acoustic effect still depends on listening/measurement results",
                "保存を確認して読み戻しました。音響効果は試聴・測定の結果で判断してください");
        put("试听未通过", "Listening check failed", "試聴で不合格");
        put("试听结果保存失败", "Could not save the listening result", "試聴結果を保存できませんでした");
        put("用户取消", "Cancelled by user", "ユーザーがキャンセルしました");
        put("读取超时，未修改设备",
                "Read timed out; the device was not changed",
                "読み込みがタイムアウトしました。本体は変更されていません");
        put("设备未进入可写待机状态，本次未写入设备",
                "The device did not enter a writable standby state; nothing was written this time",
                "本体が書き込み可能な待機状態になりませんでした。今回は書き込んでいません");
        put("回退超时，保持停止；设备状态未确认",
                "Rollback timed out; staying stopped. The device state is unconfirmed",
                "元に戻す操作がタイムアウトしました。停止したままです。本体の状態は確認できていません");
        put("操作或试听超时", "Operation or listening timed out", "操作または試聴がタイムアウトしました");
        put("连接断开，本次未写入设备", "Disconnected; nothing was written this time", "接続が切れました。今回は書き込んでいません");
        put("连接断开；重新连接后必须读取确认，不能按已恢复显示",
                "Disconnected; after reconnecting it must be read and confirmed, and cannot be shown as restored",
                "接続が切れました。再接続後に読み込んで確認する必要があり、復元済みとは表示できません");
        put("先在正常助听通路试听 A，再试听 B。每次写入前备份，回读一致后才可确认。不是临床处方；刺耳、不适或啸叫时立即停止。",
                "First listen to A through the normal hearing path, then to B. Each write is backed up first and can be confirmed only after the readback matches. This is not a clinical prescription; stop immediately if it is harsh, uncomfortable or whistles.",
                "まず通常の集音経路でAを試聴し、次にBを試聴します。書き込みのたびに事前にバックアップし、読み戻しが一致してから確定できます。臨床的な処方ではありません。耳障り・不快・ハウリングがあればすぐに停止してください。");
        put("正常助听读回确认后，连续试听至少 10 秒。",
                "After normal hearing mode is read back and confirmed, listen for at least 10 seconds in a row.",
                "通常の集音を読み戻して確認した後、続けて10秒以上試聴してください。");
        put("查看逐频段计算明细", "View per-band calculation details", "帯域ごとの計算の詳細を見る");
        put("参数与余量", "Parameters and headroom", "パラメーターと余裕");
        put("请先试听当前参数 A",
                "Please listen to the current parameters A first",
                "先に現在のパラメーターAを試聴してください");
        put("读取并试听当前参数 A", "Read and listen to current parameters A", "現在のパラメーターAを読み込んで試聴");
        put("备份当前值并试听目标 B", "Back up current values and listen to target B", "現在の値をバックアップして目標Bを試聴");
        put("B 比 A 清晰或不差", "B is clearer than A, or no worse", "BはAより明瞭、または同等以上");
        put("小声、正常声和稍大声均舒适",
                "Soft, normal and slightly loud sounds are all comfortable",
                "小さい音・普通の音・やや大きい音がどれも快適");
        put("没有啸叫、破音或刺耳", "No whistling, distortion or harshness", "ハウリング・音割れ・耳障りな音がない");
        put("确认试听并保存 EQ", "Confirm listening and save EQ", "試聴を確定してEQを保存");
        put("只有 EQ 保存到设备并可重启保留；其他配置只在本次运行生效。参数回读不等同声学验证。",
                "Only the EQ is saved to the device and kept after a restart; other settings apply only to this session. A parameter readback is not an acoustic verification.",
                "本体に保存され再起動後も残るのはEQのみです。その他の設定は今回の実行中だけ有効です。パラメーターの読み戻しは音響的な検証ではありません。");
        put("停止试听 / 取消并回退", "Stop listening / cancel and roll back", "試聴を停止／キャンセルして元に戻す");
        put("本机方案与 A/B 试听", "Local plan and A/B listening", "この端末のプランとA/B試聴");
        put("听损配置", "Hearing loss profiles", "難聴プロファイル");
        put("以下数值为听力图阈值（dB HL），不是助听器增益。左右耳可以分别修改。",
                "The values below are audiogram thresholds (dB HL), not hearing aid gain. Left and right ears can be changed separately.",
                "以下の数値はオージオグラムの聴覚閾値（dB HL）で、集音器のゲインではありません。左右の耳は別々に変更できます。");
        put("平坦听损", "Flat hearing loss", "平坦型難聴");
        put("高频听损", "High-frequency hearing loss", "高音漸傾型難聴");
        put("自定义配置", "Custom profile", "カスタムプロファイル");
        put("已修改", "Modified", "変更済み");
        put("左右耳六频点听阈，可分别修改",
                "Thresholds at six frequencies for each ear, editable separately",
                "左右の耳の6周波数の聴覚閾値。別々に変更できます");
        put("获取处方并写入助听器", "Get a prescription and write it to the hearing aid", "処方を取得して集音器に書き込む");
        put("已保存到本机", "Saved on this phone", "この端末に保存しました");
        put("保存失败，请重试", "Save failed. Please try again", "保存に失敗しました。もう一度お試しください");
        put("请填写名称，并输入 -10～120 dB HL 的整数值",
                "Please enter a name and whole numbers from -10 to 120 dB HL",
                "名前を入力し、-10～120 dB HLの整数を入力してください");
        put("获取处方并写入助听器？",
                "Get a prescription and write it to the hearing aid?",
                "処方を取得して集音器に書き込みますか？");
        put("将覆盖助听器当前设置，约需 40 秒，请保持连接。",
                "This overwrites the hearing aid's current settings and takes about 40 seconds. Please stay connected.",
                "集音器の現在の設定は上書きされます。約40秒かかります。接続したままにしてください。");
        put("开始写入", "Start writing", "書き込みを開始");
        put("G15 · 平坦听损", "G15 · Flat hearing loss", "G15・平坦型難聴");
        put("G15 · 高频听损", "G15 · High-frequency hearing loss", "G15・高音漸傾型難聴");
        put("G25 · 平坦听损", "G25 · Flat hearing loss", "G25・平坦型難聴");
        put("G25 · 高频听损", "G25 · High-frequency hearing loss", "G25・高音漸傾型難聴");
        put("G30 · 平坦听损", "G30 · Flat hearing loss", "G30・平坦型難聴");
        put("G30 · 高频听损", "G30 · High-frequency hearing loss", "G30・高音漸傾型難聴");
        put("自定义", "Custom", "カスタム");
        put("获取完成后自动写入当前助听器，请保持连接",
                "Once received, it is written to the current hearing aid automatically. Please stay connected",
                "取得が終わると現在の集音器に自動で書き込みます。接続したままにしてください");
        put("获取处方", "Get prescription", "処方を取得");
        put("正在获取", "Getting", "取得中");
        put("等待处方校验", "Waiting for prescription check", "処方の確認待ち");
        put("写入助听器", "Write to hearing aid", "集音器に書き込む");
        put("正在获取验配方案…", "Getting the fitting plan…", "フィッティングプランを取得しています…");
        put("重试", "Retry", "再試行");
        put("已确认数据包", "Data package confirmed", "データパッケージを確認しました");
        put("正在写入助听器…", "Writing to the hearing aid…", "集音器に書き込んでいます…");
        put("写入完成", "Writing complete", "書き込み完了");
        put("写入未完成，助听器可能保留部分数据；请勿视为已生效",
                "Writing did not finish; the hearing aid may keep partial data. Do not treat it as applied",
                "書き込みが完了していません。集音器に一部のデータが残っている可能性があります。反映済みとは見なさないでください");
        put("LT 服务凭证或听阈配置不可用，未发送请求",
                "LT service credential or threshold configuration unavailable; request not sent",
                "LTサービスの認証情報または聴覚閾値の設定を利用できないため、リクエストを送信していません");
        put("请先连接助听器，未发送请求",
                "Please connect the hearing aid first; request not sent",
                "先に集音器を接続してください。リクエストは送信していません");
        put("处方获取失败或超时；服务器可能仍在处理，请勿连续重复请求",
                "Getting the prescription failed or timed out; the server may still be processing, so please don't repeat the request right away",
                "処方の取得に失敗したか、タイムアウトしました。サーバーで処理中の可能性があるため、続けてリクエストしないでください");
        put("处方格式或 ID 校验失败，未写入助听器",
                "Prescription format or ID check failed; nothing written to the hearing aid",
                "処方の形式またはIDの確認に失敗しました。集音器には書き込んでいません");
        put("已获取并校验", "Received and checked", "取得して確認しました");
        put("正在准备助听器写入通道", "Preparing the hearing aid write channel", "集音器の書き込みチャネルを準備しています");
        put("准备写入", "Preparing to write", "書き込みの準備");
        put("停止写入", "Stop writing", "書き込みを停止");
        put("助听器写入通道未就绪，未写入处方",
                "The hearing aid write channel is not ready; the prescription was not written",
                "集音器の書き込みチャネルが準備できていないため、処方を書き込んでいません");
        put("正在写入助听器，请勿断开连接",
                "Writing to the hearing aid; please don't disconnect",
                "集音器に書き込んでいます。接続を切らないでください");
        put("写入配置", "Write configuration", "設定の書き込み");
        put("写入已中断，助听器可能保留部分数据；请勿视为已生效",
                "Writing was interrupted; the hearing aid may keep partial data. Do not treat it as applied",
                "書き込みが中断されました。集音器に一部のデータが残っている可能性があります。反映済みとは見なさないでください");
        put("流程已停止，未写入助听器",
                "Process stopped; nothing written to the hearing aid",
                "処理を停止しました。集音器には書き込んでいません");
        put("停止写入？", "Stop writing?", "書き込みを停止しますか？");
        put("停止后助听器可能保留部分处方数据，不能视为已生效。",
                "After stopping, the hearing aid may keep part of the prescription data, and it cannot be treated as applied.",
                "停止すると集音器に処方データの一部が残る可能性があり、反映済みとは見なせません。");
        put("继续写入", "Continue writing", "書き込みを続ける");
        put("已写入并核对", "Written and checked", "書き込んで確認しました");
        put("可重试，或在频率曲线中恢复之前的曲线。",
                "You can retry, or restore the previous curve under Frequency curve.",
                "再試行するか、周波数カーブで以前のカーブに復元できます。");
        put("使用模式", "Usage mode", "利用形態");
        put("正常使用", "Normal use", "通常利用");
        put("租赁", "Rental", "レンタル");
        put("试用", "Trial", "お試し");
        put("跨区未授权", "Cross-region unauthorized", "地域外・未許可");
        put("使用时长", "Usage period", "利用期間");
        put("天", "Days", "日");
        put("周", "Weeks", "週間");
        put("数量", "Quantity", "数量");
        put("单位", "Unit", "単位");
        put("选择数量", "Choose quantity", "数量を選択");
        put("选择单位", "Choose unit", "単位を選択");
        put("跨区未授权时停用音频，不设置使用时长",
                "Audio is disabled when cross-region use is unauthorized; no usage period is set",
                "地域外で未許可の場合は音声を停止し、利用期間は設定しません");
        put("1 周 = 7 天，1 月 = 30 天", "1 week = 7 days, 1 month = 30 days", "1週間＝7日、1か月＝30日");
        put("正常使用不限时", "Normal use has no time limit", "通常利用は無期限です");
        put("音频停用", "Audio disabled", "音声停止");
        put("选择时长后再保存", "Choose a period before saving", "期間を選んでから保存してください");
        put("不限时", "No time limit", "無期限");
    }

    /** Hearing levels, tone, low frequencies and input trials. */
    private static void levelsAndTone() {
        put("助听等级参数无效", "Invalid hearing level parameters", "集音レベルのパラメーターが無効です");
        put("请切换到助听模式后重试",
                "Please switch to hearing mode and try again",
                "集音モードに切り替えてからもう一度お試しください");
        put("设备暂不可调节，请稍后重试",
                "The device cannot be adjusted right now. Please try again later",
                "本体は現在調整できません。しばらくしてからお試しください");
        put("助听授权未就绪", "Hearing authorization not ready", "集音の認証が準備できていません");
        put("助听等级配置读取失败", "Could not read the hearing level configuration", "集音レベルの設定を読み込めませんでした");
        put("音色参数读取失败", "Could not read the tone parameters", "音質パラメーターを読み込めませんでした");
        put("音色参数保存失败，请重试",
                "Could not save the tone parameters. Please try again",
                "音質パラメーターを保存できませんでした。もう一度お試しください");
        put("增益参数保存失败，请重试",
                "Could not save the gain parameters. Please try again",
                "ゲインのパラメーターを保存できませんでした。もう一度お試しください");
        put("耳机音量设置失败，请重试",
                "Could not set the earphone volume. Please try again",
                "イヤホンの音量を設定できませんでした。もう一度お試しください");
        put("耳机音量保存失败，请重试",
                "Could not save the earphone volume. Please try again",
                "イヤホンの音量を保存できませんでした。もう一度お試しください");
        put("降噪参数保存失败，请重试",
                "Could not save the noise reduction parameters. Please try again",
                "ノイズ抑制のパラメーターを保存できませんでした。もう一度お試しください");
        put("麦克风参数保存失败，请重试",
                "Could not save the microphone parameters. Please try again",
                "マイクのパラメーターを保存できませんでした。もう一度お試しください");
        put("麦克风参数写入失败，请重试",
                "Could not write the microphone parameters. Please try again",
                "マイクのパラメーターを書き込めませんでした。もう一度お試しください");
        put("设置写入失败，请重试",
                "Could not write the settings. Please try again",
                "設定を書き込めませんでした。もう一度お試しください");
        put("配置已变化，请重新选择",
                "The configuration has changed. Please choose again",
                "設定が変わりました。もう一度選んでください");
        put("助听等级保存失败，请重试",
                "Could not save the hearing level. Please try again",
                "集音レベルを保存できませんでした。もう一度お試しください");
        put("助听参数应用失败，请稍后重试",
                "Could not apply the hearing parameters. Please try again later",
                "集音のパラメーターを適用できませんでした。しばらくしてからお試しください");
        put("默认配置更新失败，请重试",
                "Could not update the default configuration. Please try again",
                "既定の設定を更新できませんでした。もう一度お試しください");
        put("正在读取助听等级", "Reading the hearing level", "集音レベルを読み込んでいます");
        put("已从助听器读取", "Read from the hearing aid", "集音器から読み込みました");
        put("设备未接受设置，请稍后重试",
                "The device did not accept the setting. Please try again later",
                "本体が設定を受け付けませんでした。しばらくしてからお試しください");
        put("设置未保存，请重试", "Setting not saved. Please try again", "設定が保存されていません。もう一度お試しください");
        put("正在读取设置失败原因", "Reading why the setting failed", "設定に失敗した理由を読み込んでいます");
        put("设置未确认，正在重新同步", "Setting not confirmed; resynchronizing", "設定が確認できません。再同期しています");
        put("请更新固件以使用助听等级",
                "Please update the firmware to use hearing levels",
                "集音レベルを使うにはファームウェアを更新してください");
        put("正在应用设置", "Applying settings", "設定を適用しています");
        put("已保存并应用", "Saved and applied", "保存して適用しました");
        put("连接后读取设置", "Read the settings after connecting", "接続後に設定を読み込みます");
        put("【1】弱", "【1】Weak", "【1】弱");
        put("【2】稍微弱", "【2】Slightly weak", "【2】やや弱");
        put("【3】标准", "【3】Standard", "【3】標準");
        put("【4】稍微强", "【4】Slightly strong", "【4】やや強");
        put("【5】强", "【5】Strong", "【5】強");
        put("助听等级", "Hearing level", "集音レベル");
        put("双耳同步设置", "Both-ear settings", "両耳の同時設定");
        put("增益", "Gain", "ゲイン");
        put("耳机", "Earphone", "イヤホン");
        put("降噪", "Noise reduction", "ノイズ抑制");
        put("麦克", "Mic", "マイク");
        put("耳机音量", "Earphone volume", "イヤホンの音量");
        put("麦克风音量", "Microphone volume", "マイクの音量");
        put("更新固件后可使用助听等级", "Update the firmware to use hearing levels", "ファームウェアを更新すると集音レベルを使えます");
        put("单耳额外加强", "Extra boost for one ear", "片耳の追加ブースト");
        put("只加在这只耳朵上，换档时保留；首次使用会按两耳的差距自动设置。",
                "Added to this ear only and kept when the level changes; on first use it is set automatically from the difference between the ears.",
                "この耳だけに加えられ、レベルを変えても保持されます。初回使用時は左右の耳の差から自動で設定されます。");
        put("恢复为 0", "Reset to 0", "0にリセット");
        put("精细调节  ›", "Fine adjustment  ›", "細かい調整  ›");
        put("音色", "Tone", "音質");
        put("音色与增益曲线", "Tone and gain curve", "音質とゲインカーブ");
        put("我的自定义音色", "My custom tones", "マイカスタム音質");
        put("恢复默认", "Restore defaults", "既定値にリセット");
        put("完成", "Done", "完了");
        put("恢复默认？", "Restore defaults?", "既定値にリセットしますか？");
        put("将当前等级的音量、麦克风、降噪和音色恢复为默认值。",
                "Restores the volume, microphone, noise reduction and tone of the current level to their default values.",
                "現在のレベルの音量・マイク・ノイズ抑制・音質を既定値に戻します。");
        put("读取中…", "Reading…", "読み込み中…");
        put("助听强度", "Hearing strength", "集音の強さ");
        put("未选择", "Not selected", "未選択");
        put("+%1$d dB，麦克风 +%2$d 格", "+%1$d dB, microphone +%2$d steps", "+%1$d dB、マイク +%2$d目盛り");
        put("正在读取临时调试状态", "Reading the temporary debug state", "一時的なデバッグ状態を読み込んでいます");
        put("等待设备确认", "Waiting for device confirmation", "本体の確認を待っています");
        put("未收到确认，修改未确认；请重新读取",
                "No confirmation received; the change is unconfirmed. Please read again",
                "確認を受信できませんでした。変更は確認できていません。もう一度読み込んでください");
        put("请更新配套固件以使用临时调试",
                "Please update the matching firmware to use temporary debugging",
                "一時的なデバッグを使うには対応するファームウェアに更新してください");
        put("设备暂未确认，等待重新回读",
                "Not yet confirmed by the device; waiting to read back again",
                "本体がまだ確認していません。再度の読み戻しを待っています");
        put("设备未接受修改，已回读当前参数",
                "The device did not accept the change; current parameters read back",
                "本体が変更を受け付けませんでした。現在のパラメーターを読み戻しました");
        put("等待助听参数应用", "Waiting for the hearing parameters to apply", "集音パラメーターの適用を待っています");
        put("等待助听启动", "Waiting for hearing to start", "集音の開始を待っています");
        put("采集增益未应用，请关闭该项后重试",
                "Capture gain not applied. Please turn this item off and try again",
                "入力ゲインが適用されていません。この項目をオフにしてからもう一度お試しください");
        put("试验已关闭，使用正常配置", "Trial off; using the normal configuration", "試験をオフにしました。通常の設定を使用します");
        put("参数已应用", "Parameters applied", "パラメーターを適用しました");
        put("助听输入调试", "Hearing input debugging", "集音入力のデバッグ");
        put("除 9 号驱动档外，仅本次开机有效，设备重启恢复关闭和初始化参数",
                "Except for drive level 9, this lasts only until the device restarts, which turns it off and restores the initial parameters",
                "9番の駆動レベル以外は今回の起動中のみ有効で、本体を再起動するとオフになり初期パラメーターに戻ります");
        put("仅本次开机有效，设备重启恢复关闭和初始化参数",
                "Lasts only until the device restarts, which turns it off and restores the initial parameters",
                "今回の起動中のみ有効で、本体を再起動するとオフになり初期パラメーターに戻ります");
        put("临时试验总开关", "Main switch for temporary trials", "一時的な試験のメインスイッチ");
        put("麦克风型号", "Microphone model", "マイクの型番");
        put("硬件起点：采样相位 3、驱动档 6、供电先试 1.8 V",
                "Hardware starting point: sampling phase 3, drive level 6, try 1.8 V supply first",
                "ハードウェアの初期値：サンプリング位相3、駆動レベル6、電源はまず1.8 Vを試す");
        put("「填入推荐值」只改 3–5 号，并打开总开关、采集增益和标定开关",
                "“Fill in recommended values” changes only items 3–5 and turns on the main switch, capture gain and calibration switches",
                "「推奨値を入力」は3～5番のみを変更し、メインスイッチ・入力ゲイン・校正のスイッチをオンにします");
        put("填入推荐值", "Fill in recommended values", "推奨値を入力");
        put("底噪读数", "Noise floor reading", "ノイズフロアの読み取り値");
        put("约 3 秒，期间助听暂停。在安静环境下同条件对比新旧麦；直接读麦克风，不含 3–5 号的增益和补偿；全频带读数，不能直接等同规格书 dB(A)",
                "About 3 seconds, during which hearing pauses. Compare the new and old mics under the same conditions in a quiet place; it reads the microphone directly, without the gain and compensation of items 3–5; a full-band reading, not directly comparable to the datasheet dB(A)",
                "約3秒かかり、その間は集音が止まります。静かな環境で同じ条件で新旧のマイクを比較してください。マイクを直接読み取り、3～5番のゲインと補償は含みません。全帯域の読み取り値のため、仕様書のdB(A)とは直接比較できません");
        put("读取底噪", "Read noise floor", "ノイズフロアを読み取る");
        put("采集增益", "Capture gain", "入力ゲイン");
        put("采集增益试验", "Capture gain trial", "入力ゲインの試験");
        put("额外增益", "Extra gain", "追加ゲイン");
        put("采集实际增益：等待回读", "Actual capture gain: waiting for readback", "実際の入力ゲイン：読み戻し待ち");
        put("生效：立即；需打开总开关和本项开关，仅助听模式",
                "Takes effect: immediately; needs the main switch and this switch on, hearing mode only",
                "反映：すぐに。メインスイッチとこの項目のスイッチのオンが必要で、集音モードのみ");
        put("LT 输入标定", "LT input calibration", "LT 入力校正");
        put("LT 输入标定试验", "LT input calibration trial", "LT 入力校正の試験");
        put("灵敏度", "Sensitivity", "感度");
        put("信噪比", "Signal-to-noise ratio", "SN比");
        put("生效：短暂重开助听后；需打开总开关和本项开关，仅助听模式",
                "Takes effect: after hearing briefly restarts; needs the main switch and this switch on, hearing mode only",
                "反映：集音が一時的に再起動した後。メインスイッチとこの項目のスイッチのオンが必要で、集音モードのみ");
        put("高频补偿", "High-frequency compensation", "高音域の補償");
        put("8 kHz 压低", "8 kHz cut", "8 kHz の抑制");
        put("4 kHz 以下不变，往上逐渐压低，到 8 kHz 压低设定值；已在 −12 dB 下限的频带不再压低。生效：立即，仅助听模式，不受总开关控制",
                "Unchanged up to 4 kHz, then cut gradually above that, reaching the set cut at 8 kHz; bands already at the −12 dB floor are not cut further. Takes effect: immediately, hearing mode only, not controlled by the main switch",
                "4 kHz以下は変えず、それより上を徐々に下げ、8 kHzで設定値まで下げます。すでに下限の−12 dBにある帯域はそれ以上下げません。反映：すぐに。集音モードのみで、メインスイッチの影響を受けません");
        put("降噪量在「助听等级」页调整（会保存），本页不改",
                "Noise reduction is adjusted on the “Hearing level” page (and saved); this page does not change it",
                "ノイズ抑制の量は「集音レベル」画面で調整します（保存されます）。この画面では変更しません");
        put("时钟频率", "Clock frequency", "クロック周波数");
        put("默认 3.07 MHz；1.54 MHz 时钟边沿少一半，信噪比约低 1 dB。频率为推算值，需示波器确认；改动会短暂重开助听",
                "Default 3.07 MHz; at 1.54 MHz there are half as many clock edges and the signal-to-noise ratio is about 1 dB lower. The frequency is estimated and needs an oscilloscope to confirm; changing it briefly restarts hearing",
                "既定は3.07 MHz。1.54 MHzではクロックのエッジが半分になり、SN比が約1 dB下がります。周波数は推定値のため、オシロスコープでの確認が必要です。変更すると集音が一時的に再起動します");
        put("采样相位", "Sampling phase", "サンプリング位相");
        put("默认 3。逐个试，选底噪最低、没有沙沙声的一档；相邻两档都干净说明余量够。改动会短暂重开助听",
                "Default 3. Try each one and choose the setting with the lowest noise floor and no hiss; if both neighbouring settings are clean, the margin is sufficient. Changing it briefly restarts hearing",
                "既定は3。1つずつ試し、ノイズフロアが最も低く、サーという音がしない段を選んでください。隣り合う2段とも問題なければ余裕は十分です。変更すると集音が一時的に再起動します");
        put("时钟驱动档", "Clock drive level", "クロック駆動レベル");
        put("驱动档", "Drive level", "駆動レベル");
        put("默认 6", "Default 6", "既定 6");
        put("立即生效并保存到设备，与 AT=PADDRV 同一设置：重启和恢复初始化不清除，恢复出厂设置回到 6；点「默认 6」也可回到默认。振铃、过冲大时调低，边沿慢时调高",
                "Takes effect immediately and is saved to the device; it is the same setting as AT=PADDRV: a restart or a reset to initial values does not clear it, and a factory reset returns it to 6; tapping “Default 6” also returns it to the default. Lower it for ringing or large overshoot, raise it for slow edges",
                "すぐに反映され本体に保存されます。AT=PADDRVと同じ設定で、再起動や初期値へのリセットでは消えず、工場出荷時の設定に戻すと6に戻ります。「既定 6」をタップしても既定に戻ります。リンギングやオーバーシュートが大きいときは下げ、エッジが遅いときは上げてください");
        put("麦克风供电", "Microphone power", "マイクの電源");
        put("供电", "Power", "電源");
        put("默认 2.2 V，左右两只共用；建议先试 1.8 V，最低 1.8 V。立即生效，修改时可能有轻响",
                "Default 2.2 V, shared by both sides; try 1.8 V first, minimum 1.8 V. Takes effect immediately; there may be a slight click when changing it",
                "既定は2.2 Vで左右共通です。まず1.8 Vを試してください（最低1.8 V）。すぐに反映され、変更時に小さな音がすることがあります");
        put("7–10 项在音乐和通话下也生效；7、8、10 项在重启或恢复初始化后回到默认，9 项驱动档会保存，恢复出厂设置后回到 6",
                "Items 7–10 also apply to music and calls; items 7, 8 and 10 return to default after a restart or a reset to initial values, and the item 9 drive level is saved and returns to 6 after a factory reset",
                "7～10番は音楽と通話でも有効です。7・8・10番は再起動または初期値へのリセットで既定に戻ります。9番の駆動レベルは保存され、工場出荷時の設定に戻すと6に戻ります");
        put("自声 EQ", "Own-voice EQ", "自声EQ");
        put("自声 EQ 试验", "Own-voice EQ trial", "自声EQの試験");
        put("启用自声衰减", "Enable own-voice attenuation", "自声の減衰を有効にする");
        put("衰减量", "Attenuation", "減衰量");
        put("开始前降低耳机音量。自声 EQ 也影响同频带外部讲话；标定参数调整会短暂重开助听",
                "Lower the earphone volume before starting. Own-voice EQ also affects outside speech in the same bands; adjusting the calibration parameters briefly restarts hearing",
                "開始前にイヤホンの音量を下げてください。自声EQは同じ帯域の外部の話し声にも影響します。校正パラメーターを調整すると集音が一時的に再起動します");
        put("恢复初始化", "Reset to initial values", "初期値にリセット");
        put("采集实际增益：", "Actual capture gain: ", "実際の入力ゲイン：");
        put("工程 EQ 优先，自声 EQ 试验在相应耳被覆盖",
                "Engineering EQ takes priority; the own-voice EQ trial is overridden on the affected ear",
                "エンジニアリングEQが優先され、該当する耳では自声EQの試験が上書きされます");
        put("灵敏度 %1$s dBFS · 信噪比 %2$s dB(A) · 过载点 %3$s dBSPL",
                "Sensitivity %1$s dBFS · SNR %2$s dB(A) · overload point %3$s dBSPL",
                "感度 %1$s dBFS・SN比 %2$s dB(A)・過負荷点 %3$s dBSPL");
        put("推荐：采集增益 %1$s dB · LT 灵敏度 %2$d · LT 信噪比 %3$d · 高频补偿 %4$d dB · 时钟 %5$s MHz",
                "Recommended: capture gain %1$s dB · LT sensitivity %2$d · LT SNR %3$d · high-frequency compensation %4$d dB · clock %5$s MHz",
                "推奨：入力ゲイン %1$s dB・LT感度 %2$d・LT SN比 %3$d・高音域の補償 %4$d dB・クロック %5$s MHz");
        put("正在测量，助听暂停", "Measuring; hearing paused", "測定中のため集音を一時停止しています");
        put("未测量", "Not measured", "未測定");
        put("正在读取麦克风参数", "Reading microphone parameters", "マイクのパラメーターを読み込んでいます");
        put("请更新配套固件以使用麦克风调试",
                "Please update the matching firmware to use microphone debugging",
                "マイクのデバッグを使うには対応するファームウェアに更新してください");
        put("原装麦，作为对比基准", "Original mic, used as the comparison baseline", "純正マイク。比較の基準");
        put("现用麦，可直接替换；有沙沙声时试 1.54 MHz",
                "Current mic, direct replacement; if there is hiss, try 1.54 MHz",
                "現行マイク。そのまま交換可能。サーという音がする場合は1.54 MHzを試す");
        put("可直接替换；略吵约 1 dB，时钟占空比要求 45–55%",
                "Direct replacement; about 1 dB noisier, needs a clock duty cycle of 45–55%",
                "そのまま交換可能。約1 dBノイズが多く、クロックのデューティ比45～55%が必要");
        put("引脚相同、尺寸不同，需核焊盘；规格书为初版，灵敏度前后矛盾，若实为 -26 采集增益改 -8",
                "Same pins, different size, check the pads; the datasheet is a first draft with contradictory sensitivity figures: if it is really -26, set capture gain to -8",
                "ピン配置は同じでサイズが異なるため、パッドの確認が必要。仕様書は初版で感度の記載が矛盾している。実際が-26なら入力ゲインを-8に変更");
        put("引脚不同，需改板；噪声与原麦相当",
                "Different pins, board change needed; noise similar to the original mic",
                "ピン配置が異なり基板の変更が必要。ノイズは純正マイクと同程度");
        put("引脚不同，需改板；比原麦吵约 3.5 dB",
                "Different pins, board change needed; about 3.5 dB noisier than the original mic",
                "ピン配置が異なり基板の変更が必要。純正マイクより約3.5 dBノイズが多い");
        put("引脚不同，需改板，带防水；比原麦吵约 5 dB",
                "Different pins, board change needed, waterproof; about 5 dB noisier than the original mic",
                "ピン配置が異なり基板の変更が必要。防水付き。純正マイクより約5 dBノイズが多い");
        put("引脚不同，需改板；比原麦吵约 4 dB，过载点低",
                "Different pins, board change needed; about 4 dB noisier than the original mic, low overload point",
                "ピン配置が異なり基板の変更が必要。純正マイクより約4 dBノイズが多く、過負荷点が低い");
        put("自声 EQ 衰减", "Own-voice EQ attenuation", "自声EQの減衰");
        put("固定降低前24个频带，也会影响环境声；与场景降噪、自声学习比例独立。",
                "Always lowers the first 24 bands and also affects ambient sound; independent of scene noise reduction and the own-voice learning ratio.",
                "最初の24帯域を常に下げ、周囲の音にも影響します。シーン別のノイズ抑制や自声学習の比率とは独立しています。");
        put("减小自声 EQ 衰减", "Decrease own-voice EQ attenuation", "自声EQの減衰を小さくする");
        put("增大自声 EQ 衰减", "Increase own-voice EQ attenuation", "自声EQの減衰を大きくする");
        put("0 dB 无衰减 · −12 dB 衰减最强",
                "0 dB no attenuation · −12 dB strongest attenuation",
                "0 dB 減衰なし・−12 dB 最大の減衰");
        put("衰减越大，声音越小；默认 −6 dB，左右共用。",
                "The greater the attenuation, the quieter the sound; default −6 dB, shared by left and right.",
                "減衰が大きいほど音は小さくなります。既定は−6 dBで、左右共通です。");
        put("恢复自声 EQ 默认 −6 dB", "Restore own-voice EQ default −6 dB", "自声EQを既定の−6 dBに戻す");
        put("未收到自声 EQ 确认，请重新连接后重试",
                "No own-voice EQ confirmation received. Please reconnect and try again",
                "自声EQの確認を受信できませんでした。再接続してからもう一度お試しください");
        put("等待助听器状态回读", "Waiting for the hearing aid state readback", "集音器の状態の読み戻しを待っています");
        put("已从助听器读取并保存", "Read from the hearing aid and saved", "集音器から読み込んで保存しました");
        put("自声 EQ 设置未成功，已恢复设备数值",
                "Own-voice EQ setting failed; the device values were restored",
                "自声EQの設定に失敗しました。本体の値を元に戻しました");
        put("当前固件未确认自声 EQ 调节，请升级后重试",
                "The current firmware did not confirm own-voice EQ adjustment. Please update and try again",
                "現在のファームウェアで自声EQの調整が確認できません。更新してからもう一度お試しください");
        put("左右耳工程 EQ 优先，自声 EQ 已保存但被覆盖",
                "Engineering EQ takes priority on both ears; own-voice EQ is saved but overridden",
                "両耳でエンジニアリングEQが優先されます。自声EQは保存済みですが上書きされています");
        put("左耳工程 EQ 优先，自声 EQ 在左耳被覆盖",
                "Engineering EQ takes priority on the left ear; own-voice EQ is overridden on the left ear",
                "左耳でエンジニアリングEQが優先され、左耳の自声EQは上書きされています");
        put("右耳工程 EQ 优先，自声 EQ 在右耳被覆盖",
                "Engineering EQ takes priority on the right ear; own-voice EQ is overridden on the right ear",
                "右耳でエンジニアリングEQが優先され、右耳の自声EQは上書きされています");
        put("等待读取低频参数", "Waiting to read the low-frequency parameters", "低音域のパラメーターの読み込みを待っています");
        put("正在确认低频保存", "Confirming the low-frequency save", "低音域の保存を確認しています");
        put("正在读取低频参数", "Reading the low-frequency parameters", "低音域のパラメーターを読み込んでいます");
        put("正在应用低频调节", "Applying the low-frequency adjustment", "低音域の調整を適用しています");
        put("正在保存低频参数", "Saving the low-frequency parameters", "低音域のパラメーターを保存しています");
        put("正在切换原设置", "Switching to the original settings", "元の設定に切り替えています");
        put("低频状态未确认，请重新读取",
                "Low-frequency state not confirmed. Please read again",
                "低音域の状態が確認できません。もう一度読み込んでください");
        put("请升级设备固件后使用低频调试",
                "Please update the device firmware to use low-frequency debugging",
                "低音域のデバッグを使うには本体のファームウェアを更新してください");
        put("低频调节未确认，请重新读取",
                "Low-frequency adjustment not confirmed. Please read again",
                "低音域の調整が確認できません。もう一度読み込んでください");
        put("设备不支持完整低频调试",
                "The device does not support full low-frequency debugging",
                "本体は低音域のデバッグに完全には対応していません");
        put("低频应用回读不一致，请重试",
                "Low-frequency readback differs after applying. Please try again",
                "適用後の低音域の読み戻しが一致しません。もう一度お試しください");
        put("低频数据不完整，请重试",
                "Low-frequency data incomplete. Please try again",
                "低音域のデータが不完全です。もう一度お試しください");
        put("低频参数超出范围，请重试",
                "Low-frequency parameters out of range. Please try again",
                "低音域のパラメーターが範囲外です。もう一度お試しください");
        put("保存后回读不一致，请重试",
                "Readback differs after saving. Please try again",
                "保存後の読み戻しが一致しません。もう一度お試しください");
        put("已读取低频参数", "Low-frequency parameters read", "低音域のパラメーターを読み込みました");
        put("低频参数已保存", "Low-frequency parameters saved", "低音域のパラメーターを保存しました");
        put("低频调节已应用", "Low-frequency adjustment applied", "低音域の調整を適用しました");
        put("原设置试听中", "Listening to the original settings", "元の設定で試聴中");
        put("连接中断，低频状态待确认",
                "Connection lost; low-frequency state to be confirmed",
                "接続が切れました。低音域の状態は確認待ちです");
        put("低频调节超时，请重新读取",
                "Low-frequency adjustment timed out. Please read again",
                "低音域の調整がタイムアウトしました。もう一度読み込んでください");
        put("连接后读取低频参数",
                "Read the low-frequency parameters after connecting",
                "接続後に低音域のパラメーターを読み込みます");
        put("中低音区", "Lower midrange", "中低音域");
        put("人声区", "Voice range", "声の帯域");
        put("低音区", "Bass range", "低音域");
        put("超低音区", "Sub-bass range", "超低音域");
        put("人声主体", "Body of the voice", "声の芯");
        put("厚·闷", "Thick · muffled", "厚み・こもり");
        put("震动感", "Rumble", "振動感");
        put("鼓·贝斯", "Drums · bass", "ドラム・ベース");
        put("低音厚度", "Bass thickness", "低音の厚み");
        put("局部低频", "Local low frequencies", "部分的な低音");
        put("当前曲线：%s", "Current curve: %s", "現在のカーブ：%s");
        put("等待读取", "Waiting to read", "読み込み待ち");
        put("正在确认音色", "Confirming the tone", "音質を確認しています");
        put("正在读取所选音色", "Reading the selected tone", "選んだ音質を読み込んでいます");
        put("正在读取音色", "Reading the tone", "音質を読み込んでいます");
        put("请更新设备固件，以使用完整音色调节",
                "Please update the device firmware to use full tone adjustment",
                "すべての音質調整を使うには本体のファームウェアを更新してください");
        put("正在应用音色", "Applying the tone", "音質を適用しています");
        put("音色应用未确认，请重新读取后重试",
                "Tone application not confirmed. Please read again and retry",
                "音質の適用が確認できません。読み込み直してから再試行してください");
        put("已读取当前音色", "Current tone read", "現在の音質を読み込みました");
        put("音色回读不一致，请重试", "Tone readback differs. Please try again", "音質の読み戻しが一致しません。もう一度お試しください");
        put("音色数据不完整，请重试", "Tone data incomplete. Please try again", "音質のデータが不完全です。もう一度お試しください");
        put("请先连接并读取当前音色",
                "Please connect and read the current tone first",
                "先に接続して現在の音質を読み込んでください");
        put("应用后回读不一致，请重试",
                "Readback differs after applying. Please try again",
                "適用後の読み戻しが一致しません。もう一度お試しください");
        put("音色已应用", "Tone applied", "音質を適用しました");
        put("连接超时，音色状态待确认，请重新读取",
                "Connection timed out; tone state to be confirmed. Please read again",
                "接続がタイムアウトしました。音質の状態は確認待ちです。もう一度読み込んでください");
        put("连接后读取音色", "Read the tone after connecting", "接続後に音質を読み込みます");
        put("操作已停止，请重新读取当前音色",
                "Operation stopped. Please read the current tone again",
                "操作を停止しました。現在の音質をもう一度読み込んでください");
        put("人声偏重", "Voice focused", "声を重視");
        put("低音减弱", "Reduced bass", "低音控えめ");
        put("柔和", "Soft", "やわらか");
        put("清晰轻盈", "Crisp and light", "すっきり軽やか");
        put("温暖饱满", "Warm and full", "あたたかく豊か");
        put("自然", "Natural", "自然");
        put("低音减弱 · 高音微增", "Reduced bass · slightly more treble", "低音控えめ・高音を少し強調");
        put("保留原有听感", "Keeps the original sound", "元の聞こえ方を保つ");
        put("突出中频层次", "Brings out the midrange", "中音域を引き立てる");
        put("低频略丰厚", "Slightly richer bass", "低音をやや豊かに");
        put("减少低频厚重", "Less heavy bass", "低音の重さを減らす");
        put("减轻尖锐感", "Less sharpness", "鋭さを和らげる");
        put("250 Hz 以下", "Below 250 Hz", "250 Hz 以下");
        put("原有音色", "Original tone", "元の音質");
        put("精细调节", "Fine adjustment", "細かい調整");
        put("音色设置", "Tone settings", "音質設定");
        put("音色预设", "Tone presets", "音質プリセット");
        put("低音调节", "Bass adjustment", "低音の調整");
        put("相对个人验配的音色调整", "Tone adjustment relative to personal fitting", "個人のフィッティングに対する音質の調整");
        put("音乐音色调整", "Music tone adjustment", "音楽の音質の調整");
        put("横屏调节", "Landscape adjustment", "横向きで調整");
        put("竖屏调节", "Portrait adjustment", "縦向きで調整");
        put("保存为我的自定义音色", "Save as my custom tone", "マイカスタム音質として保存");
        put("收起", "Collapse", "閉じる");
        put("双耳联动", "Link both ears", "両耳連動");
        put("轻点曲线显示操作", "Tap the curve to show controls", "カーブをタップすると操作を表示");
        put("保存修改？", "Save edits?", "変更を保存しますか？");
        put("精细调节的修改还没有保存。",
                "Fine adjustment changes have not been saved yet.",
                "細かい調整の変更はまだ保存されていません。");
        put("放弃", "Discard", "破棄");
        put("请选择一种音色", "Please choose a tone", "音質を選んでください");
        put("将清除自定义音色，恢复为默认值。",
                "The custom tone will be cleared and restored to the defaults.",
                "カスタム音質を消去して既定値に戻します。");
        put("调节：", "Adjust: ", "調整：");
        put("左耳实线 · 右耳虚线", "Left ear solid line · right ear dashed line", "左耳は実線・右耳は破線");
        put("双耳音色曲线", "Tone curve for both ears", "両耳の音質カーブ");
        put("当前耳音色曲线", "Tone curve for this ear", "この耳の音質カーブ");
        put("右耳平均 %1$s", "Right ear average %1$s", "右耳の平均 %1$s");
        put("左耳平均 %1$s", "Left ear average %1$s", "左耳の平均 %1$s");
        put("（个人听力补偿已启用，不在此图显示）",
                "(Personal hearing compensation is on and not shown in this chart)",
                "（個人の聴力補償が有効です。このグラフには表示されません）");
        put("（个人听力补偿已启用：%1$s；不在此图显示）",
                "(Personal hearing compensation is on: %1$s; not shown in this chart)",
                "（個人の聴力補償が有効です：%1$s。このグラフには表示されません）");
    }

    /** Environment rules and automatic level switching. */
    private static void environment() {
        put("正在读取自动升降档", "Reading auto level switching", "自動レベル切替を読み込んでいます");
        put("正在保存声级校准", "Saving the sound level calibration", "音量レベルの校正を保存しています");
        put("正在保存到助听器", "Saving to the hearing aid", "集音器に保存しています");
        put("正在读取环境音量", "Reading the ambient volume", "周囲の音量を読み込んでいます");
        put("正在采集并校准环境音量", "Sampling and calibrating the ambient volume", "周囲の音量を測定して校正しています");
        put("自动升降档参数无效或已变化，请重新读取",
                "Auto level settings are invalid or have changed. Please read them again",
                "自動レベル切替の設定が無効か、変更されています。もう一度読み込んでください");
        put("环境基准无效，请重新读取",
                "The ambient baseline is invalid. Please read it again",
                "周囲音の基準値が無効です。もう一度読み込んでください");
        put("连接并唤醒助听器后使用", "Connect and wake the hearing aid first", "集音器を接続して起動してから使用してください");
        put("自动升降档未确认，请重新读取；旧固件需升级",
                "Auto level switching not confirmed. Please read again; older firmware needs an update",
                "自動レベル切替が確認できません。もう一度読み込んでください。古いファームウェアは更新が必要です");
        put("自动升降档发送失败，请重试",
                "Could not send auto level switching. Please try again",
                "自動レベル切替を送信できませんでした。もう一度お試しください");
        put("设备忙，自动升降档未保存，请稍后重试",
                "Device busy; auto level switching was not saved. Please try again later",
                "本体が処理中のため、自動レベル切替は保存されませんでした。しばらくしてからお試しください");
        put("自动升降档未确认，请重新读取",
                "Auto level switching not confirmed. Please read again",
                "自動レベル切替が確認できません。もう一度読み込んでください");
        put("更新固件后可使用声级标定",
                "Update the firmware to use sound level calibration",
                "ファームウェアを更新すると音量レベルの校正を使えます");
        put("声级标定未确认，请重新读取",
                "Sound level calibration not confirmed. Please read again",
                "音量レベルの校正が確認できません。もう一度読み込んでください");
        put("更新固件后可校准环境音量",
                "Update the firmware to calibrate the ambient volume",
                "ファームウェアを更新すると周囲の音量を校正できます");
        put("声级校准未确认，请重试",
                "Sound level calibration not confirmed. Please try again",
                "音量レベルの校正が確認できません。もう一度お試しください");
        put("更新固件后可读取环境基准",
                "Update the firmware to read the ambient baseline",
                "ファームウェアを更新すると周囲音の基準値を読み込めます");
        put("环境音量未确认，请重新读取",
                "Ambient volume not confirmed. Please read again",
                "周囲の音量が確認できません。もう一度読み込んでください");
        put("更新固件后可连续采集环境音量",
                "Update the firmware to sample the ambient volume continuously",
                "ファームウェアを更新すると周囲の音量を連続して測定できます");
        put("连续采集未确认，请重新开始",
                "Continuous sampling not confirmed. Please start again",
                "連続測定が確認できません。もう一度開始してください");
        put("声级标定已变化，请重新读取",
                "The sound level calibration has changed. Please read again",
                "音量レベルの校正が変わりました。もう一度読み込んでください");
        put("本次采集不可用，等待新样本",
                "This sample is unusable; waiting for a new one",
                "今回の測定値は使えません。新しい測定値を待っています");
        put("正在连续采集环境音量", "Sampling the ambient volume continuously", "周囲の音量を連続して測定しています");
        put("声级校准回读不一致，请重新读取",
                "Sound level calibration read back differently. Please read again",
                "音量レベルの校正の読み戻し結果が一致しません。もう一度読み込んでください");
        put("环境音量校准已保存", "Ambient volume calibration saved", "周囲の音量の校正を保存しました");
        put("自动升降档参数已读取", "Auto level settings read", "自動レベル切替の設定を読み込みました");
        put("校准读取无效，请重新校准",
                "The calibration reading is invalid. Please calibrate again",
                "校正の読み込み結果が無効です。もう一度校正してください");
        put("环境基准已读取，保存后生效",
                "Ambient baseline read; it takes effect once saved",
                "周囲音の基準値を読み込みました。保存すると反映されます");
        put("未读取到环境音量，请稍后点击读取",
                "No ambient volume was read. Please tap Read again later",
                "周囲の音量を読み込めませんでした。しばらくしてから「読み込み」をタップしてください");
        put("设备回读与设置不一致，请重新读取",
                "The device reading differs from the setting. Please read again",
                "本体の読み戻し結果が設定と一致しません。もう一度読み込んでください");
        put("自动升降档已保存", "Auto level switching saved", "自動レベル切替を保存しました");
        put("正在读取环境规则", "Reading environment rules", "環境ルールを読み込んでいます");
        put("已停止采集，保留本次读数", "Sampling stopped; this reading is kept", "測定を止めました。今回の読み取り値は残ります");
        put("已设为环境基准，保存后生效",
                "Set as the ambient baseline; it takes effect once saved",
                "周囲音の基準値に設定しました。保存すると反映されます");
        put("当前仍佩戴耳机，请摘下后读取",
                "The earphones are still worn. Please take them off before reading",
                "イヤホンがまだ装着されています。外してから読み込んでください");
        put("正在确认耳机佩戴状态", "Checking whether the earphones are worn", "イヤホンの装着状態を確認しています");
        put("请摘下耳机，正在重新确认佩戴状态",
                "Please take off the earphones; checking the wearing state again",
                "イヤホンを外してください。装着状態を確認し直しています");
        put("佩戴状态未确认，请检查耳机连接",
                "Wearing state not confirmed. Please check the earphone connection",
                "装着状態が確認できません。イヤホンの接続を確認してください");
        put("耳机已摘下，正在读取", "Earphones removed; reading", "イヤホンが外されました。読み込んでいます");
        put("佩戴状态未确认，请重试",
                "Wearing state not confirmed. Please try again",
                "装着状態が確認できません。もう一度お試しください");
        put("保存结果未确认，请保持连接后点保存设置重试，修改仍保留",
                "Save result not confirmed. Please stay connected and tap Save settings to retry; your changes are kept",
                "保存結果が確認できません。接続したまま「設定を保存」をタップして再試行してください。変更内容は残っています");
        put("环境读取未确认，请重试",
                "Ambient reading not confirmed. Please try again",
                "周囲音の読み込みが確認できません。もう一度お試しください");
        put("未读取到有效 RMS，请保持采集后重试",
                "No valid RMS was read. Please keep sampling and try again",
                "有効なRMSを読み取れませんでした。測定を続けてからもう一度お試しください");
        put("环境规则发送失败，请保持连接后点保存设置重试，修改仍保留",
                "Could not send the environment rules. Please stay connected and tap Save settings to retry; your changes are kept",
                "環境ルールを送信できませんでした。接続したまま「設定を保存」をタップして再試行してください。変更内容は残っています");
        put("环境规则发送失败，请重新读取",
                "Could not send the environment rules. Please read again",
                "環境ルールを送信できませんでした。もう一度読み込んでください");
        put("更新配套固件后可使用 RMS 环境规则",
                "Update the matching firmware to use RMS environment rules",
                "対応するファームウェアに更新するとRMS環境ルールを使えます");
        put("保存未确认，请保持连接后点保存设置重试，修改仍保留",
                "Save not confirmed. Please stay connected and tap Save settings to retry; your changes are kept",
                "保存が確認できません。接続したまま「設定を保存」をタップして再試行してください。変更内容は残っています");
        put("设备忙，保存未完成，请保持连接后点保存设置重试，修改仍保留",
                "Device busy; saving did not finish. Please stay connected and tap Save settings to retry; your changes are kept",
                "本体が処理中のため保存が完了しませんでした。接続したまま「設定を保存」をタップして再試行してください。変更内容は残っています");
        put("设备忙，请稍后重试", "Device busy. Please try again later", "本体が処理中です。しばらくしてからお試しください");
        put("环境规则未确认，请重新读取",
                "Environment rules not confirmed. Please read again",
                "環境ルールが確認できません。もう一度読み込んでください");
        put("设备参数已变化，请重新读取",
                "Device parameters have changed. Please read again",
                "本体のパラメーターが変わりました。もう一度読み込んでください");
        put("正在核对保存结果", "Checking the save result", "保存結果を確認しています");
        put("设备规则无效，请重新读取",
                "The device rules are invalid. Please read again",
                "本体のルールが無効です。もう一度読み込んでください");
        put("设备保存回读不一致，请保持连接后点保存设置重试，修改仍保留",
                "The device read back differently after saving. Please stay connected and tap Save settings to retry; your changes are kept",
                "保存後の読み戻し結果が一致しません。接続したまま「設定を保存」をタップして再試行してください。変更内容は残っています");
        put("环境规则已保存", "Environment rules saved", "環境ルールを保存しました");
        put("环境规则已读取", "Environment rules read", "環境ルールを読み込みました");
        put("环境音量校准已保存，请重新读取基准",
                "Ambient volume calibration saved. Please read the baseline again",
                "周囲の音量の校正を保存しました。基準値をもう一度読み込んでください");
        put("斜率请在摘下耳机时标定", "Calibrate the slope with the earphones off", "傾きはイヤホンを外した状態で校正してください");
        put("佩戴修正超出范围，请重新对照",
                "Wearing correction out of range. Please compare again",
                "装着補正が範囲外です。もう一度照合してください");
        put("校准未保存，请重试", "Calibration not saved. Please try again", "校正が保存されていません。もう一度お試しください");
        put("两次读数相差不足 8 dB，请换一个更响或更安静的环境",
                "The two readings differ by less than 8 dB. Please move to a louder or quieter place",
                "2回の読み取り値の差が8 dB未満です。もっと大きい音か静かな環境で測定してください");
        put("斜率超出 0.5–1.5，请检查两次参考读数",
                "Slope outside 0.5–1.5. Please check the two reference readings",
                "傾きが0.5～1.5の範囲外です。2回の参照値を確認してください");
        put("校准参数超出范围，请重新对照",
                "Calibration parameters out of range. Please compare again",
                "校正パラメーターが範囲外です。もう一度照合してください");
        put("正在等待完整 RMS 采集窗口", "Waiting for a full RMS sampling window", "RMS測定の区間がそろうのを待っています");
        put("未取得完整采集，请确认耳机已插好",
                "No complete sample. Please make sure the earphones are plugged in properly",
                "測定が完了しませんでした。イヤホンが正しく差し込まれているか確認してください");
        put("当前环境超出标定显示范围",
                "The current environment is outside the calibrated display range",
                "現在の環境は校正済みの表示範囲外です");
        put("输入接近满幅，暂停声级估算",
                "Input is near full scale; sound level estimate paused",
                "入力がほぼ最大のため、音量レベルの推定を一時停止しています");
        put("数字静音：无有效声级读数",
                "Digital silence: no valid sound level reading",
                "デジタル無音：有効な音量レベルを読み取れません");
        put("当前环境已读取，点击开始采集可连续查看",
                "Current environment read; tap Start sampling to watch it continuously",
                "現在の環境を読み込みました。「測定開始」をタップすると連続して確認できます");
        put("自动升降档", "Auto level switching", "自動レベル切替");
        put("启用自动升降档", "Enable auto level switching", "自動レベル切替を有効にする");
        put("已设环境基准", "Ambient baseline set", "周囲音の基準値を設定済み");
        put("默认", "Default", "既定");
        put("对齐当前环境底噪", "Match the current ambient noise floor", "現在の周囲の騒音レベルに合わせる");
        put("实时环境声级", "Live ambient sound level", "リアルタイムの周囲音レベル");
        put("设为基准", "Set as baseline", "基準値に設定");
        put("最近10秒，双击放大查看", "Last 10 seconds; double-tap to zoom in", "直近10秒。ダブルタップで拡大表示");
        put("我的规则", "My rules", "マイルール");
        put("升档规则", "Raise rules", "レベルアップのルール");
        put("降档规则", "Lower rules", "レベルダウンのルール");
        put("编辑", "Edit", "編集");
        put("删除", "Delete", "削除");
        put("＋ 新建规则", "＋ New rule", "＋ 新しいルール");
        put("允许调整范围", "Allowed adjustment range", "調整できる範囲");
        put("1  达到条件后", "1  When the condition is met", "1  条件を満たしたら");
        put("升档 ↑", "Raise ↑", "アップ ↑");
        put("降档 ↓", "Lower ↓", "ダウン ↓");
        put("相对基准", "Relative to baseline", "基準値との差");
        put("绝对 dB", "Absolute dB", "絶対値 dB");
        put("阈值方式", "Threshold type", "しきい値の種類");
        put("2  环境声音相对基准", "2  Ambient sound relative to baseline", "2  基準値に対する周囲音");
        put("减小", "Decreases", "小さくなる");
        put("增大", "Increases", "大きくなる");
        put("3  变化阈值", "3  Change threshold", "3  変化のしきい値");
        put("3  到达声级", "3  Level reached", "3  到達する音量レベル");
        put("4  连续观察时长", "4  Continuous observation time", "4  連続して観測する時間");
        put("秒", "s", "秒");
        put("5  这段时间怎么算达标", "5  How this period counts as met", "5  この時間の判定方法");
        put("平均值达标（能量平均）", "Average meets it (energy average)", "平均値で判定（エネルギー平均）");
        put("达标采样占比", "Share of qualifying samples", "条件を満たすサンプルの割合");
        put("达标采样占比超过", "Share of qualifying samples above", "条件を満たすサンプルの割合が次を超える");
        put("6  每次调整幅度", "6  Change per adjustment", "6  1回の調整幅");
        put("档", "level(s)", "段階");
        put("规则预览", "Rule preview", "ルールのプレビュー");
        put("每次调整后重新计时；采集不足时不触发",
                "Timing restarts after each adjustment; nothing triggers while samples are insufficient",
                "調整のたびに計測をやり直します。測定が足りないときは作動しません");
        put("确定", "OK", "OK");
        put("读取设备参数", "Read device parameters", "本体のパラメーターを読み込む");
        put("保存设置", "Save settings", "設定を保存");
        put("最低档位", "Lowest level", "最低レベル");
        put("最高档位", "Highest level", "最高レベル");
        put("新建规则", "New rule", "新しいルール");
        put("编辑规则", "Edit rule", "ルールを編集");
        put("放弃未保存的修改并重新读取？", "Discard unsaved edits and read again?", "保存していない変更を破棄して読み込み直しますか？");
        put("继续编辑", "Keep editing", "編集を続ける");
        put("重新读取", "Read again", "再読み込み");
        put("提升", "Raise", "アップ");
        put("降低", "Lower", "ダウン");
        put("环境达到", "Ambient reaches", "周囲音が");
        put("环境降至", "Ambient falls to", "周囲音が");
        put("及以上", "or above", "以上");
        put("及以下", "or below", "以下");
        put("环境减小", "Ambient decreases by", "周囲音の低下");
        put("环境增大", "Ambient increases by", "周囲音の上昇");
        put("窗口能量平均达标", "Window energy average meets it", "区間のエネルギー平均で判定");
        put("达标占比", "Share meeting it", "条件を満たす割合");
        put("当前基准", "Current baseline", "現在の基準値");
        put("达到及以上", "At or above", "以上になる");
        put("降至及以下", "At or below", "以下になる");
        put("2  环境声音", "2  Ambient sound", "2  周囲音");
        put("达到", "Reaches", "目標");
        put("降至", "Falls to", "目標");
        put("相对规则需要先读取环境基准",
                "Relative rules need the ambient baseline read first",
                "相対ルールには先に周囲音の基準値の読み込みが必要です");
        put("同类规则最多 2 条，请先删除一条",
                "At most 2 rules of the same type. Please delete one first",
                "同じ種類のルールは2件までです。先に1件削除してください");
        put("当前固件每类只支持 1 条规则",
                "The current firmware supports only 1 rule of each type",
                "現在のファームウェアは種類ごとに1件のルールにのみ対応しています");
        put("规则范围重叠或参数无效，请调整",
                "Rule ranges overlap or parameters are invalid. Please adjust",
                "ルールの範囲が重なっているか、パラメーターが無効です。調整してください");
        put("读取设备参数后可设置自动升降档",
                "Read the device parameters to set auto level switching",
                "本体のパラメーターを読み込むと自動レベル切替を設定できます");
        put("请新建并启用至少一条升档或降档规则",
                "Please create and enable at least one raise or lower rule",
                "アップまたはダウンのルールを1件以上作成して有効にしてください");
        put("请读取当前环境作为基准",
                "Please read the current environment as the baseline",
                "現在の環境を読み込んで基準値にしてください");
        put("规则已修改，保存后生效", "Rules changed; they take effect once saved", "ルールを変更しました。保存すると反映されます");
        put("已启用自动升降档", "Auto level switching enabled", "自動レベル切替を有効にしました");
        put("条件已就绪，打开开关后保存设置",
                "Conditions are ready; turn on the switch, then save the settings",
                "条件がそろいました。スイッチをオンにしてから設定を保存してください");
        put("升档", "Raise", "アップ");
        put("降档", "Lower", "ダウン");
        put("佩戴状态未确认", "Wearing state not confirmed", "装着状態が確認できません");
        put("佩戴中：按助听峰值估算，可在佩戴时对齐当前环境底噪校正",
                "Worn: estimated from the hearing peak; while wearing, you can match the current ambient noise floor to correct it",
                "装着中：集音のピーク値から推定します。装着したまま現在の周囲の騒音レベルに合わせて補正できます");
        put("已佩戴，可直接读取环境音量",
                "Worn; the ambient volume can be read directly",
                "装着中です。周囲の音量をそのまま読み込めます");
        put("未佩戴，可读取环境音量", "Not worn; the ambient volume can be read", "未装着です。周囲の音量を読み込めます");
        put("插好耳机即可读取环境音量",
                "Plug in the earphones to read the ambient volume",
                "イヤホンを差し込むと周囲の音量を読み込めます");
        put("标定", "Calibration", "校正");
        put("斜率", "Slope", "傾き");
        put("佩戴修正", "Wearing correction", "装着補正");
        put("当前为", "Current: ", "現在：");
        put("停止采集", "Stop sampling", "測定を停止");
        put("开始采集", "Start sampling", "測定開始");
        put("原始 RMS", "Raw RMS", "RMS生値");
        put("原始峰值", "Raw peak", "ピーク生値");
        put("接近满幅", "Near full scale", "ほぼ最大");
        put("最低读数", "Lowest reading", "最低読み取り値");
        put("窗口能量均值", "Window energy mean", "区間のエネルギー平均");
        put("最高读数", "Highest reading", "最高読み取り値");
        put("右 MIC", "Right MIC", "右MIC");
        put("左 MIC", "Left MIC", "左MIC");
        put("声音曲线", "Sound curve", "音のカーブ");
        put("当前读数", "Current reading", "現在の読み取り値");
        put("最近10秒", "Last 10 seconds", "直近10秒");
        put("当前读数已保留，点击开始采集可更新",
                "Current reading kept; tap Start sampling to update",
                "現在の読み取り値を残しました。「測定開始」をタップすると更新できます");
    }

    /** Cloud, dealer portal and device service screens. */
    private static void cloudAndDevice() {
        put("将条码对准取景框", "Point the camera at the code", "コードを枠に合わせてください");
        put("已扫描 %d 个", "%d scanned", "%d 件読み取り済み");
        put("未获得相机权限", "Camera permission was not granted", "カメラの権限がありません");
        put("无法打开相机", "Cannot open the camera", "カメラを開けません");
        put("同步状态保存失败", "Could not save the sync state", "同期状態を保存できませんでした");
        put("后台登记信息已变化", "The server registration has changed", "サーバーの登録情報が変わりました");
        put("等待网络重试", "Waiting to retry over the network", "ネットワークの再試行を待っています");
        put("网络不可用", "Network unavailable", "ネットワークを利用できません");
        put("本机凭据保存失败", "Could not save this phone's credentials", "この端末の認証情報を保存できませんでした");
        put("必须使用 HTTPS", "HTTPS is required", "HTTPSを使用してください");
        put("后台响应过大", "The server response is too large", "サーバーの応答が大きすぎます");
        put("后台同步确认不完整", "The server sync confirmation is incomplete", "サーバーの同期確認が不完全です");
        put("本机同步确认保存失败", "Could not save this phone's sync confirmation", "この端末の同期確認を保存できませんでした");
        put("后台尚未登记", "Not yet registered with the server", "サーバーにまだ登録されていません");
        put("后台凭据失效，请重新登记",
                "Server credentials expired. Please register again",
                "サーバーの認証情報が無効です。もう一度登録してください");
        put("网络不可用，记录与回执将在恢复后补传",
                "Network unavailable; records and receipts will be uploaded once it returns",
                "ネットワークを利用できません。記録と受領通知は復旧後に送信されます");
        put("后台连接失败，稍后自动重试",
                "Could not connect to the server; retrying automatically later",
                "サーバーに接続できませんでした。しばらくして自動で再試行します");
        put("已登记，等待后台连接或设备上报",
                "Registered; waiting for the server connection or a device report",
                "登録済みです。サーバーとの接続または本体からの報告を待っています");
        put("APP 主号码：", "APP main number: ", "APPメイン番号：");
        put("当前为多手机共用兜底号。请先在设置页“编号设置”切换独立号码。",
                "This is the fallback number shared by several phones. Please switch to an individual number under “Number settings” in Settings first.",
                "複数のスマートフォンで共用する予備番号です。先に設定の「番号設定」で個別の番号に切り替えてください。");
        put("助听器：", "Hearing aid: ", "集音器：");
        put("未连接", "Not connected", "未接続");
        put("  固件：", "  Firmware: ", "  ファームウェア：");
        put("后台 HTTPS 地址", "Server HTTPS address", "サーバーのHTTPSアドレス");
        put("一次性登记码", "One-time registration code", "ワンタイム登録コード");
        put("本 APP 已登记后台；重新登记会更换凭据。",
                "This APP is registered with the server; registering again replaces the credentials.",
                "このAPPはサーバーに登録済みです。再登録すると認証情報が変わります。");
        put("登记 APP", "Register APP", "APPを登録");
        put("同意上传试听者姓名、生日、听阈及舒适响度记录",
                "I agree to upload the listener's name, birthday, hearing thresholds and comfortable loudness records",
                "試聴者の氏名、生年月日、聴覚閾値と快適音量の記録のアップロードに同意します");
        put("长期授权此助听器自动应用频率曲线",
                "Permanently allow this hearing aid to apply frequency curves automatically",
                "この集音器に周波数カーブを自動適用することを常に許可します");
        put("长期授权此助听器自动应用客户设置",
                "Permanently allow this hearing aid to apply customer settings automatically",
                "この集音器にお客様の設定を自動適用することを常に許可します");
        put("这副助听器上次曲线写入后状态未确认。请先回到听阈测试的频率曲线页重新连接并回读，后台不会盲目重写。",
                "After the last curve write to this pair of hearing aids, the state was not confirmed. Please go back to the frequency curve page of the hearing test, reconnect and read back first; the server will not rewrite blindly.",
                "この集音器は前回のカーブ書き込み後の状態が確認できていません。先に聴力測定の周波数カーブ画面に戻って再接続し、読み戻してください。サーバーがやみくもに再書き込みすることはありません。");
        put("已回读设备，结束未确认任务",
                "Device read back; end the unconfirmed task",
                "本体を読み戻しました。未確認のタスクを終了します");
        put("授权仅限上方这副助听器，可随时在这里撤销。后台任务只会在设备连接且安全条件满足时执行。",
                "The authorization covers only the hearing aids above and can be revoked here at any time. Server tasks run only while the device is connected and safe conditions are met.",
                "許可は上記の集音器に限られ、ここでいつでも取り消せます。サーバーのタスクは、本体が接続され安全条件を満たすときにのみ実行されます。");
        put("保存同意与设备授权", "Save consent and device authorization", "同意と本体の許可を保存");
        put("同意状态暂未能回读：", "Consent state could not be read back yet: ", "同意状態をまだ読み戻せません：");
        put("请先切换独立 APP 编号",
                "Please switch to an individual APP number first",
                "先に個別のAPP番号に切り替えてください");
        put("请填写 HTTPS 地址和登记码",
                "Please enter the HTTPS address and registration code",
                "HTTPSアドレスと登録コードを入力してください");
        put("正在登记…", "Registering…", "登録しています…");
        put("登记成功", "Registered", "登録しました");
        put("登记失败：", "Registration failed: ", "登録に失敗しました：");
        put("授权状态暂未能回读：", "Authorization state could not be read back yet: ", "許可の状態をまだ読み戻せません：");
        put("请先用当前独立 APP 编号登记后台",
                "Please register with the server using the current individual APP number first",
                "先に現在の個別APP番号でサーバーに登録してください");
        put("请先连接并回读助听器身份与固件",
                "Please connect and read back the hearing aid's identity and firmware first",
                "先に集音器を接続し、本体情報とファームウェアを読み戻してください");
        put("正在保存…", "Saving…", "保存しています…");
        put("同意和此助听器授权已保存",
                "Consent and this hearing aid's authorization saved",
                "同意とこの集音器の許可を保存しました");
        put("保存失败：", "Save failed: ", "保存に失敗しました：");
        put("设置内容无效", "Invalid settings", "設定内容が無効です");
        put("授权保存失败：", "Authorization save failed: ", "許可の保存に失敗しました：");
        put("授权内容无效", "Invalid authorization", "許可の内容が無効です");
        put("未找到待核对任务，请联系后台管理员",
                "No task awaiting check was found. Please contact the server administrator",
                "確認待ちのタスクが見つかりません。サーバー管理者に連絡してください");
        put("确认结束未确认任务？", "End the unconfirmed task?", "未確認のタスクを終了しますか？");
        put("后台将记录为未确认结束，不会声称助听器已经成功应用。请确认您已在频率曲线页重新读取当前设备。",
                "The server will record this as ended without confirmation and will not claim the hearing aid applied it. Please make sure you have read the current device again on the frequency curve page.",
                "サーバーには未確認のまま終了したと記録され、集音器に適用できたとは扱われません。周波数カーブ画面で現在の本体を読み込み直したことを確認してください。");
        put("取消", "Cancel", "キャンセル");
        put("结束任务", "End task", "タスクを終了");
        put("已结束未确认任务；新任务仍需重新核对设备。",
                "Unconfirmed task ended; new tasks still need the device checked again.",
                "未確認のタスクを終了しました。新しいタスクでも本体の再確認が必要です。");
        put("结束任务失败", "Could not end the task", "タスクを終了できませんでした");
        put("返回", "Back", "戻る");
        put("代理商服务", "Dealer services", "販売店サービス");
        put("重新加载", "Reload", "再読み込み");
        put("连接失败，请检查网络后重新加载",
                "Connection failed. Please check the network and reload",
                "接続に失敗しました。ネットワークを確認して再読み込みしてください");
        put("调试安全限制", "Debugging safety restriction", "デバッグの安全制限");
        put("检测到 USB/无线调试或调试器。请关闭调试后重新检查；内部测试请连接已授权开发电脑。已有助听功能不受影响，正在进行的固件传输不会被强制中断。",
                "USB/wireless debugging or a debugger was detected. Please turn off debugging and check again; for internal testing, connect an authorized development computer. Existing hearing functions are not affected, and a firmware transfer in progress will not be forcibly interrupted.",
                "USB／ワイヤレスデバッグまたはデバッガーが検出されました。デバッグをオフにしてからもう一度確認してください。社内テストでは許可された開発用パソコンを接続してください。既存の集音機能には影響せず、実行中のファームウェア転送が強制的に中断されることはありません。");
        put("打开开发者设置", "Open developer options", "開発者向けオプションを開く");
        put("重新检查", "Check again", "再確認");
        put("固件指令表与 APP 不一致，已停止读取回复",
                "The firmware command table does not match the APP; reading replies stopped",
                "ファームウェアのコマンド表がAPPと一致しません。応答の読み取りを停止しました");
        put("有较早的回复被覆盖，完整内容请看串口",
                "Earlier replies were overwritten; see the serial port for the full content",
                "以前の応答が上書きされました。全文はシリアルポートで確認してください");
        put("超时，未收到完整回复",
                "Timed out; the full reply was not received",
                "タイムアウトしました。応答を最後まで受信できませんでした");
        put("超时，设备未确认指令",
                "Timed out; the device did not confirm the command",
                "タイムアウトしました。本体がコマンドを確認しませんでした");
        put("当前固件不支持调试指令，请升级固件",
                "The current firmware does not support debug commands. Please update the firmware",
                "現在のファームウェアはデバッグコマンドに対応していません。ファームウェアを更新してください");
        put("固件不认识这条指令，请升级固件",
                "The firmware does not recognize this command. Please update the firmware",
                "ファームウェアがこのコマンドを認識できません。ファームウェアを更新してください");
        put("设备当前不能执行，请稍后重试",
                "The device cannot run it now. Please try again later",
                "本体は現在実行できません。しばらくしてからお試しください");
        put("设备拒绝了这条指令", "The device rejected this command", "本体がこのコマンドを拒否しました");
        put("正在重启触摸电源…", "Restarting the touch power…", "タッチ電源を再起動しています…");
        put("未收到重启结果，请检查连接后重试",
                "No restart result received. Please check the connection and try again",
                "再起動の結果を受信できませんでした。接続を確認してからもう一度お試しください");
        put("设备忙或固件不支持触摸电源重启",
                "The device is busy or the firmware does not support a touch power restart",
                "本体が処理中か、ファームウェアがタッチ電源の再起動に対応していません");
        put("触摸重启回执无效，结果未确认",
                "Invalid touch restart reply; result unconfirmed",
                "タッチ再起動の応答が無効です。結果は確認できていません");
        put("设备忙，触摸电源未重启", "Device busy; touch power not restarted", "本体が処理中のため、タッチ電源は再起動していません");
        put("触摸电源已重启，通讯已恢复",
                "Touch power restarted; communication restored",
                "タッチ電源を再起動し、通信が回復しました");
        put("连接或设备状态已变化，重启结果未确认",
                "The connection or device state has changed; restart result unconfirmed",
                "接続または本体の状態が変わりました。再起動の結果は確認できていません");
        put("触摸电源重启未确认成功，请查看设备日志",
                "Touch power restart not confirmed as successful. Please check the device log",
                "タッチ電源の再起動の成功が確認できません。本体のログを確認してください");
        put("操作已发送，重启结果未确认",
                "Command sent; restart result unconfirmed",
                "操作を送信しました。再起動の結果は確認できていません");
    }

    /** The sound page of the launcher: audio mode, noise reduction per scene, mode gains and calibration. */
    private static void sound() {
        put("声音设置", "Sound settings", "音の設定");
        put("工作模式", "Audio mode", "動作モード");
        put("正在切换工作模式", "Switching the audio mode", "動作モードを切り替えています");
        put("工作模式切换未确认，请重试", "The audio mode switch was not confirmed. Please try again",
                "動作モードの切り替えが確認できませんでした。もう一度お試しください");
        put("室内", "Indoor", "屋内");
        put("户外", "Outdoor", "屋外");
        put("嘈杂", "Noisy", "騒がしい場所");
        put("助听数字增益", "Hearing digital gain", "集音のデジタルゲイン");
        put("播放手机媒体时保持助听", "Keep hearing on while phone media plays", "スマートフォンのメディア再生中も集音を続ける");
        put("校准环境音量", "Calibrate the ambient volume", "周囲の音量を校正");
    }

    /** The launcher's home, device list and language pages, and the status texts of the earphone link. */
    private static void linkAndHome() {
        put("未连接助听器", "No hearing aid connected", "集音器が接続されていません");
        put("固件 %s", "Firmware %s", "ファームウェア %s");
        put("搜索助听器", "Find hearing aid", "集音器を検索");
        put("断开", "Disconnect", "切断");
        put("电量 %s", "Battery %s", "電池 %s");
        put("已佩戴", "Worn", "装着中");
        put("未佩戴", "Not worn", "未装着");
        put("音量 %s", "Volume %s", "音量 %s");
        put("远程麦克风模式", "Remote mic mode", "リモートマイクモード");
        put("助听已开启", "Hearing on", "集音オン");
        put("助听已关闭", "Hearing off", "集音オフ");
        put("充电中", "Charging", "充電中");
        put("连接音乐蓝牙", "Connect music Bluetooth", "音楽用Bluetoothを接続");
        put("重新配对", "Pair again", "再ペアリング");
        put("语言", "Language", "言語");
        put("产品说明书", "Product manual", "製品取扱説明書");
        put("正在搜索助听器…", "Searching for hearing aids…", "集音器を検索しています…");
        put("正在确认所选助听器…", "Checking the selected hearing aid…", "選択した集音器を確認しています…");
        put("请点选要连接的助听器", "Tap the hearing aid to connect", "接続する集音器をタップしてください");
        put("未找到助听器", "No hearing aid found", "集音器が見つかりません");
        put("重新搜索", "Search again", "再検索");
        put("蓝牙不可用，请打开蓝牙并允许附近设备权限",
                "Bluetooth unavailable. Please turn on Bluetooth and allow nearby devices",
                "Bluetoothを利用できません。Bluetoothをオンにし、付近のデバイスへのアクセスを許可してください");
        put("所选助听器未能确认，请重新搜索",
                "The selected hearing aid could not be confirmed. Please search again",
                "選択した集音器を確認できませんでした。もう一度検索してください");
        put("切换到本手机", "Switch to this phone", "このスマートフォンに切り替え");
        // The earphone link's status texts (BleEarphoneClient).
        put("（第 %s/5 次）", " (attempt %s/5)", "（%s/5回目）");
        put("设备已失联，请重新选择助听器", "The device was lost. Please choose the hearing aid again",
                "機器との接続が失われました。集音器を選び直してください");
        put("升级失败：连续10秒无升级数据，请重试", "Update failed: no update data for 10 seconds. Please try again",
                "更新に失敗しました：10秒間更新データがありません。もう一度お試しください");
        put("测试音未获设备确认，正在重连", "The device did not confirm the test tone; reconnecting",
                "テスト音が機器で確認されませんでした。再接続しています");
        put("设备已唤醒，正在恢复控制连接", "Device awake; restoring the control connection",
                "機器が起動しました。制御接続を復元しています");
        put("设备已靠近，正在自动恢复控制连接", "Device nearby; restoring the control connection automatically",
                "機器が近くにあります。制御接続を自動で復元しています");
        put("已连接，正在发现控制服务", "Connected, discovering control service", "接続済み、制御サービスを検索中");
        put("设备已关机", "The device is off", "機器の電源が切れています");
        put("设备已休眠", "The device is asleep", "機器は休止中です");
        put("设备暂时离开范围，靠近后将自动连接", "The device is out of range; it connects automatically when near",
                "機器が範囲外です。近づくと自動で接続します");
        put("已恢复升级通道，正在从断点继续", "Update channel restored; resuming where it stopped",
                "更新チャネルが復元しました。中断した所から再開しています");
        put("已找到控制服务，正在启用通知", "Control service found; enabling notifications",
                "制御サービスが見つかりました。通知を有効にしています");
        put("未找到兼容控制服务，正在重试", "No compatible control service found; retrying",
                "対応する制御サービスが見つかりません。再試行しています");
        put("控制通道无响应，正在重连", "The control channel does not respond; reconnecting",
                "制御チャネルが応答しません。再接続しています");
        put("控制服务无响应，正在等待重连", "The control service does not respond; waiting to reconnect",
                "制御サービスが応答しません。再接続を待っています");
        put("连接超时，正在重试", "Connection timed out; retrying", "接続がタイムアウトしました。再試行しています");
        put("控制通知回调超时，正在恢复连接", "Control notifications timed out; restoring the connection",
                "制御通知がタイムアウトしました。接続を復元しています");
        put("连接偏好保存失败，请重试", "Could not save the connection preference. Please try again",
                "接続設定を保存できませんでした。もう一度お試しください");
        put("控制已让给另一部手机，请手动连接", "Control was handed to another phone. Please connect manually",
                "操作は別のスマートフォンに移りました。手動で接続してください");
        put("已断开", "Disconnected", "切断しました");
        put("正在完成蓝牙配对，请确认手机提示", "Completing Bluetooth pairing. Please confirm the prompt on the phone",
                "Bluetoothのペアリング中です。スマートフォンの表示を確認してください");
        put("连接失败，请唤醒设备后重试", "Connection failed. Please wake the device and try again",
                "接続できませんでした。機器を起動してからもう一度お試しください");
        put("控制连接认证失败，需要检查配对", "Control connection authentication failed; check the pairing",
                "制御接続の認証に失敗しました。ペアリングを確認してください");
        put("升级通道尚未就绪，请重新连接设备后重试", "The update channel is not ready. Please reconnect the device and try again",
                "更新チャネルの準備ができていません。機器を再接続してからもう一度お試しください");
        put("蓝牙短暂中断，正在自动重连并从断点继续", "Bluetooth dropped briefly; reconnecting and resuming where it stopped",
                "Bluetoothが一時的に切れました。自動で再接続し、中断した所から再開しています");
        put("升级会话正在自动恢复", "The update session is recovering automatically", "更新セッションを自動で復元しています");
        put("升级会话已复位，正在重新连接", "The update session was reset; reconnecting",
                "更新セッションがリセットされました。再接続しています");
        put("升级失败，正在恢复正常连接", "Update failed; restoring the normal connection",
                "更新に失敗しました。通常の接続に戻しています");
        put("验配带宽协商超时，请重新连接", "Fitting bandwidth negotiation timed out. Please reconnect",
                "フィッティング用の帯域の調整がタイムアウトしました。再接続してください");
        put("采集带宽协商超时，请重新连接后重试", "Capture bandwidth negotiation timed out. Please reconnect and try again",
                "収録用の帯域の調整がタイムアウトしました。再接続してからもう一度お試しください");
        put("连接状态读取失败，请重新连接", "Could not read the connection state. Please reconnect",
                "接続状態を読み取れませんでした。再接続してください");
        put("正在切换到本手机", "Switching to this phone", "このスマートフォンに切り替えています");
        put("控制切换未确认，请手动连接", "The control switch was not confirmed. Please connect manually",
                "操作の切り替えが確認できませんでした。手動で接続してください");
        put("已取消连接", "Connection cancelled", "接続をキャンセルしました");
        put("切换未完成，请在原手机 APP 中断开后重试",
                "The switch did not finish. Please disconnect in the APP on the other phone and try again",
                "切り替えが完了しませんでした。元のスマートフォンのAPPで切断してからもう一度お試しください");
        put("设备忙，请完成当前操作后重试", "The device is busy. Please finish the current operation and try again",
                "機器は使用中です。現在の操作を終えてからもう一度お試しください");
        put("设备正由另一部手机连接", "The device is connected to another phone", "機器は別のスマートフォンに接続中です");
        put("控制认证未完成，正在恢复连接", "Control authentication not finished; restoring the connection",
                "制御の認証が完了していません。接続を復元しています");
        put("控制通知启用失败，正在重试", "Could not enable control notifications; retrying",
                "制御通知を有効にできませんでした。再試行しています");
        put("正在重试控制通知", "Retrying control notifications", "制御通知を再試行しています");
        put("蓝牙与控制通道已连接", "Bluetooth and control channel connected", "Bluetoothと制御チャネルに接続済み");
        put("主机已连接，等待启动确认", "Host connected, waiting for startup confirmation",
                "本体に接続しました。起動の確認を待っています");
        put("设备正在重启", "The device is restarting", "機器を再起動しています");
        put("主机正在启动", "The host is starting", "本体を起動しています");
        // Classic audio (ClassicAudioConnector).
        put("音乐蓝牙连接超时", "Music Bluetooth connection timed out", "音楽用Bluetoothの接続がタイムアウトしました");
        put("经典蓝牙不可用或设备地址无效", "Classic Bluetooth unavailable or invalid device address",
                "クラシックBluetoothを利用できないか、機器のアドレスが無効です");
        put("音乐蓝牙连接已断开", "Music Bluetooth disconnected", "音楽用Bluetoothが切断されました");
        put("蓝牙配对已取消", "Bluetooth pairing cancelled", "Bluetoothのペアリングがキャンセルされました");
        put("音乐蓝牙已连接", "Music Bluetooth connected", "音楽用Bluetoothに接続済み");
        put("请在系统蓝牙设置中重新配对", "Please pair again in the system Bluetooth settings",
                "システムのBluetooth設定でペアリングし直してください");
        put("当前会话不允许暂停蓝牙控制", "The current session does not allow pausing Bluetooth control",
                "現在のセッションではBluetooth制御を一時停止できません");
        put("设备已配对但未确认音频服务", "The device is paired, but its audio service is not confirmed",
                "機器はペアリング済みですが、オーディオサービスが確認できません");
        put("经典蓝牙地址无效", "Invalid classic Bluetooth address", "クラシックBluetoothのアドレスが無効です");
        put("正在建立音乐蓝牙连接", "Connecting music Bluetooth", "音楽用Bluetoothに接続しています");
        put("检测到仅控制配对，正在自动修复音频配对", "Only the control pairing was found; repairing the audio pairing automatically",
                "制御用のペアリングだけが見つかりました。オーディオペアリングを自動で修復しています");
        put("尚未完成系统音频配对", "The system audio pairing is not finished yet",
                "システムのオーディオペアリングがまだ完了していません");
        put("系统蓝牙配对仍在进行", "The system Bluetooth pairing is still in progress",
                "システムのBluetoothペアリングはまだ進行中です");
        put("已配对，但未确认音频服务", "Paired, but the audio service is not confirmed",
                "ペアリング済みですが、オーディオサービスが確認できません");
        put("检测到未完成配对，正在自动重新配对", "An unfinished pairing was found; pairing again automatically",
                "未完了のペアリングが見つかりました。自動でペアリングし直しています");
    }

    /** Device settings, usage term, touch restart, input trial, engineering profile, own voice, AT console. */
    private static void deviceTools() {
        put("温度 %.1f °C · 湿度 %.1f%%", "Temperature %.1f °C · Humidity %.1f%%", "温度 %.1f °C・湿度 %.1f%%");
        put("设备设置", "Device settings", "本体の設定");
        put("使用期限", "Usage term", "利用期間");
        put("工程音频参数", "Engineering audio profile", "エンジニアリング音響パラメーター");
        put("自声音频流", "Own-voice audio stream", "自声オーディオストリーム");
        put("调试指令", "Debug commands", "デバッグコマンド");
        put("连接已断开", "Disconnected", "接続が切れました");
        put("时钟", "Clock", "時計");
        put("设备时间 %s", "Device time %s", "本体の時刻 %s");
        put("同步手机时间", "Use the phone's time", "スマホの時刻に合わせる");
        put("设置时间", "Set time", "時刻を設定");
        put("请按 时:分:秒 输入时间", "Enter the time as hh:mm:ss", "時刻を 時:分:秒 で入力してください");
        put("触摸", "Touch", "タッチ");
        put("触摸超时", "Touch timeout", "タッチのタイムアウト");
        put("休眠", "Sleep", "スリープ");
        put("自动休眠", "Auto sleep", "自動スリープ");
        put("休眠时钟刷新", "Clock refresh while asleep", "スリープ中の時計更新");
        put("充电时休眠", "Sleep while charging", "充電中はスリープ");
        put("动作唤醒", "Motion wake", "動きで復帰");
        put("静止后休眠", "Sleep when still", "静止後にスリープ");
        put("唤醒延迟", "Wake delay", "復帰の遅延");
        put("整点报时", "Hourly chime", "時報");
        put("关机问候", "Shutdown greeting", "電源オフのあいさつ");
        put("自定义问候语", "Custom greeting", "カスタムのあいさつ");
        put("写入自定义问候", "Write the custom greeting", "カスタムのあいさつを書き込む");
        put("正在写入问候语…", "Writing the greeting…", "あいさつを書き込んでいます…");
        put("这段文字不能作为问候语", "This text cannot be a greeting", "この文字はあいさつにできません");
        put("问候语未写入", "The greeting was not written", "あいさつは書き込まれませんでした");
        put("问候语已写入，回读一致", "Greeting written; the readback matches", "あいさつを書き込みました。読み戻しは一致しています");
        put("问候语回读不一致", "The greeting readback does not match", "あいさつの読み戻しが一致しません");
        put("等待设备回读后写入", "Writing once the device has been read back", "本体を読み戻してから書き込みます");
        put("%d 秒", "%d s", "%d 秒");
        put("%d 分钟", "%d min", "%d 分");
        put("触摸电源已重启，左右耳通讯仍异常", "Touch power restarted; both ears still do not answer",
                "タッチ電源を再起動しました。左右のイヤホンはまだ応答しません");
        put("触摸电源已重启，左耳通讯仍异常", "Touch power restarted; the left ear still does not answer",
                "タッチ電源を再起動しました。左耳はまだ応答しません");
        put("触摸电源已重启，右耳通讯仍异常", "Touch power restarted; the right ear still does not answer",
                "タッチ電源を再起動しました。右耳はまだ応答しません");
        put("触摸电源已重启，机身触摸通讯仍异常", "Touch power restarted; the body touch still does not answer",
                "タッチ電源を再起動しました。本体のタッチはまだ応答しません");
        put("正在读取使用期限…", "Reading the usage term…", "利用期間を読み込んでいます…");
        put("生效中", "In force", "有効");
        put("已到期", "Expired", "期限切れ");
        put("设备时钟异常", "Device clock error", "本体の時計の異常");
        put("尚未开始", "Not started yet", "まだ始まっていません");
        put("设备存储异常", "Device storage error", "本体の記憶の異常");
        put("剩余 %d 天", "%d days left", "残り %d 日");
        put("设备不支持跨区未授权", "The device does not support the region lock", "本体は地域外未承認に対応していません");
        put("已保存", "Saved", "保存しました");
        put("设备未接受使用期限", "The device did not accept the usage term", "本体は利用期間を受け付けませんでした");
        put("检测异常，已退出检测", "Detection failed and stopped", "検出に異常があり、終了しました");
        put("正在读取…", "Reading…", "読み込んでいます…");
        put("写入设备", "Write to the device", "本体に書き込む");
        put("正在写入…", "Writing…", "書き込んでいます…");
        put("已写入并回读", "Written and read back", "書き込み、読み戻しました");
        put("回读与写入不一致", "The readback differs from what was written", "読み戻しが書き込んだ内容と違います");
        put("已保存 %d 份参数", "%d profiles saved", "保存済みパラメーター %d 件");
        put("未开始", "Not started", "未開始");
        put("正在准备链路", "Preparing the link", "リンクを準備しています");
        put("正在建立会话", "Opening the session", "セッションを開いています");
        put("等待音频", "Waiting for audio", "オーディオを待っています");
        put("正在接收音频", "Receiving audio", "オーディオを受信しています");
        put("已收到 %d 帧", "%d frames received", "%d フレーム受信");
        put("开始", "Start", "開始");
        put("停止", "Stop", "停止");
        put("自声音频流未能开始", "The own-voice stream could not start", "自声オーディオストリームを開始できませんでした");
        put("现在不能开始自声音频流", "The own-voice stream cannot start now", "今は自声オーディオストリームを開始できません");
        put("自声音频流超时", "The own-voice stream timed out", "自声オーディオストリームがタイムアウトしました");
        put("发送", "Send", "送信");
        put("上一条指令还在执行", "The previous command is still running", "前のコマンドはまだ実行中です");
        put("指令无效：须是 63 个字符以内的 AT 指令", "Invalid command: it must be an AT command of at most 63 characters",
                "無効なコマンドです：63 文字以内の AT コマンドにしてください");
        // DebugAtSession's groups and actions.
        put("系统日志", "System log", "システムログ");
        put("串口日志开关，设备会保存", "Serial log switch; the device keeps it", "シリアルログの切り替え。本体に保存されます");
        put("数字麦驱动档", "Digital mic drive level", "デジタルマイクの駆動レベル");
        put("设备会保存，默认 6 档", "The device keeps it; 6 by default", "本体に保存されます。既定は 6");
        put("查询", "Query", "照会");
        put("6 档", "Level 6", "レベル 6");
        put("5 档", "Level 5", "レベル 5");
        put("4 档", "Level 4", "レベル 4");
        put("插线自动检查写号", "Check the serial number when plugged in", "接続時にシリアル番号を自動確認");
        put("设备会保存", "The device keeps it", "本体に保存されます");
        put("耳机写号", "Write the earphone serial number", "イヤホンのシリアル番号書き込み");
        put("擦写耳机程序，写号期间助听暂停", "Rewrites the earphone program; hearing pauses meanwhile",
                "イヤホンのプログラムを書き換えます。その間は集音が止まります");
        put("执行写号", "Write the number", "番号を書き込む");
        put("强制佩戴", "Force worn", "装着を強制");
        put("触摸芯片重启", "Touch chip restart", "タッチチップの再起動");
        put("重启", "Restart", "再起動");
        put("墨水屏测试", "E-paper test", "電子ペーパーのテスト");
        put("全黑", "All black", "全黒");
        put("全白", "All white", "全白");
        put("全刷", "Full refresh", "全更新");
        put("指示灯", "Indicator light", "インジケーター");
        put("红", "Red", "赤");
        put("绿", "Green", "緑");
        put("灭", "Off (light)", "消灯");
        put("LT 授权", "LT authorization", "LT 認証");
        put("查询授权密钥是否存在", "Check whether the authorization key exists", "認証キーがあるか確認します");
        put("助听增益上限", "Hearing gain ceiling", "集音ゲインの上限");
        put("重启后恢复 DAC 0 dB、EQ +12 dB；查询时显示算法输出峰值",
                "After a restart DAC 0 dB and EQ +12 dB return; a query shows the algorithm's output peak",
                "再起動で DAC 0 dB、EQ +12 dB に戻ります。照会ではアルゴリズム出力のピークを表示します");
        put("DAC 上限", "DAC ceiling", "DAC の上限");
        put("只改 DAC，EQ 上限不变。只调这一项通常不会变响，超过 0 dB 可能有咔声",
                "Changes only the DAC; the EQ ceiling stays. This alone rarely makes it louder; above 0 dB it may click",
                "DAC だけを変え、EQ の上限はそのままです。これだけでは通常大きくなりません。0 dB を超えるとクリック音が出ることがあります");
        put("EQ 折算上限", "EQ ceiling", "EQ 換算の上限");
        put("只改 EQ，DAC 上限不变。上限够高时，助听增益和音色整体增益才能用足，注意啸叫",
                "Changes only the EQ; the DAC ceiling stays. Only a high enough ceiling lets the hearing and tone gain be used in full; watch for feedback",
                "EQ だけを変え、DAC の上限はそのままです。上限が十分高いときだけ集音ゲインと音質ゲインを使い切れます。ハウリングに注意してください");
    }

    /** MainActivity's threshold test page. */
    private static void hearingTestPages() {
        put("没听到", "Not heard", "聞こえない");
        put("播放测试音", "Play test tone", "テスト音を再生");
        put("停止测试音", "Stop test tone", "テスト音を停止");
    }

    /** MainActivity's settings, terminal number, updates and cloud on-site operation. */
    private static void cloudAndUpdates() {
        put("设置", "Settings", "設定");
        put("编号设置", "Terminal number", "端末番号の設定");
        put("LT 后台", "LT cloud", "LT クラウド");
        put("固件升级", "Firmware update", "ファームウェア更新");
        put("APP 升级", "App update", "アプリの更新");
        put("来电通知权限", "Call notification access", "着信通知へのアクセス");
        put("当前编号：%s", "Current number: %s", "現在の番号：%s");
        put("使用手机编号", "Use the phone's number", "スマートフォンの番号を使う");
        put("使用独立编号", "Use an independent number", "独立した番号を使う");
        put("编号保存失败", "The number could not be saved", "番号を保存できませんでした");
        put("检查固件更新", "Check for firmware updates", "ファームウェアの更新を確認");
        put("固件已是最新版本", "The firmware is up to date", "ファームウェアは最新です");
        put("固件已更新为 %s", "Firmware updated to %s", "ファームウェアを %s に更新しました");
        put("升级后未读到目标固件版本", "The target firmware version was not read after the update",
                "更新後に目標のファームウェアバージョンを読み取れませんでした");
        put("当前版本 %s", "Current version %s", "現在のバージョン %s");
        put("检查 APP 更新", "Check for app updates", "アプリの更新を確認");
        put("APP 已是最新版本", "The app is up to date", "アプリは最新です");
        put("分享 APP 下载地址", "Share the app download link", "アプリのダウンロードリンクを共有");
        put("APP分享地址获取失败", "The app's share link could not be fetched", "アプリの共有リンクを取得できませんでした");
        put("正在查询升级信息", "Checking for updates", "更新情報を確認しています");
        put("正在等待服务器下发升级信息（最多 10 秒）", "Waiting for the server's update information (up to 10 s)",
                "サーバーからの更新情報を待っています（最大 10 秒）");
        put("正在下载升级包", "Downloading the update package", "更新パッケージをダウンロードしています");
        put("升级包下载完成，MD5 校验通过", "Update package downloaded, MD5 verified",
                "更新パッケージのダウンロードが完了し、MD5 を確認しました");
        put("安装包下载完成，MD5 校验通过", "Installer downloaded, MD5 verified",
                "インストールパッケージのダウンロードが完了し、MD5 を確認しました");
        put("升级包 MD5 校验失败", "The update package failed its MD5 check", "更新パッケージの MD5 確認に失敗しました");
        put("升级查询参数无效", "Invalid update query", "更新確認のパラメーターが無効です");
        put("升级服务地址未配置", "No update server is configured", "更新サーバーが設定されていません");
        put("升级查询或下载失败", "The update check or download failed", "更新の確認またはダウンロードに失敗しました");
        put("正在建立安全升级会话", "Opening a secure update session", "安全な更新セッションを開始しています");
        put("整包校验通过，正在应用固件", "Image verified, applying the firmware", "イメージを確認しました。ファームウェアを適用しています");
        put("固件已传输并通过校验，等待设备确认并重连验证",
                "Firmware transferred and verified; waiting for the device to confirm and reconnect",
                "ファームウェアを転送して確認しました。デバイスの確認と再接続を待っています");
        put("后台请求现场操作", "The server asks for an on-site operation", "サーバーが現場での操作を求めています");
        put("拒绝", "Decline", "拒否");
    }

    /** MainActivity's curve library, people and records. */
    private static void curvesAndRecords() {
        put("名称最多 60 个字符", "A name has at most 60 characters", "名前は60文字までです");
        put("已复制完整记录", "Full record copied", "記録全体をコピーしました");
        put("正在进行的记录不能删除", "A record in progress cannot be deleted", "進行中の記録は削除できません");
    }
}
