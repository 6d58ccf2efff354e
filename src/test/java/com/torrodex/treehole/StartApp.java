/*
 * Starts the app for a look at its first screen. main runs the nested Screen test through
 * JUnitCore, prints each failure's trace and exits with 0 or 1. Screen launches MainActivity and,
 * when it started another activity, follows SplashActivity to LoginActivity. It then draws
 * whichever activity it reached into a PNG under target/screenshots.
 */
package com.torrodex.treehole;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.ui.SplashActivity;
import com.torrodex.treehole.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app under Robolectric as the system would (the
 * Application, then the launcher MainActivity), follows the screens it opens and saves a PNG of
 * the screen it reaches.
 */
public class StartApp {

    public static void main(String[] args) {
        // The exit code lets a script tell whether the start succeeded.
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void start() throws Exception {
            Activity main = Flow.launch(MainActivity.class);
            Activity top = main;
            // peek leaves the intent queued, so Flow.next can still consume it; null means
            // MainActivity opened nothing, so its own screen is saved.
            if (org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null) {
                Activity splash = Flow.next(main, SplashActivity.class);
                top = Flow.next(splash, LoginActivity.class);
            }
            File out = new File("target/screenshots/start.png").getAbsoluteFile();
            save(top.getWindow().getDecorView(), out);
            System.out.println("Reached " + top.getClass().getSimpleName() + "; screenshot: " + out);
        }
    }

    static void save(View view, File out) throws Exception {
        // A decor view that was never laid out has width 0, and createBitmap rejects a zero size,
        // so a 1080 by 1920 layout is forced.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill keeps areas the view leaves transparent from coming out transparent in
        // the PNG.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // The path is resolved against the working directory, and mkdirs creates
        // target/screenshots if it is missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
