/*
 * Builds the main screen under a fixed phone-sized configuration with native drawing, so the decor
 * view can be painted into a 1080 by 2340 bitmap. It then walks the view tree to print the shown
 * texts, switches to the bus services tab and prints that list. TestHost starts first and stops in
 * finally, after the activity has been paused, stopped and destroyed.
 */
package com.selneria.dev.sgbusright;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (README): launches MainActivity as the launcher would, writes a picture of the
 * screen to target/main-screen.png and prints the texts it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost host = new TestHost().start();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            View root = controller.get().getWindow().getDecorView();
            // Measured and laid out by hand, since Robolectric does not, so draw has sizes to
            // paint.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 2340);
            Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target folder must exist or FileOutputStream throws; try-with-resources closes
            // the stream even when compress fails.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/main-screen.png; texts shown:");
            printTexts(root);
            MainActivityTest.showTab(controller.get(), 2);
            System.out.println("Bus services tab:");
            printTexts(controller.get().findViewById(R.id.recyclerview_buslist));
            controller.pause().stop().destroy();
        } finally {
            host.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with its whole subtree, so hidden parts print
        // nothing; the walk goes depth first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
