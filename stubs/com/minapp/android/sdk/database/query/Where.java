// Replacement of the BaaS SDK, written for this app: query conditions. The conditions of one
// Where all hold (and); Where.and / Where.or join two. A Calendar value compares by time with
// the row's date (ISO 8601 string, or seconds); other values compare as numbers or strings.
package com.minapp.android.sdk.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.minapp.android.sdk.Store;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Where {

    private final List<Object[]> conditions = new ArrayList<>();   // {field, op, value}
    private final Where left, right;
    private final boolean or;

    public Where() {
        this(null, null, false);
    }

    private Where(Where left, Where right, boolean or) {
        this.left = left;
        this.right = right;
        this.or = or;
    }

    public static Where and(Where a, Where b) {
        return new Where(a, b, false);
    }

    public static Where or(Where a, Where b) {
        return new Where(a, b, true);
    }

    public void equalTo(String key, Object value) {
        add(key, "=", value);
    }

    public void notEqualTo(String key, Object value) {
        add(key, "!=", value);
    }

    public void greaterThan(String key, Object value) {
        add(key, ">", value);
    }

    public void greaterThanOrEqualTo(String key, Object value) {
        add(key, ">=", value);
    }

    public void lessThan(String key, Object value) {
        add(key, "<", value);
    }

    private void add(String key, String op, Object value) {
        conditions.add(new Object[]{key, op, value instanceof Calendar ? value : Store.toJson(value)});
    }

    /** Whether a stored row (pointers as ids) meets the conditions; used by Query. */
    boolean matches(JsonObject row) {
        for (Object[] c : conditions) {
            if (!test(row.get((String) c[0]), (String) c[1], c[2])) return false;
        }
        if (left == null) return true;
        return or ? left.matches(row) || right.matches(row) : left.matches(row) && right.matches(row);
    }

    private static boolean test(JsonElement actual, String op, Object expected) {
        Integer c;
        if (expected instanceof Calendar) {
            Long time = Store.timeOf(actual);
            c = time == null ? null : Long.compare(time, ((Calendar) expected).getTimeInMillis());
        } else {
            c = Store.compare(actual, (JsonElement) expected);
        }
        switch (op) {
            case "=": return c != null && c == 0;
            case "!=": return c == null || c != 0;
            case ">": return c != null && c > 0;
            case ">=": return c != null && c >= 0;
            default: return c != null && c < 0;
        }
    }
}
