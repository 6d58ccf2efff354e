/*
 * Reports an activity lifecycle step to AppLog as an "act_lc" event whose JSON carries the
 * activity name and one of the ACT_ codes 1 to 4.
 */
package com.torrodex.treehole.utils;

import com.bytedance.applog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
    public final static int ACT_CREATE = 1;
    public final static int ACT_RESUME = 2;
    public final static int ACT_PAUSE = 3;
    public final static int ACT_DESTROY = 4;

    public static void reportActivityLifeCycle(String activityName, int action){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", activityName);
            jsonObject.put("lc", action);
            AppLog.onEventV3("act_lc", jsonObject);
        } catch (JSONException e) {
            // If building the JSON fails, the event is not sent.
            e.printStackTrace();
        }
    }
}
