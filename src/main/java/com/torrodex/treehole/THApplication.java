/*
 * Initializes the backend SDK, its WeChat component, app settings, push registration, crash
 * reporting and AppLog analytics once at process start, then reports activity lifecycle events
 * through LogUtils. The application instance and the current user live in static fields so other
 * code can reach them without a Context. onCreate stores the instance first, so getInstance
 * returns null only before the application object exists. AppSettings.init runs before the push
 * check because that check reads the stored registration flag.
 */
package com.torrodex.treehole;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.picker.Picker;
import com.torrodex.treehole.utils.AppSettings;
import com.torrodex.treehole.utils.LogUtils;
import com.minapp.android.sdk.BaaS;
import com.minapp.android.sdk.auth.CurrentUser;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;

public class THApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned in onCreate and never cleared afterwards.
     */
    private static THApplication sTHApplication;
    /**
     * Changed only through updateUser; null until its first call, so readers of getCurrentUser
     * must handle null.
     */
    private static CurrentUser sUser;

    @Override
    public void onCreate() {
        super.onCreate();

        sTHApplication = this;
        BaaS.init("YOUR_BAAS_CLIENT_ID", this);
        BaaS.initWechatComponent("YOUR_WECHAT_APP_ID", this);
        AppSettings.init(this);

        // Registers when no push token exists or the stored flag is unset. Success persists the
        // flag, so later launches that also have a token skip registration. Failure leaves the
        // flag unset, so the next launch tries again.
        if (XGPushConfig.getToken(this) == null || !AppSettings.isRegisteredPush(this)) {
            XGPushManager.registerPush(this, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object object, int flag) {
                    AppSettings.setIsRegisteredPush(THApplication.this, true);
                }

                @Override
                public void onFail(Object object, int errCode, String msg) {

                }
            });
        }
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Step1: 创建InitConfig实例
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", "organic");
        config.setUriConfig(0);
        config.setPicker(new Picker(this, config));
        config.setAutoStart(true);
        // Step2: 初始化sdk
        AppLog.init(this, config);

        // Makes the callbacks below fire for every activity in this process; only create, resume,
        // pause and destroy are reported, the other callbacks do nothing.
        registerActivityLifecycleCallbacks(this);
    }

    public static THApplication getInstance() {
        return sTHApplication;
    }

    /**
     * Replaces the user seen by all later getCurrentUser and getUserType calls; passing null
     * clears it.
     */
    public static void updateUser(CurrentUser user) {
        synchronized (THApplication.class) {
            sUser = user;
        }
    }

    public static CurrentUser getCurrentUser() {
        return sUser;
    }

    /**
     * Requires a non-null user set through updateUser. Returns the user_type value, or 3 when the
     * user has no such field.
     */
    public static int getUserType() {
        Integer type = sUser.getInt("user_type");
        if (type == null) {
            return 3;
        } else {
            return type;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        LogUtils.reportActivityLifeCycle(activity.getLocalClassName(), LogUtils.ACT_CREATE);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtils.reportActivityLifeCycle(activity.getLocalClassName(), LogUtils.ACT_RESUME);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtils.reportActivityLifeCycle(activity.getLocalClassName(), LogUtils.ACT_PAUSE);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtils.reportActivityLifeCycle(activity.getLocalClassName(), LogUtils.ACT_DESTROY);
    }
}
