// Plain stand-in written for this app (analytics are not sent anywhere): the visual event
// picker handed to InitConfig; it does nothing here.
package com.bytedance.applog.picker;

import android.app.Application;

import com.bytedance.applog.InitConfig;

public class Picker {

    public Picker(Application application, InitConfig config) {
    }
}
