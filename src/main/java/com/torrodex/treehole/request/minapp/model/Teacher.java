/*
 * Turns a teacher entry into a value object and lets Android carry it between components as a
 * Parcelable. It can be built from an SDK Record, from one JSON object, or from a pair of user and
 * teacher JSON objects. All three parsing constructors fill the same fields and replace absent or
 * JSON-null values with null, 0 or empty lists, though their defaults differ slightly.
 * writeToParcel and the Parcel constructor must list fields in the same order, because a Parcel is
 * read back by position. followCount, tags, followStatus and isExpand are the only non-final
 * fields, so only they can change after construction.
 */
package com.torrodex.treehole.request.minapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.minapp.android.sdk.database.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Teacher: teacher_id, tags, intro, price, rating, follow_count,
 * available_time, ask_tools [{name, price}]
 */

public class Teacher implements Parcelable {

    /**
     * Column selection for queries. Dotted entries name fields inside the teacher_id and
     * follow_count objects, which EXPANDS lists and the Record constructor reads back as nested
     * objects through getJsonObject.
     */
    public static final String[] COLUMNS = new String[] { "_id",
            "teacher_id.id", "teacher_id.nickname", "teacher_id.avatar", "teacher_id.avatar2",
            "tags", "intro", "price", "rating", "follow_count.id", "follow_count.count", "updated_at",
            "ask_tools", "years", "balance", "available_time", "booked_time", "booked_duration" };

    public static final String[] EXPANDS = new String[] { "teacher_id", "follow_count" };

    /**
     * _id identifies the teacher entry itself, while id is the linked user's id: teacher_id.id in
     * the Record and single-JSON constructors, user.id in the two-object constructor.
     */
    public final String _id;
    public final String id;
    public final String name;
    public final String avatar;
    public final float price;
    public final float rating;
    public final String followCountId;
    /**
     * The two-object constructor never assigns followCount, so there it stays 0 even when
     * follow_count carries a count.
     */
    public int followCount;
    public final String intro;
    public final long updatedAt;
    public final int years;
    public final float balance;

    /**
     * Not final because the Record constructor replaces a null result from getArray with an empty
     * list after the first assignment.
     */
    public List<String> tags;
    /**
     * askTools and askToolPrices are parallel lists, so index i of each describes the same
     * ask_tools entry.
     */
    public final List<String> askTools;
    public final List<Float> askToolPrices;
    public final List<String> availableTime;
    public final List<String> bookedTime;
    public final List<Integer> bookedDuration;

    /**
     * Filled from my_follow_status only by the single-JSON constructor; the Record and two-object
     * constructors leave it 0.
     */
    public int followStatus;

    /**
     * Starts true. Only the two-object constructor sets it to false, and it travels through the
     * Parcel as 1 or 0.
     */
    public boolean isExpand = true;

