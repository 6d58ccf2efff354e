// Plain stand-in written for this app (analytics are not sent anywhere): click and rating
// reports, passed to AppLog.onEventV3 as "click" and "rating_changed" events.
package com.bytedance.applog.tracker;

import android.content.res.Resources;
import android.view.View;
import android.widget.RatingBar;

import com.bytedance.applog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {

    public static void onClick(View view) {
        JSONObject params = describe(view);
        AppLog.onEventV3("click", params);
    }

    public static void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        JSONObject params = describe(ratingBar);
        try {
            params.put("rating", (double) rating);
            params.put("from_user", fromUser);
        } catch (JSONException ignored) {
            // keys and values are valid
        }
        AppLog.onEventV3("rating_changed", params);
    }

    private static JSONObject describe(View view) {
        JSONObject params = new JSONObject();
        try {
            if (view == null) {
                return params;
            }
            params.put("class", view.getClass().getSimpleName());
            params.put("id", idName(view));
            if (view.getContext() != null) {
                params.put("page", view.getContext().getClass().getSimpleName());
            }
        } catch (JSONException ignored) {
            // keys and values are valid
        }
        return params;
    }

    private static String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }
}
