/*
 * Builds the fine-adjustment screen for HI maximum mode: a header with a done button, a countdown
 * status line, a tone-curve chart, a row of per-band lanes (each a value label, a vertical slider
 * and a frequency label), and reset and finish buttons. Band values are read from and written back
 * through Actions; the view itself keeps only the focused band index. In hearing mode a stored
 * value is a cut of 0 to 20 that is shown negated as −20…0 dB, while music mode shows the value as
 * is, clamped to −8…+8. Every focus or slider change runs refresh, which restyles all lanes and
 * makes LaneRow re-divide the width around the focus.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** The “fine adjustment” surface for HI maximum mode. */
final class HiMaxFineView extends HearingHubStyle {
    /**
     * Slider limits: hearing mode spans −CUT_MAX to 0, and music mode spans MUSIC_MIN to
     * MUSIC_MAX.
     */
    static final int CUT_MAX = 20, MUSIC_MAX = 8, MUSIC_MIN = -8;
    static final int HI_LINE = 0xFFF3B67A;
    static final int HI_ORANGE = 0xFFE8710A;
    static final int HI_ORANGE_DARK = 0xFFD9620B;
    static final int HI_LANE = 0xFFFFE9D3;
    static final int HI_LANE_NEAR = 0xFFFFF6EC;
    static final int HI_SOFT = 0xFF9C8B7C;
    static final int HI_FILL = 0xFFFFF4E8;
    /**
     * Indexed by band. The range text is used for the focused lane and its direct neighbours; the
     * end frequency is used for lanes further away.
     */
    private static final String[] SHORT = {"≤250", "250–500", "500–750", "750–1k",
            "1–1.5k", "1.5–2k", "2–2.5k", "2.5–3k", "3–4k", "4–5k", "5–6k", "6–8k"};
    private static final String[] ENDS = {"250", "500", "750", "1k", "1.5k", "2k",
            "2.5k", "3k", "4k", "5k", "6k", "8k"};
    /**
     * values() holds stored band values, and set receives stored values (in hearing mode a
     * positive cut). A negative secondsLeft means the test has ended.
     */
    interface Actions { int secondsLeft(); int[] values(); void set(int b,int v); void reset(); void done(); }
    private final Actions actions; final boolean music;
    private final TextView status,bandName,bandRange,bandValue; private final ToneCurveView chart;
    private final Button reset; private final LinearLayout[] lanes=new LinearLayout[ToneSettings.BANDS]; private final ToneBandSlider[] sliders=new ToneBandSlider[ToneSettings.BANDS];
    private final TextView[] values=new TextView[ToneSettings.BANDS]; private final BandLabel[] labels=new BandLabel[ToneSettings.BANDS]; private final LaneRow laneRow;
    private int focus;
    /**
     * The initial focus is band 4 in music mode and band 1 otherwise.
     */
    HiMaxFineView(Context c,int language,boolean music,Actions actions){super(c,language);this.actions=actions;this.music=music;this.focus=music?4:1;setTag(music?"hi.fine.music":"hi.fine.hearing");
        setPadding(dp(14),dp(8),dp(14),dp(10));setBackgroundColor(0xfff2f8f7);
        LinearLayout head=row(); head.setPadding(dp(2),0,dp(2),dp(4)); head.addView(new View(c),new LinearLayout.LayoutParams(dp(84),dp(48)));
        TextView title=text(music?"HI 精细调节（音乐）":"HI 精细调节",16,INK,true); App2Style.pageTitle(title); title.setMaxLines(1); title.setAutoSizeTextTypeUniformWithConfiguration(12,16,1,2);
        head.addView(title,new LinearLayout.LayoutParams(0,dp(48),1)); Button done=button("完成",false); done.setTag("hi.fine.done"); done.setOnClickListener(v->actions.done()); head.addView(done,new LinearLayout.LayoutParams(dp(84),dp(48))); addView(head,new LinearLayout.LayoutParams(-1,dp(56)));
        status=text("",13,HI_ORANGE_DARK,true); status.setTag("hi.fine.status"); status.setMaxLines(2); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,-2); sp.bottomMargin=dp(6); addView(status,sp);
        ScrollView scroll=new ScrollView(c); scroll.setFillViewport(false); LinearLayout column=column(); scroll.addView(column,new FrameLayout.LayoutParams(-1,-2));
        addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout chartCard=card(); chartCard.setPadding(dp(12),dp(8),dp(12),dp(6)); LinearLayout crow=row(); crow.addView(text("双耳",12,HI_ORANGE_DARK,true),new LinearLayout.LayoutParams(0,-2,1));
        crow.addView(text(music?"音乐音色 dB":"相对最大 dB",12,MUTED,false)); chartCard.addView(crow,new LinearLayout.LayoutParams(-1,-2));
        chart=new ToneCurveView(c); chart.setTag("hi.fine.curve"); chart.accent(HI_ORANGE); chartCard.addView(chart,new LinearLayout.LayoutParams(-1,dp(132)));
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); cp.bottomMargin=dp(8); column.addView(chartCard,cp);
        LinearLayout rack=column(); rack.setTag("hi.fine.rack"); rack.setPadding(dp(8),dp(6),dp(8),dp(6)); rack.setBackground(shape(0xffffffff,LINE));
        LinearLayout bh=row(); bh.setGravity(Gravity.TOP); bh.setPadding(dp(2),0,dp(2),dp(6)); LinearLayout left=column(); bandName=text("",21,INK,true); bandName.setTag("hi.fine.focused.band"); bandName.setMaxLines(1);bandName.setAutoSizeTextTypeUniformWithConfiguration(13,21,1,2); left.addView(bandName,new LinearLayout.LayoutParams(-1,-2)); bandRange=text("",11,MUTED,false); bandRange.setTag("hi.fine.band.range"); left.addView(bandRange); bh.addView(left,new LinearLayout.LayoutParams(0,-2,1)); bandValue=text("",14,HI_ORANGE_DARK,true); bandValue.setTag("hi.fine.focused.value"); bandValue.setMaxLines(1);bandValue.setGravity(Gravity.CENTER);bandValue.setPadding(dp(8),dp(3),dp(8),dp(3)); bandValue.setBackground(shape(0xfffff1e3,0)); bh.addView(bandValue,new LinearLayout.LayoutParams(-2,-2)); rack.addView(bh,new LinearLayout.LayoutParams(-1,-2));
        laneRow=new LaneRow(c); laneRow.setTag("hi.fine.band.row"); rack.addView(laneRow,new LinearLayout.LayoutParams(-1,-2));
        for(int i=0;i<ToneSettings.BANDS;i++){int x=i;LinearLayout lane=column(); lanes[i]=lane; lane.setTag("hi.fine.lane."+i); lane.setGravity(Gravity.CENTER_HORIZONTAL);
            // The row height is 34 scaled pixels, taken from scaledDensity, so it grows with the
            // user's font scale.
            TextView v=text("",20,HI_ORANGE_DARK,true); values[i]=v; v.setTag("hi.fine.value."+x); v.setGravity(Gravity.CENTER); v.setMaxLines(1); v.setIncludeFontPadding(false); v.setAutoSizeTextTypeUniformWithConfiguration(9,20,1,2); v.setOnClickListener(view->focusBand(x)); lane.addView(v,new LinearLayout.LayoutParams(-1,Math.round(getResources().getDisplayMetrics().scaledDensity * 34.0f)));
            ToneBandSlider s=new ToneBandSlider(c,new ToneBandSlider.Listener() {
                // Touching or dragging a slider moves the focus to its band; each new offset goes
                // to changed.
                @Override public void focus(){focusBand(x);} @Override public void adjusting(){dragBand(x);} @Override public void change(int offset){changed(x,offset);} @Override public void finished(){}
            }); sliders[i]=s; s.setTag("hi.fine.band."+i);
            // In hearing mode 0 is the slider top, so the top means maximum. In music mode the 0
            // dB point is in the middle.
            s.range(music?MUSIC_MIN:-CUT_MAX,music?MUSIC_MAX:0); s.accent(HI_ORANGE,0xffb65208,0xffc08a5e,0xff9a4a0c); lane.addView(s,new LinearLayout.LayoutParams(-1,dp(190)));
            BandLabel label=new BandLabel(c); labels[i]=label; label.setContentDescription(tr(ToneSettings.LABELS[i])); label.setOnClickListener(view->focusBand(x)); lane.addView(label,new LinearLayout.LayoutParams(-1,dp(40)));
            laneRow.addView(lane,new LinearLayout.LayoutParams(0,-2,1));}
        LinearLayout footer=row();
        footer.setPadding(dp(4),dp(2),dp(4),0);
        footer.addView(text("频段调节",11,MUTED,false),new LinearLayout.LayoutParams(0,-2,1));
        footer.addView(text(music?"横线 = 0 dB":"最上方 = 最大",11,MUTED,false));
        rack.addView(footer,new LinearLayout.LayoutParams(-1,-2));
        column.addView(rack,new LinearLayout.LayoutParams(-1,-2));
        if(music){LinearLayout shift=row();shift.setTag("hi.fine.shift");shift.setPadding(dp(12),dp(10),dp(12),dp(10));shift.setBackground(shape(0xffffffff,LINE));shift.addView(text("整体增减",13,INK,false),new LinearLayout.LayoutParams(0,-2,1));shift.addView(text("+12 dB（最大，测试中固定）",13,HI_ORANGE_DARK,true));LinearLayout.LayoutParams sp2=new LinearLayout.LayoutParams(-1,-2);sp2.topMargin=dp(8);column.addView(shift,sp2);}
        // bind runs last because refresh touches every lane, slider and label array, and these
        // must all be filled by then.
        LinearLayout buttons=row(); reset=button("全部恢复最大",false); reset.setTag("hi.fine.reset"); reset.setTextColor(HI_ORANGE_DARK); reset.setBackground(shape(HI_FILL,HI_LINE)); reset.setOnClickListener(v->actions.reset()); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(0,dp(52),1); rp.rightMargin=dp(10); buttons.addView(reset,rp); Button finish=button("完成",true); finish.setTag("hi.fine.finish"); finish.setBackground(shape(HI_ORANGE,0));finish.setTextColor(0xffffffff); finish.setOnClickListener(v->actions.done()); buttons.addView(finish,new LinearLayout.LayoutParams(0,dp(52),1)); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(-1,-2); ap.topMargin=dp(8); addView(buttons,ap); bind(); }
    /**
     * A band missing from values(), or a null array, is shown at its maximum (8 or 0). In hearing
     * mode a stored 5 shows as −5, 25 clamps to −20, and −3 shows as 0.
     */
    private int shown(int i){int[]v=actions.values();int value=v!=null&&v.length>i?v[i]:music?MUSIC_MAX:0;return music?Math.max(MUSIC_MIN,Math.min(MUSIC_MAX,value)):-Math.max(0,Math.min(CUT_MAX,value));}
    private static String signed(int v){return v>0?"+"+v:v<0?"−"+(-v):"0";}
    /**
     * Converts the slider's shown offset back into a stored value. In hearing mode a shown −5 is
     * stored as 5.
     */
    private void changed(int i,int v){focus=i;actions.set(i,music?v:-v);refresh();}
    /**
     * Out-of-range indices and the already focused band are ignored, which avoids a needless full
     * refresh while dragging.
     */
    void focusBand(int i){if(i<0||i>=ToneSettings.BANDS||focus==i)return;focus=i;refresh();}
    private void dragBand(int i){focusBand(i);}
    /**
     * The remaining time is shown as mm:ss, so 125 seconds gives "02:05". Once the count is
     * negative, the sliders and the reset button are disabled, and reset is dimmed to 45% opacity.
     */
    void bind(){int sec=actions.secondsLeft();status.setText(sec<0?tr("测试已结束"):AppText.format(language,"HI 测试中 · 剩余 %1$s · 双耳同时 · 只在本次测试中生效",String.format(Locale.ROOT,"%02d:%02d",sec/60,sec%60)));boolean on=sec>=0;for(ToneBandSlider s:sliders)s.setEnabled(on);reset.setEnabled(on);reset.setAlpha(on?1:.45f);refresh();}
    /**
     * The chart gets the same offsets for both ears and zero shift, because edits here always
     * apply to both ears at once.
     */
    private void refresh(){ToneSettings settings=new ToneSettings();for(int i=0;i<ToneSettings.BANDS;i++){settings.offset[0][i]=shown(i);settings.offset[1][i]=shown(i);}settings.shiftQ1[0]=settings.shiftQ1[1]=0;chart.set(settings,3);bandName.setText(tr(ToneSettings.LABELS[focus]));bandRange.setText(music?AppText.format(language,"调节范围 %s ～ %s dB","−8","+8"):AppText.format(language,"调节范围 %s ～ %s dB","−20","0")+" · "+tr("0 为最大"));bandValue.setText(AppText.format(language,"双耳 %s dB",signed(shown(focus))));
        // A value label is hidden more than two bands from focus. At distance 2 it is also hidden
        // when the font scale is above 1.3. A label showing the band's maximum is drawn in the
        // soft colour.
        for(int i=0;i<ToneSettings.BANDS;i++){int distance=Math.abs(i-focus); int v=shown(i); values[i].setText(signed(v));values[i].setTextColor(v==(music?MUSIC_MAX:0)?HI_SOFT:HI_ORANGE_DARK);values[i].setVisibility(distance<=2&&!(distance==2&&getResources().getConfiguration().fontScale>1.3f)?VISIBLE:INVISIBLE);values[i].setAutoSizeTextTypeUniformWithConfiguration(9,distance<=1?20:15,1,2);
            lanes[i].setBackground(shape(i==focus?HI_LANE:distance<=1?HI_LANE_NEAR:0xffffffff,i==focus?HI_ORANGE:0));
            // Progress is the shown value minus the range minimum, so hearing −5 gives 15 and
            // music −8 gives 0. A pressed slider is left alone so the update does not fight the
            // user's drag.
            labels[i].label=distance<=1?SHORT[i]:ENDS[i];labels[i].vertical=distance>2;labels[i].invalidate();if(!sliders[i].isPressed())sliders[i].setProgress(v-(music?MUSIC_MIN:-CUT_MAX));sliders[i].highlight(i==focus,distance,true);
            // Lane widths depend on the focus, so the row must be measured again.
            sliders[i].setContentDescription(tr(ToneSettings.LABELS[i])+" "+signed(v)+" dB");} laneRow.requestLayout();}
    /**
     * Draws a band's frequency text centred in its box. Lanes far from the focus get the text
     * rotated 90 degrees at a smaller size.
     */
    private final class BandLabel extends View { String label=""; boolean vertical; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); BandLabel(Context c){super(c);setFocusable(true);}
        /**
         * When horizontal text is wider than the lane and contains an en dash, it is split into
         * two lines around the centre, keeping the dash on the first line. Otherwise the baseline
         * is offset by −(ascent+descent)/2 so the text sits vertically centred.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);paint.setColor(0xff9a4a0c);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize((vertical?11:13)*getResources().getDisplayMetrics().scaledDensity);canvas.save();canvas.translate(getWidth()/2f,getHeight()/2f);if(vertical)canvas.rotate(90);float height=paint.getFontMetrics().descent-paint.getFontMetrics().ascent;if(!vertical&&paint.measureText(label)>getWidth()-dp(2)&&label.contains("–")){String[] parts=label.split("–");canvas.drawText(parts[0]+"–",0,-paint.getFontMetrics().descent,paint);canvas.drawText(parts[1],0,height-paint.getFontMetrics().descent,paint);}else canvas.drawText(label,0,-(paint.getFontMetrics().ascent+paint.getFontMetrics().descent)/2,paint);canvas.restore();}}
    /** Row that gives the focused band and its neighbours most of the width and squeezes distant lanes. */
    private final class LaneRow extends LinearLayout { LaneRow(Context c){super(c);setOrientation(HORIZONTAL);setGravity(Gravity.BOTTOM);}
        /**
         * With an unspecified width no split can be computed, so the lanes keep their current
         * layout params.
         */
        @Override protected void onMeasure(int width,int height){if(MeasureSpec.getMode(width)!=MeasureSpec.UNSPECIFIED)resize(MeasureSpec.getSize(width));super.onMeasure(width,height);}
        /**
         * Lanes more than two bands from focus get a fixed dp(12) each. The rest shares the
         * remaining width by weight: 4 for distance ≤ 1 and 2 for distance 2. For example, with 12
         * bands, focus 4, 700 px available and dp(12) = 24 px, seven far lanes take 168 px. That
         * leaves 532 px over weight 16, giving 133 px to lanes 3–5 and 66 px to lanes 2 and 6, for
         * 699 px in total. The leftover pixel is handed out round-robin to near lanes, here lane
         * 2. Params are replaced with weight 0 only when they differ, so an unchanged split
         * triggers no new layout request.
         */
        private void resize(int width){int available=width-getPaddingLeft()-getPaddingRight();if(available<=0)return;float weight=0;int far=0;for(int i=0;i<ToneSettings.BANDS;i++){int d=Math.abs(i-focus);if(d>2)far++;else weight+=d<=1?4:2;}int farWidth=dp(12),remain=Math.max(0,available-far*farWidth);int[] widths=new int[ToneSettings.BANDS];int used=0;for(int i=0;i<ToneSettings.BANDS;i++){int d=Math.abs(i-focus);widths[i]=d>2?farWidth:(int)((d<=1?4:2)*remain/Math.max(1,weight));used+=widths[i];}for(int i=0;used<available;i=(i+1)%ToneSettings.BANDS)if(Math.abs(i-focus)<=2){widths[i]++;used++;}for(int i=0;i<ToneSettings.BANDS;i++){LayoutParams p=(LayoutParams)lanes[i].getLayoutParams();if(p.width!=widths[i]||p.weight!=0){p.width=widths[i];p.weight=0;lanes[i].setLayoutParams(p);}}}}
}
