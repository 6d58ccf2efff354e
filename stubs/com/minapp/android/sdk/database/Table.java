// Replacement of the BaaS SDK, written for this app: a table of the in-process server.
package com.minapp.android.sdk.database;

import com.google.gson.JsonObject;
import com.minapp.android.sdk.Store;
import com.minapp.android.sdk.database.query.Query;
import com.minapp.android.sdk.util.BaseCallback;
import com.minapp.android.sdk.util.PagedList;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private final String name;

    public Table(String name) {
        this.name = name;
    }

    /** A new row, added to the table by save. */
    public Record createRecord() {
        return new Record(name, new JsonObject());
    }

    /** A row known by its id only, for put / incrementBy and save. */
    public Record fetchWithoutData(String id) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", id);
        json.addProperty("id", id);
        return new Record(name, json);
    }

    public void queryInBackground(Query query, BaseCallback<PagedList<Record>> callback) {
        List<Record> records = new ArrayList<>();
        try {
            for (JsonObject row : query.find(name, 20)) {
                records.add(new Record(name, query.project(row)));
            }
        } catch (RuntimeException e) {
            Store.fail(callback, e);
            return;
        }
        Store.succeed(callback, new PagedList<>(records));
    }

    /** Applies the record's puts and increments to every row the query matches. */
    public void batchUpdateInBackground(Query query, Record record, BaseCallback<BatchResult> callback) {
        int count = 0;
        try {
            Store store = Store.get();
            for (JsonObject row : query.find(name, null)) {
                if (store.update(name, row.get("_id").getAsString(),
                        record.changes(), record.increments()) != null) {
                    count++;
                }
            }
        } catch (RuntimeException e) {
            Store.fail(callback, e);
            return;
        }
        Store.succeed(callback, new BatchResult(count));
    }
}
