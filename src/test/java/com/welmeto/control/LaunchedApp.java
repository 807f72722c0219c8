package com.welmeto.control;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.welmeto.control.stubs.StandInEarphone;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app started as the launcher starts it: the phone's Bluetooth on and its permissions granted,
 * the stand-in earphone in range, the texts in Chinese (language 0).
 */
final class LaunchedApp {
    final Application app = RuntimeEnvironment.getApplication();
    final StandInEarphone earphone;
    MainActivity activity;
    private ActivityController<? extends Activity> controller;

    LaunchedApp() {
        this(StandInEarphone.NAME);
    }

    LaunchedApp(String name) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        bluetooth(true);
        app.getSharedPreferences("app_ui", 0).edit().putInt("language", AppLanguage.CHINESE).commit();
        earphone = new StandInEarphone(app, name, StandInEarphone.ADDRESS);
        earphone.putInRange();
    }

    void bluetooth(boolean on) {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    /** The stand-in chosen in an earlier session, so that the start connects to it. */
    LaunchedApp remembered() {
        app.getSharedPreferences("app_ui", 0).edit().putString("device_address", StandInEarphone.ADDRESS)
                .putString("device_name", StandInEarphone.NAME).commit();
        return this;
    }

    /** Li Wei, born on 10 March 1955, chosen as the listener. */
    LaunchedApp listener() {
        FittingPersonStore people = new FittingPersonStore();
        long id = people.save(0, "Li Wei", 1955, 3, 10, 1).id;
        app.getSharedPreferences("app_ui", 0).edit().putString("fitting_people", people.exportJson())
                .putLong("fitting_person_id", id).commit();
        return this;
    }

    /** Li Wei, born on 10 March of the year given, and a complete record of the demo thresholds. */
    FittingRecordHistory.Entry recorded(int birthYear) {
        FittingPersonStore people = new FittingPersonStore();
        FittingPersonStore.Profile person = people.save(0, "Li Wei", birthYear, 3, 10, 1);
        FittingRecordHistory history = new FittingRecordHistory();
        long now = System.currentTimeMillis();
        history.start(FittingSession.demoRecord(), now, person);
        FittingRecordHistory.Entry entry = history.updateCurrent(FittingSession.demoRecord(),
                FittingRecordHistory.STATUS_COMPLETE, now);
        app.getSharedPreferences("app_ui", 0).edit().putString("fitting_people", people.exportJson())
                .putString("fitting_records", history.exportJson()).commit();
        return entry;
    }

    /** Starts the manifest's launcher activity and runs the app for 5 s. */
    LaunchedApp start() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup();
        activity = (MainActivity) controller.get();
        idle(5);
        return this;
    }

    void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the app in 100 ms steps, with a short real pause for the network threads, until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the screen:\n" + screen());
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Turns the screen as the phone does for a requested orientation ("land" or "port"). */
    void turn(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        controller.configurationChange();
        idle(1);
    }

    /** The intent of the activity the app started last, or null. */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The showing dialog, or null. */
    Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every text on the screen, the showing dialog's first, one a line. */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (TextView text : shown(TextView.class)) out.append(text.getText()).append('\n');
        return out.toString();
    }

    /** Clicks the shown view with this text, or fails. */
    void tap(String label) {
        for (TextView text : shown(TextView.class)) {
            if (label.contentEquals(text.getText())) {
                text.performClick();
                idle(1);
                return;
            }
        }
        throw new AssertionError("no \"" + label + "\" on the screen:\n" + screen());
    }

    /** Types the text into the shown field with this hint, or fails. */
    void enter(String hint, String text) {
        for (TextView field : shown(TextView.class)) {
            if (field instanceof EditText && hint.contentEquals(field.getHint())) {
                field.setText(text);
                return;
            }
        }
        throw new AssertionError("no field \"" + hint + "\" on the screen:\n" + screen());
    }

    /** Picks an item of the showing list dialog, or fails. */
    void choose(String item) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle(1);
                return;
            }
        }
        throw new AssertionError("no \"" + item + "\" in the list");
    }

    /** Clicks the shown view with this tag (a card whose text is not itself clickable), or fails. */
    void tapTagged(String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (view == null) throw new AssertionError("no view tagged " + tag + " on the screen:\n" + screen());
        view.performClick();
        idle(1);
    }

    /** Clicks the first enabled shown view whose text starts so; false when there is none. */
    boolean tapStarting(String start) {
        for (TextView view : shown(TextView.class)) {
            if (view.getText().toString().startsWith(start) && view.isEnabled()) {
                view.performClick();
                idle(1);
                return true;
            }
        }
        return false;
    }

    /** The shown views of a type, the showing dialog's first. */
    <T extends View> List<T> shown(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (View root : roots()) find(root, type, out);
        return out;
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), type, out);
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }
}
