/*
 * Shows and edits a hearing-aid attenuation of 0 to 12 dB, displayed as a negative value, and
 * keeps it in step with the device through Host.send. Attaching calls refresh, which sends one
 * query while no request has been attempted. The buttons, the end of a slider drag and the reset
 * button call save, which asks OwnVoiceEqState for a write frame. transmit arms a 3.5-second
 * timeout before sending, and receive hands replies to OwnVoiceEqState.accept. The controls are
 * enabled only while the shared state is known, not pending and the host allows editing.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class OwnVoiceEqControl extends LinearLayout {
    /**
     * Callbacks from the owning screen: connected and editable gate every request, every shown
     * string passes through text, and send delivers the built frames.
     */
    interface Host {
        boolean connected();
        boolean editable();
        String text(String text);
        void send(int[] frame);
    }

    private final OwnVoiceEqState state = new OwnVoiceEqState();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Host host;
    private final TextView value;
    private final TextView status;
    private final SeekBar slider;
    private final Button less;
    private final Button more;
    private final Button reset;
    /**
     * Status text built by refresh; transmit and disconnected reset it to the waiting text.
     */
    private String message = "等待助听器状态回读";
    /**
     * Set once a query is sent; while it is false and the host is connected, refresh sends a query
     * instead of updating the controls.
     */
    private boolean attempted;
    /**
     * Counts timeouts since the last attach, save or confirmed reply, so a silent device gets at
     * most one repeat query.
     */
    private int readRetries;
    private boolean attached;
    private final Runnable timeout = this::onTimeout;

    OwnVoiceEqControl(Context context, Host host) {
        super(context);
        this.host = host;
        setOrientation(VERTICAL);
        setPadding(0, dp(18), 0, 0);
        TextView title = label("自声 EQ 衰减", 14);
        addView(label("固定降低前24个频带，也会影响环境声；与场景降噪、自声学习比例独立。", 12));
        value = label("", 28);
        slider = new FineAdjustmentSeekBar(context, true);
        // Progress is the attenuation in dB, the same 0 to 12 range that OwnVoiceEqState.write
        // accepts.
        slider.setMax(12);
        slider.setContentDescription(host.text("自声 EQ 衰减"));
        AdjustmentControl adjustment = new AdjustmentControl(
                context, title, value, slider);
        less = adjustment.decrease;
        more = adjustment.increase;
        addView(adjustment, new LayoutParams(-1, -2));
        less.setContentDescription(host.text("减小自声 EQ 衰减"));
        more.setContentDescription(host.text("增大自声 EQ 衰减"));
        // At a bound, write rejects the value (for example, 0 - 1 gives -1), so save only
        // refreshes; refresh also disables these buttons at 0 and 12.
        less.setOnClickListener(view -> save(state.db - 1));
        more.setOnClickListener(view -> save(state.db + 1));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While dragging, only the label follows the thumb; one frame is sent when tracking
            // stops.
            @Override public void onProgressChanged(SeekBar seek, int progress, boolean user) {
                showValue(progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override public void onStopTrackingTouch(SeekBar seek) {
                save(seek.getProgress());
            }
        });
        addView(label("0 dB 无衰减 · −12 dB 衰减最强", 12));
        addView(label("衰减越大，声音越小；默认 −6 dB，左右共用。", 12));
        status = label("", 12);
        addView(status);
        reset = button("恢复自声 EQ 默认 −6 dB");
        reset.setTextColor(Color.WHITE);
        reset.setBackground(App2Style.primaryBackground(context, 12));
        reset.setMinHeight(dp(48));
        reset.setMinimumHeight(dp(48));
        reset.setPadding(dp(8), dp(8), dp(8), dp(8));
        // 6 is the default attenuation, and refresh disables this button while the device already
        // reports 6.
        reset.setOnClickListener(view -> save(6));
        addView(reset, new LayoutParams(-1, -2));
    }

    /**
     * invalidate clears pending so that request can run again. The post-increment lets exactly one
     * retry through: with readRetries at 0 the check passes, the counter becomes 1 and a query is
     * sent, and the next timeout shows the failure text.
     */
    private void onTimeout() {
        state.invalidate();
        if (!attached || !host.connected() || readRetries++ != 0) {
            message = "未收到自声 EQ 确认，请重新连接后重试";
            refresh();
            return;
        }
        request();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int size) {
        TextView label = new TextView(getContext());
        label.setText(host.text(value));
        label.setTextSize(size);
        label.setTextColor(Color.rgb(39, 67, 65));
        label.setPadding(0, dp(4), 0, dp(4));
        return label;
    }

    private Button button(String value) {
        Button button = new Button(getContext());
        button.setText(host.text(value));
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(Color.rgb(22, 100, 89));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(10));
        background.setStroke(dp(1), Color.rgb(151, 187, 179));
        button.setBackground(background);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * Zero has no sign; any other value gets a Unicode minus, so 6 shows as −6 dB.
     */
    private void showValue(int db) {
        value.setText(AdjustmentControl.withUnit(db == 0 ? "0 dB" : "−" + db + " dB"));
    }

    private void request() {
        // The pending check keeps repeated refresh calls from stacking queries while one is
        // outstanding.
        if (!attached || !host.connected() || state.pending) {
            return;
        }
        attempted = true;
        transmit(state.query());
    }

    /**
     * When editing is not allowed, or write rejects the value because the state is unknown,
     * pending or out of range, refresh puts the slider back to the confirmed value.
     */
    private void save(int db) {
        if (!host.editable()) {
            refresh();
            return;
        }
        int[] frame = state.write(db);
        if (frame == null) {
            refresh();
            return;
        }
        // Resetting lets a write that times out get its one retry query.
        readRetries = 0;
        transmit(frame);
    }

    private void transmit(int[] frame) {
        message = "等待助听器状态回读";
        // The timer is rearmed before send, so a reply delivered during send finds it already
        // armed and cancels it. The refresh call then disables the controls while the request is
        // pending.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 3500);
        refresh();
        host.send(frame);
    }

    /**
     * Returns whether this control consumed the frame. A reply that passes accept clears the
     * timeout, and a nonzero status still adopts the values the device sent back. A frame that
     * does not start with TAG but has a nonzero status while a request is pending ends that
     * request. A tagged frame that fails validation, such as one with a stale token, is still
     * reported as consumed.
     */
    boolean receive(int status, byte[] payload) {
        if (!attached || !host.connected()) {
            return false;
        }
        boolean authenticTag = payload != null && payload.length > 0
                && (payload[0] & 0xff) == OwnVoiceEqState.TAG;
        if (state.accept(status, payload)) {
            handler.removeCallbacks(timeout);
            readRetries = 0;
            message = status == 0
                    ? "已从助听器读取并保存" : "自声 EQ 设置未成功，已恢复设备数值";
            refresh();
            return true;
        }
        if (!authenticTag && status != 0 && state.pending) {
            handler.removeCallbacks(timeout);
            state.invalidate();
            message = "当前固件未确认自声 EQ 调节，请升级后重试";
            refresh();
            return true;
        }
        return authenticTag;
    }

    /**
     * Clears all request state, so the first refresh after reconnecting sends a fresh query.
     */
    void disconnected() {
        handler.removeCallbacks(timeout);
        state.invalidate();
        attempted = false;
        readRetries = 0;
        message = "等待助听器状态回读";
        refresh();
    }

    void refresh() {
        if (!attached) {
            return;
        }
        if (!host.connected()) {
            state.invalidate();
            attempted = false;
            handler.removeCallbacks(timeout);
        }
        // request calls transmit, which calls refresh again; by then attempted is true, so that
        // nested call updates the controls.
        if (!attempted && host.connected()) {
            request();
            return;
        }
        boolean active = host.editable() && state.known && !state.pending;
        slider.setEnabled(active);
        less.setEnabled(active && state.db > 0);
        more.setEnabled(active && state.db < 12);
        slider.setAlpha(active ? 1f : .32f);
        less.setAlpha(less.isEnabled() ? 1f : .32f);
        more.setAlpha(more.isEnabled() ? 1f : .32f);
        reset.setEnabled(active && state.db != 6);
        reset.setAlpha(reset.isEnabled() ? 1f : .32f);
        // Skipped during a drag so that a readback does not move the thumb under the user's
        // finger.
        if (!((FineAdjustmentSeekBar) slider).isDragging()) {
            slider.setProgress(state.db);
            showValue(state.db);
        }
        String shown = message;
        // Mask 3 selects the both-ears text and 1 the left-ear text; any other nonzero value,
        // which accept limits to 2, selects the right-ear text.
        if (state.known && state.overrideMask != 0) {
            shown += "\n" + host.text(state.overrideMask == 3
                    ? "左右耳工程 EQ 优先，自声 EQ 已保存但被覆盖"
                    : state.overrideMask == 1
                    ? "左耳工程 EQ 优先，自声 EQ 在左耳被覆盖"
                    : "右耳工程 EQ 优先，自声 EQ 在右耳被覆盖");
        }
        status.setText(host.text(shown));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Zeroing the retries and calling refresh starts the initial query once the view is on
        // screen.
        attached = true;
        readRetries = 0;
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timeout is cancelled and the state dropped, so a later reattach queries again
        // instead of trusting old values.
        attached = false;
        handler.removeCallbacks(timeout);
        state.invalidate();
        attempted = false;
        super.onDetachedFromWindow();
    }
}
