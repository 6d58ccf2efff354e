// Plain stand-in written for this app (analytics are not sent anywhere): the settings passed to
// AppLog.init; none is kept.
package com.bytedance.applog;

import com.bytedance.applog.picker.Picker;

public class InitConfig {

    public InitConfig(String aid, String channel) {
    }

    public void setUriConfig(int uriConfig) {
    }

    public void setPicker(Picker picker) {
    }

    public void setAutoStart(boolean autoStart) {
    }
}
