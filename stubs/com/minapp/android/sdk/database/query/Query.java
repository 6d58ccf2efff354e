// Replacement of the BaaS SDK, written for this app: a query on a table: conditions, order
// ("-field" descending), offset and limit, expanded pointers and selected columns ("p.f" picks
// field f of the expanded pointer p).
package com.minapp.android.sdk.database.query;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.minapp.android.sdk.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Query {

    private Integer offset, limit;
    private String orderBy;
    private Where where;
    private final Set<String> expands = new HashSet<>();
    private String[] select;

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public void put(Where where) {
        this.where = where;
    }

    public void expand(String... fields) {
        expands.addAll(Arrays.asList(fields));
    }

    public void select(String... columns) {
        select = columns;
    }

    /** Internal (Table): the stored rows matched, ordered and paged; defaultLimit null = all. */
    public List<JsonObject> find(String table, Integer defaultLimit) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : Store.get().rows(table)) {
            if (where == null || where.matches(row)) rows.add(row);
        }
        Store.sort(rows, orderBy);
        int from = Math.min(offset == null ? 0 : offset, rows.size());
        Integer max = limit != null ? limit : defaultLimit;
        int to = max == null ? rows.size() : Math.min(rows.size(), from + max);
        return new ArrayList<>(rows.subList(from, to));
    }

    /** Internal (Table): a stored row as the client sees it, expanded and selected. */
    public JsonObject project(JsonObject row) {
        Store store = Store.get();
        JsonObject view = store.view(row);
        // column -> fields picked inside it (null: the whole value)
        Map<String, Set<String>> columns = new LinkedHashMap<>();
        if (select == null) {
            for (String key : view.keySet()) columns.put(key, null);
        } else {
            columns.put("_id", null);
            columns.put("id", null);
            for (String column : select) {
                int dot = column.indexOf('.');
                if (dot < 0) {
                    columns.put(column, null);
                } else {
                    String key = column.substring(0, dot);
                    if (columns.containsKey(key) && columns.get(key) == null) continue;
                    columns.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(column.substring(dot + 1));
                }
            }
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Set<String>> column : columns.entrySet()) {
            String key = column.getKey();
            if (!view.has(key)) continue;
            JsonElement value = expands.contains(key) ? store.expand(key, row.get(key)) : view.get(key);
            if (column.getValue() != null && value.isJsonObject()) {
                JsonObject full = value.getAsJsonObject(), part = new JsonObject();
                part.add("id", full.get("id"));
                for (String field : column.getValue()) {
                    if (full.has(field)) part.add(field, full.get(field));
                }
                value = part;
            }
            out.add(key, value);
        }
        return out;
    }
}
