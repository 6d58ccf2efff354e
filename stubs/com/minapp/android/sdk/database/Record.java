// Replacement of the BaaS SDK, written for this app: one row of a table as the client sees it
// (pointers as {"id": ...} objects, or rows when expanded), with the changes put on it until
// save writes them to the in-process server.
package com.minapp.android.sdk.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.minapp.android.sdk.Store;
import com.minapp.android.sdk.util.BaseCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Record {

    private static final Gson GSON = new Gson();

    private final String table;
    private JsonObject json;
    private JsonObject changes = new JsonObject();
    private JsonObject increments = new JsonObject();

    protected Record(String table, JsonObject json) {
        this.table = table;
        this.json = json;
    }

    public void put(String key, Object value) {
        JsonElement element = Store.toJson(value);
        json.add(key, element);
        changes.add(key, element.deepCopy());
    }

    public void incrementBy(String key, Number value) {
        JsonElement old = increments.get(key);
        BigDecimal by = new BigDecimal(value.toString());
        increments.addProperty(key, old == null ? by : old.getAsBigDecimal().add(by));
    }

    /** Creates the row (no id yet) or updates it; then holds the row as stored. */
    public void save() throws Exception {
        Store store = Store.get();
        String id = getString("_id");
        JsonObject row;
        if (id == null) {
            row = store.insert(table, changes);
            if (increments.size() > 0) {
                row = store.update(table, row.get("_id").getAsString(), null, increments);
            }
        } else {
            row = store.update(table, id, changes, increments);
            if (row == null) throw new Exception("no row " + id + " in table " + table);
        }
        json = store.view(row);
        changes = new JsonObject();
        increments = new JsonObject();
    }

    public void saveInBackground(BaseCallback<Record> callback) {
        try {
            save();
        } catch (Exception e) {
            Store.fail(callback, e);
            return;
        }
        Store.succeed(callback, this);
    }

    public String getString(String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    public Integer getInt(String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : null;
    }

    public Long getLong(String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsLong() : null;
    }

    public Float getFloat(String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsFloat() : null;
    }

    public JsonObject getJsonObject(String key) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The array's items converted to the class, or null when the key holds no array. */
    public <T> List<T> getArray(String key, Class<T> clazz) {
        JsonElement e = json.get(key);
        if (e == null || !e.isJsonArray()) return null;
        List<T> list = new ArrayList<>();
        for (JsonElement item : (JsonArray) e) list.add(GSON.fromJson(item, clazz));
        return list;
    }

    /** The row's JSON itself. */
    public JsonObject _getJson() {
        return json;
    }

    // used by Table
    JsonObject changes() {
        return changes;
    }

    JsonObject increments() {
        return increments;
    }
}
