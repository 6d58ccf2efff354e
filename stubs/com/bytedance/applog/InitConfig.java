// Plain stand-in written for this app (analytics are not sent anywhere): the settings passed to
// AppLog.init, only recorded.
package com.bytedance.applog;

import com.bytedance.applog.picker.Picker;

public class InitConfig {
    private final String aid;
    private final String channel;
    private int uriConfig;
    private Picker picker;
    private boolean autoStart;

    public InitConfig(String aid, String channel) {
        this.aid = aid;
        this.channel = channel;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    public void setPicker(Picker picker) {
        this.picker = picker;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getAid() {
        return aid;
    }

    public String getChannel() {
        return channel;
    }

    public int getUriConfig() {
        return uriConfig;
    }

    public Picker getPicker() {
        return picker;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
}
