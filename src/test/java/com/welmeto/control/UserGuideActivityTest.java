/*
 * Tests UserGuideActivity's search, topic detail, language handling and back navigation. start
 * stores the language preference and only then builds the activity. The helpers walk the view tree
 * depth first and skip hidden views along with everything under them, so every lookup sees only
 * what is on screen. results reads the result cards' tags in order, and shownText joins every
 * visible TextView.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {
    private UserGuideActivity start(int language) {
        // commit, not apply, so the language is already stored when setup builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_ui", Context.MODE_PRIVATE)
                .edit().putInt("language", language).commit();
        return Robolectric.buildActivity(UserGuideActivity.class).setup().get();
    }

    private static void walk(View view, List<View> out) {
        // A hidden view ends the walk for its whole subtree, so a hidden result list contributes
        // no result tags.
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        }
    }

    private static List<View> shown(UserGuideActivity activity) {
        List<View> views = new ArrayList<>();
        walk(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static EditText searchField(UserGuideActivity activity) {
        for (View view : shown(activity)) if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("no search field");
    }

    /** Tags of the search result cards, in list order. */
    private static List<String> results(UserGuideActivity activity) {
        List<String> codes = new ArrayList<>();
        for (View view : shown(activity)) {
            Object tag = view.getTag();
            if (tag instanceof String && ((String) tag).startsWith("guide.result.")) {
                // For example, a tag of "guide.result.A-17" yields "A-17".
                codes.add(((String) tag).substring("guide.result.".length()));
            }
        }
        return codes;
    }

    private static String shownText(UserGuideActivity activity) {
        StringBuilder text = new StringBuilder();
        for (View view : shown(activity)) {
            if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        }
        return text.toString();
    }

    private static View withTag(UserGuideActivity activity, String tag) {
        for (View view : shown(activity)) if (tag.equals(view.getTag())) return view;
        // Returns null when no visible view has the tag, which the back test uses to confirm the
        // detail has closed.
        return null;
    }

    @Test
    public void searchListsUpgradeTopicsFirstAndOpensOne() {
        UserGuideActivity activity = start(0);
        // Setting the text alone must produce results, with no submit step; the results are read
        // immediately.
        searchField(activity).setText("升级");
        List<String> hits = results(activity);
        assertTrue(hits.size() > 2);
        assertEquals(List.of("A-16", "A-17"), hits.subList(0, 2));

        withTag(activity, "guide.result.A-17").performClick();
        assertEquals("A-17", ((TextView) withTag(activity, "guide.detail.code")).getText().toString());
        String detail = shownText(activity);
        assertTrue(detail.contains("更新 HA-6A1 固件"));
        assertTrue(detail.contains("到 100% 后继续等待设备重启"));
        // While a topic is open, the result cards must be hidden.
        assertTrue(results(activity).isEmpty());
    }

    @Test
    public void queryWithoutHitsSaysNothingWasFound() {
        UserGuideActivity activity = start(0);
        searchField(activity).setText("  qqqzzz ");
        assertTrue(results(activity).isEmpty());
        // The query's surrounding spaces must be trimmed in the not-found message.
        assertTrue(shownText(activity).contains("没有找到“qqqzzz”。可以换个词试试。"));
    }

    @Test
    public void traditionalChineseConvertsTheQueryBeforeMatching() {
        UserGuideActivity activity = start(3);
        // With language 3, the simplified query must find the same first two topics, and the
        // traditional form must appear on screen.
        searchField(activity).setText("升级");
        assertEquals(List.of("A-16", "A-17"), results(activity).subList(0, 2));
        assertTrue(shownText(activity).contains("升級"));
    }

    @Test
    public void backClosesTopicThenClearsSearchThenExits() {
        UserGuideActivity activity = start(0);
        EditText search = searchField(activity);
        search.setText("音量");
        String first = results(activity).get(0);
        withTag(activity, "guide.result." + first).performClick();
        assertNotNull(withTag(activity, "guide.detail.code"));

        // The first back closes the topic but keeps both the query and its results.
        activity.onBackPressed();
        assertEquals(null, withTag(activity, "guide.detail.code"));
        assertEquals("音量", search.getText().toString());
        assertFalse(results(activity).isEmpty());

        // The second back clears the query and shows the topic list again without finishing.
        activity.onBackPressed();
        assertEquals("", search.getText().toString());
        assertNotNull(withTag(activity, "guide.topic.A-01"));
        assertFalse(activity.isFinishing());

        // Only the third back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
