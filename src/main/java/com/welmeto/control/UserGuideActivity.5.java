package com.welmeto.control;

import android.app.Activity;
import android.widget.LinearLayout;
import java.util.List;
import java.util.function.Consumer;

public final class UserGuideActivity extends Activity {

    /**
     * Immutable record for one guide entry. The content callback receives the LinearLayout to
     * fill; what the other fields control is decided by the code that reads them.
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
            this.machine = machine; this.code = code; this.title = title; this.icon = icon;
            this.accent = accent; this.body = body; this.aliases = aliases; this.content = content;
        }
    }

    /**
     * Pairs a drawable with the on-screen path shown beside it, so a reader can find the pictured
     * screen.
     */
    private static final class GuideFigure {
        final int resource;
        final String location;
        GuideFigure(int resource, String location) { this.resource = resource; this.location = location; }
    }

    /**
     * Adds the APP card first and the firmware card second, so that is the order they appear in
     * the list.
     */
    private void addUpgradeManual(List<GuideTopic> list) {
        // The app and firmware cards share one summary and the Software updates figure.
        String summary = l("同一个框同时显示固件与 APP，分别检查和升级",
                "One card shows Firmware and APP; check and update each separately",
                "同じカードに本体とAPPを表示し、個別に確認・更新します");
        // Both card paths repeat this prefix and add "› APP" or "› Firmware". Keep all three in
        // step when a menu is renamed.
        String versionLocation = l("设置 › 软件升级", "Settings › Software updates", "設定 › ソフトウェア更新");
        // This one figure object is passed to both cards, so they always show the same screenshot.
        // The drawables follow the same Chinese, English, Japanese order as every l(...) call.
        GuideFigure versionFigure = figure(
                appImage(R.drawable.guide_current_updates_cn, R.drawable.guide_current_updates_en,
                        R.drawable.guide_current_updates_ja),
                versionLocation);

        // Arguments are the summary, figure, title, path, ordered steps, success check and
        // caution. The steps array is shown in order, so reordering it changes the instructions.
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

        // The success and caution texts rely on each other: 100% progress is not completion. Edit
        // all three language variants together so they keep the same meaning.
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

}