    /**
     * Reads a queried Record. A missing scalar becomes 0, and a missing teacher_id or follow_count
     * object leaves the fields taken from it null or 0. When teacher_id is present, its id and
     * nickname must hold string values.
     */
    public Teacher(Record rec) {
        _id = rec.getString("_id");

        JsonObject info = rec.getJsonObject("teacher_id");
        if (info != null) {
            id = info.get("id").getAsString();
            name = info.get("nickname").getAsString();
            // avatar2 wins whenever it holds a value. avatar is read only when avatar2 is
            // absent or null.
            if (info.get("avatar2") != null && !info.get("avatar2").isJsonNull()) {
                avatar = info.get("avatar2").getAsString();
            } else {
                avatar = info.get("avatar").getAsString();
            }
        } else {
            id = null;
            name = null;
            avatar = null;
        }

        // Falls back to an empty list when getArray gives null, which is why tags is not final.
        tags = rec.getArray("tags", String.class);
        if (tags == null) tags = new ArrayList<>();

        intro = rec.getString("intro");

        // The boxed getters are null-checked before unboxing, so a record without price yields
        // price 0; rating, updated_at, years and balance follow the same rule.
        Float p = rec.getFloat("price");
        price = p != null? p.floatValue() : 0;

        Float r = rec.getFloat("rating");
        rating = r != null? r.floatValue() : 0;

        // When it is expanded, follow_count holds a counter's id and count; without it,
        // followCountId is null and followCount is 0.
        JsonObject follow = rec.getJsonObject("follow_count");
        if (follow != null) {
            followCountId = follow.get("id").getAsString();
            followCount = follow.get("count").getAsInt();
        } else {
            followCountId = null;
            followCount = 0;
        }

        Long l = rec.getLong("updated_at");
        updatedAt = l != null? l.longValue() : 0;

        Integer year = rec.getInt("years");
        years = year != null? year.intValue() : 0;

        askTools = new ArrayList<>();
        askToolPrices = new ArrayList<>();
        // ask_tools is read from the raw JSON because each entry is an object. For example,
        // [{name: voice, price: 5}] gives askTools [voice] and askToolPrices [5.0]. Every entry
        // must be an object with name and price.
        JsonElement tools = rec._getJson().get("ask_tools");
        if (tools != null && tools.isJsonArray()) {
            for (JsonElement elm: tools.getAsJsonArray()) {
                JsonObject o = elm.getAsJsonObject();
                askTools.add(o.get("name").getAsString());
                askToolPrices.add(o.get("price").getAsFloat());
            }
        }
        // 收益
        Float b = rec.getFloat("balance");
        balance = b != null? b.floatValue() : 0;

        // These three lists are stored exactly as getArray returns them, without the empty-list
        // fallback that tags gets.
        availableTime = rec.getArray("available_time", String.class);
        bookedTime = rec.getArray("booked_time", String.class);
        bookedDuration = rec.getArray("booked_duration", Integer.class);

    }

    /**
     * Parses one JSON object. Every top-level key read here must be present, at least as JSON
     * null, because the result of get is dereferenced directly. Unlike the Record constructor, a
     * null years becomes 1, and my_follow_status fills followStatus.
     */
    public Teacher(JsonObject o) {
        if (!o.get("_id").isJsonNull())
            _id = o.get("_id").getAsString();
        else
            _id = null;

        if (!o.get("teacher_id").isJsonNull() && o.get("teacher_id").getAsJsonObject() != null) {
            JsonObject info = o.get("teacher_id").getAsJsonObject();
            id = info.get("id").getAsString();
            name = info.get("nickname").getAsString();
            if (info.get("avatar2") != null && !info.get("avatar2").isJsonNull()) {
                avatar = info.get("avatar2").getAsString();
            } else {
                avatar = info.get("avatar").getAsString();
            }
        } else {
            id = null;
            name = null;
            avatar = null;
        }

        // Each array field is copied element by element into a fresh ArrayList, so a JSON null
        // gives an empty list rather than null.
        if (!o.get("tags").isJsonNull() && o.get("tags").getAsJsonArray() != null) {
            tags = new ArrayList<>();
            for (JsonElement t : o.get("tags").getAsJsonArray()) {
                tags.add(t.getAsString());
            }
        } else tags = new ArrayList<>();

        if (!o.get("intro").isJsonNull())
            intro = o.get("intro").getAsString();
        else
            intro = null;

        if (!o.get("price").isJsonNull())
            price = o.get("price").getAsFloat();
        else
            price = 0;

        if (!o.get("rating").isJsonNull())
            rating = o.get("rating").getAsFloat();
        else
            rating = 0;

        if (!o.get("follow_count").isJsonNull() && o.get("follow_count").getAsJsonObject() != null) {
            JsonObject follow = o.get("follow_count").getAsJsonObject();
            followCountId = follow.get("id").getAsString();
            followCount = follow.get("count").getAsInt();
        } else {
            followCountId = null;
            followCount = 0;
        }

        if (!o.get("updated_at").isJsonNull())
            updatedAt = o.get("updated_at").getAsLong();
        else
            updatedAt = 0;

        // Both lists are built in the same loop, which keeps them the same length and aligned by
        // index.
        if (!o.get("ask_tools").isJsonNull() && o.get("ask_tools").getAsJsonArray() != null) {
            askTools = new ArrayList<>();
            askToolPrices = new ArrayList<>();
            for (JsonElement tool: o.get("ask_tools").getAsJsonArray()) {
                JsonObject t = tool.getAsJsonObject();
                askTools.add(t.get("name").getAsString());
                askToolPrices.add(t.get("price").getAsFloat());
            }
        } else {
            askTools = new ArrayList<>();
            askToolPrices = new ArrayList<>();
        }

        // A null years falls back to 1 here, whereas the Record constructor uses 0.
        if (!o.get("years").isJsonNull())
            years = o.get("years").getAsInt();
        else
            years = 1;

        if (!o.get("balance").isJsonNull())
            balance = o.get("balance").getAsFloat();
        else
            balance = 0;

        if (!o.get("available_time").isJsonNull() && o.get("available_time").getAsJsonArray() != null) {
            availableTime = new ArrayList<>();
            for (JsonElement time: o.get("available_time").getAsJsonArray()) {
                availableTime.add(time.getAsString());
            }
        } else availableTime = new ArrayList<>();

        if (!o.get("booked_time").isJsonNull() && o.get("booked_time").getAsJsonArray() != null) {
            bookedTime = new ArrayList<>();
            for (JsonElement time: o.get("booked_time").getAsJsonArray()) {
                bookedTime.add(time.getAsString());
            }
        } else bookedTime = new ArrayList<>();

        if (!o.get("booked_duration").isJsonNull() && o.get("booked_duration").getAsJsonArray() != null) {
            bookedDuration = new ArrayList<>();
            for (JsonElement duration: o.get("booked_duration").getAsJsonArray()) {
                bookedDuration.add(duration.getAsInt());
            }
        } else bookedDuration = new ArrayList<>();

        if (!o.get("my_follow_status").isJsonNull())
            followStatus = o.get("my_follow_status").getAsInt();
        else
            followStatus = 0;

        isExpand = true;
    }

