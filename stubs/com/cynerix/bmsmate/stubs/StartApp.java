/*
 * Draws the activity's decor view into a bitmap, then paints the latest showing dialog centred
 * over it, since a dialog has its own window; the server is stopped in finally to free its port.
 */
package com.cynerix.bmsmate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cynerix.bmsmate.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start command (see README): runs the app under Robolectric from its launcher,
 * DeviceListActivity, with the maker's server stand-in on 127.0.0.1 and a battery advertising,
 * and saves a picture of the screen (with any dialog on it) as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MakerServer server = new MakerServer(Files.createTempDirectory("maker-server").toFile());
        try {
            Host.start();
            Battery.advertise("MEW-BMS-01", "AA:BB:CC:DD:EE:01", -60);
            DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View top = dialog.getWindow().getDecorView();
                canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
            }
            File picture = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as " + picture.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
