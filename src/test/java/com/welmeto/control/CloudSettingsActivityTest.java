/*
 * Drives CloudSettingsActivity through Robolectric against a StandInCloudServer started for each
 * test. Each test types the URL and a server-issued code into the page's first two EditTexts and
 * finds buttons by their exact label. setUp pins the "language" preference to 0 and marks the
 * active network as internet-capable before any activity is built. Network replies arrive on
 * another thread, so every check of a later status goes through waitFor, which idles the main
 * looper while it polls. The static helpers online, waitFor, button, status and views are also
 * imported by CloudTasksTest.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.welmeto.control.stubs.StandInCloudServer;

/** CloudSettingsActivity against the stand-in cloud server, reached as https://cloud.example. */
@RunWith(RobolectricTestRunner.class)

public class CloudSettingsActivityTest {
    /**
     * Passed as the "device" extra by open, so both pages built in one test present the same
     * hardware identity to the server.
     */
    private static final String DEVICE = "A1B2C3D4E5F6";
    private StandInCloudServer server;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = StandInCloudServer.start();
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_ui", Context.MODE_PRIVATE);
        // Simplified Chinese, so the texts are the code's own.
        preferences.edit().putInt("language", 0).commit();
        // Runs before any activity is built, so every request the page makes sees a network with
        // the internet capability.
        online();
    }

    @Test
    public void enrollsSavesConsentAndAuthorizationAndShowsStatus() throws Exception {
        CloudSettingsActivity activity = open("T10001");
        views(activity, EditText.class).get(0).setText("https://cloud.example");
        views(activity, EditText.class).get(1).setText(server.newCode());
        // The click only starts enrollment; the success text appears after the worker thread posts
        // back, which is why waitFor is used here rather than an immediate assert.
        button(activity, "登记 APP").performClick();
        TextView status = status(activity);
        waitFor(() -> status.getText().toString().equals("登记成功"));

        // Boxes are indexed in layout order: the first two are ticked here and the third is left
        // off, which the reopened page must reproduce from the server alone.
        List<CheckBox> boxes = views(activity, CheckBox.class);
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(true);
        button(activity, "保存同意与设备授权").performClick();
        waitFor(() -> status.getText().toString().equals("同意和此助听器授权已保存"));

        // Opened again without the local copies, the page shows what the server holds.
        preferences.edit().clear().putInt("language", 0).commit();
        CloudSettingsActivity again = open("T10001");
        List<CheckBox> shown = views(again, CheckBox.class);
        waitFor(() -> shown.get(0).isChecked() && shown.get(1).isChecked());
        assertFalse(shown.get(2).isChecked());
        // Read without waiting, after the box checks have already waited for the server's answer.
        assertEquals("已登记，等待后台连接或设备上报", status(again).getText().toString());
    }

    @Test
    public void refusesEmptyCodeAndPlainHttp() {
        CloudSettingsActivity activity = open("T10002");
        EditText url = views(activity, EditText.class).get(0);
        EditText code = views(activity, EditText.class).get(1);
        url.setText("https://cloud.example");
        button(activity, "登记 APP").performClick();
        assertEquals("请填写 HTTPS 地址和登记码", status(activity).getText().toString());
        url.setText("http://cloud.example");
        code.setText(server.newCode());
        button(activity, "登记 APP").performClick();
        assertEquals("请填写 HTTPS 地址和登记码", status(activity).getText().toString());
        // Neither refused attempt may leave a stored config behind.
        assertNull(CloudConfig.read(activity));
    }

    private static CloudSettingsActivity open(String terminal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudSettingsActivity.class)
                .putExtra("terminal", terminal).putExtra("device", DEVICE)
                .putExtra("firmware", "V1.0.8");
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before the test reads them.
        return Robolectric.buildActivity(CloudSettingsActivity.class, intent).setup().get();
    }

    /** Robolectric's default network has no internet capability; CloudClient needs it. */
    static void online() {
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only the network the manager reports as active gets the capability; code that checks
        // another network would still see it offline.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds; the network work runs on its own thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked before each 20 ms sleep, so a condition already true returns
        // without idling, and a stuck one fails with "timed out" after about 15 seconds.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Runs the tasks posted to the main thread, letting results from the network thread
            // reach the views before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Button button(CloudSettingsActivity activity, String text) {
        for (Button button : views(activity, Button.class))
            if (button.getText().toString().equals(text)) return button;
        // No exact match throws, with the missing label as the message.
        throw new AssertionError(text);
    }

    /** The status line is the last text of the page. */
    static TextView status(CloudSettingsActivity activity) {
        List<TextView> texts = views(activity, TextView.class);
        // Button, EditText and CheckBox are all TextView subclasses, so this is the last
        // text-bearing view of any kind; it throws if the page has none.
        return texts.get(texts.size() - 1);
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Starts at the decor view, so views outside the content layout are searched too.
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Pre-order depth-first: a view is added before its children, so the list follows layout
        // order, which the get(0), get(1) lookups depend on.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}
