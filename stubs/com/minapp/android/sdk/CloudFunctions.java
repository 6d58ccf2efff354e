// Replacement of the BaaS SDK, written for this app: the cloud functions the app calls, run in
// process over the server's tables. Answers code 0 with data; 400 for bad input, 401 when no
// user is signed in, 404 for an unknown function (data JSON null).
package com.minapp.android.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.minapp.android.sdk.model.CloudFuncResp;
import com.minapp.android.sdk.util.DateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

final class CloudFunctions {

    /** Keys of a topic answer (each present, JSON null when empty), besides my_*_status. */
    private static final String[] TOPIC_KEYS = {
            "_id", "content", "created_by", "tags", "updated_at", "comment_count", "like_count"};
    /** Keys of a teacher answer, besides my_follow_status. */
    private static final String[] TEACHER_KEYS = {
            "_id", "teacher_id", "tags", "intro", "price", "rating", "follow_count", "updated_at",
            "ask_tools", "years", "balance", "available_time", "booked_time", "booked_duration"};
    /** Fields of a user row a topic or teacher answer carries. */
    private static final String[] USER_PUBLIC_KEYS = {"id", "nickname", "avatar", "avatar2"};
    private static final String[] NICKNAME_HEADS = {"安静的", "温柔的", "勇敢的", "快乐的", "自由的", "认真的"};
    private static final String[] NICKNAME_TAILS = {"树叶", "星星", "月亮", "小鹿", "云朵", "海浪"};
    private static final String AVATAR_PREFIX = "https://cloud-minapp.invalid/avatar/";
    private static final Random RANDOM = new Random();

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    static CloudFuncResp invoke(String name, String data) {
        Store store = Store.get();
        try {
            JsonObject in = data == null || data.isEmpty()
                    ? new JsonObject() : JsonParser.parseString(data).getAsJsonObject();
            JsonElement out;
            switch (name == null ? "" : name) {
                case "query_topic_list": out = queryTopicList(store, in); break;
                case "post_topic": out = postTopic(store, in); break;
                case "post_topic_comment": out = postTopicComment(store, in); break;
                case "post_topic_like": out = postTopicLike(store, in, true); break;
                case "post_topic_unlike": out = postTopicLike(store, in, false); break;
                case "query_teacher_list": out = queryTeacherList(store, in); break;
                case "query_teacher": out = teacherOut(store, teacherRow(store, in), store.sessionUserId()); break;
                case "post_teacher_follow": out = postTeacherFollow(store, in, true); break;
                case "post_teacher_unfollow": out = postTeacherFollow(store, in, false); break;
                case "post_teacher_add_bookedtime": out = postTeacherAddBookedTime(store, in); break;
                case "random_user_info": out = randomUserInfo(store); break;
                default: return new CloudFuncResp(404, JsonNull.INSTANCE);
            }
            return new CloudFuncResp(0, out);
        } catch (Failure f) {
            return new CloudFuncResp(f.code, JsonNull.INSTANCE);
        } catch (JsonParseException | IllegalStateException e) {
            return new CloudFuncResp(400, JsonNull.INSTANCE);
        }
    }

    // ---- topics ----

