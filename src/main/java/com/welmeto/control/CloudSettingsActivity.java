/*
 * Builds a scrollable screen entirely in code for enrolling this app with a backend and setting
 * per-device consent and authorization flags. onCreate takes terminal, device and firmware from
 * the launching intent and prefills the address from CloudConfig. When the stored enrollment
 * matches the current terminal, it asks the backend for consent and authorization state, which
 * then overwrites both the checkboxes and the "app_ui" preferences. Three buttons lead to enroll,
 * save and closeUnconfirmedTask. Preference keys for curve, settings and unconfirmed tasks end
 * with the device id, so each device keeps its own flags.
 */
package com.welmeto.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class CloudSettingsActivity extends Activity {
    private SharedPreferences preferences;
    private EditText url;
    private EditText code;
    private CheckBox consent;
    private CheckBox curve;
    private CheckBox settings;
    private TextView status;
    /**
     * terminal, device and firmware come straight from intent extras and may be null;
     * validTerminal and validDevice gate every network call and device-keyed preference on them.
     */
    private String terminal;
    private String device;
    private String firmware;
    /**
     * Set only once in onCreate; every tr and AppText.format call reads it, so on-screen text
     * follows the language stored when the screen opened.
     */
    private int language;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        terminal = getIntent().getStringExtra("terminal");
        device = getIntent().getStringExtra("device");
        firmware = getIntent().getStringExtra("firmware");
        preferences = getSharedPreferences("app_ui", MODE_PRIVATE);
        language = AppLanguage.normalize(preferences.getInt("language", AppLanguage.DEFAULT));
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 18 dp to pixels; for example, a density of 2.0 gives 36 px.
        int padding = (int) (18 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        scroll.addView(layout);
        add(layout, tr("LT \u53c2\u6570\u540e\u53f0"), 22);
        add(layout, tr("APP 主号码：") + (terminal == null ? "—" : terminal), 16);
        // This fixed terminal value gets a warning here, and validTerminal rejects it, so enroll
        // and save both refuse it.
        if ("A00000000000001".equals(terminal)) {
            add(layout, tr("当前为多手机共用兜底号。请先在设置页“编号设置”切换独立号码。"), 15);
        }
        add(layout, tr("助听器：") + ((device == null || device.isEmpty()) ? tr("未连接")
                : device) + tr("  固件：") + (firmware == null ? "—" : firmware), 15);
        url = input(layout, tr("后台 HTTPS 地址"), false);
        code = input(layout, tr("一次性登记码"), true);
        // A null result means no stored enrollment; only the address is prefilled, never the
        // enrollment code.
        CloudConfig current = CloudConfig.read(this);
        if (current != null) {
            url.setText(current.url);
            add(layout, tr("本 APP 已登记后台；重新登记会更换凭据。"), 14);
        }
        button(layout, tr("登记 APP")).setOnClickListener(v -> enroll());
        consent = new CheckBox(this);
        consent.setText(tr("同意上传试听者姓名、生日、听阈及舒适响度记录"));
        consent.setChecked(preferences.getBoolean("lt_cloud_personal_consent", false));
        layout.addView(consent);
        curve = new CheckBox(this);
        curve.setText(tr("长期授权此助听器自动应用频率曲线"));
        layout.addView(curve);
        settings = new CheckBox(this);
        settings.setText(tr("长期授权此助听器自动应用客户设置"));
        layout.addView(settings);
        // The validDevice check keeps a null or malformed device from forming a key such as
        // "lt_cloud_unconfirmed_null".
        if (validDevice() && preferences.getBoolean("lt_cloud_unconfirmed_" + device, false)) {
            add(layout, tr("这副助听器上次曲线写入后状态未确认。请先回到听阈测试的频率曲线页重新连接并回读，后台不会盲目重写。"), 15);
        }
        // The close button also needs the curveFresh extra, which defaults to false, so it appears
        // only when the launcher reports a fresh readback.
        if (validDevice()
                && preferences.getBoolean("lt_cloud_unconfirmed_" + device, false)
                && getIntent().getBooleanExtra("curveFresh", false)) {
            button(layout, tr("已回读设备，结束未确认任务")).setOnClickListener(v -> closeUnconfirmedTask());
        }
        add(layout, tr("授权仅限上方这副助听器，可随时在这里撤销。后台任务只会在设备连接且安全条件满足时执行。"), 14);
        button(layout, tr("保存同意与设备授权")).setOnClickListener(v -> save());
        // status is created after the other views; the click handlers that call notice can only
        // run once onCreate has finished.
        status = add(layout, "", 14);
        status.setText(CloudClient.connectionStatus(this, language));
        // Remote reads run only when the stored terminalId equals the current terminal;
        // equals(null) is false, so a missing terminal skips them and the checkboxes keep their
        // local values.
        if (current != null && current.terminalId.equals(terminal)) {
            CloudClient.request(this, "GET", "/api/v1/me", null, r -> {
                // Any consentVersion above zero counts as consent; a missing field reads as 0,
                // which means not consented.
                boolean checked = r.optInt("consentVersion", 0) > 0;
                consent.setChecked(checked);
                // When the server's consent differs from the stored flag, sync state is reset
                // before the new value is written, the same rule save follows.
                if (checked != preferences.getBoolean("lt_cloud_personal_consent", false)) {
                    CloudClient.resetSyncState(this);
                }
                preferences.edit()
                        .putBoolean("lt_cloud_personal_consent", checked)
                        .apply();
            }, e -> status.setText(AppText.format(language, "%s%s",
                    tr("同意状态暂未能回读："), tr(e))));
            // loadAuthorization builds preference keys and a query string from device, hence the
            // guard.
            if (validDevice()) {
                loadAuthorization();
            }
        }
        setContentView(scroll);
    }

    /**
     * The 8-pixel vertical padding is raw pixels, not scaled by density like the layout padding.
     */
    private TextView add(LinearLayout layout, String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setPadding(0, 8, 0, 8);
        layout.addView(view);
        return view;
    }

    private String tr(String text) {
        return AppText.translate(text, language);
    }

    private void notice(String text) {
        status.setText(tr(text));
    }

    private EditText input(LinearLayout layout, String hint, boolean password) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine(true);
        if (password) {
            view.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        layout.addView(view);
        return view;
    }

    private Button button(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button);
        return button;
    }

    /**
     * device must be exactly 12 uppercase hex characters, such as "0A1B2C3D4E5F", and firmware
     * "--" counts as not yet read back.
     */
    private boolean validDevice() {
        return device != null
                && device.matches("[0-9A-F]{12}")
                && firmware != null
                && !firmware.equals("--");
    }

    /**
     * Allows 1 to 36 uppercase letters or digits and excludes the fixed value checked in onCreate.
     */
    private boolean validTerminal() {
        return terminal != null
                && terminal.matches("[A-Z0-9]{1,36}")
                && !"A00000000000001".equals(terminal);
    }

    private void enroll() {
        if (!validTerminal()) {
            notice("请先切换独立 APP 编号");
            return;
        }
        String address = url.getText().toString().trim().replaceAll("/+$", "");
        String value = code.getText().toString().trim();
        // Only https addresses are accepted; a code of only spaces is empty after trim.
        if (!address.startsWith("https://") || value.isEmpty()) {
            notice("请填写 HTTPS 地址和登记码");
            return;
        }
        notice("正在登记…");
        // The code field is cleared only on success, so a failed attempt keeps it for a retry.
        CloudClient.enroll(this, address, terminal, value,
                r -> {
                    code.setText("");
                    notice("登记成功");
                },
                e -> status.setText(AppText.format(language, "%s%s",
                        tr("登记失败："), tr(e))));
    }

    /**
     * Stored local values are shown first; a successful response overwrites both checkboxes and
     * preferences, while a failure leaves the local values on screen.
     */
    private void loadAuthorization() {
        curve.setChecked(preferences.getBoolean("lt_cloud_curve_" + device, false));
        settings.setChecked(preferences.getBoolean("lt_cloud_settings_" + device, false));
        CloudClient.request(this, "GET",
                "/api/v1/authorizations?deviceId=" + device, null,
                r -> {
                    boolean enabledCurve = r.optBoolean("curve", false);
                    boolean enabledSettings = r.optBoolean("settings", false);
                    curve.setChecked(enabledCurve);
                    settings.setChecked(enabledSettings);
                    preferences.edit()
                            .putBoolean("lt_cloud_curve_" + device, enabledCurve)
                            .putBoolean("lt_cloud_settings_" + device, enabledSettings)
                            .apply();
                },
                e -> status.setText(AppText.format(language, "%s%s",
                        tr("授权状态暂未能回读："), tr(e))));
    }

    /**
     * save needs an enrollment for the current terminal first, and only then a valid device, so
     * the notices appear in that order.
     */
    private void save() {
        CloudConfig current = CloudConfig.read(this);
        if (!validTerminal()
                || current == null
                || !terminal.equals(current.terminalId)) {
            notice("请先用当前独立 APP 编号登记后台");
            return;
        }
        if (!validDevice()) {
            notice("请先连接并回读助听器身份与固件");
            return;
        }
        boolean agreed = consent.isChecked();
        boolean allowCurve = curve.isChecked();
        boolean allowSettings = settings.isChecked();
        // Compares with the stored flag before overwriting it, so sync state is reset whenever
        // consent flips either way.
        if (agreed != preferences.getBoolean("lt_cloud_personal_consent", false)) {
            CloudClient.resetSyncState(this);
        }
        // The local flags are written before any request, so they keep the new choice even if the
        // network steps fail; the success path writes the two device flags again.
        preferences.edit()
                .putBoolean("lt_cloud_personal_consent", agreed)
                .putBoolean("lt_cloud_curve_" + device, allowCurve)
                .putBoolean("lt_cloud_settings_" + device, allowSettings)
                .apply();
        // JSONObject.put can throw JSONException, a checked exception; any exception here ends in
        // the generic invalid-settings notice.
        try {
            JSONObject body = new JSONObject()
                    .put("device", new JSONObject()
                            .put("id", device)
                            .put("firmware", firmware))
                    .put("consent", agreed ? 1 : 0);
            notice("正在保存…");
            // The steps run in strict order: sync, then the curve authorization, then settings,
            // each only after the previous one succeeds. If the curve post fails, for example,
            // settings is never sent and the status shows that error.
            CloudClient.request(this, "POST", "/api/v1/sync", body,
                    r -> setAuthorization("curve", allowCurve, () ->
                            setAuthorization("settings", allowSettings, () -> {
                                preferences.edit()
                                        .putBoolean("lt_cloud_curve_" + device,
                                                allowCurve)
                                        .putBoolean("lt_cloud_settings_" + device,
                                                allowSettings)
                                        .apply();
                                notice("同意和此助听器授权已保存");
                            })),
                    e -> status.setText(AppText.format(language, "%s%s",
                            tr("保存失败："), tr(e))));
        } catch (Exception ignored) {
            notice("设置内容无效");
        }
    }

    /**
     * Posts one authorization kind for the current device; next runs only from the success
     * callback, which lets calls be chained.
     */
    private void setAuthorization(String kind, boolean enabled,
                                  Runnable next) {
        try {
            CloudClient.request(this, "POST", "/api/v1/authorizations",
                    new JSONObject().put("deviceId", device)
                            .put("kind", kind)
                            .put("enabled", enabled),
                    r -> next.run(),
                    e -> status.setText(AppText.format(language, "%s%s",
                            tr("授权保存失败："), tr(e))));
        } catch (Exception ignored) {
            notice("授权内容无效");
        }
    }

    /**
     * The task id must be exactly 43 characters of letters, digits, underscore or hyphen; a
     * missing key yields "", which fails the match.
     */
    private void closeUnconfirmedTask() {
        String taskId = preferences.getString(
                "lt_cloud_unconfirmed_task_" + device, "");
        if (!taskId.matches("[A-Za-z0-9_-]{43}")) {
            notice("未找到待核对任务，请联系后台管理员");
            return;
        }
        // The negative button has no listener and just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(tr("确认结束未确认任务？"))
                .setMessage(tr("后台将记录为未确认结束，不会声称助听器已经成功应用。请确认您已在频率曲线页重新读取当前设备。"))
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("结束任务"), (dialog, which) -> {
                    try {
                        // The receipt reports status "failed" with ack false, so closing the task
                        // never reports a successful write.
                        JSONObject evidence = new JSONObject()
                                .put("deviceId", device)
                                .put("firmware", firmware)
                                .put("ack", false)
                                .put("detail",
                                        "manual_review_after_unconfirmed_curve");
                        // Both preference keys are removed only after queueReceipt returns without
                        // throwing; an exception while building or queueing leaves them set and
                        // shows the failure notice.
                        CloudClient.queueReceipt(this, taskId,
                                new JSONObject().put("status", "failed")
                                        .put("evidence", evidence));
                        preferences.edit()
                                .remove("lt_cloud_unconfirmed_" + device)
                                .remove("lt_cloud_unconfirmed_task_" + device)
                                .apply();
                        notice("已结束未确认任务；新任务仍需重新核对设备。");
                    } catch (Exception ignored) {
                        notice("结束任务失败");
                    }
                })
                .show();
    }
}
