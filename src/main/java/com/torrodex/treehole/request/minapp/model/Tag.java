/*
 * Reads the tag_name column of a tag record into a final field.
 */
package com.torrodex.treehole.request.minapp.model;

import com.minapp.android.sdk.database.Record;

public class Tag {

    public final String tagName;

    public Tag(Record record) {
        tagName = record.getString("tag_name");
    }
}
