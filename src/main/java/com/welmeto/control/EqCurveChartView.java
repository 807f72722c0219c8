/*
 * Draws a 32-band equalizer gain curve for a left and a right ear on a shared
 * frequency-versus-gain plot, and lets the user pick one band by touch drag, D-pad keys or
 * accessibility scroll actions. Band arrays are checked and cloned on entry, and updateRange
 * derives the vertical dB span from whichever ears are shown. onDraw lays out the plot rectangle,
 * which x, y and the touch code all read afterwards. Every selection change goes through select,
 * which clamps the band, refreshes the content description, redraws and notifies the single
 * registered listener.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Locale;
import java.util.TreeSet;
import java.util.function.IntConsumer;

final class EqCurveChartView extends View {
    /**
     * Candidate x-axis label sets; onDraw uses the widest set whose labels fit the plot width,
     * falling back to the two end labels.
     */
    private static final int[] TICKS_WIDE = {125,2000,4000,6000,8000};
    private static final int[] TICKS_MEDIUM = {125,4000,8000};
    private static final int[] TICKS_NARROW = {125,8000};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Per-band gains, 32 entries indexed by band, replaced only with checked clones.
     */
    private int[] left, right;
    private final int language;
    private final RectF plot = new RectF();
    private final Path path = new Path();
    private final DashPathEffect rightDash;
    private final CurveGridStyle grid;
    /**
     * Touch slop in pixels, used to tell a tap from a horizontal or vertical drag.
     */
    private final int slop;
    /**
     * Band index kept in 0..31 by select; the initial 11 is 2875 Hz.
     */
    private int selected = 11;
    private IntConsumer listener;
    /**
     * The show flags are what the user toggled; the available flags come from setValues. Together
     * they keep at least one ear shown.
     */
    private boolean showLeft = true;
    private boolean showRight = true;
    private boolean availableLeft = true;
    private boolean availableRight = true;
    private String caption = "EQ 增益曲线";
    /**
     * Gain range of the shown curves, padded by 1 dB on each side, so the span is never below 2.
     */
    private int minimumDb;
    private int maximumDb;
    private float downX;
    private float downY;
    /**
     * tracking is true between an ACTION_DOWN inside the plot and the matching up or cancel.
     * verticalScroll latches once the gesture reads as vertical, so later horizontal motion no
     * longer selects.
     */
    private boolean tracking;
    private boolean verticalScroll;

    EqCurveChartView(Context c, int language, int[] left, int[] right) {
        super(c); this.language = language;
        grid = new CurveGridStyle(dp(1));
        this.left = copy(left); this.right = copy(right);
        rightDash = new DashPathEffect(new float[]{dp(5), dp(3)}, 0);
        // updateRange reads both arrays, so it must run after they are assigned.
        slop = ViewConfiguration.get(c).getScaledTouchSlop(); updateRange();
        setClickable(true); setFocusable(true); updateDescription();
    }

    private static int[] copy(int[] values) {
        // The constructor only accepts gains from -12 to 20 dB.
        if (values == null || values.length != 32) throw new IllegalArgumentException("32 EQ bands required");
        for (int value : values) if (value < -12 || value > 20) throw new IllegalArgumentException("EQ out of range");
        return values.clone();
    }
    /**
     * setValues calls this with 32, so later data may span -32..32 dB, wider than the constructor
     * allows.
     */
    private static int[] copy(int[] values, int maximum) {
        if (values == null || values.length != 32) throw new IllegalArgumentException("32 EQ bands required");
        for (int value : values) if (value < -maximum || value > maximum) throw new IllegalArgumentException("EQ out of range");
        return values.clone();
    }
    /**
     * Band 0 is 125 Hz and band 31 is 7875 Hz, in 250 Hz steps.
     */
    static int frequency(int band) { return 125 + band * 250; }
    /**
     * Adds an explicit plus sign to positive gains: 3 gives "+3", 0 gives "0", -4 gives "-4".
     */
    static String db(int value) { return value > 0 ? "+" + value : Integer.toString(value); }
    int selectedBand() { return selected; }
    /**
     * Ear 0 reads the left array; any other value reads the right one.
     */
    int value(int ear) { return (ear == 0 ? left : right)[selected]; }
    void onSelection(IntConsumer listener) { this.listener = listener; }
    void select(int band) {
        // Out-of-range requests are clamped, so stepping past either end keeps the band. The early
        // return then skips the listener.
        band = Math.max(0, Math.min(31, band));
        if (band == selected) return; selected = band; updateDescription(); invalidate();
        IntConsumer current = listener; if (current != null) current.accept(selected);
    }

    boolean visible(int ear) { return ear == 0 ? showLeft : showRight; }

    boolean available(int ear) { return ear == 0 ? availableLeft : availableRight; }

    void setValues(int[] left, int[] right, boolean leftVisible, boolean rightVisible, String title) {
        if (!leftVisible && !rightVisible) throw new IllegalArgumentException("No visible ear");
        // Both arrays are checked before any field changes, so a bad array leaves the view
        // untouched.
        int[] l = copy(left, 32), r = copy(right, 32);
        this.left = l; this.right = r; caption = title;
        availableLeft = leftVisible; availableRight = rightVisible;
        // An ear the user hid stays hidden if still available. If that leaves nothing shown, left
        // is shown when available, else right. Example: left hidden, right shown, new data has
        // only left; right becomes unavailable, both are off, so left is switched on.
        showLeft = showLeft && leftVisible; showRight = showRight && rightVisible;
        if (!showLeft && !showRight) { showLeft = leftVisible; showRight = !leftVisible && rightVisible; }
        // The listener is notified even though the band is unchanged, since the values under it
        // may have changed.
        updateRange(); updateDescription(); invalidate(); IntConsumer current = listener; if (current != null) current.accept(selected);
    }

    // The last visible ear cannot be hidden.
    void toggle(int ear) { if (!available(ear)) return; if (ear == 0) { if (showRight || !showLeft) showLeft = !showLeft; } else if (showLeft || !showRight) showRight = !showRight; updateRange(); invalidate(); }

    int minimumDb() { return minimumDb; }
    int maximumDb() { return maximumDb; }
    /**
     * Only shown ears count. Example: gains from -3 to 6 give minimumDb -4 and maximumDb 7.
     */
    private void updateRange() { int min=Integer.MAX_VALUE, max=Integer.MIN_VALUE; for (int ear=0; ear<2; ear++) if (visible(ear)) for (int value : ear == 0 ? left : right) { min=Math.min(min,value); max=Math.max(max,value); } minimumDb = min - 1; maximumDb = max + 1; }
    /**
     * The step grows with the span, and the padded ends are always included. The TreeSet sorts and
     * drops duplicates. Example: -4..7 spans 11, so the step is 5; the first multiple is
     * ceil(-0.8)*5 = 0, giving {-4, 0, 5, 7}.
     */
    private int[] gainTicks() { int span = maximumDb - minimumDb, step = span <= 4 ? 1 : span <= 8 ? 2 : span <= 20 ? 5 : 10; TreeSet<Integer> values = new TreeSet<>(); values.add(minimumDb); values.add(maximumDb); for (int value = (int)Math.ceil((double)minimumDb / step) * step; value <= maximumDb; value += step) values.add(value); int[] result = new int[values.size()]; int index = 0; for (int value : values) result[index++] = value; return result; }

    /**
     * Returns a copy, so callers cannot move the plot. It is empty until the first onDraw.
     */
    RectF plottingArea() { return new RectF(plot); }

    private void font() { paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(sp(12)); }

    private String tr(String text) { return AppText.translate(text, language); }
    private void updateDescription() { setContentDescription(tr(caption) + " · " + String.format(Locale.getDefault(), tr("频率 %d Hz，左耳 %s dB，右耳 %s dB"), frequency(selected), db(left[selected]), db(right[selected]))); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        font(); Paint.FontMetrics fm = paint.getFontMetrics(); float lineHeight = fm.descent - fm.ascent;
        // The plot height is at least 135 dp, tall enough for the rotated gain title plus 12 dp
        // and for five text lines. Three more lines plus 30 dp leave room for the frequency labels
        // and title.
        float desiredPlot = Math.max(dp(135), Math.max(paint.measureText(tr("增益（dB）")) + dp(12), lineHeight*5));
        setMeasuredDimension(resolveSize(Math.round(dp(280)),widthSpec), resolveSize(Math.round(desiredPlot + lineHeight*3 + dp(30)), heightSpec));
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); font();
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float maxText = Math.max(paint.measureText(db(maximumDb)), paint.measureText(db(minimumDb)));
        // The left margin holds the rotated axis title (one line height), the widest gain label
        // and gaps. The bottom keeps two lines for frequency labels and the axis title.
        plot.set(dp(12)+lineHeight+maxText+dp(10), dp(10)+lineHeight/2, getWidth()-dp(10), getHeight()-lineHeight*2-dp(22));
        // On a view too small for a readable plot, nothing is drawn. plot still keeps the new
        // bounds used by touch handling.
        if (plot.width() < dp(45) || plot.height() < dp(40)) return;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(0.7f)); paint.setColor(0xffdce9e6);
        paint.setPathEffect(null);
        c.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        c.drawLine(plot.right, plot.top, plot.right, plot.bottom, paint);
        // The candidate gain ticks are passed to CurveGridStyle.spacedTicks with the plot height
        // and a spacing of one text line plus 4 dp. The 0 dB line is flagged for the grid style.
        for (int y : CurveGridStyle.spacedTicks(minimumDb, maximumDb, gainTicks(), plot.height(), lineHeight + dp(4))) {
            float yv = y(y); grid.draw(c, paint, plot.left, plot.right, yv, y == 0);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xff5e7074); paint.setTextAlign(Paint.Align.RIGHT);
            // Subtracting half of ascent plus descent centres the label on the grid line.
            c.drawText(db(y), plot.left - dp(7), yv - (fm.ascent + fm.descent) / 2, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        // Fits five labels wide with 30 dp spare, or three with 20 dp, judged by the width of
        // "8000".
        int[] xt = plot.width() >= paint.measureText("8000") * 5 + dp(30) ? TICKS_WIDE : plot.width() >= paint.measureText("8000") * 3 + dp(20) ? TICKS_MEDIUM : TICKS_NARROW; for (int hz : xt) {
            float xv = x(hz); paint.setColor(0xffe5eeeb); paint.setStrokeWidth(dp(0.7f)); c.drawLine(xv, plot.top, xv, plot.bottom, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xff5e7074);
            // The 125 and 8000 labels align inward so they stay within the plot's horizontal
            // extent.
            paint.setTextAlign(hz == 125 ? Paint.Align.LEFT : hz == 8000 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            // Kilohertz values print as e.g. "4k"; 125 prints in full.
            c.drawText(hz >= 1000 ? hz / 1000 + "k" : Integer.toString(hz), xv, plot.bottom + dp(7) - fm.ascent, paint);
            paint.setStyle(Paint.Style.STROKE);
        } paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setColor(0xff14252b);
        c.drawText(tr("频率（Hz）"), plot.centerX(), getHeight()-dp(5)-fm.descent, paint);
        // Rotates -90 degrees about the title's anchor, so the gain title reads bottom to top,
        // centred on the plot.
        c.save(); float baselineX=dp(7)+lineHeight/2; c.rotate(-90,baselineX,plot.centerY()); c.drawText(tr("增益（dB）"),baselineX,plot.centerY()-(fm.ascent+fm.descent)/2,paint); c.restore();
        // Clipping keeps the selection line, curves and markers inside the plot.
        c.save(); c.clipRect(plot);
        paint.setColor(0xffbacfc8); paint.setStrokeWidth(dp(1));
        c.drawLine(x(frequency(selected)), plot.top, x(frequency(selected)), plot.bottom, paint);
        if (showLeft) drawEar(c, left, false); if (showRight) drawEar(c, right, true); c.restore();
    }

    private void drawEar(Canvas c, int[] values, boolean right) {
        // path is a reused field, reset for each ear.
        int color = right ? App2LetterBadge.RIGHT_COLOR : App2LetterBadge.LEFT_COLOR; path.reset();
        for (int band=0; band<32; band++) { float x=x(frequency(band)), y=y(values[band]); if(band==0) path.moveTo(x,y); else path.lineTo(x,y); }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(color); paint.setPathEffect(right ? rightDash : null);
        // The shared paint must drop the dash here, or later strokes would inherit it.
        c.drawPath(path, paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
        // Left points are circles and right points squares. The selected band gets a 5 dp marker
        // over a white halo 1 dp larger; other bands get 2 dp.
        for (int band=0; band<32; band++) { float x=x(frequency(band)), y=y(values[band]), radius=dp(band==selected?5:2); if(band==selected){paint.setColor(0xffffffff); if(right)c.drawRect(x-radius-dp(1),y-radius-dp(1),x+radius+dp(1),y+radius+dp(1),paint); else c.drawCircle(x,y,radius+dp(1),paint); paint.setColor(color);} if(right) c.drawRect(x-radius,y-radius,x+radius,y+radius,paint); else c.drawCircle(x,y,radius,paint); }
    }
    /**
     * 125 Hz maps to 5 dp inside the left edge and 8000 Hz to 5 dp inside the right edge.
     */
    private float x(int hz) { return plot.left + dp(5) + (hz-125) / 7875f * (plot.width() - dp(10)); }
    /**
     * minimumDb sits 5 dp above the bottom and maximumDb 5 dp below the top. The divisor is at
     * least 2 thanks to the padding in updateRange.
     */
    private float y(int db) { return plot.bottom - dp(5) - (float)(db-minimumDb) / (maximumDb-minimumDb) * (plot.height() - dp(10)); }

    // Maps a touch position back to the nearest band.
    private void selectX(float x) {
        // Inverse of x. Example: a touch at the right inset gives 8000 Hz, (8000-125)/250 = 31.5,
        // which rounds to 32, and select clamps that to 31.
        float position = (x - plot.left - dp(5)) / (plot.width() - dp(10)) * 7875 + 125;
        select(Math.round((position - 125) / 250f));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches outside the plot, or any touch before the first draw, are not taken.
                if (!plot.contains(e.getX(), e.getY())) return false;
                tracking = true; verticalScroll = false; downX = e.getX(); downY = e.getY(); return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
                // Once the vertical motion beats both the slop and the horizontal motion, the
                // gesture is left to the parent for the rest of its life.
                if (dy > slop && dy > dx) verticalScroll = true;
                if (!verticalScroll && dx > slop && dx > dy) {
                    // Stops a scrolling parent from taking the gesture while the user drags across
                    // bands.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    selectX(e.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!tracking) return false;
                // A tap or horizontal drag selects at the lift point; a vertical scroll selects
                // nothing on release.
                if (!verticalScroll) { selectX(e.getX()); performClick(); }
                tracking = false; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); return true;
            case MotionEvent.ACTION_CANCEL:
                // Releases the parent's intercept lock taken during a horizontal drag.
                tracking = false; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Always reports the click as handled after the standard click handling.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
    /**
     * Left and right D-pad keys step one band; other keys fall through.
     */
    @Override public boolean onKeyDown(int code, KeyEvent e) { if (code == KeyEvent.KEYCODE_DPAD_LEFT) { select(selected - 1); return true; } if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { select(selected + 1); return true; } return super.onKeyDown(code, e); }
    /**
     * Presented as an integer seek bar over bands 0..31, so accessibility services can announce
     * the position and offer scroll actions.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setClassName("android.widget.SeekBar"); info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, 31, selected)); info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD); info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD); }
    @Override public boolean performAccessibilityAction(int action, Bundle arguments) { if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) { select(selected + 1); return true; } if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) { select(selected - 1); return true; } return super.performAccessibilityAction(action, arguments); }
    /**
     * Converts dp to pixels with the display density; sp uses the scaled density, which follows
     * the user's font size.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }
}
