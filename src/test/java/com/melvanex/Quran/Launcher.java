/*
 * Starts the home screen under Robolectric with native graphics in a phone configuration and a
 * tablet configuration, then draws each resulting screen into a PNG. On the phone the home screen
 * itself is drawn. On the tablet, the activity the home screen starts is taken from the queue of
 * started activities and built before it is drawn.
 */
package com.melvanex.Quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as the launcher does, on a phone and on a tablet, and writes a
 * picture of each screen to target/screens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void phone() throws Exception {
        save(launch(), "phone.png");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tablet() throws Exception {
        launch();
        // HomeActivity hands a tablet over to TabletActivity.
        Intent next = shadowOf(RuntimeEnvironment_application()).getNextStartedActivity();
        save(Robolectric.buildActivity(TabletActivity.class, next).setup().get(), "tablet.png");
    }

    private static android.app.Application RuntimeEnvironment_application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static Activity launch() {
        // The same MAIN and LAUNCHER intent a launcher sends; setup() takes the activity through
        // creation to a resumed, visible state.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.melvanex.Quran", HomeActivity.class.getName());
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static void save(Activity activity, String name) throws Exception {
        // Pending main-looper tasks run first, so layout is finished before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps the alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Wrote " + new File(dir, name).getAbsolutePath());
    }
}
