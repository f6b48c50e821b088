/*
 * Drives one launch of the app under Robolectric with native graphics and reports what appears.
 * The ContentServer is started first and stopped in a finally block whatever fails. The service
 * binder is registered before the activity is built, so the activity's bindService finds it. The
 * main looper then runs for about five seconds so background loads can post their results, after
 * which the decor view is walked for visible texts and drawn into a PNG.
 */
package com.lorsavia.android.EasyEats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.activities.LorsaviaTabActivity;
import com.lorsavia.android.EasyEats.service.LorsaviaService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.ContentServer;

/**
 * The start: plays Android's part for the launcher in Robolectric, its host. It starts the
 * content service stand-in, registers LorsaviaService's binder as the system would bind it,
 * launches LorsaviaTabActivity, prints the texts on screen and writes target/start-screen.png.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(8765, new File("stubs/data"));
        try {
            LorsaviaApplication app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
            LorsaviaService service = Robolectric.buildService(LorsaviaService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorsaviaService.class), service.onBind(null));
            Activity activity = Robolectric.buildActivity(LorsaviaTabActivity.class).create().start().resume().visible().get();
            // Fifty rounds of a 100 ms sleep plus a looper idle give background threads about five
            // seconds; each idle runs the callbacks they posted meanwhile.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // A view not yet laid out has width or height 0, which createBitmap rejects, so each
            // size is clamped to at least 1.
            Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the working directory, and the stream fails to open if
            // target does not exist.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside it are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
