package com.torrodex.treehole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.minapp.android.sdk.Store;
import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.auth.model.SignInWithPhoneRequest;
import com.minapp.android.sdk.user.User;
import com.minapp.android.sdk.util.BaseCallback;
import com.torrodex.treehole.request.minapp.MinappApiRequest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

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

    /** Signs in (or up) a user by phone, with a random nickname as the login screen gives. */
    public static void signInByPhone(String phone) {
        Auth.signInWithPhoneInBackground(new SignInWithPhoneRequest(phone, "1234"), expectOk());
        idle();
        MinappApiRequest.randomUserInfo(new MinappApiRequest.LoadCallback<Integer>() {
            @Override
            public void onResponse(Integer data) {
            }

            @Override
            public void onError(Throwable ex) {
                throw new AssertionError(ex);
            }
        });
        idle();
    }

    /** Signs in the teacher account of the first-start data. */
    public static void signInTeacher() {
        Auth.signInWithUsernameInBackground("teacher", "teacher123", expectOk());
        idle();
    }

    private static BaseCallback<User> expectOk() {
        return new BaseCallback<User>() {
            @Override
            public void onSuccess(User user) {
            }

            @Override
            public void onFailure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        };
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

    /**
     * Makes every request on {@code table} fail, as with no network, until the returned
     * Runnable runs.
     */
    public static Runnable cutOff(String table) {
        try {
            Field field = Store.class.getDeclaredField("tables");
            field.setAccessible(true);
            JsonObject tables = (JsonObject) field.get(Store.get());
            JsonElement rows = tables.get(table);
            tables.add(table, new JsonPrimitive("offline"));
            return () -> {
                if (rows == null) tables.remove(table);
                else tables.add(table, rows);
            };
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
