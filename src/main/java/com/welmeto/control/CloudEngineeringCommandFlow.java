/*
 * Runs one cloud-issued engineering command through local confirmation, execution and monitoring,
 * reporting to a Host. start asks the Host to confirm, and a tick on the main looper then polls
 * until the operation fails, is verified, completes a record, is stopped, times out or loses
 * availability. The flags started, stopping and ended gate every path, and finish reports a result
 * at most once.
 */
package com.welmeto.control;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

final class CloudEngineeringCommandFlow {
    interface Host {
        boolean available();

        void confirm(JSONObject command, Runnable onAccept, Runnable onReject);

        void startExisting(JSONObject command);

        void stopExisting(String operation);

        JSONObject observe(String operation);

        void progress(JSONObject value);

        void finished(boolean success, JSONObject result, String message);
    }

    private final Host host;
    private final JSONObject command;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long deadline;
    private boolean started;
    private boolean stopping;
    private boolean ended;
    private long recordId;

    CloudEngineeringCommandFlow(Host host, JSONObject command) {
        this.host = host;
        this.command = command;
    }

    void start() {
        if (!host.available() || !CloudEngineeringContract.command(command)) {
            finish(false, new JSONObject(), "操作参数或访问资格无效");
            return;
        }
        // One 15-minute budget (900,000 ms) covers both waiting for confirmation and running the
        // operation.
        deadline = System.currentTimeMillis() + 15 * 60 * 1000L;
        host.progress(progress("awaiting_confirmation"));
        handler.postDelayed(tick, 1_000L);
        host.confirm(command, () -> {
            // Does nothing once the flow has ended, for example after a timeout while confirmation
            // was pending.
            if (ended) return;
            // Availability is checked again because it may have changed during confirmation; stop
            // finishes directly here since started is still false.
            if (!host.available()) {
                stop("现场确认时连接/授权已变化");
                return;
            }
            started = true;
            try {
                host.startExisting(command);
            } catch (RuntimeException e) {
                // A failed start still sends a stop for the operation before finishing.
                host.stopExisting(command.optString("op"));
                finish(false, progress("start_failed"), "现有 APP 操作未能启动");
            }
        }, () -> finish(false, new JSONObject(), "APP 现场用户已拒绝操作"));
    }

    void recordCompleted(long recordId) {
        // A positive recordId stored here later completes an audiometry or fitting operation.
        if (started && !ended) this.recordId = recordId;
    }

    void stop(String reason) {
        if (ended) return;
        if (!started) {
            finish(false, progress("cancelled_before_start"), reason);
            return;
        }
        stopping = true;
        host.stopExisting(command.optString("op"));
        // Stopping allows at most 15 more seconds: with 10 minutes left the deadline moves to now
        // plus 15 s, and with 5 s left it stays unchanged.
        deadline = Math.min(deadline, System.currentTimeMillis() + 15_000L);
        host.progress(progress("stop_requested"));
        // Replaces the pending tick with one 250 ms out, so the stop is checked sooner and only
        // one tick is queued.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 250L);
    }

    void interrupted() {
        if (ended) return;
        if (started) host.stopExisting(command.optString("op"));
        finish(false, progress("interrupted"), "连接或现场操作中断，结果未确认");
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (ended) return;
            if (!host.available()) {
                interrupted();
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                if (started) host.stopExisting(command.optString("op"));
                finish(false, progress("unconfirmed"), "现场操作/停止确认超时，未报告完成");
                return;
            }
            // Before the start, ticks only enforce availability and the deadline. While stopping,
            // only "stopped" ends the flow, and always as a failure; otherwise "failed" is checked
            // before "verified" and before record completion.
            if (started) {
                JSONObject state = host.observe(command.optString("op"));
                host.progress(state);
                if (stopping) {
                    if (state.optBoolean("stopped")) {
                        finish(false, state, "现场采集已停止，未报告测试完成");
                        return;
                    }
                } else if (state.optBoolean("failed")) {
                    finish(false, state, state.optString("detail", "操作失败"));
                    return;
                } else if (state.optBoolean("verified")) {
                    finish(true, state, "现有 APP 流程及设备结果已核对");
                    return;
                } else if (recordId > 0 && (
                        "audiometry".equals(command.optString("op"))
                                || "fitting".equals(command.optString("op")))) {
                    try {
                        state.put("recordId", recordId).put("recordComplete", true);
                    } catch (Exception ignored) {
                    }
                    finish(true, state, "测试记录已完成，APP 将主动上传记录");
                    return;
                }
            }
            handler.postDelayed(this, 1_000L);
        }
    };

    private void finish(boolean success, JSONObject result, String message) {
        // The first result wins; the pending tick is removed so polling stops with it.
        if (ended) return;
        ended = true;
        handler.removeCallbacks(tick);
        host.finished(success, result, message);
    }

    private static JSONObject progress(String phase) {
        try {
            return new JSONObject().put("phase", phase);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
