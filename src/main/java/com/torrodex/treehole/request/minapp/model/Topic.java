/*
 * Represents a posted topic with its tags, its creator, and its comment and like counters, and
 * lets Android carry it between components as a Parcelable. It can be built from an SDK Record,
 * from a JSON object, or from content and tags alone. The Record and JSON constructors read the
 * same expanded created_by, comment_count and like_count objects, but only the JSON one reads
 * my_comment_status and my_like_status. Fields a constructor leaves unset keep Java defaults: null
 * for strings and 0 for numbers. writeToParcel and Topic(Parcel) share one positional field order.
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
 * Topic: content, tags, created_by, comment_count, like_count
 */

public class Topic implements Parcelable {
    /**
     * Dotted entries select fields inside the three objects listed in EXPANDS, which the Record
     * constructor reads back as nested JSON objects.
     */
    public static final String[] COLUMNS = new String[] {
            "_id", "content",
            "created_by.nickname", "created_by.avatar", "created_by.avatar2",
            "tags", "updated_at",
            "comment_count.id", "comment_count.count",
            "like_count.id", "like_count.count"
    };

    public static final String[] EXPANDS = new String[] { "created_by", "comment_count", "like_count" };

    /**
     * Unlike content and tags, id, updatedAt, the counters, the statuses and the creator fields
     * are non-final, so they can be set after construction. This matters, for example, on a topic
     * built from content and tags alone.
     */
    public String id;

    // content, tags
    public final String content;
    public final List<String> tags;
    public long updatedAt;

    // comment
    public String commentCountId;
    public int commentCount;
    /**
     * commentStatus and likeStatus are read only by the JSON constructor and the Parcel
     * constructor; the other constructors leave them 0.
     */
    public int commentStatus;

    // like
    public String likeCountId;
    public int likeCount;
    public int likeStatus;

    // created_by
    public String nickname;
    public String avatarUrl;

    /**
     * Reads a queried Record. tags is stored exactly as getArray returns it, with no empty-list
     * fallback. updated_at is unboxed without a null check, so the Record must carry it. A missing
     * created_by leaves nickname and avatarUrl null.
     */
    public Topic(Record rec) {
        id = rec.getString("_id");

        // topic info
        content = rec.getString("content");
        tags = rec.getArray("tags", String.class);
        updatedAt = rec.getLong("updated_at");

        // creator info
        JsonObject creator = rec.getJsonObject("created_by");
        if (creator != null) {
            nickname = creator.get("nickname").getAsString();
            // avatar2 takes precedence; avatar is read only when avatar2 is absent or JSON null.
            if (creator.get("avatar2") != null && !creator.get("avatar2").isJsonNull()) {
                avatarUrl = creator.get("avatar2").getAsString();
            } else {
                avatarUrl = creator.get("avatar").getAsString();
            }
        }

        // comment
        JsonObject comment = rec.getJsonObject("comment_count");
        // A missing counter object gives a null id and a count of 0; the like counter below
        // follows the same rule.
        if (comment != null) {
            commentCountId = comment.get("id").getAsString();
            commentCount = comment.get("count").getAsInt();
        } else {
            commentCountId = null;
            commentCount = 0;
        }

        // like
        JsonObject like = rec.getJsonObject("like_count");
        if (like != null) {
            likeCountId = like.get("id").getAsString();
            likeCount = like.get("count").getAsInt();
        } else {
            likeCountId = null;
            likeCount = 0;
        }
    }

    /**
     * Every top-level key read here must be present, at least as JSON null. A JSON null yields
     * null, 0 or an empty tags list, and the nested id, count and nickname values must hold data
     * whenever their object is present.
     */
    public Topic(JsonObject json) {
        if (!json.get("_id").isJsonNull())
            id = json.get("_id").getAsString();
        else
            id = null;

        if (!json.get("content").isJsonNull())
            content = json.get("content").getAsString();
        else
            content = null;

        if (!json.get("created_by").isJsonNull() && json.get("created_by").getAsJsonObject() != null) {
            JsonObject creator = json.get("created_by").getAsJsonObject();
            nickname = creator.get("nickname").getAsString();
            if (creator.get("avatar2") != null && !creator.get("avatar2").isJsonNull()) {
                avatarUrl = creator.get("avatar2").getAsString();
            } else {
                avatarUrl = creator.get("avatar").getAsString();
            }
        } else {
            nickname = null;
            avatarUrl = null;
        }

        if (!json.get("tags").isJsonNull() && json.get("tags").getAsJsonArray() != null) {
            tags = new ArrayList<>();
            for (JsonElement tag: json.get("tags").getAsJsonArray()) {
                tags.add(tag.getAsString());
            }
        } else tags = new ArrayList<>();


        if (!json.get("updated_at").isJsonNull())
            updatedAt = json.get("updated_at").getAsLong();
        else
            updatedAt = 0;

        if (!json.get("comment_count").isJsonNull() && json.get("comment_count").getAsJsonObject() != null) {
            JsonObject comment = json.get("comment_count").getAsJsonObject();
            commentCountId = comment.get("id").getAsString();
            commentCount = comment.get("count").getAsInt();
        } else {
            commentCountId = null;
            commentCount = 0;
        }

        // The caller's own comment and like statuses exist only in this JSON form and default to 0
        // when null.
        if (!json.get("my_comment_status").isJsonNull())
            commentStatus = json.get("my_comment_status").getAsInt();
        else
            commentStatus = 0;

        if (!json.get("like_count").isJsonNull() && json.get("like_count").getAsJsonObject() != null) {
            JsonObject like = json.get("like_count").getAsJsonObject();
            likeCountId = like.get("id").getAsString();
            likeCount = like.get("count").getAsInt();
        } else {
            likeCountId = null;
            likeCount = 0;
        }

        if (!json.get("my_like_status").isJsonNull())
            likeStatus = json.get("my_like_status").getAsInt();
        else
            likeStatus = 0;
    }

    /**
     * Sets only content and the given tags list, keeping the same list reference. id, updatedAt,
     * the creator, the counters and the statuses stay null or 0.
     */
    public Topic(String content, List<String> tags) {
        this.content = content;
        this.tags = tags;
    }

    /**
     * Reads in the exact order writeToParcel writes, which differs from the field declaration
     * order (nickname and avatarUrl come before tags). Changing either side shifts every later
     * value.
     */
    protected Topic(Parcel in) {
        id = in.readString();
        content = in.readString();
        nickname = in.readString();
        avatarUrl = in.readString();
        tags = in.createStringArrayList();
        updatedAt = in.readLong();
        commentCountId = in.readString();
        commentCount = in.readInt();
        commentStatus = in.readInt();
        likeCountId = in.readString();
        likeCount = in.readInt();
        likeStatus = in.readInt();
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match Topic(Parcel): id, content, nickname, avatarUrl, tags and
        // updatedAt, then the comment triple and then the like triple.
        dest.writeString(id);
        dest.writeString(content);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
        dest.writeStringList(tags);
        dest.writeLong(updatedAt);
        dest.writeString(commentCountId);
        dest.writeInt(commentCount);
        dest.writeInt(commentStatus);
        dest.writeString(likeCountId);
        dest.writeInt(likeCount);
        dest.writeInt(likeStatus);
    }
}
