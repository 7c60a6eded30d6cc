/*
 * A Robolectric test with native graphics. start drives the launcher screen and calls show twice;
 * show settles the main looper, prints visible texts depth-first and writes a PNG of the window.
 */
package com.obreno;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obreno.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stand-in server, JsonSpiceService bound, the launcher WelcomeActivity on a
 * fresh install; follows the start routing, prints what each screen shows and saves a PNG of it
 * under target/screens/. Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Prints the base URL returned by TestEnv.setUp, which runs before any activity is built.
        System.out.println("stand-in server at " + TestEnv.setUp().baseUrl());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.awaitTasks();
        show(welcome, "1-logo");
        // Advances the main-looper clock by 3100 ms, so work posted with delays up to that runs
        // before the second capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        show(welcome, "2-login");
    }

    static void show(Activity activity, String name) throws Exception {
        // Runs pending main-thread work first, so the printed texts and the drawing match the
        // current view tree.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + name + ": " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"");
        print(root);
        // A root not yet laid out reports width 0; it falls back to 480 by 800, since createBitmap
        // rejects a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is invisible or gone skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; the recursion still descends into groups.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
