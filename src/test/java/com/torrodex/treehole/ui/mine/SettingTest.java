package com.torrodex.treehole.ui.mine;

import static com.torrodex.treehole.ui.home.TopicScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void settingsPages() {
        Activity main = start("13800000006");
        post("mine");
        Flow.click(main, R.id.navigation_mine);
        Flow.click(main, R.id.mine_post_topic_desc_tv);
        MyPostActivity my = Flow.next(main, MyPostActivity.class);
        System.out.println("my " + text(row(my.findViewById(R.id.my_post_list), 0), R.id.topic_content_tv) + " " + ((androidx.recyclerview.widget.RecyclerView) my.findViewById(R.id.my_post_list)).getAdapter().getItemCount());
        Flow.click(main, R.id.mine_setting_btn);
        SettingActivity set = Flow.next(main, SettingActivity.class);
        System.out.println("v " + text(set.getWindow().getDecorView(), R.id.setting_version));
        Flow.click(set, R.id.setting_about_us);
        AboutUsActivity about = Flow.next(set, AboutUsActivity.class);
        System.out.println("v " + text(about.getWindow().getDecorView(), R.id.about_us_version));
        Flow.click(set, R.id.setting_privacy_policy);
        PrivacyPolicyActivity pp = Flow.next(set, PrivacyPolicyActivity.class);
        System.out.println("pp " + text(pp.getWindow().getDecorView(), R.id.pp_title) + " " + shadowOf((WebView) pp.findViewById(R.id.local_web_view)).getLastLoadedUrl());
        Flow.click(set, R.id.setting_user_agreement);
        PrivacyPolicyActivity ua = Flow.next(set, PrivacyPolicyActivity.class);
        System.out.println("ua " + text(ua.getWindow().getDecorView(), R.id.pp_title) + " " + shadowOf((WebView) ua.findViewById(R.id.local_web_view)).getLastLoadedUrl());
    }
}
