/*
 * Drives the people view under Robolectric against an in-memory person store and record history,
 * with no activity around it. The anonymous Actions plays the host: saves go straight into the
 * store, and deletes go through FittingPeopleRemoval. The removal's save callback records the
 * exported people list and the next selection in fields that the assertions read afterwards. One
 * test adds, lists, counts and deletes a person; the other checks that a blank name and a future
 * birth date are both refused.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FittingPeopleTest {
    /**
     * Shared by the view and the actions, so whatever the form saves is what the assertions read.
     */
    private final FittingPersonStore store = new FittingPersonStore();
    private final FittingRecordHistory history = new FittingRecordHistory();
    /**
     * The selected person id: passed into each removal, then replaced by the id the removal hands
     * back as next.
     */
    private long selected;
    /**
     * The people list as the removal exported it; null until a delete has saved.
     */
    private String savedPeople;

    /** The host's part, as the view expects it: save into the store, delete through FittingPeopleRemoval. */
    private final FittingPeopleView.Actions actions = new FittingPeopleView.Actions() {
        public FittingPersonStore.Profile save(long id, String name, int year, int month, int day, int sex) {
            return store.save(id, name, year, month, day, sex);
        }

        public void delete(List<Long> ids, Runnable done) {
            // The callback keeps what the removal hands over and returns true; done runs only when
            // remove returns more than zero, so the view's completion step follows only an actual
            // removal.
            if (FittingPeopleRemoval.remove(store, history, ids, selected, (people, records, next, latest) -> {
                savedPeople = people;
                selected = next;
                return true;
            }) > 0) done.run();
        }

        public void select(long id) { selected = id; }

        public long selectedId() { return selected; }
    };

    @Test
    public void aPersonIsAddedListedWithTheirAgeAndDeletedWithTheirRecords() {
        FittingPeopleView view = new FittingPeopleView(RuntimeEnvironment.getApplication(), 0, store, history, actions);
        // Year index 30 is thirty years back, as index 0 is the current year; with this month and
        // no day chosen, the age line should read 30 years 0 months.
        Calendar today = Calendar.getInstance();
        // Born this month thirty years ago, day unknown.
        ((EditText) view.findViewWithTag("people.name")).setText("张三");
        ((Spinner) view.findViewWithTag("people.year")).setSelection(30);
        ((Spinner) view.findViewWithTag("people.month")).setSelection(today.get(Calendar.MONTH));
        view.findViewWithTag("people.sex.2").performClick();
        view.findViewWithTag("people.save").performClick();

        assertEquals(1, store.profiles().size());
        FittingPersonStore.Profile person = store.profiles().get(0);
        assertTrue(person.id > 0);
        assertEquals(2, person.sex);
        View item = view.findViewWithTag("people.item." + person.id);
        // The first argument is the failure message, so a miss prints every text in the list item.
        assertTrue(texts(item), texts(item).contains("张三") && texts(item).contains("30 岁 0 个月"));

        // A completed record linked to this person; the list shows the fitting count only after
        // refreshPeople redraws it.
        history.start(FittingSession.demoRecord(), System.currentTimeMillis(), person);
        assertNotNull(history.updateCurrent(FittingSession.demoRecord(), FittingRecordHistory.STATUS_COMPLETE,
                System.currentTimeMillis()));
        view.refreshPeople();
        item = view.findViewWithTag("people.item." + person.id);
        assertTrue(texts(item), texts(item).contains("验配次数：1 次"));

        // Enters selection mode, ticks this person and deletes the selection; the delete must also
        // take the person's records, leaving no real record and an empty exported list.
        button(view, "选择删除").performClick();
        view.findViewWithTag("people.item." + person.id).performClick();
        button(view, "删除所选").performClick();
        assertTrue(store.profiles().isEmpty());
        assertNull(history.latestReal());
        assertEquals("[]", savedPeople);
        assertTrue(texts(view).contains("暂无已保存人员"));
    }

    @Test
    public void anEmptyNameOrAFutureBirthDateIsRefused() {
        FittingPeopleView view = new FittingPeopleView(RuntimeEnvironment.getApplication(), 0, store, history, actions);
        Button save = view.findViewWithTag("people.save");
        EditText name = view.findViewWithTag("people.name");
        // Whitespace alone counts as empty: the click leaves save disabled and puts the prompt
        // into the name's hint.
        name.setText("   ");
        save.performClick();
        assertFalse(save.isEnabled());
        assertEquals("请输入姓名", name.getHint().toString());

        name.setText("李四");
        assertTrue(save.isEnabled());
        // Tomorrow; on 31 December the form offers no later date, as the year list ends at this year.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        if (tomorrow.get(Calendar.DAY_OF_YEAR) == 1) return;
        ((Spinner) view.findViewWithTag("people.year")).setSelection(0);
        ((Spinner) view.findViewWithTag("people.month")).setSelection(tomorrow.get(Calendar.MONTH));
        ((Spinner) view.findViewWithTag("people.day")).setSelection(tomorrow.get(Calendar.DAY_OF_MONTH));
        // Year index 0 is the current year, and the day list's index equals the day of the month,
        // so the date chosen above is tomorrow.
        save.performClick();
        assertEquals("出生日期不能晚于今天", ((TextView) view.findViewWithTag("people.age")).getText().toString());
        assertFalse(save.isEnabled());
        assertTrue(store.profiles().isEmpty());
    }

    /**
     * Collects text depth-first, one line per TextView, buttons included, so a contains check can
     * match text spread over several child views.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Depth-first search that returns the first Button whose label starts with the prefix, or
     * null, in which case the caller's click throws a NullPointerException.
     */
    private static Button button(View view, String prefix) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(prefix)) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }
}
