package com.torrodex.treehole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helper: moves through the app's screens the way the system would, starting each activity
 * that a screen asked for and handing results back to the screen that asked.
 */
public final class Flow {

    private Flow() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher screen, as the system does after the Application. */
    public static Activity launch(Class<? extends Activity> launcher) {
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity that {@code from} started last, which must be of class {@code cls}. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the result that {@code callee} set on finishing back to {@code caller}. */
    public static void returnResult(Activity caller, Activity callee) {
        idle();
        ShadowActivity callee2 = shadowOf(callee);
        shadowOf(caller).receiveResult(callee.getIntent(), callee2.getResultCode(),
                callee2.getResultIntent());
        idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }
}
