package com.welmeto.control;

import android.app.Activity;
import android.widget.LinearLayout;
import java.util.List;
import java.util.function.Consumer;

public final class UserGuideActivity extends Activity {

    /**
     * One guide entry. Every field is final and set only by the constructor, so an entry never
     * changes after it is built.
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
         * Arguments are stored as given, with no null or range checks, so a null body, aliases or
         * content is kept as is.
         */
        GuideTopic(boolean machine, String code, String title, int icon, int accent, String body, String aliases, Consumer<LinearLayout> content) {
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

    // Adds the device manual topics; 0 means the section has no image.
    private void addMachineManual(List<GuideTopic> out) {
        // Each l(...) takes its texts in the order Chinese, English, Japanese, and each
        // terminalImage(...) takes its drawables in that same cn, en, ja order. Swapping an
        // argument shows the wrong language or picture for that locale. The three texts give the
        // same timings: a 0.45 second tap delay, a 3 second hold to power off, a 6 second hold to
        // restart, and a 3 second swipe window. A change to any timing has to go into all three
        // texts, and the 0.45 second delay also into the menu section below.
        addGuideSection(out, l("按键与触摸操作速查", "Button and touch quick guide", "ボタン・タッチ操作早見表"), l(
            "【实体按键】（以下连续单击以触摸已锁定的主页为起点）\n• 第1次单击：解锁触摸操作。\n• 第2次单击：从主页进入主菜单。\n• 菜单或设置页中单击：返回主页，触摸保持解锁。\n• 返回主页后再单击：锁定触摸。\n• 双击：返回首页并锁屏。三击：显示当前状态总览；单击返回首页。\n• 长按：按住约3秒后释放可关机；持续按住约6秒会强制重启。\n\n【机器主触摸区】\n• 滑动：主页中调节音量；菜单中选择上一项或下一项。\n• 单击：菜单中返回上一层。为避免把双击误作返回，单击后会短暂等待约0.45秒。\n• 双击：主页进入菜单，菜单中确认当前项目或进入下一级。请在同一侧触摸区连续轻点两次；助听音量浮层显示时，在“耳机输出”和“MIC”调节之间切换。\n• 长按：当前不用于普通设置。\n\n【左右耳触摸区】\n需先佩戴对应耳机，并开启“助听器滑动调节”。\n• 第一次滑动仅唤醒音量界面，不改变音量；3秒内再次滑动才开始调节，停止操作后需重新唤醒。左右耳分别唤醒。\n• 向上/增大方向滑动：调高对应耳音量；向下/减小方向滑动：调低。\n• 双击：助听模式下切换该耳的“耳机输出/MIC”调节目标；音乐模式保持左右耳独立音量，远程 MIC 模式保持耳机输出。\n• 长按：助听模式下依次切换该耳的音质档位。",
            "[Physical button] (the sequence below starts on a touch-locked Home screen)\n• 1st press: unlock touch operation.\n• 2nd press: open the Main menu from Home.\n• Single-press in a menu or settings page: return to Home with touch unlocked.\n• Press once more after returning to Home: lock touch.\n• Double-press: return to Home and lock touch. Triple-press: show the current status summary; press once to return Home.\n• Press and hold: release after about 3 seconds to power off; keep holding for about 6 seconds to force a restart.\n\n[Main-unit touch area]\n• Swipe: adjust volume on Home; move to the previous or next item in a menu.\n• Single-tap: go back one level in menus. A short delay of about 0.45 seconds prevents a double-tap from returning early.\n• Double-tap: open the menu from Home, or confirm/open the selected menu item. Tap twice on the same touch strip. While a hearing-volume overlay is visible, switch the target between earpiece output and MIC.\n• Long-press: currently has no normal settings function.\n\n[Left/right earpiece touch area]\nThe corresponding earpiece must be worn and Earphone swipe control must be enabled.\n• The first swipe only wakes the volume display. Swipe again within 3 seconds to adjust; each ear wakes independently. After inactivity, wake the display again.\n• Swipe up/increase: raise that ear's volume; swipe down/decrease: lower it.\n• Double-tap: in Hearing mode, switch that ear between earpiece output and MIC. Music keeps independent left/right volume; Remote MIC stays on earpiece output.\n• Long-press: cycle that ear's tone profile in Hearing mode.",
            "【本体ボタン】（以下の連続短押しは、タッチがロックされたホーム画面から開始します）\n• 1回目の短押し：タッチ操作を解除します。\n• 2回目の短押し：ホームからメインメニューを開きます。\n• メニュー・設定画面で1回押す：ホームへ戻ります。タッチ操作は解除されたままです。\n• ホームへ戻った後にもう1回押す：タッチをロックします。\n• 2回続けて押す：ホームに戻り、タッチをロックします。3回：現在の状態一覧を表示します。1回押すとホームに戻ります。\n• 長押し：約3秒で離すと電源OFF、約6秒まで押し続けると強制再起動します。\n\n【本体メインタッチ部】\n• スライド：ホームでは音量を調整し、メニューでは前後の項目を選びます。\n• 1回タップ：メニューでは1つ前へ戻ります。ダブルタップの誤判定を防ぐため、約0.45秒待ってから戻ります。\n• ダブルタップ：ホームではメニューを開き、メニューでは選択項目を決定します。同じ側のタッチ部を続けて2回軽くタップしてください。集音音量調整の表示中は、イヤホン出力とMICの調整対象を切り替えます。\n• 長押し：通常設定では使用しません。\n\n【左右イヤホンのタッチ部】\n対象イヤホンを装着し、「イヤホンのスワイプ調整」を有効にしてください。\n• 最初のスライドは音量表示のみで、音量は変えません。3秒以内の次のスライドから調整します。左右は個別に操作を開始します。\n• 上／増加方向へスライド：その耳の音量を上げ、下／減少方向で下げます。\n• ダブルタップ：集音モードでは、その耳のイヤホン出力とMICを切り替えます。音楽は左右の個別音量、送信機はイヤホン出力のままです。\n• 長押し：集音モードで、その耳の音質設定を順番に切り替えます。"),
            terminalImage(R.drawable.guide_terminal_home_cn, R.drawable.guide_terminal_home_en, R.drawable.guide_terminal_home_ja));
        // The gallery form takes two image-and-caption pairs after the body: image, caption,
        // image, caption. The first image is the same home drawable set used by the button guide
        // above. The second shows the locked home screen with the volume badges.
        addTerminalGallerySection(out, l("主页、锁定与佩戴提示", "Home, touch lock and wearing status", "ホーム・タッチロック・装着表示"), l(
            "主页显示模式、时间、温湿度和电池。触摸自动锁定后，方框内显示“锁屏中”，左上角会显示 L/R 佩戴标记及其耳机输出（喇叭）音量：黑底 L/R 表示已佩戴，带斜线的空心 L/R 表示未佩戴，旁边数字是对应耳朵的音量，不是 MIC 音量。佩戴状态变化只更新提示，不会自动解锁；请单击实体按键解锁。",
            "Home shows mode, time, temperature, humidity and battery. After touch lock, the framed label reads LOCKED and the upper-left L/R badges show wearing state and earpiece (speaker) output: a solid L/R means worn, while an outlined badge with a diagonal strike means not worn. The adjacent number is that ear's output level, not MIC volume. Wearing changes update the badge but do not unlock the controls; press the physical button once to unlock.",
            "ホームにはモード、時刻、温湿度、電池残量を表示します。タッチロック後、枠内に「ロック中」と表示され、左上のL/R表示で装着状態とイヤホン（スピーカー）出力音量を確認できます。黒地のL/Rは装着中、斜線付きの白抜きL/Rは未装着で、隣の数字はMICではなく各耳の出力音量です。装着状態が変わっても自動解除はされません。本体ボタンを1回押して解除してください。"),
            terminalImage(R.drawable.guide_terminal_home_cn, R.drawable.guide_terminal_home_en, R.drawable.guide_terminal_home_ja),
            l("机器主页", "Home", "本体のホーム画面"), terminalImage(R.drawable.guide_terminal_home_volume_cn, R.drawable.guide_terminal_home_volume_en, R.drawable.guide_terminal_home_volume_ja), l("锁定后的佩戴与音量", "Locked: wear and volume", "ロック中の装着・音量"));
        // This repeats the 0.45 second single-tap delay and the same-strip double-tap rule from
        // the button guide, so both sections change together.
        addGuideSection(out, l("进入菜单与基本操作", "Open the menu and navigate", "メニューと基本操作"), l(
            "触摸已解锁时，在主页双击主触摸区进入菜单；滑动选择项目，双击确认，单击返回上一层。单击返回会短暂等待约0.45秒，双击请在同一侧连续轻点两次。“电源”页面用于选择关机或重启；关机画面按关机寄语设置保留。“初始化”先选择执行，再确认是否继续。",
            "With touch unlocked, double-tap the main touch area on Home to open the menu. Swipe to select, double-tap to confirm, and single-tap to go back. A single-tap waits about 0.45 seconds; double-tap the same strip. Power offers shutdown or restart. The power-off screen follows the message setting. Initialize requires Execute followed by confirmation.",
            "タッチ解除中にホームでメインタッチ部をダブルタップすると、メニューが開きます。スライドで選び、ダブルタップで決定、1回タップで戻ります。戻る操作は約0.45秒待ってから実行されます。ダブルタップは同じ側を続けて2回タップしてください。「電源」で電源OFFまたは再起動を選びます。電源OFF後の画面はメッセージ設定に従います。「初期化」は実行を選んだ後、続行を確認します。"),
            terminalImage(R.drawable.guide_terminal_menu_cn, R.drawable.guide_terminal_menu_en, R.drawable.guide_terminal_menu_ja));
        // The numbered order 1 to 5 in this text is repeated in the mixing section, which calls
        // Mixing the fifth item. The five level names here must match the five factory profiles in
        // the hearing-level section. Reordering the settings means editing all three places in
        // every language.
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
        // Passing 0 instead of terminalImage(...) leaves this section without a picture in all
        // three languages. Only this section and the Bluetooth section do so.
        addGuideSection(out, l("音乐模式", "Music mode", "音楽モード"), l(
            "位置：主机主页进入主菜单，在模式设置中选择“音乐模式”。该模式播放手机的蓝牙音乐和媒体声音；左右耳音乐音量可分别调节并独立保存，初始值均为 100%。没有声音时，先检查手机系统蓝牙中的音频连接；需要退出时切回“助听模式”。",
            "Location: open the Main menu from device Home, then select Music mode under Mode. This mode plays phone music and media over Bluetooth. Left and right music volume can be adjusted and saved independently, both starting at 100%. If there is no sound, check the phone's Bluetooth audio connection first. Select Hearing mode to exit.",
            "場所：本体のホームからメインメニューを開き、「モード切替」で「音楽モード」を選びます。スマートフォンの音楽やメディア音声をBluetoothで再生するモードです。左右の音楽音量は個別に調整・保存でき、初期値はいずれも100%です。音が出ない場合はスマートフォンのBluetoothオーディオ接続を確認し、終了時は「集音モード」に戻してください。"),
            0);
        // The 60 second fallback to Hearing mode appears in all three texts. The Chinese text
        // writes the link as 2.4G, while the English and Japanese texts write 2.4 GHz.
        addGuideSection(out, l("远程 MIC 模式", "Remote MIC mode", "送信機モード"), l(
            "位置：先打开远程 MIC 发射器，再从主机主菜单的模式设置中选择“远程 MIC 模式”。连接后，发射器采集的声音会送到助听器播放；主机主页会显示“远程 MIC / 已连接”和 2.4G 链路图标。关闭发射器后，信号默认持续中断约 60 秒会自动切回助听模式，并恢复此前保存的本机 MIC 音量；也可在模式设置中立即切回助听模式。",
            "Location: power on the Remote MIC transmitter first, then select Remote MIC mode under Mode in the device Main menu. Once linked, transmitter audio plays through the hearing aid. Device Home shows Remote MIC / Connected with the 2.4 GHz link icon. After the transmitter is turned off and its signal remains absent for about 60 seconds by default, the device returns to Hearing mode and restores the saved built-in microphone levels. You can also select Hearing mode immediately.",
            "場所：先に送信機の電源を入れ、本体のメインメニューにある「モード切替」で「送信機モード」を選びます。接続後、送信機が収音した音声を集音器で再生します。本体ホームには「送信機／接続済」と2.4 GHzリンクアイコンが表示されます。送信機を切り、信号が初期値で約60秒途切れると集音モードへ自動復帰し、保存済みの本体マイク音量を復元します。「集音モード」を選んですぐに終了することもできます。"),
            terminalImage(R.drawable.guide_terminal_mode_remote_mic_cn, R.drawable.guide_terminal_mode_remote_mic_en, R.drawable.guide_terminal_mode_remote_mic_ja));
        // The five levels and the rule that Restore defaults resets only the selected level are
        // repeated in the settings section below. Both texts have to stay in agreement.
        addGuideSection(out, l("助听等级与保存", "Hearing levels and saving", "集音レベルと保存"), l(
            "在机器“设置 › 助听等级”选择级别。五级出厂参数与 APP 的助听等级一致；通过 APP 修改某级后，机器再次选择该级会使用修改后的参数。已确认保存的等级和参数在关机、重启后保留。APP 的“恢复默认值”只恢复当前等级，不是整机初始化。",
            "Choose a level in device Settings > Hearing level. Its five factory profiles match the app. After editing a level in the app, selecting it on the device uses the edited settings. Confirmed levels and settings survive power-off and restart. The app's Restore defaults resets only the selected level, not the whole device.",
            "本体の「設定 › 集音レベル」で選択します。5段階の初期値はアプリと共通です。アプリで編集したレベルを本体で選ぶと、編集後の設定を使います。保存を確認したレベルと設定は電源オフ・再起動後も保持されます。アプリの「初期値に戻す」は選択中のレベルだけを戻し、本体全体の初期化は行いません。"),
            terminalImage(R.drawable.guide_terminal_hearing_level_cn, R.drawable.guide_terminal_hearing_level_en, R.drawable.guide_terminal_hearing_level_ja));
        // The fifth position stated here depends on the settings order listed in the main menu
        // section above.
        addGuideSection(out, l("混音", "Mixing", "ミキシング"), l(
            "“混音”位于设置菜单第五项，选择不混音、左耳混音或右耳混音。",
            "Mixing is the fifth Settings item. Select None, Left or Right.",
            "「ミキシング」は設定メニューの5番目です。なし・左耳・右耳から選びます。"),
            terminalImage(R.drawable.guide_terminal_mix_menu_cn, R.drawable.guide_terminal_mix_menu_en, R.drawable.guide_terminal_mix_menu_ja));
        // This body describes the icon in words only, since no image is passed for this section.
        addGuideSection(out, l("蓝牙连接与音频播放", "Bluetooth and audio playback", "Bluetooth接続と音声再生"), l(
            "机器蓝牙默认保持开启。未连接时，主页底部不显示蓝牙图标；连接后显示蓝牙符号，中部左右各有一个小实心圆点。“蓝牙设置”仅保留手机配对：未配对时可开始配对，已配对时可查看设备或删除配对。助听、远程 MIC 和音乐模式下收到来电时都会先播放提示音，并由通话立即接管；通话结束后自动恢复之前的模式。",
            "Bluetooth stays on by default. The Bluetooth icon at the bottom of Home is hidden when disconnected. When connected, it appears with one small solid dot on each side of its center. Device Bluetooth settings contains only phone pairing: start pairing when empty, or view/delete the paired device. In Hearing, Remote MIC and Music modes, an incoming call plays an alert and immediately takes audio priority; the previous mode resumes when the call ends.",
            "本体のBluetoothは常時ONです。未接続時はホーム画面下部のBluetoothアイコンを表示しません。接続すると、アイコンの中央付近の左右に小さな黒い丸を1つずつ表示します。「Bluetooth」にはスマートフォンのペアリングだけが表示され、未登録時はペアリング開始、登録済み時は端末確認またはペアリング削除を選べます。集音・送信機・音楽の各モードで着信音を鳴らして通話へ直ちに切り替え、終了後は直前のモードへ自動復帰します。"),
            0);
        // The two galleries show the charging symbol first and the sleep state second. Each
        // caption must stay next to its own image.
        addTerminalGallerySection(out, l("电池充电、充满与休眠", "Charging, full battery and sleep", "充電・満充電・休止"), l(
            "接入充电时机器默认开机，且“充电时休眠”默认关闭。主页右下角电池图标内出现闪电符号，同时红色指示灯亮；充满后主页显示 100% 和满格电池，指示灯变为绿色。",
            "Connecting power turns the device on by default, and Charge sleep defaults to Off. A lightning symbol appears in the Home battery icon and the LED lights red; at full charge, Home shows 100% and the LED turns green.",
            "充電接続時は初期設定で本体が起動し、「充電中休止」は初期設定でOFFです。ホームの電池アイコン内に稲妻マークが現れ、赤色ランプが点灯します。満充電では100%と満量電池を表示し、ランプは緑色になります。"),
            terminalImage(R.drawable.guide_terminal_charging_cn, R.drawable.guide_terminal_charging_en, R.drawable.guide_terminal_charging_ja),
            l("主页充电符号", "Charging on Home", "ホームの充電表示"), terminalImage(R.drawable.guide_terminal_sleep_cn, R.drawable.guide_terminal_sleep_en, R.drawable.guide_terminal_sleep_ja), l("休眠状态", "Sleep", "休止状態"));
        // The UTC offsets are listed in the same language order in every text: Chinese +8, English
        // +2, Japanese +9. They are display text only, since nothing in this method sets a time
        // zone.
        addGuideSection(out, l("休眠、语言和机器设置", "Sleep, language and device settings", "休止・言語・本体設定"), l(
            "进入“系统设置”可管理蓝牙配对、耳滑控制、触摸休眠、整机休眠、显示语言和当前显示时间。中文默认 UTC+8、英文 UTC+2、日文 UTC+9。同版本正常关机、重启后恢复已保存的模式、音量、助听等级和参数。整机初始化恢复设备默认值；APP 恢复默认值只恢复当前助听等级。新版本升级的默认规则见软件升级说明。",
            "System settings manages pairing, ear-slide control, touch/device sleep, language and time. Chinese, English and Japanese default to UTC+8, UTC+2 and UTC+9. Normal power-off and restart on the same firmware restore saved mode, volume, hearing level and settings. Device Initialize restores device defaults; the app's Restore defaults affects only the selected hearing level. See Software updates for new-version defaults.",
            "「設定」でペアリング、イヤホンスライド、タッチ／本体休止、言語、時刻を設定します。中文・ENGLISH・日本語の初期時差はUTC+8・UTC+2・UTC+9です。同じバージョンでの通常の電源オフ・再起動では保存済みモード・音量・集音レベルと設定を復元します。本体の初期化は本体設定全体を、アプリの初期値に戻す操作は選択中の集音レベルだけを戻します。新バージョンの初期値は更新の説明を確認してください。"),
            terminalImage(R.drawable.guide_terminal_settings_cn, R.drawable.guide_terminal_settings_en, R.drawable.guide_terminal_settings_ja));
        // The region list has seven entries with Japan as the default. Each language repeats the
        // full list, so adding or removing a region means editing all three.
        addGuideSection(out, l("设备信息与销售区域", "Device information and sales region", "本機情報と販売地域"), l(
            "在机器“系统”→“设备信息”中查看品牌、型号、区域、完整版本和 MAC 地址。区域用于标注销售地，默认日本，可设为中国、日本、欧洲、北美、澳洲、东南亚或非洲。该字段独立保存；切换显示语言只翻译区域名称，不会更改销售区域、时间或声音设置。",
            "Open System > Device info to view the brand, model, region, full version and MAC address. Region identifies the sales destination and defaults to Japan. Available regions are China, Japan, Europe, North America, Australia, Southeast Asia and Africa. It is saved independently; changing the display language only translates its name and does not change the sales region, time or audio settings.",
            "本体の「設定」→「本機情報」でブランド、型番、地域、バージョン全体、MACアドレスを確認できます。地域は販売先を示し、初期値は日本です。中国、日本、ヨーロッパ、北米、オーストラリア、東南アジア、アフリカに対応します。表示言語とは別に保存され、言語を切り替えても地域名の表示が変わるだけで、販売地域・時刻・音声設定は変わりません。"),
            terminalImage(R.drawable.guide_terminal_device_info_cn, R.drawable.guide_terminal_device_info_en, R.drawable.guide_terminal_device_info_ja));
        // The example value is written differently in each language, 7天 12小时, 7D 12H and 7日 12時間,
        // but it is the same worked figure: 7 days and 12 hours remaining. The under-one-hour case
        // is given its own wording in each text.
        addGuideSection(out, l("使用期限与剩余时间", "Usage term and time remaining", "利用期限と残り時間"), l(
            "在机器“系统”→“使用期限”中查看当前模式。页面中间放大显示剩余天数和小时，例如“7天 12小时”，与 APP 的设备详情采用相同计算；不足一小时显示“不足1小时”。下方显示起始日期和总时长。正常模式不显示此菜单；配置异常会显示对应提示。只累计开机时间（含待机），关机暂停，查看不会重新发放时长。",
            "Open System > Usage term on the device. The remaining days and hours appear prominently, for example 7D 12H, using the same calculation as App device details. Less than one hour is shown separately. The start date and total allowance appear below. This menu is hidden in Normal mode; configuration errors show a status message. Only powered-on time, including standby, counts; power-off pauses it. Viewing does not restart the allowance.",
            "本体の「システム」→「利用期限」で現在のモードを確認できます。中央に「7日 12時間」のように残り日数と時間を大きく表示し、アプリの本体詳細と同じ方法で計算します。1時間未満は別途表示します。下部に開始日と総利用時間を表示します。通常モードではこのメニューを表示せず、設定異常時は状態を表示します。待機を含む電源オン中のみ計時し、電源オフ中は停止します。確認だけでは利用時間は変更されません。"),
            terminalImage(R.drawable.guide_terminal_usage_cn, R.drawable.guide_terminal_usage_en, R.drawable.guide_terminal_usage_ja));
    }

}
