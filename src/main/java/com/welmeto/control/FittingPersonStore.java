package com.welmeto.control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps up to MAX_PEOPLE fitting people in the order they were added. The host persists
 * exportJson() and hands it back to load.
 */
final class FittingPersonStore {
    static final int MAX_PEOPLE = 30;

    static final class Profile {
        final long id;
        final String name;
        final int birthYear;
        /** 1..12. */
        final int birthMonth;
        /** 0 when the day is unknown. */
        final int birthDay;
        /** 0 unspecified, 1 male, 2 female. */
        final int sex;

        Profile(long id, String name, int birthYear, int birthMonth, int birthDay, int sex) {
            this.id = id;
            this.name = name;
            this.birthYear = birthYear;
            this.birthMonth = birthMonth;
            this.birthDay = birthDay;
            this.sex = sex;
        }
    }

    static final class Stats {
        /** Start of the person's latest record, 0 when there is none. */
        final long latestAt;
        final int count;

        Stats(long latestAt, int count) {
            this.latestAt = latestAt;
            this.count = count;
        }
    }

    private final ArrayList<Profile> people = new ArrayList<>();

    /** Rows without an id or a name, repeated ids and rows past MAX_PEOPLE are dropped. */
    void load(String json) {
        people.clear();
        if (json == null || json.trim().isEmpty()) return;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length() && people.size() < MAX_PEOPLE; i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                long id = object.optLong("id", 0);
                String name = object.optString("name", "").trim();
                if (id <= 0 || name.isEmpty() || find(id) != null) continue;
                people.add(new Profile(id, name, object.optInt("birthYear", 0),
                        object.optInt("birthMonth", 1), object.optInt("birthDay", 0),
                        object.optInt("sex", 0)));
            }
        } catch (JSONException invalid) {
            people.clear();
        }
    }

    String exportJson() {
        JSONArray array = new JSONArray();
        try {
            for (Profile profile : people) {
                array.put(new JSONObject()
                        .put("id", profile.id)
                        .put("name", profile.name)
                        .put("birthYear", profile.birthYear)
                        .put("birthMonth", profile.birthMonth)
                        .put("birthDay", profile.birthDay)
                        .put("sex", profile.sex));
            }
        } catch (JSONException ignored) {
            return "";
        }
        return array.toString();
    }

    /**
     * Id 0 adds a new person, any other id replaces that person in place. Returns null, storing
     * nothing, for an empty name, a birth date after today, a full store or an unknown id. A new
     * id starts at the current time, at least 1, and is raised until no person uses it.
     */
    Profile save(long id, String name, int year, int month, int day, int sex) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty() || ageMonths(year, month, day, System.currentTimeMillis()) < 0) return null;
        int index = people.indexOf(find(id));
        if (id != 0 && index < 0 || id == 0 && people.size() >= MAX_PEOPLE) return null;
        if (id == 0) {
            id = Math.max(1, System.currentTimeMillis());
            while (find(id) != null) id++;
        }
        Profile profile = new Profile(id, trimmed, year, month, day, sex);
        if (index < 0) people.add(profile);
        else people.set(index, profile);
        return profile;
    }

    Profile find(long id) {
        for (Profile profile : people) {
            if (profile.id == id) return profile;
        }
        return null;
    }

    List<Profile> profiles() {
        return Collections.unmodifiableList(new ArrayList<>(people));
    }

    void deleteSelected(Collection<Long> ids) {
        people.removeIf(profile -> ids.contains(profile.id));
    }

    /**
     * Whole months from the birth date to nowMs, in local time. With day 0 only year and month
     * count. A date after today gives a negative number.
     */
    static int ageMonths(int year, int month, int day, long nowMs) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMs);
        int months = (now.get(Calendar.YEAR) - year) * 12 + now.get(Calendar.MONTH) + 1 - month;
        // The month in progress counts only once its birthday has been reached.
        if (day > 0 && now.get(Calendar.DAY_OF_MONTH) < day) months--;
        return months;
    }

    /** Counts the person's real records; demo records are never a person's. */
    static Stats stats(Profile profile, List<FittingRecordHistory.Entry> entries) {
        long latest = 0;
        int count = 0;
        for (FittingRecordHistory.Entry entry : entries) {
            if (entry.demo || entry.personId != profile.id) continue;
            count++;
            latest = Math.max(latest, entry.startedAtMs > 0 ? entry.startedAtMs : entry.updatedAtMs);
        }
        return new Stats(latest, count);
    }
}
