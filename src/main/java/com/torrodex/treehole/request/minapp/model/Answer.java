/*
 * Converts a backend answer record into its order id, a flat list of answer strings and the update
 * time. Text answers are stored as is; audio answers become the audio value followed by ",s=" and
 * the seconds.
 */
package com.torrodex.treehole.request.minapp.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.minapp.android.sdk.database.Record;

import java.util.ArrayList;

public class Answer {

    public static final String[] COLUMNS = {"order_id", "answer_list", "updated_at"};

    public String orderId;
    public ArrayList<String> answerList = new ArrayList<>();
    public long updatedAt;

    public Answer() {
    }

    public Answer(Record record) {
        // order_id arrives as an object; only its id is kept, and a record without that object
        // gives a null orderId.
        JsonObject object = record.getJsonObject("order_id");
        if (object != null) {
            orderId = object.get("id").getAsString();
        } else {
            orderId = null;
        }

        JsonArray jsonArray = record._getJson().getAsJsonArray("answer_list");
        for (int i = 0, length = jsonArray.size(); i < length; i++) {
            JsonObject answerObject = jsonArray.get(i).getAsJsonObject();
            if (answerObject.get("text") != null) {
                answerList.add(answerObject.get("text").getAsString());
            } else if (answerObject.get("audio") != null){
                String audio = answerObject.get("audio").getAsString();
                String duration = answerObject.get("sec").getAsString();
                answerList.add(audio + ",s=" + duration);
            }
        }

        updatedAt = record.getLong("updated_at");
    }
}
