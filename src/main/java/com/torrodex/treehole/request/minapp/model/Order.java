/*
 * Maps a backend order record, with user and teacher as nested objects, into flat fields, and
 * carries it between Android components as a Parcelable. The record constructor reads a different
 * field group depending on the order type, while the Parcel constructor and writeToParcel move
 * every field in one fixed sequence. COLUMNS and EXPANDS list the names the record constructor
 * reads.
 */
package com.torrodex.treehole.request.minapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.minapp.android.sdk.database.Record;
import com.torrodex.treehole.utils.GlobalParams;

public class Order implements Parcelable {

    /**
     * Each dotted entry names a key the record constructor reads from a nested object, e.g.
     * teacher_id.teacher_info_id feeds teacherInfoId.
     */
    public static final String[] COLUMNS = {"user_id.id", "user_id.nickname", "user_id.avatar", "user_id.avatar2", "teacher_id.id", "teacher_id.nickname",
            "teacher_id.avatar", "teacher_id.avatar2", "teacher_id.teacher_info_id", "order_type", "order_status",
            "price", "booking_datetime", "booking_duration", "question", "gender", "birth_location", "birthday", "ask_tool_index",
            "ask_tool", "updated_at", "created_at", "_id"};

    /**
     * The two references the record constructor reads as JSON objects instead of plain ids.
     */
    public static final String[] EXPANDS = {"user_id", "teacher_id"};

    public String userId;
    public String userName;
    public String userAvatar;
    public String teacherId;
    public String teacherName;
    public String teacherAvatar;
    public String teacherInfoId;
    public int orderType;
    public int orderStatus;
    public float price;
    public String bookingDatetime;
    public int bookingDuration;
    public String question;
    public int gender;
    public String birthLocation;
    public String birthday;
    public int askToolIndex;
    public String askTool;
    public long updatedAt;
    public long createdAt;
    public String id;

    public Order() {
    }

    /**
     * A missing user or teacher object nulls out that side. When present, id, nickname and an
     * avatar must exist, and teacher_info_id must itself be an object with an id.
     */
    public Order(Record record) {
        JsonObject userObject = record.getJsonObject("user_id");
        if (userObject != null) {
            userId = userObject.get("id").getAsString();
            userName = userObject.get("nickname").getAsString();
            // Prefers avatar2 and falls back to avatar when avatar2 is missing or null.
            if (userObject.get("avatar2") != null && !userObject.get("avatar2").isJsonNull()) {
                userAvatar = userObject.get("avatar2").getAsString();
            } else {
                userAvatar = userObject.get("avatar").getAsString();
            }
        } else {
            userId = null;
            userName = null;
            userAvatar = null;
        }

        JsonObject teacherObject = record.getJsonObject("teacher_id");
        if (teacherObject != null) {
            teacherId = teacherObject.get("id").getAsString();
            teacherName = teacherObject.get("nickname").getAsString();
            // Same avatar2-over-avatar preference as for the user.
            if (teacherObject.get("avatar2") != null && !teacherObject.get("avatar2").isJsonNull()) {
                teacherAvatar = teacherObject.get("avatar2").getAsString();
            } else {
                teacherAvatar = teacherObject.get("avatar").getAsString();
            }
            // teacher_info_id is nested one level deeper, so its id comes from a second object.
            teacherInfoId = teacherObject.get("teacher_info_id").getAsJsonObject().get("id").getAsString();
        } else {
            teacherId = null;
            teacherName = null;
            teacherAvatar = null;
            teacherInfoId = null;
        }
        orderType = record.getInt("order_type");
        orderStatus = record.getInt("order_status");
        price = record.getFloat("price");
        // 1: booking order, 2: question order
        if (orderType == GlobalParams.ORDER_TYPE_CHAT) {
            bookingDatetime = record.getString("booking_datetime");
            bookingDuration = record.getInt("booking_duration");
        } else if (orderType == GlobalParams.ORDER_TYPE_QUESTION) {
            question = record.getString("question");
            gender = record.getInt("gender");
            birthLocation = record.getString("birth_location");
            birthday = record.getString("birthday");
            askToolIndex = record.getInt("ask_tool_index");
            askTool = record.getString("ask_tool");
        }
        updatedAt = record.getLong("updated_at");
        createdAt = record.getLong("created_at");
        id = record.getString("_id");
    }

    /**
     * Rebuilds orders through the Parcel constructor, which depends on writeToParcel's order.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    /**
     * Reads fields in exactly the sequence writeToParcel writes them. A Parcel has no field names,
     * so adding or reordering a field on one side shifts every later value; swapping price and
     * bookingDatetime would read a float where a string was written.
     */
    protected Order(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        userAvatar = in.readString();
        teacherId = in.readString();
        teacherName = in.readString();
        teacherAvatar = in.readString();
        teacherInfoId = in.readString();
        orderType = in.readInt();
        orderStatus = in.readInt();
        price = in.readFloat();
        bookingDatetime = in.readString();
        bookingDuration = in.readInt();
        question = in.readString();
        gender = in.readInt();
        birthLocation = in.readString();
        birthday = in.readString();
        askToolIndex = in.readInt();
        askTool = in.readString();
        updatedAt = in.readLong();
        createdAt = in.readLong();
        id = in.readString();
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(userAvatar);
        dest.writeString(teacherId);
        dest.writeString(teacherName);
        dest.writeString(teacherAvatar);
        dest.writeString(teacherInfoId);
        dest.writeInt(orderType);
        dest.writeInt(orderStatus);
        dest.writeFloat(price);
        dest.writeString(bookingDatetime);
        dest.writeInt(bookingDuration);
        dest.writeString(question);
        dest.writeInt(gender);
        dest.writeString(birthLocation);
        dest.writeString(birthday);
        dest.writeInt(askToolIndex);
        dest.writeString(askTool);
        dest.writeLong(updatedAt);
        dest.writeLong(createdAt);
        dest.writeString(id);
    }
}