    /**
     * Builds a teacher from separate user and teacher objects: _id comes from teacher.id, while
     * id, name and avatar come from user. Only followCountId is read from follow_count.
     * followStatus stays 0 and isExpand ends false.
     */
    public Teacher(JsonObject user, JsonObject teacher) {
        if (!teacher.get("id").isJsonNull())
            _id = teacher.get("id").getAsString();
        else _id = null;
        if (!user.get("id").isJsonNull())
            id = user.get("id").getAsString();
        else id = null;
        if (!user.get("nickname").isJsonNull())
            name = user.get("nickname").getAsString();
        else name = null;

        // avatar2 may be missing entirely. When avatar is reached, it must be present at least as
        // JSON null, and a JSON null leaves avatar null.
        if (user.get("avatar2") != null && !user.get("avatar2").isJsonNull())
            avatar = user.get("avatar2").getAsString();
        else if (!user.get("avatar").isJsonNull())
            avatar = user.get("avatar").getAsString();
        else avatar = null;

        if (!teacher.get("tags").isJsonNull() && teacher.get("tags").getAsJsonArray() != null) {
            tags = new ArrayList<>();
            for (JsonElement t : teacher.get("tags").getAsJsonArray()) {
                tags.add(t.getAsString());
            }
        } else tags = new ArrayList<>();

        if (!teacher.get("intro").isJsonNull())
            intro = teacher.get("intro").getAsString();
        else
            intro = null;

        if (!teacher.get("price").isJsonNull())
            price = teacher.get("price").getAsFloat();
        else
            price = 0;

        if (!teacher.get("rating").isJsonNull())
            rating = teacher.get("rating").getAsFloat();
        else
            rating = 0;

        if (!teacher.get("follow_count").isJsonNull() && teacher.get("follow_count").getAsJsonObject() != null) {
            JsonObject follow = teacher.get("follow_count").getAsJsonObject();
            followCountId = follow.get("id").getAsString();
        } else {
            followCountId = null;
        }

        if (!teacher.get("updated_at").isJsonNull())
            updatedAt = teacher.get("updated_at").getAsLong();
        else
            updatedAt = 0;

        if (!teacher.get("ask_tools").isJsonNull() && teacher.get("ask_tools").getAsJsonArray() != null) {
            askTools = new ArrayList<>();
            askToolPrices = new ArrayList<>();
            for (JsonElement tool: teacher.get("ask_tools").getAsJsonArray()) {
                JsonObject t = tool.getAsJsonObject();
                askTools.add(t.get("name").getAsString());
                askToolPrices.add(t.get("price").getAsFloat());
            }
        } else {
            askTools = new ArrayList<>();
            askToolPrices = new ArrayList<>();
        }

        if (!teacher.get("years").isJsonNull()) {
            years = teacher.get("years").getAsInt();
        } else
            years = 1;

        if (!teacher.get("balance").isJsonNull()) {
            balance = teacher.get("balance").getAsFloat();
        } else
            balance = 0;

        if (!teacher.get("available_time").isJsonNull() && teacher.get("available_time").getAsJsonArray() != null) {
            availableTime = new ArrayList<>();
            for (JsonElement time: teacher.get("available_time").getAsJsonArray()) {
                availableTime.add(time.getAsString());
            }
        } else availableTime = new ArrayList<>();

        // booked_time and booked_duration are tested only for presence, so an absent key gives an
        // empty list.
        if (teacher.get("booked_time") != null && teacher.get("booked_time").getAsJsonArray() != null) {
            bookedTime = new ArrayList<>();
            for (JsonElement time: teacher.get("booked_time").getAsJsonArray()) {
                bookedTime.add(time.getAsString());
            }
        } else bookedTime = new ArrayList<>();

        if (teacher.get("booked_duration") != null && teacher.get("booked_duration").getAsJsonArray() != null) {
            bookedDuration = new ArrayList<>();
            for (JsonElement duration: teacher.get("booked_duration").getAsJsonArray()) {
                bookedDuration.add(duration.getAsInt());
            }
        } else bookedDuration = new ArrayList<>();

        isExpand = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side shifts
     * every later value onto the wrong field. The two numeric lists are filled by readList into
     * fresh ArrayLists.
     */
    protected Teacher(Parcel in) {
        _id = in.readString();
        id = in.readString();
        name = in.readString();
        avatar = in.readString();
        tags = in.createStringArrayList();
        intro = in.readString();
        price = in.readFloat();
        rating = in.readFloat();
        followCountId = in.readString();
        followCount = in.readInt();
        updatedAt = in.readLong();
        askTools = in.createStringArrayList();
        askToolPrices = new ArrayList<>();
        in.readList(askToolPrices, Float.class.getClassLoader());
        years = in.readInt();
        balance = in.readFloat();
        availableTime = in.createStringArrayList();
        bookedTime = in.createStringArrayList();
        bookedDuration = new ArrayList<>();
        in.readList(bookedDuration, Integer.class.getClassLoader());
        followStatus = in.readInt();
        // isExpand is stored as an int, 1 for true and 0 for false.
        isExpand = in.readInt() == 0 ? false : true;
    }

    /**
     * Lets Android rebuild single Teacher objects through the protected Parcel constructor and
     * allocate typed arrays of them.
     */
    public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with Teacher(Parcel) field for field; a new field must go in at
        // the same position on both sides.
        dest.writeString(_id);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeStringList(tags);
        dest.writeString(intro);
        dest.writeFloat(price);
        dest.writeFloat(rating);
        dest.writeString(followCountId);
        dest.writeInt(followCount);
        dest.writeLong(updatedAt);
        dest.writeStringList(askTools);
        dest.writeList(askToolPrices);
        dest.writeInt(years);
        dest.writeFloat(balance);
        dest.writeStringList(availableTime);
        dest.writeStringList(bookedTime);
        dest.writeList(bookedDuration);
        dest.writeInt(followStatus);
        dest.writeInt(isExpand ? 1 : 0);
    }
}
