/*
 * Runs a two-phase flow inside a dialog: a background thread fetches a fitting prescription and
 * checks it, then the verified payload is streamed to the hearing aid through LtFittingTransfer. A
 * main-looper handler runs a 100 ms ticker that estimates fetch progress, watches the connection
 * and ticks the transfer. Fetch results are posted back to that handler, so the worker thread
 * itself writes no fields. The owner must forward device responses into receive and
 * writeCompleted. Every outcome goes through end, which runs once, releases the link if it was
 * claimed, and fires the finished callback only once.
 */
package com.welmeto.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LtPrescriptionRequestDialog {
    /**
     * Time over which the fetch estimate climbs from 0 to its 95% cap; after 40 s the display
     * holds at 95 until the response arrives.
     */
    private static final long PROGRESS_DURATION_MS = 40_000;

    /**
     * The hearing-aid link. prepare reports readiness through the listener, and a false return is
     * treated as an immediate failure. release is called only from end, and only for a link
     * claimed in beginWrite.
     */
    interface Device {
        boolean available();
        boolean prepare(Consumer<Boolean> listener);
        void send(int command, int[] payload);
        void release();
    }

    /**
     * The network call is injectable; the default delegates to LtPrescriptionApi.fetch, and any
     * exception it throws is shown as a fetch failure.
     */
    interface Fetcher {
        LtPrescriptionApi.Prescription fetch(URI uri) throws IOException;
    }

    private final Activity activity;
    private final int language;
    private final BooleanSupplier stillAvailable;
    private final Device device;
    private final Runnable finished;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final AlertDialog dialog;
    private final ProgressBar spinner;
    private final TextView percent;
    private final TextView phase;
    private final TextView fetchState;
    private final TextView writeState;
    private final LinearLayout writeStep;
    private final TextView status;
    private final LtFittingTransfer transfer;

    /**
     * Set only after the fetched data passed parsing and the hearing-id check; read when the
     * prepare callback starts the transfer.
     */
    private LtFittingPayload payload;
    private long hearingId;
    /**
     * Supplied by the owner through setRetry; the positive button dismisses the dialog and then
     * runs it.
     */
    private Runnable retry;
    private AlertDialog stopConfirmation;
    private ValueAnimator completion;
    /**
     * Percent currently shown. During the fetch it only grows because the ticker takes the maximum
     * with the estimate, and the completion animation starts from it.
     */
    private int displayed;
    private long started;
    /**
     * True while the worker thread runs; end defers the finished callback until the thread's
     * result has been posted back.
     */
    private boolean fetching;
    private boolean writeStarted;
    /**
     * Set once by end and never cleared; callbacks check it first so late events are ignored.
     */
    private boolean terminal;
    private boolean finishedSent;
    private boolean failed;
    /**
     * True from beginWrite until end, or until prepare refuses; the transfer link neither reports
     * ready nor sends without it.
     */
    private boolean ownsLink;

    /**
     * Builds the whole view tree and shows the dialog at once; the write step stays hidden until a
     * fetch has been verified.
     */
    private LtPrescriptionRequestDialog(Activity activity, int language,
                                        BooleanSupplier stillAvailable,
                                        Device device, Runnable finished) {
        this.activity = activity;
        this.language = language;
        this.stillAvailable = stillAvailable;
        this.device = device;
        this.finished = finished;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(20));
        content.addView(label("获取完成后自动写入当前助听器，请保持连接", 13));

        LinearLayout progress = new LinearLayout(activity);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        progress.setPadding(0, dp(18), 0, dp(18));
        spinner = new LtPrescriptionSpinner(activity);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(
                ColorStateList.valueOf(0xFF087F7B));
        spinner.setTag("lt.request.spinner");
        progress.addView(spinner, new LinearLayout.LayoutParams(dp(44), dp(44)));
        percent = label("0%", 25);
        percent.setTextColor(0xFF087F7B);
        percent.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        percent.setTag("lt.request.percent");
        LinearLayout.LayoutParams percentParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        percentParams.leftMargin = dp(15);
        progress.addView(percent, percentParams);
        phase = label("获取处方", 15);
        phase.setPadding(dp(14), 0, 0, 0);
        progress.addView(phase, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(progress);

        fetchState = label("正在获取", 12);
        fetchState.setTag("lt.request.fetch.state");
        content.addView(step("获取处方", LtPrescriptionIcon.CLOUD, fetchState));
        writeState = label("等待处方校验", 12);
        writeState.setTag("lt.request.write.state");
        writeStep = step("写入助听器", LtPrescriptionIcon.HEARING_AID, writeState);
        writeStep.setTag("lt.request.write.step");
        // end checks this visibility to decide whether the fetch row or the write row is marked as
        // unfinished.
        writeStep.setVisibility(View.GONE);
        LinearLayout.LayoutParams writeParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        writeParams.topMargin = dp(10);
        content.addView(writeStep, writeParams);

        status = label("正在获取验配方案…", 13);
        status.setPadding(0, dp(14), 0, 0);
        status.setTag("lt.request.status");
        content.addView(status);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        String title = tr("获取处方并写入助听器");
        LinearLayout heading = (LinearLayout) AppDialogStyle.heading(activity, title,
                AppDialogStyle.kind(title));
        ((ImageView) heading.getChildAt(0)).setImageDrawable(
                new LtPrescriptionIcon(LtPrescriptionIcon.DOCUMENT, 0xFF087F7B));
        dialog = new AppAlertDialogBuilder(activity)
                .setTitle(title)
                .setCustomTitle(heading)
                .setView(scroll)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("重试"), null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Any dismissal, including the close button, goes through cancel, so closing stops a
        // running flow; after end it does nothing.
        dialog.setOnDismissListener(dismissed -> cancel());
        dialog.show();
        // Buttons exist only after show. Replacing the positive button's click listener keeps the
        // dialog open on taps that fail the retry condition, which the builder's default handling
        // would dismiss.
        Button retryButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(click -> {
            Runnable action = retry;
            // Same condition that updateRetry uses for visibility, checked again at tap time.
            if (terminal && failed && finishedSent && action != null) {
                dialog.dismiss();
                action.run();
            }
        });

        transfer = new LtFittingTransfer(
                new LtFittingTransfer.Link() {
                    @Override public boolean ready() {
                        // The transfer sees the link as ready only while the flow can continue and
                        // the link has been claimed.
                        return canContinue() && ownsLink;
                    }

                    @Override public void send(int command, int[] payload) {
                        if (!canContinue() || !ownsLink) {
                            throw new IllegalStateException("Unavailable LT link");
                        }
                        device.send(command, payload);
                    }
                },
                new LtFittingTransfer.Listener() {
                    @Override public void changed(int done, int total) {
                        if (terminal) return;
                        // Maps acknowledged packets onto 0–95 so 100 stays reserved for
                        // end(success); for example 7 of 20 packets gives 7*95/20 = 33.
                        int value = Math.min(95, done * 95 / total);
                        displayed = value;
                        percent.setText(AppText.format(language, "%s%%", value));
                        writeState.setText(AppText.format(language, "%s %s/%s",
                                tr("已确认数据包"), done, total));
                        if (done == total) {
                            status.setText(tr("正在写入助听器…"));
                        }
                    }

                    @Override public void finished(boolean success, String message) {
                        if (terminal) return;
                        // The transfer's message is not shown; a fixed success or partial-write
                        // text is used instead.
                        end(success, success ? "写入完成"
                                : "写入未完成，助听器可能保留部分数据；请勿视为已生效");
                    }
                });
    }

    static LtPrescriptionRequestDialog show(Activity activity, int language,
                                            HearingLossProfiles.Profile profile, String credential,
                                            BooleanSupplier stillAvailable,
                                            Device device, Runnable finished) {
        // Uses LtPrescriptionApi.fetch as the fetcher.
        return show(activity, language, profile, credential, stillAvailable,
                device, LtPrescriptionApi::fetch, finished);
    }

    static LtPrescriptionRequestDialog show(Activity activity, int language,
                                            HearingLossProfiles.Profile profile, String credential,
                                            BooleanSupplier stillAvailable,
                                            Device device, Fetcher fetcher,
                                            Runnable finished) {
        // Constructing the presenter already shows the dialog, so failures detected in request
        // appear in the same dialog.
        LtPrescriptionRequestDialog presenter = new LtPrescriptionRequestDialog(
                activity, language, stillAvailable, device, finished);
        presenter.request(profile, credential, fetcher);
        return presenter;
    }

    /**
     * Builds the request URI, then fetches on a worker thread. Invalid input or a missing
     * connection ends the flow before any thread starts.
     */
    private void request(HearingLossProfiles.Profile profile, String credential, Fetcher fetcher) {
        URI endpoint;
        try {
            if (profile == null || fetcher == null) {
                throw new IllegalArgumentException("Missing LT prescription request");
            }
            // The timestamp is in seconds, and the profile's frequency values are taken for
            // indexes 0 and 1.
            endpoint = LtPrescriptionApi.saveUri(
                    "https://files.prescription.example/audiphone-admin/api/v1", credential,
                    profile.name, 1L,
                    System.currentTimeMillis() / 1000L,
                    LtFrequencyOrder.values(profile, 0),
                    LtFrequencyOrder.values(profile, 1),
                    "BC", "HA-6A1");
        } catch (IllegalArgumentException invalid) {
            // Reached through the null check above or any IllegalArgumentException from saveUri;
            // no network request is made.
            end(false, "LT 服务凭证或听阈配置不可用，未发送请求");
            return;
        }
        if (!canContinue()) {
            end(false, "请先连接助听器，未发送请求");
            return;
        }
        // fetching is set before the ticker is posted, so the first tick already updates the
        // estimate.
        fetching = true;
        started = SystemClock.uptimeMillis();
        handler.post(ticker);
        // The thread reads only the fetcher and endpoint and builds local results; effectively
        // final copies carry them to the main thread.
        new Thread(() -> {
            LtFittingPayload result = null;
            long serverId = 0;
            String failure = "处方获取失败或超时；服务器可能仍在处理，请勿连续重复请求";
            try {
                LtPrescriptionApi.Prescription prescription = fetcher.fetch(endpoint);
                serverId = prescription.hearingId;
                try {
                    result = LtFittingPayload.fromHex(
                            prescription.hearingCfg, prescription.hearingData);
                    // The parsed payload must carry the hearing id the server reported. A mismatch
                    // or a parse error shows the verification message instead of the network one.
                    if (!result.matchesHearingId(serverId)) {
                        result = null;
                        failure = "处方格式或 ID 校验失败，未写入助听器";
                    }
                } catch (IllegalArgumentException invalid) {
                    result = null;
                    failure = "处方格式或 ID 校验失败，未写入助听器";
                }
            } catch (Exception failed) {
                failure = "处方获取失败或超时；服务器可能仍在处理，请勿连续重复请求";
            }
            String message = failure;
            LtFittingPayload fetchedPayload = result;
            long fetchedHearingId = serverId;
            handler.post(() -> {
                fetching = false;
                // The flow ended while the fetch was running, for example through cancel, and end
                // skipped the finished callback because fetching was true, so it is sent here.
                if (terminal) {
                    notifyFinished();
                    return;
                }
                if (!canContinue()) {
                    unavailable();
                    return;
                }
                if (fetchedPayload == null) {
                    end(false, message);
                    return;
                }
                payload = fetchedPayload;
                hearingId = fetchedHearingId;
                // Animates the percent from its current value to 100 over 550 ms; the write phase
                // starts only if the flow is still live and the dialog is still showing when the
                // animation ends.
                completion = ValueAnimator.ofInt(displayed, 100);
                completion.setDuration(550);
                completion.addUpdateListener(n -> {
                    if (terminal) return;
                    displayed = (int) n.getAnimatedValue();
                    percent.setText(AppText.format(language, "%s%%", displayed));
                });
                completion.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        if (!terminal && dialog.isShowing()) beginWrite();
                    }
                });
                completion.start();
            });
        }, "lt-prescription-request").start();
    }

    /**
     * Switches the UI to the write phase. setCancelable(false) blocks the back key, and the
     * negative button now asks for confirmation. ownsLink is set before prepare so that a listener
     * called synchronously already sees the link as claimed.
     */
    private void beginWrite() {
        if (!canContinue()) {
            unavailable();
            return;
        }
        fetchState.setText(AppText.format(language, "%s · 100%%", tr("已获取并校验")));
        fetchState.setTextColor(0xFF087F7B);
        writeStep.setVisibility(View.VISIBLE);
        phase.setText(tr("写入助听器"));
        displayed = 0;
        percent.setText("0%");
        status.setText(tr("正在准备助听器写入通道"));
        writeState.setText(tr("准备写入"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(tr("停止写入"));
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(click -> confirmStop());
        ownsLink = true;
        // A false return clears ownsLink before end, so release is not called for a link that
        // prepare refused.
        if (!device.prepare(ready -> {
            if (terminal) return;
            if (!ready || !canContinue()) {
                end(false, "助听器写入通道未就绪，未写入处方");
                return;
            }
            writeStarted = true;
            status.setText(tr("正在写入助听器，请勿断开连接"));
            writeState.setText(tr("写入配置"));
            // If the transfer refuses to start, the flow fails with the same not-ready message.
            if (!transfer.start(payload, SystemClock.uptimeMillis()) && !terminal) {
                end(false, "助听器写入通道未就绪，未写入处方");
            }
        }) && !terminal) {
            ownsLink = false;
            end(false, "助听器写入通道未就绪，未写入处方");
        }
    }

    /**
     * The owner forwards device responses here. They are dropped after end, and a lost connection
     * ends the flow instead of being passed on.
     */
    void receive(int command, int status, byte[] data) {
        if (terminal) return;
        if (!canContinue()) {
            unavailable();
            return;
        }
        transfer.receive(command, status, data, SystemClock.uptimeMillis());
    }

    /**
     * Write acknowledgements reach the transfer only while the flow is live.
     */
    void writeCompleted(int command, byte[] payload, boolean success) {
        if (!terminal) transfer.writeCompleted(command, payload, success);
    }

    /**
     * The message depends on whether the write had started, that is, whether partial data may be
     * on the device.
     */
    void unavailable() {
        if (terminal) return;
        end(false, writeStarted
                ? "写入已中断，助听器可能保留部分数据；请勿视为已生效"
                : "流程已停止，未写入助听器");
    }

    void cancel() {
        unavailable();
    }

    /**
     * Used for activity teardown. cancel ends the flow before the dismiss, so the dismiss
     * listener's second cancel does nothing.
     */
    void destroyed() {
        cancel();
        dialog.dismiss();
    }

    boolean active() {
        return !terminal;
    }

    /**
     * Can be called before or after end; updateRetry recomputes the button's visibility either
     * way.
     */
    void setRetry(Runnable retry) {
        this.retry = retry;
        updateRetry();
    }

    private void updateRetry() {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setVisibility(terminal && failed && finishedSent && retry != null
                    ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only one confirmation is shown at a time. Continuing just closes it, stopping cancels the
     * flow, and end dismisses it if it is still open.
     */
    private void confirmStop() {
        if (terminal || stopConfirmation != null && stopConfirmation.isShowing()) return;
        stopConfirmation = new AppAlertDialogBuilder(activity)
                .setTitle(tr("停止写入？"))
                .setMessage(tr("停止后助听器可能保留部分处方数据，不能视为已生效。"))
                .setPositiveButton(tr("继续写入"), null)
                .setNegativeButton(tr("停止写入"), (confirm, which) -> cancel())
                .create();
        stopConfirmation.show();
    }

    /**
     * False once terminal, so it also stops ticks and sends after the outcome. A null
     * stillAvailable counts as available.
     */
    private boolean canContinue() {
        return !terminal && device != null && device.available()
                && (stillAvailable == null || stillAvailable.getAsBoolean());
    }

    /**
     * Idempotent. The ticker, animation and transfer are stopped before the link is released, so
     * nothing is sent after release.
     */
    private void end(boolean success, String message) {
        if (terminal) return;
        terminal = true;
        if (stopConfirmation != null) stopConfirmation.dismiss();
        handler.removeCallbacks(ticker);
        if (completion != null) completion.cancel();
        if (transfer != null && transfer.active()) transfer.cancel();
        if (ownsLink) {
            ownsLink = false;
            device.release();
        }
        spinner.setVisibility(View.GONE);
        if (success) {
            percent.setText(AppText.format(language, "%d%%", 100));
            writeState.setText(AppText.format(language, "%s · 100%%", tr("已写入并核对")));
            writeState.setTextColor(0xFF087F7B);
            phase.setText(tr("写入完成"));
        } else {
            phase.setText(tr("未完成"));
            // A failure marks the write row if it is visible, otherwise the fetch row.
            TextView target = writeStep.getVisibility() == View.VISIBLE
                    ? writeState : fetchState;
            target.setText(tr("未完成"));
            target.setTextColor(0xFFBE3C30);
        }
        failed = !success;
        // The recovery hint appears only when a write had started and failed.
        String recoveryText = !success && writeStarted
                ? "\n" + tr("可重试，或在频率曲线中恢复之前的曲线。") : "";
        status.setText(AppText.format(language, "%s%s%s", tr(message), "", recoveryText));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(tr("关闭"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(click -> dialog.dismiss());
        dialog.setCancelable(true);
        // While the fetch thread runs, the finished callback is left to its posted result.
        if (!fetching) notifyFinished();
    }

    /**
     * Reposts itself every 100 ms from request until end. It also ends the flow when the
     * connection drops, even while idle, and gives the transfer the current time.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (terminal) return;
            if (!canContinue()) {
                unavailable();
                return;
            }
            if (fetching) {
                // For example, 20 s elapsed gives 20000*95/40000 = 47%.
                int estimate = estimatePercent(SystemClock.uptimeMillis() - started);
                displayed = Math.max(displayed, estimate);
                percent.setText(AppText.format(language, "%s%%", displayed));
                fetchState.setText(AppText.format(language, "%s · %s%%",
                        tr("正在获取"), displayed));
            }
            transfer.tick(SystemClock.uptimeMillis());
            if (!terminal) handler.postDelayed(this, 100);
        }
    };

    /**
     * The finished callback runs at most once, but the retry button is refreshed on every call.
     */
    private void notifyFinished() {
        if (!finishedSent) {
            finishedSent = true;
            if (finished != null) finished.run();
        }
        if (dialog != null) updateRetry();
    }

    // Fetch progress is only estimated from elapsed time and stays at or below 95%.
    static int estimatePercent(long elapsed) {
        // Negative elapsed time counts as 0 and anything past 40 s is capped, so 60 s gives 95.
        long value = Math.min(PROGRESS_DURATION_MS, Math.max(0, elapsed));
        return (int) (value * 95 / PROGRESS_DURATION_MS);
    }

    /**
     * One step row: a decorative icon hidden from accessibility, a bold title, and the given state
     * view under it.
     */
    private LinearLayout step(String title, int icon, TextView state) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(11), dp(12), dp(11));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFF0F8F8);
        background.setCornerRadius(dp(12));
        row.setBackground(background);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new LtPrescriptionIcon(icon, 0xFF087F7B));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image, new LinearLayout.LayoutParams(dp(28), dp(28)));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        TextView heading = label(title, 15);
        heading.setTextColor(0xFF14252B);
        heading.setTypeface(Typeface.DEFAULT,
                Typeface.BOLD);
        texts.addView(heading);
        texts.addView(state);
        row.addView(texts, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(tr(text));
        view.setTextSize(size);
        view.setTextColor(0xFF5E7074);
        return view;
    }

    private String tr(String text) {
        return AppText.translate(text, language);
    }

    /**
     * Scales dp to pixels with rounding; for example 20 at density 2.75 gives 55.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
