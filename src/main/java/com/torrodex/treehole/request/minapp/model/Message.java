/*
 * Holds a message row that links an order, its teacher and its user by id, plus a type and update
 * time. One constructor builds a new message from an Order, the other reads a fetched record whose
 * reference columns are objects.
 */
package com.torrodex.treehole.request.minapp.model;

import com.google.gson.JsonObject;
import com.minapp.android.sdk.database.Record;

public class Message {

    public static final String[] COLUMNS = {"type", "order_id", "teacher_id", "user_id", "updated_at"};

    public String orderId;
    public String teacherId;
    public String userId;
    public int type;
    public long updatedAt;

    /**
     * Copies the three ids from the order; updatedAt stays 0 here.
     */
    public Message(Order order, int type) {
        orderId = order.id;
        teacherId = order.teacherId;
        userId = order.userId;
        this.type = type;
    }

    public Message(Record record) {
        this.type = record.getInt("type");
        // Each reference is read from its object's id; a missing object yields null instead of an
        // error.
        JsonObject orderObject = record.getJsonObject("order_id");
        if (orderObject != null) {
            orderId = orderObject.get("id").getAsString();
        } else {
            orderId = null;
        }
        JsonObject teacherObject = record.getJsonObject("teacher_id");
        if (teacherObject != null) {
            teacherId = teacherObject.get("id").getAsString();
        } else {
            teacherId = null;
        }
        JsonObject userObject = record.getJsonObject("user_id");
        if (userObject != null) {
            userId = userObject.get("id").getAsString();
        } else {
            userId = null;
        }

        updatedAt = record.getLong("updated_at");
    }
}
