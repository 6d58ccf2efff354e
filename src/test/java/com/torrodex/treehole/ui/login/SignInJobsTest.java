/*
 * Drives each sign-in job from a cold start: MainActivity opens SplashActivity, which opens
 * LoginActivity, and after login the results are handed back down that chain by hand. Phone
 * sign-in uses the SMS code button and its countdown. Username sign-in and sign-up go through a
 * hidden FakeLoginActivity that opens after eight taps on the app icon. Outcomes are checked on
 * screen, through toasts, and in the backend's _user table through user().
 */
package com.torrodex.treehole.ui.login;

import static com.torrodex.treehole.OrderSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.database.Table;
import com.minapp.android.sdk.database.query.Query;
import com.minapp.android.sdk.database.query.Where;
import com.minapp.android.sdk.util.BaseCallback;
import com.minapp.android.sdk.util.PagedList;
import com.tencent.android.tpush.XGPushConfig;
import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.ui.SplashActivity;
import com.torrodex.treehole.ui.mine.SettingActivity;
import com.torrodex.treehole.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Launch, phone sign-in, username sign-in/sign-up, log out; each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * main and splash are kept so finishLogin can pass results back through the same instances;
     * the logout test reassigns them when the app starts again.
     */
    private MainActivity main;
    private SplashActivity splash;

    /**
     * The order matters, because each screen is only found as the activity started by the one
     * before it.
     */
    private LoginActivity startToLogin() {
        main = (MainActivity) Flow.launch(MainActivity.class);
        splash = Flow.next(main, SplashActivity.class);
        return Flow.next(splash, LoginActivity.class);
    }

    /** Hands the results back Login -> Splash -> Main, as the system would. */
    private void finishLogin(LoginActivity login) {
        // The login screen must already have finished itself, and the results go back innermost
        // first: login's result to splash, then splash's to main.
        assertTrue(login.isFinishing());
        Flow.returnResult(splash, login);
        Flow.returnResult(main, splash);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static FakeLoginActivity openFakeLogin(LoginActivity login) {
        // Seven taps start nothing, as the assertion after the loop shows, and the eighth opens
        // the fake login, so the threshold is exactly eight.
        for (int i = 0; i < 7; i++) Flow.click(login, R.id.app_icon);
        assertNull(shadowOf(login).peekNextStartedActivity());
        Flow.click(login, R.id.app_icon);
        return Flow.next(login, FakeLoginActivity.class);
    }

    /**
     * Looks up _user rows where one field equals a value, and returns the record only when exactly
     * one row matches, or null for none or several. The one-slot array lets the anonymous callback
     * hand out its result. Flow.idle runs that callback before out[0] is read, and a failed query
     * fails the test.
     */
    static Record user(String field, String value) {
        Where w = new Where();
        w.equalTo(field, value);
        Query q = new Query();
        q.put(w);
        Record[] out = new Record[1];
        new Table("_user").queryInBackground(q, new BaseCallback<PagedList<Record>>() {
            @Override
            public void onSuccess(PagedList<Record> data) {
                List<Record> rows = data.getObjects();
                out[0] = rows.size() == 1 ? rows.get(0) : null;
            }

            @Override
            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Flow.idle();
        return out[0];
    }

    @Test
    public void newPhoneUserSignsInToHomeWithRandomNickname() throws Exception {
        LoginActivity login = startToLogin();
        type(login, R.id.phone_number, "13800000001");
        Flow.click(login, R.id.sms_code_btn);
        assertEquals("60秒后重发", text(login, R.id.sms_code_btn));
        // The countdown ticks on a java.util.Timer thread that Robolectric's looper does not
        // advance, so the loop sleeps in real time. It polls up to 50 times at 100 ms, about 5 s,
        // until the label leaves 60.
        for (int i = 0; i < 50 && text(login, R.id.sms_code_btn).startsWith("60"); i++) {
            Thread.sleep(100);   // the app's countdown runs on a java.util.Timer (1 s ticks)
            Flow.idle();
        }
        assertEquals("59秒后重发", text(login, R.id.sms_code_btn));
        type(login, R.id.sms_code, "1234");
        Flow.click(login, R.id.login_btn);
        finishLogin(login);

        // nav_view is the user's bottom navigation; the teacher test expects teacher_btm_nav
        // instead.
        assertNotNull(main.findViewById(R.id.nav_view));
        Flow.click(main, R.id.navigation_mine);
        Record me = user("phone", "13800000001");
        // The nickname is random, so the test only requires that one was stored and that the Mine
        // header shows the same value.
        String nickname = me.getString("nickname");
        assertNotNull(nickname);
        assertEquals(nickname, text(main, R.id.mine_header_name_tv));
        // the push token is bound once the user has loaded
        assertTrue(AppSettings.isBindPushToken(main));
        // The token stored on the user record must equal the device's push token.
        assertEquals(XGPushConfig.getToken(main), user("phone", "13800000001").getString("push_token"));
    }

    @Test
    public void emptyCodeOrBadPhoneShowsErrorAndStaysOnLoginUntilBackedOut() {
        LoginActivity login = startToLogin();
        // A seven-digit number makes the code request fail, so the send-failure toast appears.
        type(login, R.id.phone_number, "1380000");
        Flow.click(login, R.id.sms_code_btn);
        assertEquals("验证码发送失败", ShadowToast.getTextOfLatestToast());
        // A valid number with an empty code, then a wrong code, each give their own toast without
        // signing in.
        type(login, R.id.phone_number, "13800000002");
        Flow.click(login, R.id.login_btn);
        assertEquals("sms code is empty", ShadowToast.getTextOfLatestToast());
        type(login, R.id.sms_code, "12");
        Flow.click(login, R.id.login_btn);
        assertEquals("wrong sms code", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No user record was created for the rejected number.
        assertNull(user("phone", "13800000002"));
        // backing out of login cancels, which closes the main screen
        login.onBackPressed();
        finishLogin(login);
        assertTrue(main.isFinishing());
    }

    @Test
    public void usernameSignUpLogOutAndNameRefusedSecondTime() {
        LoginActivity login = startToLogin();
        FakeLoginActivity fake = openFakeLogin(login);
        type(fake, R.id.fake_user_name_tv, "newbie");
        type(fake, R.id.fake_password_tv, "pw1");
        Flow.click(fake, R.id.fake_register_btn);
        assertTrue(fake.isFinishing());
        // The fake login's result goes to LoginActivity first, then finishLogin carries it on to
        // splash and main.
        Flow.returnResult(login, fake);
        finishLogin(login);
        assertNotNull(main.findViewById(R.id.nav_view));
        Flow.click(main, R.id.navigation_mine);
        assertEquals("newbie", text(main, R.id.mine_header_name_tv));

        // log out: Mine -> Settings -> logout starts the app afresh, which goes to login
        Flow.click(main, R.id.mine_setting_btn);
        SettingActivity settings = Flow.next(main, SettingActivity.class);
        Flow.click(settings, R.id.setting_logout_btn);
        // Logout starts MainActivity again from settings, and that new instance walks splash and
        // login as at first launch.
        main = Flow.next(settings, MainActivity.class);
        splash = Flow.next(main, SplashActivity.class);
        login = Flow.next(splash, LoginActivity.class);

        fake = openFakeLogin(login);
        // Signing up with the same name again is refused, and the login with pw2 fails because the
        // account was created with pw1, so the fake screen stays open.
        type(fake, R.id.fake_user_name_tv, "newbie");
        type(fake, R.id.fake_password_tv, "pw2");
        Flow.click(fake, R.id.fake_register_btn);
        assertEquals("注册失败:username already taken", ShadowToast.getTextOfLatestToast());
        Flow.click(fake, R.id.fake_login_btn);
        assertEquals("登入失败:wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(fake.isFinishing());
    }

    @Test
    public void firstStartTeacherSignsInByUsernameToTeacherUi() {
        // The teacher account already exists, and signing in with it loads the teacher's bottom
        // navigation in place of the user's.
        LoginActivity login = startToLogin();
        FakeLoginActivity fake = openFakeLogin(login);
        type(fake, R.id.fake_user_name_tv, "teacher");
        type(fake, R.id.fake_password_tv, "teacher123");
        Flow.click(fake, R.id.fake_login_btn);
        Flow.returnResult(login, fake);
        finishLogin(login);
        assertNotNull(main.findViewById(R.id.teacher_btm_nav));
        assertNull(main.findViewById(R.id.nav_view));
        assertTrue(AppSettings.isBindPushToken(main));
    }
}