    /** Published topics, newest first, optionally of one user, with the caller's like/comment status. */
    private static JsonArray queryTopicList(Store store, JsonObject in) {
        String me = store.sessionUserId();
        String userId = text(in, "specific_user_id");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject topic : store.rows("topic")) {
            if (is(topic, "status", 2) && (userId == null || is(topic, "created_by", userId))) rows.add(topic);
        }
        Set<String> liked = topicsOf(store, "topic_like", me);
        Set<String> commented = topicsOf(store, "topic_comment", me);
        JsonArray out = new JsonArray();
        for (JsonObject topic : page(rows, in)) {
            JsonObject o = new JsonObject();
            for (String key : TOPIC_KEYS) o.add(key, out(store, key, topic.get(key)));
            String id = topic.get("_id").getAsString();
            o.addProperty("my_like_status", liked.contains(id) ? 1 : 0);
            o.addProperty("my_comment_status", commented.contains(id) ? 1 : 0);
            out.add(o);
        }
        return out;
    }

    private static Set<String> topicsOf(Store store, String table, String userId) {
        Set<String> ids = new HashSet<>();
        if (userId == null) return ids;
        for (JsonObject row : store.rows(table)) {
            if (is(row, "user_id", userId)) ids.add(text(row, "topic_id"));
        }
        return ids;
    }

    /** A topic of the signed-in user with its comment and like counters; published at once. */
    private static JsonElement postTopic(Store store, JsonObject in) {
        signedIn(store);
        String content = text(in, "content");
        if (content == null || content.trim().isEmpty()) throw new Failure(400);
        JsonObject topic = new JsonObject();
        topic.addProperty("content", content);
        topic.add("tags", in.has("tags") && in.get("tags").isJsonArray() ? in.get("tags") : new JsonArray());
        topic.addProperty("status", 2);
        topic.addProperty("comment_count", newCounter(store));
        topic.addProperty("like_count", newCounter(store));
        return store.view(store.insert("topic", topic));
    }

    private static JsonElement postTopicComment(Store store, JsonObject in) {
        String me = signedIn(store);
        JsonObject topic = store.row("topic", text(in, "topic_id"));
        String comment = text(in, "comment");
        if (topic == null || comment == null || comment.trim().isEmpty()) throw new Failure(400);
        JsonObject row = new JsonObject();
        row.addProperty("topic_id", topic.get("_id").getAsString());
        row.addProperty("user_id", me);
        row.addProperty("comment", comment);
        JsonObject stored = store.insert("topic_comment", row);
        count(store, text(topic, "comment_count"), 1);
        return store.view(stored);
    }

    /** Like (once per user) or unlike a topic, keeping its like counter in step. */
    private static JsonElement postTopicLike(Store store, JsonObject in, boolean like) {
        String me = signedIn(store);
        JsonObject topic = store.row("topic", text(in, "topic_id"));
        if (topic == null) throw new Failure(400);
        String topicId = topic.get("_id").getAsString();
        List<String> likes = new ArrayList<>();
        for (JsonObject row : store.rows("topic_like")) {
            if (is(row, "topic_id", topicId) && is(row, "user_id", me)) likes.add(text(row, "_id"));
        }
        if (like && likes.isEmpty()) {
            JsonObject row = new JsonObject();
            row.addProperty("topic_id", topicId);
            row.addProperty("user_id", me);
            store.insert("topic_like", row);
            count(store, text(topic, "like_count"), 1);
        } else if (!like && !likes.isEmpty()) {
            for (String id : likes) store.delete("topic_like", id);
            count(store, text(topic, "like_count"), -likes.size());
        }
        return JsonNull.INSTANCE;
    }

    // ---- teachers ----

    private static JsonArray queryTeacherList(Store store, JsonObject in) {
        String me = store.sessionUserId();
        JsonArray out = new JsonArray();
        for (JsonObject teacher : page(store.rows("teacher"), in)) out.add(teacherOut(store, teacher, me));
        return out;
    }

    private static JsonObject teacherOut(Store store, JsonObject teacher, String me) {
        JsonObject o = new JsonObject();
        for (String key : TEACHER_KEYS) o.add(key, out(store, key, teacher.get(key)));
        o.addProperty("my_follow_status", followsOf(store, me, text(teacher, "teacher_id")).isEmpty() ? 0 : 1);
        return o;
    }

    /** The teacher row named by teacher_info_id, else the one of the teacher user teacher_id. */
    private static JsonObject teacherRow(Store store, JsonObject in) {
        JsonObject teacher = store.row("teacher", text(in, "teacher_info_id"));
        if (teacher != null) return teacher;
        String userId = text(in, "teacher_id");
        for (JsonObject row : store.rows("teacher")) {
            if (userId != null && is(row, "teacher_id", userId)) return row;
        }
        throw new Failure(400);
    }

    private static List<String> followsOf(Store store, String me, String teacherUserId) {
        List<String> ids = new ArrayList<>();
        if (me == null || teacherUserId == null) return ids;
        for (JsonObject row : store.rows("teacher_follow")) {
            if (is(row, "user_id", me) && is(row, "teacher_id", teacherUserId)) ids.add(text(row, "_id"));
        }
        return ids;
    }

    /** Follow (once per user) or unfollow a teacher, keeping its follow counter in step. */
    private static JsonElement postTeacherFollow(Store store, JsonObject in, boolean follow) {
        String me = signedIn(store);
        JsonObject teacher = teacherRow(store, in);
        String teacherUserId = text(teacher, "teacher_id");
        List<String> follows = followsOf(store, me, teacherUserId);
        if (follow && follows.isEmpty()) {
            JsonObject row = new JsonObject();
            row.addProperty("user_id", me);
            row.addProperty("teacher_id", teacherUserId);
            row.addProperty("teacher_info_id", teacher.get("_id").getAsString());
            store.insert("teacher_follow", row);
            count(store, text(teacher, "follow_count"), 1);
        } else if (!follow && !follows.isEmpty()) {
            for (String id : follows) store.delete("teacher_follow", id);
            count(store, text(teacher, "follow_count"), -follows.size());
        }
        return JsonNull.INSTANCE;
    }

    /** Adds an accepted booking (ISO 8601 start, minutes) to the teacher's booked times. */
    private static JsonElement postTeacherAddBookedTime(Store store, JsonObject in) {
        signedIn(store);
        JsonObject teacher = store.row("teacher", text(in, "teacher_info_id"));
        String time = text(in, "bookedtime");
        JsonElement duration = in.get("duration");
        if (teacher == null || DateUtil.parseDBDateString(time) == null || duration == null
                || !duration.isJsonPrimitive() || duration.getAsInt() <= 0) {
            throw new Failure(400);
        }
        JsonObject set = new JsonObject();
        set.add("booked_time", appended(teacher.get("booked_time"), new JsonPrimitive(time)));
        set.add("booked_duration", appended(teacher.get("booked_duration"), new JsonPrimitive(duration.getAsInt())));
        store.update("teacher", teacher.get("_id").getAsString(), set, null);
        return JsonNull.INSTANCE;
    }

    private static JsonArray appended(JsonElement array, JsonElement item) {
        JsonArray out = array != null && array.isJsonArray() ? array.getAsJsonArray().deepCopy() : new JsonArray();
        out.add(item);
        return out;
    }

    // ---- users ----

    /** Gives the signed-in user a random nickname and avatar. */
    private static JsonElement randomUserInfo(Store store) {
        String me = signedIn(store);
        JsonObject set = new JsonObject();
        set.addProperty("nickname", NICKNAME_HEADS[RANDOM.nextInt(NICKNAME_HEADS.length)]
                + NICKNAME_TAILS[RANDOM.nextInt(NICKNAME_TAILS.length)]);
        set.addProperty("avatar", AVATAR_PREFIX + (1 + RANDOM.nextInt(6)) + ".png");
        return store.view(store.update(Store.USER_TABLE, me, set, null));
    }

    // ---- helpers ----

    /** A stored value as answered: pointers expanded, users cut to their public fields. */
    private static JsonElement out(Store store, String key, JsonElement stored) {
        JsonElement value = store.expand(key, stored);
        if (!key.equals("created_by") && !key.equals("teacher_id") || !value.isJsonObject()) return value;
        JsonObject user = value.getAsJsonObject(), cut = new JsonObject();
        for (String field : USER_PUBLIC_KEYS) {
            if (user.has(field)) cut.add(field, user.get(field));
        }
        return cut;
    }

    private static String signedIn(Store store) {
        String me = store.sessionUserId();
        if (me == null) throw new Failure(401);
        return me;
    }

    private static String newCounter(Store store) {
        return store.insert("counter", new JsonObject()).get("_id").getAsString();
    }

    private static void count(Store store, String counterId, int delta) {
        if (counterId == null) return;
        JsonObject by = new JsonObject();
        by.addProperty("count", delta);
        store.update("counter", counterId, null, by);
    }

    /** Sorted by order_by (default "-updated_at"), then offset (default 0) and limit (default 20). */
    private static List<JsonObject> page(List<JsonObject> rows, JsonObject in) {
        String orderBy = text(in, "order_by");
        Store.sort(rows, orderBy == null ? "-updated_at" : orderBy);
        int offset = Math.max(0, number(in, "offset", 0));
        int limit = Math.max(0, number(in, "limit", 20));
        int from = Math.min(offset, rows.size());
        return rows.subList(from, Math.min(rows.size(), from + limit));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static int number(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : fallback;
    }

    private static boolean is(JsonObject row, String field, Object value) {
        Integer c = Store.compare(row.get(field), Store.toJson(value));
        return c != null && c == 0;
    }
}
