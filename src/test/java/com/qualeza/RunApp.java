/*
 * Runs the app's launcher activity once inside a Robolectric test and reports what it shows. The
 * activity class comes from the package manager's launch intent, the texts from a recursive walk
 * of the decor view, and the image from drawing that view into a bitmap. The server is stopped in
 * finally, so it is released even when launching or saving fails.
 */
package com.qualeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

/**
 * Starts the app: `mvn -B test -Dtest=RunApp`. Boots the app under Robolectric with the stand-in server on
 * 127.0.0.1, starts the manifest's launcher activity, prints the texts on the screen and saves
 * target/screenshots/launcher.png (-Dscreenshot.dir to change the folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppServer server = TestSupport.startServer(ctx);
        try {
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // Only the class name is taken from the launch intent; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible, so
            // the decor view is laid out and has a size.
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            // Two seconds of looper time let main-thread tasks posted with delays in that window
            // run before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            View root = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            TestSupport.texts(root, texts);
            // Sized from the decor view's layout, which the class's qualifiers fix; at xxhdpi's 3x
            // density a full-width view of 411 dp is 411 × 3 = 1233 px wide.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The pixels are real because the class runs in the NATIVE graphics mode.
            root.draw(new Canvas(bitmap));
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            // Creates missing parent folders too; an existing folder is left as it is.
            dir.mkdirs();
            File file = new File(dir, "launcher.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Launched " + cls.getName() + " against " + server.getUrl());
            for (String text : texts) {
                System.out.println("  | " + text);
            }
            System.out.println("Screenshot: " + file.getPath());
        } finally {
            server.stop();
        }
    }
}
