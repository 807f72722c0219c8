/*
 * Adapts an IntConsumer callback to MainActivity.seekRowChanged. It binds one seek row's index,
 * seek bar, ready and advanced flags, current and note text views, and the follow-up runnable when
 * it is built. Each accepted value is forwarded with those bound arguments, and the consumer keeps
 * no state of its own.
 */
package com.welmeto.control;

public final class MainActivityIntConsumer implements java.util.function.IntConsumer {
    public final MainActivity activity;
    public final int index;
    public final android.widget.SeekBar seekBar;
    public final boolean ready;
    public final boolean advanced;
    public final android.widget.TextView currentView;
    public final android.widget.TextView noteView;
    public final Runnable afterChange;

    public MainActivityIntConsumer(MainActivity activity, int index, android.widget.SeekBar seekBar, boolean ready, boolean advanced, android.widget.TextView currentView, android.widget.TextView noteView, Runnable afterChange) {
        this.activity = activity;
        this.index = index;
        this.seekBar = seekBar;
        this.ready = ready;
        this.advanced = advanced;
        this.currentView = currentView;
        this.noteView = noteView;
        this.afterChange = afterChange;
    }

    /**
     * The ready and advanced flags are snapshots taken at construction and are not read again for
     * each value.
     */
    @Override
    public final void accept(int value) {
        MainActivity.seekRowChanged(activity, index, seekBar, ready, advanced, currentView, noteView, afterChange, value);
    }
}
