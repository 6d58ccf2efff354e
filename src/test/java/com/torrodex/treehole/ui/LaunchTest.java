/*
 * Checks that on a fresh install, launching MainActivity leads to SplashActivity and then to
 * LoginActivity; Flow.next asserts each class, and the login screen must show its phone number
 * field.
 */
package com.torrodex.treehole.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.torrodex.treehole.Flow;
import com.torrodex.treehole.R;
import com.torrodex.treehole.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallLandsOnLogin() {
        Activity main = Flow.launch(MainActivity.class);
        Activity splash = Flow.next(main, SplashActivity.class);
        Activity login = Flow.next(splash, LoginActivity.class);
        assertNotNull(login.findViewById(R.id.phone_number));
    }
}
