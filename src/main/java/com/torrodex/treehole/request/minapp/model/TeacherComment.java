/*
 * Holds one comment on a teacher, built from a queried Record whose user_id column is expanded
 * into an object. COLUMNS and EXPANDS name exactly the fields that the constructor reads.
 */
package com.torrodex.treehole.request.minapp.model;

import com.google.gson.JsonObject;
import com.minapp.android.sdk.database.Record;

public class TeacherComment {
    public static final String[] COLUMNS = new String[] {
            "user_id.avatar", "user_id.nickname", "user_id.avatar2", "comment", "updated_at"
    };
    public static final String[] EXPANDS = new String[] { "user_id" };

    public final String userName;
    public final String comment;
    public final String userAvatar;
    public final long updatedAt;

    /**
     * Reads the expanded user_id record. avatar2 wins when it holds a value, otherwise avatar is
     * used.
     */
    public TeacherComment(Record rec) {
        // When user_id is present, its nickname must hold a string, and so must avatar whenever
        // avatar2 is absent or null.
        JsonObject u = rec.getJsonObject("user_id");
        if (u != null) {
            if (u.get("avatar2") != null && !u.get("avatar2").isJsonNull()) {
                userAvatar = u.get("avatar2").getAsString();
            } else {
                userAvatar = u.get("avatar").getAsString();
            }
            userName = u.get("nickname").getAsString();
        } else {
            userAvatar = null;
            userName = null;
        }

        comment = rec.getString("comment");
        // The Long from getLong is unboxed without a null check, so the Record must carry
        // updated_at.
        updatedAt = rec.getLong("updated_at");
    }
}
